package app.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows an information text (the info bar under the header of an element's page) in a read-only text field, with
 * some of its words ("tags") clickable: a click on a tag gives its item to the callback.
 */
public final class TagLabel {

    /** A clickable part of the text: the words to find, and what they stand for. */
    public static class Item {
        public final String tag;
        public final Object payload;

        public Item(String tag, Object payload) {
            this.tag = tag;
            this.payload = payload;
        }
    }

    /** Told the tag that was clicked. */
    public interface Callback {
        void onTagClick(Item item);
    }

    private TagLabel() {
    }

    /**
     * Shows text in the field (read-only, selectable); every occurrence of an item's tag becomes a link to the
     * callback. Without items or callback the text is shown plain.
     */
    public static void show(EditText view, String text, ArrayList<Item> items, final Callback callback) {
        if (view == null) return;
        String value = text != null ? text : "";
        view.setKeyListener(null);
        view.setFocusable(false);
        view.setCursorVisible(false);
        view.setBackground(null);
        if (items == null || items.isEmpty() || callback == null || value.length() == 0) {
            view.setMovementMethod(null);
            view.setText(value, TextView.BufferType.NORMAL);
            return;
        }
        SpannableString spannable = new SpannableString(value);
        boolean linked = false;
        for (final Item item : items) {
            if (item == null || item.tag == null || item.tag.length() == 0) continue;
            int from = 0;
            int at;
            while ((at = value.indexOf(item.tag, from)) >= 0) {
                int end = at + item.tag.length();
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        callback.onTagClick(item);
                    }
                }, at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                linked = true;
                from = end;
            }
        }
        view.setText(spannable, TextView.BufferType.SPANNABLE);
        view.setMovementMethod(linked ? LinkMovementMethod.getInstance() : null);
    }
}
