package app.ui;

import android.os.AsyncTask;

public class BaseTask extends AsyncTask<Void,Void,Void> {

    public boolean isRunning(){
        return getStatus()==Status.RUNNING;
    }

    public boolean canCancel(){
        return true;
    }

    /** Whether the screen the task reports its result to is still there; a task without one always reports. */
    public boolean isHostAlive(){
        return true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Subclasses must override this; the base version throws AbstractMethodError when the task
        // runs.
        throw new AbstractMethodError();
    }

}
