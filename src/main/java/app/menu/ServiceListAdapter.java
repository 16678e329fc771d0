/*
 * Builds the rows of a service list from a list holding AttentionEvent and PseudoElement objects,
 * each shown with an avatar, a status icon, an optional alarm indicator, a title and a
 * description. getView binds every row, reusing ViewHolder objects stored in view tags, and reads
 * current element data from CatalogManager by the catalog and element ids taken from the item. A
 * right-side button, or a long press on the row, opens a popup menu that is built at click time
 * from the element's current state. Menu actions go back to the caller through MoveListener and
 * RemoveListener or open screens through BaseActivity.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.CatalogManager;
import app.contacts.ContactManager;
import app.contacts.DrawableCache;
import app.contacts.DrawableCache2;
import app.contacts.Element;
import app.contacts.PseudoElement;
import app.db.AccessControl;
import app.filemenu.FontSettings;
import app.forum.AttentionManager;
import app.forum.ForumCache.AttentionEvent;
import app.forum.HistoryLoader;
import app.io.StringUtils;
import app.job.AppLog;
import app.ui.IconAnimations;
import app.ui.NameFormatter;
import app.ui.PopupMenuHelper;
import app.ui.PopupMenuHelper.MenuItem2;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.R;

public class ServiceListAdapter extends BaseMessageAdapter {

	// ----------------------------------------------------------------------------------------

	// Слушатель удаления
	public interface RemoveListener {
		/**
		 * The menu in this adapter always passes 0 as uid.
		 */
		void onRemove(AttentionEvent e, int uid);
	}

	// ----------------------------------------------------------------------------------------

	// Слушатель перемещения
	public interface MoveListener {
		/**
		 * The menu passes 0 to move the event up and 1 to move it down.
		 */
		void onMove(AttentionEvent e, int direction);
	}

	// ----------------------------------------------------------------------------------------

	public static final class ViewHolder {
		ImageView iconImage; // Изображение слева "аватар"
		ImageView statusImage; // Изображение справа тематическое
		/**
		 * The alarm indicator may be missing from the layout, so getView checks it for null before
		 * use.
		 */
		ImageView alarmImage;
		TextView nameText; // Основной текст
		TextView descriptionText; // Дополнительный текст
		/**
		 * Carries the row item as its tag and receives the row click listener, the long-press
		 * handler and the row background.
		 */
		LinearLayout mainLayout;
		LinearLayout totalLayout;
		RelativeLayout menuLayout; // Область правой кнопки
		ImageView menuImage; // Изображение правой кнопки
		LinearLayout bottomLine; // Нижняя линия
		LinearLayout clickableLayout; // Кликабельная область
	}

	// ----------------------------------------------------------------------------------------

	private final BaseActivity activity;

	// Слушатель кликов
	OnClickListener rowClickListener = null;

	// Слушатель кликов на изображении
	OnClickListener imageClickListener = null;

	// Список
	private List<Object> items = null;

	// Слушатель удаления
	private RemoveListener removeListener = null;

	// Слушатель перемещения
	private MoveListener moveListener = null;

	// Данные для регистрации анимации тревоги
	private Object alarmData = null;

	// ----------------------------------------------------------------------------------------

	public ServiceListAdapter(final BaseActivity activity, final List<Object> items,
		final OnClickListener listener, final MoveListener moveListener, final RemoveListener removeListener,
		final OnClickListener imageClickListener, Object alarmData) {

		// The layout id passed here is the same one getView inflates for new rows.
		super(activity, R.layout.service_item_layout);

		this.activity = activity;
		this.rowClickListener = listener;
		this.imageClickListener = imageClickListener;
		// The caller's list itself is stored, not a copy, so getCount and getItem always reflect
		// its current contents.
		this.items = items;
		this.moveListener = moveListener;
		this.removeListener = removeListener;
		// Passed unchanged to every IconAnimations.registerTarget call for the alarm indicator.
		this.alarmData = alarmData;

	}

	// ----------------------------------------------------------------------------------------

	@Override
	public boolean areAllItemsEnabled() {
		// Reporting false makes ListView ask isEnabled for each position instead of treating every
		// row as enabled.
		return false;
	}

	// ----------------------------------------------------------------------------------------

	private Element findService(final int el, final int cat) {
		// Negative ids skip the catalog lookup and give null; for example catId -3 always yields
		// no element.
		return ((el >= 0) && (cat >= 0) ? CatalogManager.getElement(el, cat) : null);
	}

	// ----------------------------------------------------------------------------------------

	private AppLog.ElementId getIds(Object o) {

		AppLog.ElementId ret = null;
		// Only null input gives null; any other type gets ids of -1 and -1 unless it is one of the
		// two handled types.
		if (o == null) return ret;

		ret = new AppLog.ElementId(-1, -1);

		if (o instanceof AttentionEvent) {
			AttentionEvent e = (AttentionEvent)o;
			// first holds the catalog id and second the element id, the reverse of the argument
			// order of CatalogManager.getElement.
			ret.first = e.catId;
			ret.second = e.elId;
		}

		else if (o instanceof PseudoElement) {
			PseudoElement e = (PseudoElement)o;
			ret.first = e.getCatId();
			ret.second = e.getElId();
		}

		return ret;

	}

	// ----------------------------------------------------------------------------------------

	private String getTitle(Object o) {

		if (o == null) return null;

		if (o instanceof AttentionEvent) {
				AttentionEvent e = (AttentionEvent)o;
				return (e.title);
		} else if (o instanceof PseudoElement) {
			PseudoElement e = (PseudoElement)o;
			return (e.getFirstName());
		}

		return (null);

	}

	// ----------------------------------------------------------------------------------------

	private Element getForum(Object o) {

		if (o == null) return null;
		Element ret = null;

			if (o instanceof AttentionEvent) {
				AttentionEvent e = (AttentionEvent)o;
				// Only an AttentionEvent carries a stored element; PseudoElement rows have no
				// forum element.
				ret = e.element;
			}

		return ret;

	}

	// ----------------------------------------------------------------------------------------

	private String getDescription(Object o) {

		if (o == null) return null;
		else if (o instanceof AttentionEvent) {
			AttentionEvent e = (AttentionEvent)o;
			// Пробуем прочитать актуальное описание
			Element newElement = CatalogManager.getElement(e.elId, e.catId);
			AppLog.logElement(newElement);
			AppLog.logElement(e.element);
			return (NameFormatter.describeWithParent(newElement, e.element, "Сервис").text);
		} else if (o instanceof PseudoElement) {
			PseudoElement e = (PseudoElement)o;
			// For a PseudoElement the last name is used, falling back to the default label when it
			// is missing.
			return (StringUtils.getOrDefault(e.getLastName(), "Сервис"));
		}

		return null;

	}

	// Цвет элемента (или цвет по умолчанию)
	private String getBackgroundColor(Object el) {
		if (el != null) {
			// Only an Element instance supplies its own colour; any other object, or null, gets
			// the fixed default hex.
			if (el instanceof Element) return Element.getColorHex((Element)el);
		}
		return "#4653C8";
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public int getCount() {
		return items.size();
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public Object getItem(final int position) {
		return items.get(position);
	}

	// ----------------------------------------------------------------------------------------

	private void setLeftMargin(final LinearLayout panel, final int leftMargin) {
		if (panel != null) {
			// Assumes LinearLayout params; the call sets top, right and bottom margins to 0 along
			// with the left one.
			LayoutParams params = (LayoutParams)panel.getLayoutParams();
			if (params != null) {
				params.setMargins(leftMargin, 0, 0, 0);
			}
		}
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		final Object item = getItem(position);
		// A null item leaves the recycled view unbound and returns it as given.
		if (item == null) return convertView;

		ViewHolder holder = null;
		View tmpConvertView = convertView;

		if (tmpConvertView == null) {

			// Inflating with the parent but without attaching gives the row proper LayoutParams,
			// which setLeftMargin later relies on.
			tmpConvertView = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);

			holder = new ViewHolder();
			holder.iconImage = (ImageView)tmpConvertView.findViewById(R.id.serviceItemIconImage);
			holder.statusImage = (ImageView)tmpConvertView.findViewById(R.id.serviceItemStatusImage);
			holder.alarmImage = (ImageView)tmpConvertView.findViewById(R.id.serviceItemAlarmAnimationImg);
			holder.nameText = (TextView)tmpConvertView.findViewById(R.id.serviceItemNameText);
			holder.descriptionText = (TextView)tmpConvertView.findViewById(R.id.serviceItemDescriptionText);
			holder.mainLayout = (LinearLayout)tmpConvertView.findViewById(R.id.serviceItemMainLayout);
			holder.totalLayout = (LinearLayout)tmpConvertView.findViewById(R.id.serviceItemTotalLayout);
			holder.menuLayout = (RelativeLayout)tmpConvertView.findViewById(R.id.serviceItemMenuLayout);
			holder.menuImage = (ImageView)tmpConvertView.findViewById(R.id.serviceItemMenuImage);
			holder.bottomLine = (LinearLayout)tmpConvertView.findViewById(R.id.serviceItemBottomLine);
			holder.clickableLayout = (LinearLayout)tmpConvertView.findViewById(R.id.serviceItemClickableLayout);

			// The holder is kept in the tag so recycled rows skip the findViewById calls.
			tmpConvertView.setTag(holder);

		}

		else holder = (ViewHolder)tmpConvertView.getTag();

		// ----------

		Element forum = getForum(item);
		// getIds yields null only for a null item, so -1 is a fallback for both ids.
		final AppLog.ElementId ids = getIds(item);
		final int catId = (ids != null ? ids.first : -1);
		final int elId = (ids != null ? ids.second : -1);

		Element element = null;
		Drawable dAvatar = null;

		// Avatar choice: a PseudoElement uses DrawableCache2, catId -3 uses a fixed resource, and
		// otherwise the element is looked up only for an AttentionEvent with non-negative ids.
		if (item instanceof PseudoElement) dAvatar = DrawableCache2.getInfoDrawable((PseudoElement)item);
		else {
			if (catId == -3) {
				dAvatar = ResourceUtils.loadDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
				element = null;
			}
			else {
				if ((elId >= 0) && (catId >= 0) && (item instanceof AttentionEvent)) {
					element = CatalogManager.getElement(elId, catId);
				}
			}
			// Fallback order: current element with a non-empty image URL, then the stored forum
			// element, then the current element without an image URL.
			if (dAvatar == null) {
				if (element != null) {
					final String avatarUrl = element.getImageUrl();
					if ((avatarUrl != null) && (0 < avatarUrl.length())) {
						dAvatar = Element.createDrawable(element);
					}
				}
				if ((dAvatar == null) && (forum != null)) dAvatar = Element.createDrawable(forum);
				if ((dAvatar == null) && (element != null)) dAvatar = Element.createDrawable(element);
			}
		}

		if (dAvatar != null) {
			holder.iconImage.setImageDrawable(dAvatar);
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.iconImage.setTag(item);
			holder.iconImage.setOnClickListener(imageClickListener);
		} else {
			// With no avatar a placeholder is set and the icon made INVISIBLE, so it still takes
			// space and the text stays aligned with other rows.
			holder.iconImage.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_empty"));
			holder.iconImage.setVisibility(View.INVISIBLE);
		}

		// ----------

		if (AppLog.isCompactMode()) holder.statusImage.setVisibility(View.GONE);
		else {
			// Uses a fresh catalog lookup rather than the element found for the avatar, so it runs
			// even for PseudoElement rows.
			holder.statusImage.setImageDrawable(DrawableCache.getDrawable(CatalogManager.getElement(elId, catId), false));
			holder.statusImage.setVisibility(View.VISIBLE);
			holder.statusImage.setTag(item);
			holder.statusImage.setOnClickListener(imageClickListener);
		}

		// Анимация индикатора тревоги
		if (holder.alarmImage != null) {
			if (AppLog.isCompactMode()) holder.alarmImage.setVisibility(View.GONE);
			else {
				final int alarms = CatalogManager.getElement(elId, catId).getCounter(3);
				final boolean alarm = (alarms > 0);
				if (alarm) {
					// A negative result leaves the indicator's visibility as it was, zero shows it
					// with its current drawable, and a positive result first loads the alarm
					// drawable at scale 3 aligned top-left and offset by 3dp in both axes.
					int ret = IconAnimations.registerTarget(111, holder.alarmImage, true, "serviceInListAlarm", alarmData);
					if (ret >= 0) {
						if (ret > 0) {
							int offset = TextSizeHelper.dpToPx(3.0f, activity);
							holder.alarmImage.setImageDrawable(ResourceUtils.loadDrawable(String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", 3, offset, offset)));
						}
						holder.alarmImage.setVisibility(View.VISIBLE);
						BaseActivity.startAlarmAnimation(holder.alarmImage);
					}
				} else {
					// When there is no alarm the target is registered as inactive, and a result of
					// 0 resets pivot and rotation on this reused view before it is hidden.
					int ret2 = IconAnimations.registerTarget(111, holder.alarmImage, false, "serviceInListAlarm", alarmData);
					if (ret2 == 0) {
						holder.alarmImage.setPivotX(0);
						holder.alarmImage.setPivotY(0);
						holder.alarmImage.setRotation(0);
					}
					holder.alarmImage.setVisibility(View.GONE);
				}
			}
		}

		String s = null;

		// In compact mode the row item itself decides the colour, otherwise the looked-up element;
		// either way a non-Element or null falls back to the default colour.
		final int color = Color.parseColor(getBackgroundColor(AppLog.isCompactMode() ? item : element));

		if (holder.nameText != null) {
			s = getTitle(item);
			s = StringUtils.getOrDefault(s, "");
			// Font and size are applied on every bind because rows are recycled and may come from
			// a view set up earlier.
			TextSizeHelper.applyFontRecursive(holder.nameText, activity);
			TextSizeHelper.applyTextSize(holder.nameText, FontSettings.getNameSize());
			holder.nameText.setSingleLine(true);
			holder.nameText.setEllipsize(TruncateAt.END);
			holder.nameText.setTextColor(color);
			holder.nameText.setText(s);
			// An empty title hides the text as INVISIBLE, keeping its space in the row.
			holder.nameText.setVisibility(((s.length() > 0) ? View.VISIBLE : View.INVISIBLE));
		}

		if (holder.descriptionText != null) {
			s = getDescription(item);
			TextSizeHelper.applyFontRecursive(holder.descriptionText, activity);
			TextSizeHelper.applyTextSize(holder.descriptionText, FontSettings.getCompanySize());
			holder.descriptionText.setSingleLine(true);
			holder.descriptionText.setEllipsize(TruncateAt.END);
			holder.descriptionText.setTextColor(color);
			holder.descriptionText.setText(s);
			holder.descriptionText.setVisibility(((s.length() > 0) ? View.VISIBLE : View.INVISIBLE));
		}

		if (holder.mainLayout != null) {
			holder.mainLayout.setTag(item);
			holder.mainLayout.setOnClickListener(rowClickListener);

			// Background colours are set on every bind so recycled rows all look the same.
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.totalLayout != null) holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

		// ----------

		if ((holder.menuLayout != null) && (holder.menuImage != null)) {
			if (AppLog.isCompactMode()) holder.menuLayout.setVisibility(View.GONE);
			else {

				// The menu button is shown only when a move listener was supplied, and in compact
				// mode it is always hidden.
				holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);
				holder.menuLayout.setTag(item);
				holder.menuImage.setTag(item);

				// One listener is shared by the menu area and its image; it reads the
				// AttentionEvent from the clicked view's tag, so other item types open no menu.
				final OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(final View v) {

						if (v == null) return;

						Object obj = v.getTag();
						if (!(obj instanceof AttentionEvent)) return;
						final AttentionEvent attentionEvent = (AttentionEvent)obj;

						// The element is looked up when the menu opens, so entries reflect the
						// state at click time rather than at bind time.
						final Element element = findService(attentionEvent.elId, attentionEvent.catId);
						final boolean hasElement = (element != null);

						ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

						// Uses the position captured when the row was bound; the first row gets no
						// move-up entry.
						if (position > 0) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty",
								StringUtils.getString(R.string.action_move_application_up),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										moveListener.onMove(attentionEvent, 0);
									}
								}));
						}

						// The last row gets no move-down entry; with 5 rows, position 4 offers
						// only moving up.
						if (position < (getCount() - 1)) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty",
								StringUtils.getString(R.string.action_move_application_down),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										moveListener.onMove(attentionEvent, 1);
									}
								}));
						}

						if (hasElement && (AttentionManager.getUnread(element) > 0)) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty",
								StringUtils.getString(R.string.action_application_mark_forum_as_read),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										// The unread count is checked again on selection, since it
										// may change while the popup is open.
										if (hasElement && (AttentionManager.getUnread(element) > 0)) {
											AttentionManager.removeElement(element);
										}
									}
								}));
						}

						// Removal is offered only when a remove listener exists and the bound row
						// item is an AttentionEvent whose catId is not -3.
						boolean isService = (removeListener != null);
						if (isService) {
							if ((item == null) || !(item instanceof AttentionEvent)) isService = false;
							else {
								AttentionEvent ae = (AttentionEvent)item;
								if (ae.catId == -3) isService = false;
							}
						}

						if (isService) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete",
								StringUtils.getString(R.string.action_remove_application),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										removeListener.onRemove(attentionEvent, 0);
									}
								}));
						}

						// Both building the entry and running it check isMemberOrCached, so a
						// state change while the menu is open disables the action.
						if (HistoryLoader.isMemberOrCached(element)) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
								StringUtils.getString(R.string.action_application_open),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (HistoryLoader.isMemberOrCached(element)) BaseActivity.openApplication(element, activity);
									}
								}));
						}

						if (hasElement && element.hasForum()) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_forums_white",
								StringUtils.getString(R.string.action_application_forum),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (hasElement) BaseActivity.openForum(activity, element);
									}
								}));
						}

						// Access is checked with the element's own catalog and element ids, and is
						// false when no element was found.
						final boolean hasAccess = (hasElement ? BaseActivity.hasAccess(element.getCatalogId(), element.getId()) : false);

						if (hasAccess) {
							// The current user's element gets a label chosen by the organization
							// and community access flags; any other element gets the department
							// label.
							final String title = (ContactManager.isCurrentUserByIds(element.getId(), element.getCatalogId()) ?
								((AccessControl.isOrgAccess() || AccessControl.isCommunityAccess()) ? "Файлы сообщества" : "Файлы организации") : "Файлы отдела");
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
								title,
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (hasElement && BaseActivity.hasAccess(element.getCatalogId(), element.getId())) BaseActivity.showUserFiles(activity, element, 1, null, null);
									}
								}));
						}

						if (hasElement) {
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
								StringUtils.getString(R.string.action_application_marks),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (hasElement) BaseActivity.openMarks(activity, element, false);
									}
								}));
							menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
								StringUtils.getString(R.string.action_application_info),
								new OnClickListener() {
									@Override
									public void onClick(final View v) {
										if (hasElement) BaseActivity.showUserInfo(activity, element);
									}
								}));
						}

						// The popup is placed using the full screen size and the activity's top
						// and bottom insets.
						final Point p = activity.getScreenSize();
						PopupMenuHelper.showMenu(menuItems, activity, v, p.x, p.y, activity.getTopInset(), activity.getBottomInset(), false);

					}
				};

				holder.menuLayout.setOnClickListener(listener);
				holder.menuImage.setOnClickListener(listener);

			}
		}

		// ----------

		// Долгое нажатие на строке открывает меню
		if (holder.mainLayout != null) {
			// Captured from the holder so the long press runs the menu button's click listener and
			// returns its result.
			final ImageView moreAction = holder.menuImage;
			holder.mainLayout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns false when the layout has no menu image, so the long press is not
					// consumed.
					if (moreAction != null) return moreAction.performClick();
					return false;
				}
			});
		}

		// ----------

		final boolean showLine = (position < (getCount() - 1));
		if (holder.bottomLine != null) {
			final int iconWidth = ResourceUtils.getScreenSize().width;
			final int lineSize = TextSizeHelper.dpToPx(1.0f, activity);
			// The left indent is the width from ResourceUtils.getScreenSize plus 1dp plus 10dp;
			// with a width of 100 and a density of 2 that gives 100 + 2 + 20 = 122 pixels.
			final int size = (iconWidth + lineSize + TextSizeHelper.dpToPx(10.0f, activity));
			setLeftMargin(holder.bottomLine, size);
			// GONE rather than INVISIBLE, so the last row does not keep empty space below it.
			holder.bottomLine.setVisibility(showLine ? View.VISIBLE : View.GONE);
		}

		// ----------

		return (tmpConvertView);

	}

	// ----------------------------------------------------------------------------------------

}
