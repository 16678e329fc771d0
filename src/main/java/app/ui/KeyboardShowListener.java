/*
 * When a dialog appears, posts a DelayedFocusRunnable on the EditText that opens the keyboard 300
 * ms later; the runnable reads this listener's two fields.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000025839.BaseActivity;

class KeyboardShowListener implements DialogInterface.OnShowListener {
    final EditText editText;
    final BaseActivity activity;

    KeyboardShowListener(EditText editText, BaseActivity activity) {
        this.editText = editText;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        editText.postDelayed(new DelayedFocusRunnable(this), 300);
    }
}
