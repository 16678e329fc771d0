package app.filemenu;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class NoteDeleteConfirmListener implements ConfirmDialog.ConfirmCallback {
    final DeleteClickListener clickListener;
    NoteDeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(ConfirmDialog dlg, int buttonId) {
        // 2 is the confirming button passed to the dialog
        if (buttonId == 2) {
            clickListener.menu.deleteNote(clickListener.note);
            BaseActivity.dismissDialog(clickListener.menu.pendingDialog);
            clickListener.menu.pendingDialog = null;
        }
    }
}
