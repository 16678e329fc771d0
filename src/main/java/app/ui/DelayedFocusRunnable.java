/*
 * Opens the soft keyboard for the listener's EditText in the listener's activity;
 * KeyboardShowListener posts it 300 ms after a dialog is shown.
 */
package app.ui;

import ru.talvovan.app_288000025839.BaseActivity;

class DelayedFocusRunnable implements Runnable {
    final KeyboardShowListener listener;

    DelayedFocusRunnable(KeyboardShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        BaseActivity.showKeyboard(listener.activity, listener.editText);
    }
}
