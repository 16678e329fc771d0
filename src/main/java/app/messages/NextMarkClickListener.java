/*
 * Moves a mark one place down in the fragment's markList and then refreshes the marks view.
 */
package app.messages;

import android.view.View;
import android.widget.Toast;

import app.job.AppLog;

class NextMarkClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final AppLog.ElementId elementId;

    NextMarkClickListener(MessageMenuClickListener messageMenuClickListener, AppLog.ElementId elementId2) {
        menu = messageMenuClickListener;
        elementId = elementId2;
    }

    @Override
    public void onClick(View view) {
        int index = menu.fragment.indexOf(elementId, menu.fragment.markList);
        // Example: with 3 marks, index 2 fails index < 2, and an unknown element (index -1) fails
        // the first test, so both cases get the toast instead of a move.
        if (index >= 0 && index < menu.fragment.markList.size() - 1) {
            menu.fragment.moveMark(elementId, index + 1, menu.fragment.markList);
            menu.fragment.refreshMarks(menu.fragment.markList);
        } else {
            Toast.makeText(menu.fragment.getContext(), "Нельзя подвинуть ниже", Toast.LENGTH_LONG).show();
        }
    }
}
