/*
 * Asks for confirmation before a note is deleted. The click shows a confirm dialog, and the
 * listener keeps the controller, activity and note so the confirm listener it passes on can reach
 * them.
 */
package app.filemenu;

import android.view.View;

import app.menu.NoteEntry;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.DialogActivity;
import ru.talvovan.app_288000025839.utils.ConfirmDialog;

class DeleteClickListener implements View.OnClickListener {
    final NotesController menu;
    final BaseActivity activity;
    final NoteEntry note;
    DeleteClickListener(NotesController menu, BaseActivity activity, NoteEntry note) {
        this.menu = menu;
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void onClick(View view) {
        ConfirmDialog dlg = new ConfirmDialog("Заметки", "Удалить заметку?", 2, -1);
        // The confirm listener is given this object, not the note itself, so it reads the note,
        // activity and menu through these final fields.
        DialogActivity.showDialog(activity, dlg, new NoteDeleteConfirmListener(this), false);
    }
}
