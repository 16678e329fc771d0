/*
 * Fills a list view with one row per element, showing each element's avatar, short name and a menu
 * button, and sends clicks on those parts to three listeners passed to the constructor. getView
 * inflates the row layout once, stores its child views in a ViewHolder kept as the row's tag, and
 * reads them back when a row is reused. Each bound child view gets the element as its own tag, so
 * a listener shared by every row can tell which element was clicked. Paddings are converted from
 * dp on first use and cached per adapter. Entries that are null or not a CategoryRef leave the
 * passed-in view untouched.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.contacts.CategoryRef;
import app.contacts.DrawableCache2;
import app.contacts.Element;
import app.filemenu.FontSettings;
import app.ui.Log2;
import app.ui.NameFormatter;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class BlacklistAdapter  extends ArrayAdapter
{
    /**
     * Child views of one inflated row, looked up once and kept in the row's tag so reused rows
     * need no findViewById calls; any field can be null if the layout lacks that id, which is why
     * getView checks each one before use.
     */
    public static final class ViewHolder
    {
        LinearLayout totalLayout;
        ImageView avatarView;
        LinearLayout nameTextLayout;
        TextView nameText;
        RelativeLayout menuLayout;
        ImageView menuButton;
        LinearLayout dividerLayout;
    }

    private BaseActivity context;
    private LayoutInflater inflater;

    /**
     * Base padding in dp, shared by all instances: the large padding is 2 × 10 = 20 dp and the
     * small padding is 0.5 × 10 = 5 dp.
     */
    private static float basePadding = 10.0f;
    private int cachedCount = -1;
    private int cachedWidth = -1;
    /**
     * A value of -1 means the padding has not been computed yet; the getters fill it on first
     * call, because dpToPx needs the context that the constructor sets.
     */
    private int cachedSmallPadding = -1;
    private int cachedLargePadding = -1;
    /**
     * Returns 20 dp in pixels, computed once; getView uses it as the base of the divider's left
     * margin.
     */
    public int getLargePadding()
    {
        if(this.cachedLargePadding < 0)
        {
            this.cachedLargePadding = TextSizeHelper.dpToPx(2.0f * basePadding, this.context);
        }

        return this.cachedLargePadding;
    }
    /**
     * Returns 5 dp in pixels, computed once; getView uses it as the top and bottom padding of
     * every row.
     */
    public int getSmallPadding()
    {
        if(this.cachedSmallPadding < 0)
        {
            this.cachedSmallPadding = TextSizeHelper.dpToPx(0.5f * basePadding, this.context);
        }

        return this.cachedSmallPadding;
    }

    /**
     * Rows are read directly from this list, not from ArrayAdapter's own storage, which stays
     * empty because super receives no objects; getCount, getItem and getView all go through it.
     */
    private List<Element> users;

    private View.OnClickListener avatarClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener menuClickListener;

    public BlacklistAdapter(BaseActivity context, List<Element> users, View.OnClickListener avatarClickListener, View.OnClickListener nameClickListener, View.OnClickListener menuClickListener)
    {
        super(context, R.layout.blacklist_user_layout);
        this.users = users;
        this.inflater = BaseActivity.getInflater(context);

        this.context = context;

        this.avatarClickListener = avatarClickListener;
        this.nameClickListener = nameClickListener;
        this.menuClickListener = menuClickListener;
    }



    @Override
    public int getCount()
    {
        // A null list counts as empty, so the view shows no rows instead of failing.
        if(this.users == null) { return 0; }
        return users.size();
    }

    @Override
    public Object getItem(int position)
    {
        if(this.users == null) { return null; }
        // Position must be within 0..size-1, otherwise List.get throws.
        return users.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Only CategoryRef items report their element id; every other item, and a null list, gives
        // 0.
        Object item = getItem(position);
        if(item != null)
        {
            if(item instanceof CategoryRef)
            {
                long id = ((Element)item).getId();
                return id;
            }
        }

        return 0;
    }

    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // For missing or non-CategoryRef entries the incoming view is returned as is, which may be
        // null.
        Element element = (Element) getItem(position);
        if (element == null) { return view; }

        if(element instanceof CategoryRef == false) { return view; }

        CategoryRef categoryRef = (CategoryRef) element;

        ViewHolder viewHolder = null;

        if (view == null)
        {
            // Inflated with attachToRoot false so that the list itself attaches the row to the
            // parent.
            view = BaseActivity.getInflater(this.context).inflate(R.layout.blacklist_user_layout, parent, false);

            LinearLayout totalLayout = (LinearLayout)view.findViewById(R.id.blacklistUserTotalLayout);

            ImageView avatarView = (ImageView)view.findViewById(R.id.blacklistUserAvatar);

            LinearLayout nameTextLayout = (LinearLayout)view.findViewById(R.id.blacklistUserNameTextLayout);
            TextView nameText = (TextView)view.findViewById(R.id.blacklistUserNameText);

            RelativeLayout menuLayout = (RelativeLayout)view.findViewById(R.id.blacklistUserMenuImgBtnLayout);
            ImageView menuButton = (ImageView)view.findViewById(R.id.blacklistUserMenuImgBtn);

            LinearLayout dividerLayout = (LinearLayout)view.findViewById(R.id.blacklistUserDividerLayout);

            viewHolder  = new ViewHolder();
            viewHolder.totalLayout = totalLayout;
            viewHolder.avatarView = avatarView;
            viewHolder.nameTextLayout = nameTextLayout;
            viewHolder.nameText = nameText;
            viewHolder.menuLayout = menuLayout;
            viewHolder.menuButton = menuButton;
            viewHolder.dividerLayout = dividerLayout;

            view.setTag(viewHolder);
        }
        else
        {
            // Reuse depends on the tag having been set to a ViewHolder when the row was first
            // inflated.
            viewHolder = (ViewHolder)view.getTag();
        }

        if(viewHolder.avatarView != null)
        {
            Drawable avatarImage = DrawableCache2.getElementDrawable(categoryRef, true);
            viewHolder.avatarView.setImageDrawable(avatarImage);
            // Tagging the view with its element lets the shared avatar listener recover the
            // clicked element with getTag.
            viewHolder.avatarView.setTag(element);
            viewHolder.avatarView.setOnClickListener(this.avatarClickListener);
        }

        if(viewHolder.nameText != null)
        {
            // The font size from the settings is applied on every bind, so reused rows also pick
            // up a changed size.
            TextSizeHelper.applyTextStyleRecursive(viewHolder.nameText, this.context, FontSettings.getNameSize());

            String displayText = null;
            String caption = NameFormatter.getShortName(element);
            displayText = caption;

            viewHolder.nameText.setText(displayText);

            // Black text is set on every bind so that a reused row never keeps a colour set
            // elsewhere.
            int textColor = Color.parseColor("#000000");
            viewHolder.nameText.setTextColor(textColor);

            viewHolder.nameText.setTag(element);
            viewHolder.nameText.setOnClickListener(this.nameClickListener);
        }

        // The name layout shares the name listener with the text, so a click anywhere in the name
        // area counts as a name click.
        if(viewHolder.nameTextLayout != null)
        {
            viewHolder.nameTextLayout.setTag(element);
            viewHolder.nameTextLayout.setOnClickListener(this.nameClickListener);
        }

        // The menu layout and the menu button both get the menu listener and the element tag, so
        // either one opens the menu for this row.
        if(viewHolder.menuLayout != null)
        {
            viewHolder.menuLayout.setTag(element);
            viewHolder.menuLayout.setOnClickListener(this.menuClickListener);
        }

        if(viewHolder.menuButton != null)
        {
            viewHolder.menuButton.setTag(element);
            viewHolder.menuButton.setOnClickListener(this.menuClickListener);
        }

        if(viewHolder.totalLayout != null)
        {
            viewHolder.totalLayout.setPadding(0, getSmallPadding(), 0, getSmallPadding());
        }

        // A divider is shown under every row except the last: with 3 rows, positions 0 and 1 show
        // it and position 2 hides it, and a single row shows none.
        int count = getCount();
        boolean showDivider = false;
        if(count > 1 && position < count - 1)
        {
            showDivider = true;
        }

        try {
            if (viewHolder.dividerLayout != null) {
                viewHolder.dividerLayout.setVisibility(showDivider ? View.VISIBLE : View.GONE);

                if (showDivider) {
                    // Left margin = 20 dp in pixels + the avatar's measured width, so the divider
                    // starts past the avatar; the avatar is measured here because the row may not
                    // be laid out yet.
                    int leftMargin = getLargePadding();
                    if (viewHolder.avatarView != null) {
                        viewHolder.avatarView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        leftMargin += viewHolder.avatarView.getMeasuredWidth();
                    }

                    // The cast assumes the divider sits in a RelativeLayout; any exception is
                    // logged by the catch and the row is still returned.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.dividerLayout.getLayoutParams();
                    params.setMargins(leftMargin, 0, 0, 0);
                    viewHolder.dividerLayout.setLayoutParams(params);
                }
            }
        }
        catch (Exception ex){
            Log2.logException(ex);
        }

        return view;
    }

}
