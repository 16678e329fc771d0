/*
 * Moves a mark one place up in the fragment's markList and then refreshes the marks view.
 */
package app.messages;

import android.view.View;
import android.widget.Toast;

import app.job.AppLog;

class PrevMarkClickListener implements View.OnClickListener {

    final MessageMenuClickListener menu;
    final AppLog.ElementId elementId;

    PrevMarkClickListener(MessageMenuClickListener messageMenuClickListener, AppLog.ElementId elementId2) {
        menu = messageMenuClickListener;
        elementId = elementId2;
    }

    @Override
    public void onClick(View view) {
        int index = menu.fragment.indexOf(elementId, menu.fragment.markList);
        // Covers both the first mark (index 0) and an element not found in the list (index -1), so
        // moveMark is never asked for a negative position.
        if (index <= 0) {
            Toast.makeText(menu.fragment.getContext(), "Нельзя подвинуть выше", Toast.LENGTH_LONG).show();
        } else {
            menu.fragment.moveMark(elementId, index - 1, menu.fragment.markList);
            menu.fragment.refreshMarks(menu.fragment.markList);
        }
    }
}
