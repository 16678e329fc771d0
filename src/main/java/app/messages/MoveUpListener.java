/*
 * Moves a pinned message one step up in the config's pinned list and saves the order, re-reading
 * the position when clicked.
 */
package app.messages;

import android.view.View;
import android.widget.Toast;

import app.job.AppLog;

class MoveUpListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final AppLog.GridSpec spec;

    MoveUpListener(MessageMenuListener menu, AppLog.GridSpec spec) {
        this.menu = menu;
        this.spec = spec;
    }

    @Override
    public void onClick(View v) {
        int pos = menu.config.findPinnedPosition(spec.primaryId, spec.secondaryId);
        // Position 0 is already at the top, and a negative position cannot move; both cases show a
        // toast and change nothing.
        if (pos <= 0) {
            Toast.makeText(menu.config.getContext(), "Нельзя подвинуть выше", Toast.LENGTH_LONG).show();
            return;
        }
        // The list is reordered first and then saved, so the stored order matches the moved list.
        menu.config.movePinned(spec, pos - 1, menu.config.pinnedItems);
        menu.config.savePinnedOrder(menu.config.pinnedItems);
    }

}
