package ru.talvovan.app_288000025839.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.PushTokenManager;

/**
 * The periodic work (every 3 hours, enqueued by PushTokenManager) that gets the push token again and has it
 * registered with the server once the registration is due.
 */
public class UpdateTokenWorker extends Worker {

    public UpdateTokenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** The unique name of the periodic work. */
    public static String getWorkName() {
        return "push_update_token_work";
    }

    @NonNull
    @Override
    public Result doWork() {
        PushTokenManager.updateTokenIfNeeded(getApplicationContext(), "UpdateTokenWorker", false, true);
        return Result.success();
    }
}
