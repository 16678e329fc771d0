/*
 * On click, builds a report header from the host activity's name and the error text, then opens
 * SendReportDialog. It passes success and failure runnables, which swap the send-report link and
 * image through DialogActivity.setSendLogsState.
 */
package ru.talvovan.app_288000025839;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.io.StringUtils;

import app.ui.SendReportDialog;

class SendLogsClickListener implements View.OnClickListener {
    final TextView logsView;
    final RelativeLayout logsLayout;
    final AppCompatActivity activity;
    final String message;
    SendLogsClickListener(AppCompatActivity activityArg, String messageArg, TextView sendLogsTextView, RelativeLayout sendLogsImgLay) {
        activity = activityArg;
        message = messageArg;
        logsView = sendLogsTextView;
        logsLayout = sendLogsImgLay;
    }

    public void onClick(View view) {

        String hdr = "no_info";
        try {
            hdr = (activity != null) ? ((BaseActivity)activity).getName() : activity.toString();
        } catch( Exception e ) {}
        // The header has the form name>error_dlg:message; the name stays no_info if the lookup
        // throws.
        hdr = String.format("%s>error_dlg:%s", hdr, StringUtils.orDefault(message,"(null)"));

        SendReportDialog.showSendReportDialog(activity, hdr, "отчета", false, new SendLogsSuccess(this), new SendLogsFailure(this));
    }
}
