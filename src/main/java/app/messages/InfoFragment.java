package app.messages;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.filemenu.ElementTabsController;
import app.filemenu.FontSettings;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.menu.ListItemData;
import app.ui.ElementInfoCache;
import app.ui.ExtrasHelper;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.NameFormatter;
import app.ui.PageKeys;
import app.ui.ResourceUtils;
import app.ui.ServerUrls;
import app.ui.SubscribeHelper;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OneElementActivity;
import ru.talvovan.app_288000025839.R;

/**
 * The information tab of an element's page: its picture, name and full name, its actions (join or leave a channel
 * or service, go to its channel) and the information items the server gives about it (the catalog info, kept in
 * ElementInfoCache: shown at once from the cache, then asked for again). A tap on an item's value follows its link,
 * a long tap copies it.
 */
public class InfoFragment extends BaseMarksFragment {

    private static final String TAG = "OEIF";
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();

    protected Element element;
    protected int serId = -1;
    protected int numId = -1;

    private LinearLayout actionsLayout;
    private LinearLayout itemsLayout;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView detailsText;
    private TextView statusText;
    private TextView emptyText;
    private ProgressBar progress;
    private boolean viewsBound = false;
    private boolean requested = false;

    public InfoFragment() {
    }

    /** The screen key of the information about element serId:numId. */
    public static String infoTag(int serId, int numId) {
        return PageKeys.of(serId, numId, PageKeys.INFO);
    }

    //-------------------------------------
    //	Lifecycle
    //-------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View v = inflater.inflate(R.layout.element_info_fragment_layout, container, false);
            viewsBound = false;
            setCachedView(v);
            bindViews(v, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

    public void bindViews(View v, Bundle savedInstanceState) {
        if (viewsBound || v == null) return;
        Bundle args = getArgumentsOr(savedInstanceState);
        AppLog.ElementId id = Element.parseId(ExtrasHelper.getStringOrDefault(args, "bundle_param_element", ""));
        serId = id != null ? id.first : -1;
        numId = id != null ? id.second : -1;
        element = (serId > 0 && numId > 0) ? CatalogManager.getElement(numId, serId) : null;

        avatarImage = (ImageView) v.findViewById(R.id.elementInfoAvatarImg);
        nameText = (TextView) v.findViewById(R.id.elementInfoNameText);
        detailsText = (TextView) v.findViewById(R.id.elementInfoDetailsText);
        statusText = (TextView) v.findViewById(R.id.elementInfoStatusText);
        actionsLayout = (LinearLayout) v.findViewById(R.id.elementInfoActionsLayout);
        itemsLayout = (LinearLayout) v.findViewById(R.id.elementInfoItemsLayout);
        emptyText = (TextView) v.findViewById(R.id.elementInfoEmptyText);
        progress = (ProgressBar) v.findViewById(R.id.elementInfoProgress);
        TextSizeHelper.applyTextSize(nameText, FontSettings.getTitleTextSize());
        TextSizeHelper.applyTextSize(detailsText, FontSettings.getSubtitleTextSize());
        TextSizeHelper.applyTextSize(statusText, FontSettings.getSubtitleTextSize());
        viewsBound = true;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        if (!requested) {
            requested = true;
            requestInfo();
        }
    }

    @Override
    public String getScreenName() {
        return infoTag(serId, numId);
    }

    @Override
    public String describe() {
        return String.format("%s>%d:%d", getClass().getSimpleName(), serId, numId);
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) return;
        ExtrasHelper.putStringValue(outState, "bundle_param_element", Element.makeKey(serId, numId));
    }

    @Override
    public void onLoadingChanged(boolean on) {
        if (progress != null) progress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        switch (msg.what) {
            case 3:
                if (element != null && (msg.obj == null || Element.matches(msg.obj, element))) refresh();
                break;
            case 9:
            case 63:
            case 153:
            case 155:
            case 172:
            case 188:
            case 192:
                refresh();
                break;
            case 151:
                requestInfo();
                break;
            default:
                break;
        }
        return false;
    }

    //-------------------------------------
    //	Showing
    //-------------------------------------

    /** Shows the element again: the header, the actions and the items. */
    public void refresh() {
        if (!viewsBound) return;
        if (element == null) {
            nameText.setText("");
            showEmpty("Нет сведений");
            return;
        }
        fillHeader();
        actionsLayout.removeAllViews();
        addActions(actionsLayout);
        actionsLayout.setVisibility(actionsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        showItems(getCachedItems());
    }

    /** The picture, the name, the full name and the status line. */
    protected void fillHeader() {
        Drawable avatar = Element.createDrawable(element);
        if (avatar != null) avatarImage.setImageDrawable(avatar);
        nameText.setText(ElementTabsController.getElementTitle(element));
        String detailed = NameFormatter.getDetailedName(element);
        setText(detailsText, detailed != null && !detailed.equals(nameText.getText().toString()) ? detailed : null);
        String status = null;
        if (Element.isService(element) && Session.isLoggedIn()) {
            status = HistoryLoader.isMemberOrCached(element) ? "Вы участник" : null;
        }
        setText(statusText, status);
    }

    /** The buttons of the element: join or leave (a channel, a service), open its channel. */
    protected void addActions(LinearLayout actions) {
        final BaseActivity activity = getMainActivity();
        if (activity == null) return;
        if (Element.isService(element) && Session.isLoggedIn()) {
            final boolean member = HistoryLoader.isMemberOrCached(element);
            addButton(actions, member ? "Выйти" : "Вступить", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscribeHelper.changeServiceMembership(element, activity, !member, new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, false);
                }
            });
        }
        if (element.hasForum() && activity instanceof OneElementActivity
                && ((OneElementActivity) activity).pageController != null) {
            addButton(actions, "Открыть канал", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OneElementActivity) activity).pageController.launchFragment(
                            StringUtils.getString(activity, R.string.action_element_forums), null, false);
                }
            });
        }
    }

    /** The information items kept for the element (sorted by their order), or null. */
    protected ArrayList<? extends ListItemData> getCachedItems() {
        ElementInfoCache.InfoGroup info = ElementInfoCache.getGroupInfo(element);
        return info != null ? info.items : null;
    }

    /** Keeps the information from the server's answer; false when it holds none. */
    protected boolean storeInfo(String json) {
        Object info = ElementInfoCache.parseInfoSets(json, false);
        if (!(info instanceof ElementInfoCache.InfoGroup)) return false;
        ElementInfoCache.setGroupInfo(element, (ElementInfoCache.InfoGroup) info);
        return true;
    }

    private void showItems(ArrayList<? extends ListItemData> items) {
        itemsLayout.removeAllViews();
        if (items == null || items.isEmpty()) {
            showEmpty(requested ? "Нет сведений" : null);
            return;
        }
        ArrayList<ListItemData> sorted = new ArrayList<ListItemData>(items);
        Collections.sort(sorted, new Comparator<ListItemData>() {
            @Override
            public int compare(ListItemData a, ListItemData b) {
                if (a.getPriority() != b.getPriority()) return a.getPriority() > b.getPriority() ? -1 : 1;
                return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
            }
        });
        for (ListItemData item : sorted) {
            View row = createRow(item);
            if (row != null) itemsLayout.addView(row);
        }
        showEmpty(itemsLayout.getChildCount() == 0 ? "Нет сведений" : null);
    }

    /** A row of an item: its icon, its caption above its value (and the third line); lists show their elements. */
    private View createRow(final ListItemData item) {
        Context context = getContext();
        if (context == null) return null;
        String value = item.getValue();
        if (item.isListItem()) {
            StringBuilder names = new StringBuilder();
            HashSet<Element> elements = item.getTreeItems();
            for (Element e : elements) {
                if (e == null) continue;
                if (names.length() > 0) names.append(", ");
                names.append(ElementTabsController.getElementTitle(e));
            }
            if (names.length() > 0) value = names.toString();
        }
        String caption = item.getCaption();
        if (caption.length() == 0 && value.length() == 0) return null;

        int pad = TextSizeHelper.dpToPx(8, context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);

        String iconName = item.getIconResName();
        if (iconName.length() > 0) {
            Drawable icon = ResourceUtils.loadDrawable(iconName.startsWith("@") ? iconName : "@drawable;" + iconName);
            if (icon != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(icon);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int size = TextSizeHelper.dpToPx(24, context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = pad;
                row.addView(image, params);
            }
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        if (caption.length() > 0) {
            TextView captionView = new TextView(context);
            captionView.setText(caption);
            captionView.setTextColor(Color.GRAY);
            TextSizeHelper.applyTextSize(captionView, FontSettings.getSubtitleTextSize());
            texts.addView(captionView);
        }
        if (value.length() > 0) {
            TextView valueView = new TextView(context);
            valueView.setText(value);
            TextSizeHelper.applyTextSize(valueView, FontSettings.getTextSize());
            if (item.hasCommunicationTag() || !item.isListItem()) {
                Linkify.addLinks(valueView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
            texts.addView(valueView);
        }
        String third = item.getThirdString();
        if (third.length() > 0) {
            TextView thirdView = new TextView(context);
            thirdView.setText(third);
            thirdView.setTextColor(Color.GRAY);
            TextSizeHelper.applyTextSize(thirdView, FontSettings.getSubtitleTextSize());
            texts.addView(thirdView);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final String copy = item.getCopyText() != null ? item.getCopyText() : value;
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyText(copy);
                return true;
            }
        });
        if (item.isListItem()) {
            final Element first = item.getTreeItem();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = getMainActivity();
                    if (first != null && activity != null) {
                        BaseActivity.openElement(activity, first.getId(), first.getCatalogId());
                    }
                }
            });
        }
        return row;
    }

    private void copyText(String text) {
        Context context = getContext();
        if (context == null || text == null || text.length() == 0) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("info", text));
        Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show();
    }

    protected void addButton(LinearLayout actions, String caption, View.OnClickListener listener) {
        Context context = getContext();
        if (context == null) return;
        Button button = new Button(context);
        button.setText(caption);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        actions.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void showEmpty(String text) {
        if (emptyText == null) return;
        setText(emptyText, text);
    }

    private static void setText(TextView view, String text) {
        if (view == null) return;
        view.setText(text != null ? text : "");
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    //-------------------------------------
    //	Asking the server
    //-------------------------------------

    /** Asks the server for the element's information (the catalog info); the answer is kept and shown. */
    protected void requestInfo() {
        if (element == null) return;
        final String key = element.getKey();
        final String url = AppLog.resolveUrl(ServerUrls.getCatalogInfoUrl()).replace("__MINITEL__", Uri.encode(key));
        onLoadingChanged(true);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    UserAgentHelper.applyUserAgent(connection);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setUseCaches(false);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        body = StringUtils.readStream(connection.getInputStream());
                    } else {
                        Log2.warn(TAG, String.format("info %s: response %d", key, connection.getResponseCode()));
                    }
                    Log2.closeConnection(connection);
                } catch (Exception e) {
                    Log2.warn(TAG, String.format("info %s: %s", key, e.getMessage()));
                }
                final boolean stored = body != null && storeInfo(body);
                BaseActivity activity = getMainActivity();
                if (stored) MessageBus.send(172, serId, numId, element);
                if (activity != null) {
                    BaseActivity.postToUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            onLoadingChanged(false);
                            if (isAdded()) refresh();
                        }
                    });
                }
            }
        });
    }
}
