/*
 * Shows a list of the user's channels and a server search over channels, switching between the two
 * lists and an empty-state message. bindViews stores the widgets and calls setupViews, which
 * styles them, loads local groups into channels and attaches one adapter to each list. A
 * search-button click runs SearchTask, whose parsed items replace searchResults through
 * showSearchResults and updateListVisibility. Tapping the trailing "more" row starts a
 * SearchPageTask tagged with a token from pendingRequests, and onSearchPageLoaded appends that
 * page only while its token is still pending. Both adapters share drawableCache and channelKeys,
 * which handleMessage uses to evict one icon and redraw rows.
 */
package app.filemenu;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.Element;
import app.db.AccessControl;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.ProtocolUtils;
import app.job.Session;
import app.menu.ApplicationListAdapter;
import app.menu.ChannelItem;
import app.ui.BaseTask;
import app.ui.ListViewHelper;
import app.ui.ResourceUtils;
import app.ui.TaskQueueThread;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

import static app.io.StringUtils.isBlank;
import static app.io.StringUtils.parseInt;
import static app.job.AppLog.withBaseUrl;
import static app.ui.WebErrorUtils.setBackgroundSafe;
import static app.ui.IconAnimations.registerTarget;
import static app.ui.NewsParser.optInt;
import static app.ui.NewsParser.optJsonArray;
import static app.ui.NewsParser.optString;
import static app.ui.Log2.closeConnection;
import static app.ui.Log2.debug;
import static app.ui.Log2.error;
import static app.ui.Log2.logException;
import static app.ui.Log2.warn;
import static app.ui.ServerUrls.getSolrSearchUrl;
import static app.ui.TextSizeHelper.applyFontRecursive;
import static app.ui.TextSizeHelper.applyTextSize;
import static ru.talvovan.app_288000025839.BaseActivity.initLoadingImage;
import static ru.talvovan.app_288000025839.BaseActivity.isActive;
import static ru.talvovan.app_288000025839.BaseActivity.runOnMainThread;

public class ManageForumsView implements View.OnClickListener
{
	/**
	 * Callback fired when any of the three add-button views is clicked; a null listener makes
	 * those clicks do nothing.
	 */
	public interface AddListener
	{
		void onAddRequested();
	}

	private BaseActivity activity = null;

	private LinearLayout addButtonLayout = null;
	private TextView addPlusText = null;
	private TextView addCaptionText = null;
	private ListView channelList = null;
	private ListView searchResultList = null;
	private EditText searchEdit = null;
	private ImageView clearButton = null;
	private LinearLayout messageLayout = null;
	private TextView messageText = null;
	private LinearLayout searchLayout = null;
	private LinearLayout searchButtonLayout = null;
	private ImageView searchIcon = null;
	private LinearLayout loadingLayout = null;
	private ImageView loadingImage = null;

	/**
	 * Backing list of channelAdapter; it is changed in place and then followed by
	 * notifyDataSetChanged, so the adapter keeps this same list object.
	 */
	private ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
	/**
	 * Backing list of searchAdapter; a new search replaces its contents, and each page load drops
	 * the last "more" row before appending.
	 */
	private ArrayList<ChannelItem> searchResults = new ArrayList<ChannelItem>();

	private ApplicationListAdapter channelAdapter = null;
	private ApplicationListAdapter searchAdapter = null;

	/**
	 * Shared by both adapters; handleMessage removes single entries under its lock, and
	 * showSearchResults clears it for each new result set.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private HashMap<Element, String> channelKeys = new HashMap<Element, String>();

	/**
	 * Tokens of page requests still in flight. While it is non-empty, taps on "more" are ignored,
	 * and search() clears it so late pages from an earlier query are dropped.
	 */
	private HashSet<String> pendingRequests = new HashSet<String>();

	private AddListener addListener = null;

	public ManageForumsView(BaseActivity activity, AddListener listener)
	{
		this.activity = activity;
		this.addListener = listener;
	}

	private void fireAddRequested()
	{
		if (addListener != null)
			addListener.onAddRequested();
	}

	/**
	 * Builds a token from this object's toString() and the current millisecond. If that token is
	 * already pending, the base is appended again until unique, e.g. "X_1000" becomes
	 * "X_1000X_1000". The token is registered before it is returned; it is removed either by
	 * onSearchPageLoaded or by the error path of SearchPageTask.
	 */
	private String newRequestToken()
	{
		String base = String.format("%s_%d", toString(), System.currentTimeMillis());
		String result = base;

		while (pendingRequests.contains(result))
			result = String.format("%s%s", result, base);

		pendingRequests.add(result);

		return result;
	}

	/**
	 * Same as buildSearchParams with the root group filter turned on; both search tasks use this
	 * form.
	 */
	public static String getSearchParams(String query, int offset)
	{
		return buildSearchParams(query, offset, true);
	}

	/**
	 * Returns "" for a null or empty query and when encoding fails, and callers treat "" as "no
	 * search". The page size is fixed at 30, which matches the 30 threshold in parseResponse4. For
	 * example, query "a b" with offset 30 gives "&word=a+b&limit=30&offset=30&mode=subjects", plus
	 * "&root_group=<id>" when a root group exists and appendRootGroup is true.
	 */
	public static String buildSearchParams(String query, int offset, boolean appendRootGroup)
	{
		if (query == null || query.length() == 0)
			return "";

		String request = "";

		try
		{
			request = String.format("&word=%s&limit=%d&offset=%d", URLEncoder.encode(query, "utf-8"), 30, offset);

			request += "&mode=subjects";
		}
		catch (Exception ex)
		{
			logException(ex);
			warn(TAG, "getSearchParams error " + ex.getMessage());
			return "";
		}

		if (appendRootGroup)
		{
			Element root = AccessControl.getRootGroup();
			if (root != null)
				request = String.format("%s&root_group=%s", request, root.getId());
		}

		return request;
	}

	private static final String TAG = "MFRC";

	/**
	 * Dereferences most bound views directly; only loadingLayout and clearButton are null-checked,
	 * so bindViews must be given the other widgets.
	 */
	private void setupViews()
	{
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.GONE);

		initLoadingImage(loadingImage);

		addPlusText.setIncludeFontPadding(false);
		addCaptionText.setIncludeFontPadding(false);

		if (clearButton != null)
		{
			clearButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (searchEdit != null)
						searchEdit.setText("");
				}
			});

			clearButton.setVisibility(View.GONE);
		}

		float baseTextSize = FontSettings.getTextSize();

		applyFontRecursive(addPlusText, activity);
		applyFontRecursive(addCaptionText, activity);

		applyTextSize(addPlusText, baseTextSize * 1.5f);
		applyTextSize(addCaptionText, baseTextSize);

		addPlusText.setText("+");
		addPlusText.setTypeface(addPlusText.getTypeface(), Typeface.BOLD);
		addCaptionText.setText(" Создать новый канал");

		// The background is copied and mutated so that recoloring it does not change other views
		// that share the same drawable state. The cast below assumes the layout background is a
		// GradientDrawable.
		Drawable backgroundDrawable = addButtonLayout.getBackground().getConstantState().newDrawable().mutate();
		int colorPrimary = ResourceUtils.getColor(activity, R.color.colorPrimary);

		((GradientDrawable) backgroundDrawable).setColor(colorPrimary);
		setBackgroundSafe(addButtonLayout, backgroundDrawable);
		addButtonLayout.setOnClickListener(this);
		addPlusText.setOnClickListener(this);
		addCaptionText.setOnClickListener(this);

		channelList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		channelList.setDivider(null);
		channelList.setScrollbarFadingEnabled(false);
		channelList.setBackgroundColor(Color.parseColor("#F3F4F7"));

		ListViewHelper.setupListView(channelList, activity, true);

		searchResultList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		searchResultList.setDivider(null);
		searchResultList.setScrollbarFadingEnabled(false);
		searchResultList.setBackgroundColor(Color.parseColor("#F3F4F7"));

		ListViewHelper.setupListView(searchResultList, activity, true);

		// The channel list is rebuilt from local history on every setup rather than from server
		// results.
		channels.clear();
		channels.addAll(loadChannelItems());

		// A row's tag carries its ChannelItem. A "more" row loads the next page from its stored
		// offset and query, and any other row opens the forum by id and type.
		View.OnClickListener orgClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (view == null)
					return;

				Object tag = view.getTag();
				if (!(tag instanceof ChannelItem))
					return;

				ChannelItem item = (ChannelItem) tag;
				if (item.isMore)
				{
					// A page request is already running; this keeps repeated taps from loading the
					// same page twice.
					if (pendingRequests.size() > 0)
						return;

					int offset = item.offset;
					String query = item.query;

					// newRequestToken registers the token before the task starts, so a second tap
					// is blocked by the check above.
					SearchPageTask searchTask = new SearchPageTask("Поиск", String.format("offset=%d,word=%s", offset, query), activity, query, ManageForumsView.this, offset, newRequestToken());
					searchTask.execute();

					return;
				}

				BaseActivity.openForum(activity, item.getId(), item.getType());
			}
		};

		// The per-row menu opens the element itself instead of its forum.
		View.OnClickListener onMenuClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (view == null)
					return;

				Object tag = view.getTag();
				if (!(tag instanceof ChannelItem))
					return;

				ChannelItem item = (ChannelItem) tag;
				BaseActivity.openElement(activity, item.getId(), item.getType());
			}
		};

		// Both adapters receive the same listeners and the same two caches, so an icon evicted for
		// one list is reloaded for the other too.
		channelAdapter = new ApplicationListAdapter(activity, channels, orgClickListener, onMenuClickListener, drawableCache, channelKeys);
		channelList.setAdapter(channelAdapter);

		searchAdapter = new ApplicationListAdapter(activity, searchResults, orgClickListener, onMenuClickListener, drawableCache, channelKeys);
		searchResultList.setAdapter(searchAdapter);

		float messageTextSize = FontSettings.getBodyTextSize();

		applyFontRecursive(messageText, activity);
		applyTextSize(messageText, messageTextSize);

		// The search area padding equals the message font size in pixels, so it scales with the
		// chosen text size.
		int paddingSize = (int) messageText.getTextSize();
		searchLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		searchLayout.setBackground(null);

		searchButtonLayout.setOnClickListener(this);
		searchIcon.setOnClickListener(this);

		setBackgroundSafe(searchEdit, null);
		searchEdit.setText("");
		searchEdit.setSingleLine(true);
		// Clearing the text switches back to the channel list without reloading it (animMode false
		// keeps channels as they are). Typing alone never searches; a search starts only from the
		// search button or icon.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable e)
			{
				String text = (e != null) ? e.toString() : null;
				boolean empty = isBlank(text);

				if (empty)
					updateListVisibility(false, false, channels);

				if (clearButton != null)
					clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		// The screen starts in channel mode, showing the empty message if no groups were loaded.
		updateListVisibility(false, false, channels);
	}

	/**
	 * The parameter shadows the field, which is why the field is reached through
	 * ManageForumsView.this. The result is ignored if its token was already removed, for example
	 * by a newer search() that cleared pendingRequests.
	 */
	public void onSearchPageLoaded(ArrayList<ChannelItem> searchResults, String requestToken)
	{
		if (!pendingRequests.remove(requestToken))
			return;

		if (searchResultList == null)
			return;

		runOnMainThread(activity, new Runnable()
		{
			public void run()
			{
				// The old trailing "more" row is removed first, because the new page brings its
				// own "more" row when further results remain.
				int lastIndex = ManageForumsView.this.searchResults.size();

				if (lastIndex > 0)
				{
					ChannelItem item = ManageForumsView.this.searchResults.get(lastIndex - 1);
					if (item != null)
					{
						if (item.isMore)
							ManageForumsView.this.searchResults.remove(lastIndex - 1);
					}
				}

				if (searchResults != null)
					ManageForumsView.this.searchResults.addAll(searchResults);

				if (searchAdapter != null)
					searchAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Always returns false. Code 3 only refreshes the channel adapter, and code 66 reloads
	 * channels from history only when arg1 matches the current protocol version.
	 */
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 3:
				notifyChannelsChanged();
				break;
			case 66:
				if (msg.arg1 == ProtocolUtils.protocolVersion)
				{
					runOnMainThread(this, new Runnable()
					{
						public void run()
						{
							channels.clear();
							channels.addAll(loadChannelItems());

							if (channelAdapter != null)
								channelAdapter.notifyDataSetChanged();
						}
					});
				}
				break;
			case 86:
				if (msg.obj == null)
					break;

				// For code 86, obj is either a cache key or an Element that channelKeys maps to
				// one. The matching drawable is evicted so that the next bind loads it again.
				String clearKey = null;

				if (msg.obj instanceof String)
					clearKey = (String) msg.obj;
				else
				if (msg.obj instanceof Element)
				{
					if (channelKeys != null)
					{
						synchronized (channelKeys)
						{
							clearKey = channelKeys.get((Element) msg.obj);
						}
					}
				}

				if (clearKey != null)
				{
					if (drawableCache != null)
					{
						if (drawableCache.containsKey(clearKey))
						{
							synchronized (drawableCache)
							{
								drawableCache.remove(clearKey);
							}
						}
					}
				}

				if (searchResultList != null)
				{
					try
					{
						int firstIndex = searchResultList.getFirstVisiblePosition();
						int lastIndex = searchResultList.getLastVisiblePosition();

						// ListView children cover only the visible rows, so child index = position
						// - firstIndex. Calling getView with the existing child rebinds it in
						// place without a full data change.
						for (int position = firstIndex; position <= lastIndex; position++)
						{
							int childPosition = position - firstIndex;
							View itemView = searchResultList.getChildAt(childPosition);
							searchResultList.getAdapter().getView(position, itemView, searchResultList);
						}
					}
					catch (Exception ex)
					{
						logException(ex);
						warn(TAG, "ManageForumsActivity repaintAllVisible exception");
					}
				}

				if (channelList != null)
				{
					// The channel list gets a full refresh posted to its own queue instead of the
					// per-row rebind used above.
					channelList.post(new Runnable()
					{
						public void run()
						{
							if (channelAdapter != null)
								channelAdapter.notifyDataSetChanged();
						}
					});
				}

				break;
		}

		return false;
	}

	/**
	 * Does nothing unless both loadingLayout and loadingImage were bound. The same id 444 is
	 * passed to registerTarget with the show flag, so showing and hiding address one registration.
	 */
	public void setLoading(boolean show)
	{
		if (loadingLayout != null)
		{
			if (loadingImage != null)
			{
				if (show)
					registerTarget(444, loadingImage, true, "mfrc.load->show", activity);
				else
					registerTarget(444, loadingImage, false, "mfrc.load->hide", activity);

				loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Routes clicks by view id. The add button's layout and both texts fire the add callback, and
	 * the search layout and icon run a search.
	 */
	public void onClick(View view)
	{
		if (view == null)
			return;

		switch (view.getId())
		{
			case R.id.manageForumsAddBtnCaptionText:
			case R.id.manageForumsAddBtnPlusText:
			case R.id.manageForumsAddBtnLayout:
				fireAddRequested();
				break;
			case R.id.manageForumsBtnSearch:
			case R.id.manageForumsImgSearch:
				// With no search field the query is null; getSearchParams then returns "" and
				// search() falls back to the channel list.
				search(searchEdit != null ? searchEdit.getText().toString() : null);
				break;
		}
	}

	/**
	 * Must be called before any other method does visible work, because setupViews runs from here
	 * and every field starts null.
	 */
	public void bindViews(LinearLayout addButtonLayout,
	                      TextView addPlusText,
	                      TextView addCaptionText,
	                      ListView channelList,
	                      ListView searchResultList,
	                      EditText searchEdit,
	                      ImageView clearButton,
	                      LinearLayout messageLayout,
	                      TextView messageText,
	                      LinearLayout searchLayout,
	                      LinearLayout searchButtonLayout,
	                      ImageView searchIcon,
	                      LinearLayout loadingLayout,
	                      ImageView loadingImage)
	{
		this.addButtonLayout = addButtonLayout;
		this.addPlusText = addPlusText;
		this.addCaptionText = addCaptionText;
		this.channelList = channelList;
		this.searchResultList = searchResultList;
		this.searchEdit = searchEdit;
		this.clearButton = clearButton;
		this.messageLayout = messageLayout;
		this.messageText = messageText;
		this.searchLayout = searchLayout;
		this.searchButtonLayout = searchButtonLayout;
		this.searchIcon = searchIcon;
		this.loadingLayout = loadingLayout;
		this.loadingImage = loadingImage;

		setupViews();
	}

	/**
	 * Wraps each Element from HistoryLoader.loadGroups in a ChannelItem. A null or empty set
	 * yields an empty list, and the order follows HashSet iteration, so it is not stable between
	 * calls.
	 */
	public ArrayList<ChannelItem> loadChannelItems()
	{
		ArrayList<ChannelItem> result = new ArrayList<ChannelItem>();

		HashSet<Element> elements = HistoryLoader.loadGroups();
		if (elements != null && elements.size() > 0)
		{
			for (Element element : elements)
				result.add(new ChannelItem(element));
		}

		return result;
	}

	/**
	 * Posting to the list's queue makes the adapter refresh on the UI thread even when called from
	 * elsewhere.
	 */
	public void notifyChannelsChanged()
	{
		if (channelList == null)
			return;

		channelList.post(new Runnable()
		{
			public void run()
			{
				if (channelAdapter != null)
					channelAdapter.notifyDataSetChanged();
			}
		});
	}

	public void search(String text)
	{
		// Clearing tokens first makes any page task still running drop its result in
		// onSearchPageLoaded.
		pendingRequests.clear();

		String searchOptions = getSearchParams(text, 0);
		if (searchOptions.length() == 0)
		{
			// An empty query returns to channel mode and replaces channels with a fresh load from
			// history.
			updateListVisibility(false, true, loadChannelItems());
			return;
		}

		String url = withBaseUrl(getSolrSearchUrl()) + searchOptions;
		debug(TAG, "solr=" + url);
		SearchTask searchTask = new SearchTask(url, "Поиск", "search params=" + searchOptions, activity, text, this);
		searchTask.execute();
	}

	/**
	 * When the message is shown, both lists are hidden. Hiding it does not show a list again;
	 * updateListVisibility sets list visibility before calling this.
	 */
	public void showMessage(boolean isVisible, String message)
	{
		if (messageLayout == null)
			return;
		if (messageText == null)
			return;

		messageText.setText(message);
		messageLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

		if (isVisible)
		{
			if (channelList != null)
				channelList.setVisibility(View.GONE);

			if (searchResultList != null)
				searchResultList.setVisibility(View.GONE);
		}
	}

	/**
	 * search picks which list is visible. animMode true replaces that list's contents with list on
	 * the main thread, and false keeps the current contents. Emptiness comes from list in search
	 * mode and from the channels field otherwise, and it decides whether the matching message is
	 * shown.
	 */
	public void updateListVisibility(boolean search, boolean animMode, final ArrayList<ChannelItem> list)
	{
		if (channelList == null)
			return;
		if (searchResultList == null)
			return;

		boolean empty = true;
		String message = null;

		if (search)
		{
			empty = (list.size() == 0);

			channelList.setVisibility(View.GONE);
			searchResultList.setVisibility(View.VISIBLE);

			if (animMode)
			{
				runOnMainThread(activity, new Runnable()
				{
					public void run()
					{
						searchResults.clear();
						searchResults.addAll(list);

						if (searchAdapter != null)
							searchAdapter.notifyDataSetChanged();

						// Jumps to the top so that a new result set is not shown at the previous
						// scroll position.
						searchResultList.setSelection(0);
					}
				});
			}

			message = "Не найдено ни одного канала";
		}
		else
		{
			empty = (channels.size() == 0);

			searchResultList.setVisibility(View.GONE);
			channelList.setVisibility(View.VISIBLE);

			if (animMode)
			{
				runOnMainThread(activity, new Runnable()
				{
					public void run()
					{
						channels.clear();
						channels.addAll(list);

						if (channelAdapter != null)
							channelAdapter.notifyDataSetChanged();
					}
				});
			}

			message = "Нет доступных каналов";
		}

		showMessage(empty, message);
	}

	/**
	 * Both caches are cleared so icons and key mappings from the previous results are not reused.
	 * A null list becomes an empty one, which shows the not-found message.
	 */
	public void showSearchResults(ArrayList<ChannelItem> list)
	{
		drawableCache.clear();
		channelKeys.clear();

		updateListVisibility(true, true, (list != null) ? list : new ArrayList<ChannelItem>());
	}

	/**
	 * Fetches the first result page from a complete URL with GET, parses it off the UI thread into
	 * results, and then hands them to the owner or shows the error as a toast. sessionId is
	 * captured at construction for the busy indicator.
	 */
	public static class SearchTask extends BaseTask
	{
		private String errorMessage = "";
		private String url = "";
		private String title = "";
		private ArrayList<ChannelItem> results = new ArrayList<ChannelItem>();
		private String searchInfo = "";
		private String query = "";
		private ManageForumsView owner = null;
		private BaseActivity activity = null;
		private String sessionId = null;

		public SearchTask(String url, String title, String searchInfo, BaseActivity activity, String query, ManageForumsView owner)
		{
			this.url = url;
			this.title = title;
			this.searchInfo = searchInfo;
			this.activity = activity;
			this.query = query;
			this.owner = owner;

			if (this.owner != null)
			{
				if (this.owner.activity != null)
					sessionId = this.owner.activity.getSessionKey();
			}
		}

		@Override
		public boolean canCancel()
		{
			return isActive(activity);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (!canCancel())
				return null;

			// Added here and removed in finally, so the indicator count stays balanced whether the
			// request succeeds, fails or throws.
			TaskQueueThread.addIndicator(sessionId);

			try
			{
				URL urlPath = new URL(url);

				HttpURLConnection urlConnection = (HttpURLConnection) urlPath.openConnection();
				UserAgentHelper.applyUserAgent(urlConnection);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setUseCaches(false);

				// Only 200 is parsed. Any other code becomes an error message containing that
				// code, and the connection is closed.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == 200)
				{
					InputStream inputStream = urlConnection.getInputStream();
					String responseText = StringUtils.readStream(inputStream);
					errorMessage = parseResponse4(responseText);

					if (errorMessage != null && errorMessage.length() > 0)
						warn(TAG, String.format("parse error=%s url=%s text=%s", errorMessage, url, responseText));
				}
				else
				{
					errorMessage = "Неправильный код ответа = " + responseCode;
					warn(TAG, String.format("responseCode error=%s url=%s search_info=%s", errorMessage, url, searchInfo));

					closeConnection(urlConnection);
				}
			}
			catch (IOException cex)
			{
				logException(cex);
				error(TAG, String.format("exception sending %s url=%s", searchInfo, url), cex);
				errorMessage = "Ошибка поиска" + Session.describeFailure(" - не удалось сделать запрос на сервер");
			}
			finally
			{
				TaskQueueThread.removeIndicator(sessionId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			if (!canCancel())
				return;

			// An empty errorMessage means success, because the parser returns "" only after
			// building results.
			if (errorMessage.length() == 0)
			{
				if (owner != null)
					owner.showSearchResults(results);
			}
			else
			{
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * A server "error" field takes precedence, and a missing "data" array or numfound <= 0
		 * returns a "no data" message. An item with a non-empty "forum" uses it as the id with
		 * type 9; otherwise id and type come from Element.parseId on "id". Items with a negative
		 * id or type are skipped. If numFound > 30, a "more" row is added with offset = items
		 * kept, e.g. 28 kept of 30 gives offset 28.
		 */
		public String parseResponse4(String responseText)
		{
			try
			{
				results.clear();

				JSONObject root = new JSONObject(responseText);
				String errorText = optString(root, "error", "");

				if (errorText.length() > 0)
					return errorText;

				JSONArray items = optJsonArray(root, "data", null);
				int numFound = optInt(root, "numfound", 0);

				if (items == null || numFound <= 0)
					return "Нет данных";

				for (int i = 0; i < items.length(); i++)
				{
					Object temp = items.get(i);
					if (!(temp instanceof JSONObject))
						continue;

					JSONObject item = (JSONObject) temp;
					String name = optString(item, "name", "");
					String subname = optString(item, "subname", "");
					String avatarUrl = optString(item, "avatar", "");
					String sid = optString(item, "id", "");
					String foundText = optString(item, "numFound", "");
					String userText = optString(item, "forum", "");
					int id = -1;
					int type = -1;

					if (userText.length() > 0)
					{
						id = parseInt(userText, -1);
						type = 9;
					}
					else
					{
						AppLog.ElementId elementIdObject = Element.parseId(sid);

						id = elementIdObject.second;
						type = elementIdObject.first;
					}

					int found = parseInt(foundText, -1);

					if (id >= 0 && type >= 0)
					{
						ChannelItem channelItem = new ChannelItem(null, id, type, name, subname, avatarUrl);
						results.add(channelItem);
					}
				}

				if (numFound > 30)
				{
					ChannelItem channelItem = new ChannelItem(null, -1, -1, "", "", "");
					channelItem.isMore = true;
					channelItem.offset = results.size();
					channelItem.query = query;
					results.add(channelItem);
				}
			}
			catch (Exception ex)
			{
				logException(ex);
				error(TAG, "error parseResponse()=" + responseText, ex);
				return "Неправильный формат ответа";
			}

			return "";
		}

		@Override
		protected void onPreExecute()
		{
			// Resets state before each run so an earlier error or earlier results do not carry
			// into this request.
			errorMessage = "";
			results.clear();
		}
	}

	/**
	 * Loads one further page for the query starting at offset. It builds its URL itself and
	 * carries the request token that the owner checks before appending the results.
	 */
	public static class SearchPageTask extends BaseTask
	{
		private String errorMessage = "";
		private String title = "";
		private ArrayList<ChannelItem> results = new ArrayList<ChannelItem>();
		private String searchInfo = "";
		private String query = "";
		private int offset = 0;
		private ManageForumsView owner = null;
		private BaseActivity activity = null;
		private String requestToken = null;
		private String sessionId = null;

		public SearchPageTask(String title,
		                      String searchInfo,
		                      BaseActivity activity,
		                      String query,
		                      ManageForumsView owner,
		                      int offset,
		                      String requestToken)
		{
			this.title = title;
			this.searchInfo = searchInfo;
			this.activity = activity;
			this.query = query;
			this.owner = owner;

			if (this.owner != null)
			{
				if (this.owner.activity != null)
					sessionId = this.owner.activity.getSessionKey();
			}

			this.offset = offset;
			this.requestToken = requestToken;
		}

		@Override
		public boolean canCancel()
		{
			return isActive(activity);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (!canCancel())
				return null;

			TaskQueueThread.addIndicator(sessionId);

			String url = "";

			try
			{
				// The URL is built from query and offset here, so it uses the same parameters and
				// root group rule as the first page.
				url = getSolrSearchUrl();
				url = withBaseUrl(url);
				url = url + getSearchParams(query, offset);

				URL urlPath = new URL(url);

				HttpURLConnection urlConnection = (HttpURLConnection) urlPath.openConnection();
				UserAgentHelper.applyUserAgent(urlConnection);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setUseCaches(false);

				int responseCode = urlConnection.getResponseCode();
				if (responseCode == 200)
				{
					InputStream inputStream = urlConnection.getInputStream();
					String responseText = StringUtils.readStream(inputStream);
					errorMessage = parseResponse3(responseText);

					if (errorMessage != null && errorMessage.length() > 0)
						warn(TAG, String.format("parse error=%s url=%s text=%s", errorMessage, url, responseText));
				}
				else
				{
					errorMessage = "Неправильный код ответа = " + responseCode;
					warn(TAG, String.format("responseCode error=%s url=%s search_info=%s", errorMessage, url, searchInfo));

					closeConnection(urlConnection);
				}
			}
			catch (IOException cex)
			{
				logException(cex);
				error(TAG, String.format("exception sending %s url=%s", searchInfo, url), cex);
				errorMessage = "Ошибка поиска" + Session.describeFailure(" - не удалось сделать запрос на сервер");
			}
			finally
			{
				TaskQueueThread.removeIndicator(sessionId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			if (!canCancel())
				return;

			if (errorMessage.length() == 0)
			{
				if (owner != null)
					owner.onSearchPageLoaded(results, requestToken);
			}
			else
			{
				// On failure the token is dropped so that later "more" taps are no longer blocked.
				if (owner != null)
					owner.pendingRequests.remove(requestToken);

				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Parses items the same way as parseResponse4, but the next page starts at offset + items
		 * kept. For example, offset 30 with 30 kept and numfound 75 gives a "more" row at 60; at
		 * offset 60 with 15 kept, 75 is not greater than 75, so no row is added.
		 */
		public String parseResponse3(String responseText)
		{
			try
			{
				results.clear();

				JSONObject root = new JSONObject(responseText);
				String errorText = optString(root, "error", "");

				if (errorText.length() > 0)
					return errorText;

				JSONArray items = optJsonArray(root, "data", null);
				int numFound = optInt(root, "numfound", 0);

				if (items == null || numFound <= 0)
					return "Нет данных";

				for (int i = 0; i < items.length(); i++)
				{
					Object temp = items.get(i);
					if (!(temp instanceof JSONObject))
						continue;

					JSONObject item = (JSONObject) temp;
					String name = optString(item, "name", "");
					String subname = optString(item, "subname", "");
					String avatarUrl = optString(item, "avatar", "");
					String sid = optString(item, "id", "");
					String foundText = optString(item, "numFound", "");
					String userText = optString(item, "forum", "");
					int id = -1;
					int type = -1;

					if (userText.length() > 0)
					{
						id = parseInt(userText, -1);
						type = 9;
					}
					else
					{
						AppLog.ElementId elementIdObject = Element.parseId(sid);

						id = elementIdObject.second;
						type = elementIdObject.first;
					}

					int found = parseInt(foundText, -1);

					if (id >= 0 && type >= 0)
					{
						ChannelItem channelItem = new ChannelItem(null, id, type, name, subname, avatarUrl);
						results.add(channelItem);
					}
				}

				int nextOffset = offset + results.size();
				if (numFound > nextOffset)
				{
					ChannelItem channelItem = new ChannelItem(null, -1, -1, "", "", "");
					channelItem.isMore = true;
					channelItem.offset = nextOffset;
					channelItem.query = query;
					results.add(channelItem);
				}
			}
			catch (Exception ex)
			{
				logException(ex);
				error(TAG, "error parseResponse()=" + responseText, ex);
				return "Неправильный формат ответа";
			}

			return "";
		}

		@Override
		protected void onPreExecute()
		{
			// Resets state before each run so an earlier error or earlier results do not carry
			// into this page.
			errorMessage = "";
			results.clear();
		}
	}
}
