package app.menu;

import java.util.HashMap;

/** One item of an element's info page shown in a group, which the user may expand ("more"). */
public class ExpandableInfoItem extends ListItemData {
    public boolean moreBtnExpanded;

    public ExpandableInfoItem(HashMap<String, String> data) {
        super(data);
    }
}
