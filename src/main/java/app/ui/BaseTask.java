package app.ui;

import android.os.AsyncTask;

public class BaseTask extends AsyncTask<Void,Void,Void> {

    public boolean isRunning(){
        return getStatus()==Status.RUNNING;
    }

    public boolean canCancel(){
        return true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        throw new AbstractMethodError();
    }

}
