/*
 * Moves a pinned message one step down in the config's pinned list and saves the new order. The
 * position is looked up again at click time rather than taken from when the menu was built.
 */
package app.messages;

import android.view.View;
import android.widget.Toast;

import app.job.AppLog;

class MoveDownListener implements View.OnClickListener {
    final MessageMenuListener menu;
    final AppLog.GridSpec spec;

    MoveDownListener(MessageMenuListener menu, AppLog.GridSpec spec) {
        this.menu = menu;
        this.spec = spec;
    }

    @Override
    public void onClick(View v) {
        int pos = menu.config.findPinnedPosition(spec.primaryId, spec.secondaryId);
        // With 5 items, position 4 is already last (4 >= 5 - 1), so a toast is shown and nothing
        // moves.
        if ((pos < 0) || (pos >= menu.config.pinnedItems.size() - 1)) {
            Toast.makeText(menu.config.getContext(), "Нельзя подвинуть ниже", Toast.LENGTH_LONG).show();
            return;
        }
        menu.config.movePinned(spec, pos + 1, menu.config.pinnedItems);
        menu.config.savePinnedOrder(menu.config.pinnedItems);
    }

}
