/*
 * Measures named intervals in milliseconds: a start stores the current time under the name, and a
 * stop logs the elapsed time once and forgets the name.
 */
package app.ui;

import java.util.HashMap;

/** Таймеры имеют имена
 * При старте их сохранение
 * При стопе их вывод
 * */
public class LoadTimer {

    private static HashMap<String,Long> timestamps=new HashMap<>();

    public static void stopTimer(String name){
        long now=System.currentTimeMillis();
        if(name==null){
            return;
        }
        // A stop for a name never started, or already stopped, logs nothing; a second start before
        // a stop replaces the earlier time.
        Long value=timestamps.get(name);
        if(value==null){
            return;
        }else{
            Log2.debug("<-LT->",String.format("%s > %d ms",name,now-value));
            timestamps.remove(name);
            return;
        }
    }

    public static void stopContactsTimer(){
        stopTimer("loading_contacts");
    }

    public static void startTimer(String name){
        if(name==null){
            return;
        }
        long now=System.currentTimeMillis();
        timestamps.put(name,now);
    }

    public static void startContactsTimer(){
        startTimer("loading_contacts");
    }

}
