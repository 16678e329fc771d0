package app.ui;

/** Универсальный формат для хранения 32 флагов.
 * Поскольку число значений не превышает 32, вместо массива булевых
 * достаточно 32 битного целого.
 * */
public class BitFlags {
    private int flags=0;

    /** установить биты.
     * @param someFlags биты, считаются битами
     * @return интеджер с этими битами
     * */
    public static int toBits(boolean... someFlags){
        // A null array yields 0, meaning no flag is set.
        if(someFlags==null){
            return 0;
        }
        int result=0;
        // Only the first 32 values count, one per int bit; extra values are ignored. For example,
        // (true, false, true) gives 5.
        for(int i=0;i<someFlags.length && i<32;i++){
            if(someFlags[i]) {
                result |= (1 << i);
            }
        }
        return result;
    }

    /** Проверяет, что бит идентификатора установлен. По сути, это getBit
     */
    public static boolean isBitSet(int all, int flagIdentifier){
        // flagIdentifier should be 0..31. Java uses only the low five bits of a shift count, so 32
        // acts like 0.
        int searchedValue=1<<flagIdentifier;
        return (all&searchedValue)==searchedValue;
    }

    /** Установить значение в бите. По сути, это setBit */
    public static int setBit(int all, int flagIdentifier, boolean value){
        int searchedValue=1<<flagIdentifier;
        if(value){
            return all|searchedValue;
        }else{
            return all&(~searchedValue);
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(boolean... someFlags) {
        this.flags=toBits(someFlags);
    }

}
