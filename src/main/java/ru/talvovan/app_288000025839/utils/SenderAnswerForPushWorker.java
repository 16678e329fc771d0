package ru.talvovan.app_288000025839.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.io.StringUtils;
import app.ui.Log2;
import app.ui.PushTokenManager;

/**
 * Answers a received push (PushTokenManager.sendAnswer): an upstream message to the app's messaging sender, with id
 * "message_id" and the id of the push it answers ("original_message_id").
 */
public class SenderAnswerForPushWorker extends Worker {

    public SenderAnswerForPushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String messageId = StringUtils.valueOrDefault(getInputData().getString("message_id"), "");
        String originalId = StringUtils.valueOrDefault(getInputData().getString("original_message_id"), "");
        if (messageId.length() == 0 || originalId.length() == 0) {
            Log2.warn("PushKeep", "answer without message id");
            return Result.failure();
        }
        try {
            RemoteMessage answer = new RemoteMessage.Builder(PushTokenManager.getGcmSenderAddress())
                    .setMessageId(messageId)
                    .addData("original_message_id", originalId)
                    .build();
            FirebaseMessaging.getInstance().send(answer);
            Log2.info("PushKeep", "answer sent for " + originalId);
            return Result.success();
        } catch (Exception e) {
            Log2.error("PushKeep", "answer for " + originalId + " failed", e);
            return Result.failure();
        }
    }
}
