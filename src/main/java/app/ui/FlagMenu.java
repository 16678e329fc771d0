/*
 * Shows a popup menu of six flag choices, each with an icon and a title from
 * ElementMarksController. Every item's listener writes its flag number into the clicked view's
 * tag, passes that view to the caller's listener, and then closes all open popup menus, so the
 * caller reads the chosen flag with getTag. Items appear in the order 0, 1, 5, 2, 3, 4.
 */
package app.ui;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.filemenu.ElementMarksController;
import ru.talvovan.app_288000025839.BaseActivity;

public class FlagMenu {

    /**
     * Builds a drawable descriptor string for a flag: numbers 1 to 5 each pick their own icon
     * name, and any other value, including 0, falls back to the outline icon.
     */
    private static String flagDrawableName(int flag) {
        return String.format("@drawable;vmg_empty;%s",
                (flag == 1) ? "vmg_atton_blue" :
                        (flag == 2) ? "vmg_atton_black" :
                                (flag == 3) ? "vmg_atton_yellow" :
                                        (flag == 4) ? "vmg_atton_red" :
                                                (flag == 5) ? "vmg_atton_green" :
                                                        "vmg_flag_outline_white"
        );
    }


    /**
     * The listener may be null, in which case a choice only closes the menus; the activity must
     * not be null, because its screen size and insets are read.
     */
    public static void showFlagMenu(
            final BaseActivity activity,
             View anchor,
             final View.OnClickListener onSelected

    ) {

        ArrayList<PopupMenuHelper.MenuItem2> menuItems = new ArrayList<>();

        // Каждый пункт возвращает View со значением своего флага в теге
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(0), ElementMarksController.getFlagTitle(0), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set before the callback runs, because the callback receives this same
                // view and reads the flag from it.
                v.setTag(0);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                // закрыть все меню
                PopupMenuHelper.dismissAllMenus();
            }
        }));
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(1), ElementMarksController.getFlagTitle(1), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(1);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                PopupMenuHelper.dismissAllMenus();
            }
        }));
        // Flag 5 is listed third, between flag 1 and flag 2, not in numeric order.
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(5), ElementMarksController.getFlagTitle(5), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(5);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                PopupMenuHelper.dismissAllMenus();
            }
        }));
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(2), ElementMarksController.getFlagTitle(2), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(2);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                PopupMenuHelper.dismissAllMenus();
            }
        }));
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(3), ElementMarksController.getFlagTitle(3), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(3);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                PopupMenuHelper.dismissAllMenus();
            }
        }));
        menuItems.add(new PopupMenuHelper.MenuItem2(flagDrawableName(4), ElementMarksController.getFlagTitle(4), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(4);
                if (onSelected != null) {
                    onSelected.onClick(v);
                }
                PopupMenuHelper.dismissAllMenus();
            }
        }));


        Point size=activity.getScreenSize();
        // The menu is sized against the whole screen and kept clear of the top and bottom insets
        // that the activity reports.
        PopupMenuHelper.showMenu(menuItems,activity,anchor,size.x,size.y,activity.getTopInset(),activity.getBottomInset(),false);


    }


}
