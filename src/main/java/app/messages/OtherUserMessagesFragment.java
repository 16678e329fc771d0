/*
 * Shows and edits two per-object marks for the object whose id comes from the fragment's
 * arguments: a colored attention mark and a timed reminder, plus a list of their past changes.
 * bindViews runs once per inflated view. It looks up the views, reads the object id, creates the
 * two controllers, and then calls the two refresh methods and loadHistory. Those all read the
 * shared objectId_ and the two OnlineStore items. onResume and handleMessage repeat the refreshes,
 * clicking either caption row opens an editor activity for the same id, and saveState writes the
 * id back under the key bindViews reads.
 */
package app.messages;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.CatalogManager;
import app.contacts.CategoryRef;
import app.contacts.Element;
import app.db.Database;
import app.db.SqlUtils;
import app.forum.OnlineStore;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.ProtocolUtils;
import app.menu.AttentionHistoryAdapter;
import app.menu.HistoryItem;
import app.ui.ExtrasHelper;
import app.ui.IconAnimations;
import app.ui.ListViewHelper;
import app.ui.ReminderController;
import app.ui.ResourceUtils;
import app.ui.TagColorSelector;
import app.ui.TextSizeHelper;
import app.ui.WebErrorUtils;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.OneAttOnActivity;
import ru.talvovan.app_288000025839.OneReminderActivity;
import ru.talvovan.app_288000025839.R;

public class OtherUserMessagesFragment extends BaseMarksFragment
    implements View.OnClickListener
{
  /**
   * Attention values keyed by the object id as a string; refreshAttentionOn reads a color token up
   * to ';' and takes the remainder as the mark text.
   */
  private OnlineStore.OnlineItem attentionOnMarks_;
  /**
   * Reminder times keyed by the object id as a string, with the reminder text kept under "xmsg"
   * followed by the id.
   */
  private OnlineStore.OnlineItem reminderMarks_;
  private LinearLayout marksLayout_;
  private LinearLayout attentionOnCaptionLayout_;
  private ImageView attentionOnDropdown_;
  private ImageView attentionOnImage_;
  private TextView attentionOnText_;
  private TagColorSelector attentionOnController_;
  private LinearLayout reminderCaptionLayout_;
  private ImageView reminderDropdown_;
  private ImageView reminderImage_;
  private TextView reminderTimeText_;
  private TextView reminderRealText_;
  private TextView reminderDefText_;
  private LinearLayout reminderRealLayout_;
  private ImageView cancelButton_;
  private ReminderController reminderController_;
  private LinearLayout historyLayout_;
  private ListView historyListView_;
  /**
   * Set at the end of bindViews so a repeated call on the same fragment does nothing; onCreateView
   * clears it before binding a freshly inflated view.
   */
  private boolean initialized_;
  private AttentionHistoryAdapter historyAdapter_;
  /**
   * The list handed to historyAdapter_; loadHistory replaces its contents inside a posted Runnable
   * and then notifies the adapter.
   */
  private List<HistoryItem> historyItems_;
  /**
   * Stays -1 unless the arguments name an element whose first part is 2; every store lookup,
   * activity extra and saved key uses it.
   */
  private int objectId_;
  /**
   * Looked up from CatalogManager for objectId_ and may be null; refreshReminder picks its
   * animation branch on whether it is null.
   */
  private CategoryRef message_;

  public OtherUserMessagesFragment()
  {
    this.objectId_ = -1;
    this.message_ = null;
    this.initialized_ = false;
  }

  /**
   * Creates the selector lazily, only once; showAttentionOn uses it without a null check, so this
   * must run before any refresh.
   */
  private void ensureAttentionOnController()
  {
    if (this.attentionOnController_ == null)
    {
      this.attentionOnController_ = new TagColorSelector((BaseActivity)getActivity());
      this.attentionOnController_.bind(null, null, null, null, null, null, null);
    }
  }

  /**
   * Creates the controller only once and ties it to objectId_ with category 2, so objectId_ must
   * already be parsed; a later id change does not reach an existing controller.
   */
  private void ensureReminderController()
  {
    if (this.reminderController_ == null)
    {
      this.reminderController_ = new ReminderController((BaseActivity)getActivity());
      this.reminderController_.bind(null, null, null, null, null, null, null, null);
      this.reminderController_.setObject(this.objectId_, 2);
    }
  }

  private void refreshAttentionOn()
  {
    // A missing entry gives "", so the color parses to the default 0 and showAttentionOn shows the
    // empty state.
    String markValue = this.attentionOnMarks_.getValueOr(String.valueOf(this.objectId_), "");
    StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(markValue);
    String colorToken = tokenizer.nextToken(';');
    String markText = StringUtils.fieldAt(tokenizer.getPosition());
    showAttentionOn(StringUtils.parseIntOr(colorToken, 0), markText);
    // The caption row is null-checked, invalidated, relaid out and given the incoming-message
    // nine-patch background again.
    if (this.attentionOnCaptionLayout_ != null)
    {
      this.attentionOnCaptionLayout_.invalidate();
      this.attentionOnCaptionLayout_.forceLayout();
      NinePatchDrawable background = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
      WebErrorUtils.setBackgroundSafe(this.attentionOnCaptionLayout_, background);
    }
  }

  private void refreshReminder()
  {
    String reminderValue = this.reminderMarks_.getValueOr(String.valueOf(this.objectId_), "");
    String reminderText = StringUtils.fieldAt(this.reminderMarks_.getValueOr("xmsg" + String.valueOf(this.objectId_), ""));
    if (this.message_ != null)
    {
      // The alarm animation starts only when the message has marks of kind 3 and registering the
      // image with IconAnimations returns a non-negative result; with a message but no such marks
      // nothing here touches the image.
      if ((this.message_.countMarks(3) > 0) && (IconAnimations.registerTarget(111, this.reminderImage_, true, "userReminderAlarm", this) >= 0))
        BaseActivity.startAlarmAnimation(this.reminderImage_);
    }
    else if (IconAnimations.registerTarget(111, this.reminderImage_, false, "userReminderAlarm", this) == 0)
    {
      // With no message, when unregistering returns 0 the image's pivot and rotation are reset to
      // zero so it is shown untilted.
      this.reminderImage_.setPivotX(0.0F);
      this.reminderImage_.setPivotY(0.0F);
      this.reminderImage_.setRotation(0.0F);
    }
    // The stored value is parsed as a long, 0 when missing or invalid, converted with
    // AppLog.toUnix and passed on; showReminder treats only a positive result as a set reminder.
    showReminder(AppLog.toUnix(StringUtils.parseLongOr(reminderValue, 0L)), reminderText);
    if (this.reminderCaptionLayout_ != null)
    {
      this.reminderCaptionLayout_.invalidate();
      this.reminderCaptionLayout_.forceLayout();
      NinePatchDrawable background = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
      WebErrorUtils.setBackgroundSafe(this.reminderCaptionLayout_, background);
    }
  }

  /**
   * A positive color shows the icon styled with that color's resource at 0.75 and the mark text.
   * Zero or less resets the selector's data to color 0, shows a "create mark" prompt and sets the
   * icon GONE (8).
   */
  private void showAttentionOn(int color, String text)
  {
    if (color > 0)
    {
      this.attentionOnController_.setData(37, this.objectId_, color, text, false);
      makeVisible(this.attentionOnImage_);
      this.attentionOnController_.styleIcon(this.attentionOnImage_, TagColorSelector.colorResource(color), 0.75F);
      this.attentionOnText_.setText(text);
    }
    else
    {
      this.attentionOnController_.setData(37, this.objectId_, 0, "", false);
      this.attentionOnText_.setText("Создать пометку");
      this.attentionOnImage_.setVisibility(8);
    }
  }

  /**
   * The time and text go into the controller first, then the views are toggled. A positive time
   * shows the formatted date and text and hides the default caption; otherwise the reminder views
   * and cancel button become GONE and the default caption VISIBLE (0).
   */
  private void showReminder(long time, String text)
  {
    this.reminderController_.setReminder(time, text);
    if (time > 0L)
    {
      this.reminderDefText_.setVisibility(8);
      makeVisible(this.reminderRealLayout_);
      makeVisible(this.reminderImage_);
      this.reminderTimeText_.setText(StringUtils.formatDate(time));
      makeVisible(this.reminderRealText_);
      this.reminderRealText_.setText(text);
    }
    else
    {
      this.reminderImage_.setVisibility(8);
      this.reminderRealText_.setVisibility(8);
      this.reminderRealLayout_.setVisibility(8);
      this.cancelButton_.setVisibility(8);
      this.reminderDefText_.setVisibility(0);
    }
  }

  /**
   * Null-safe, and it changes visibility only when the view is not already VISIBLE.
   */
  private void makeVisible(View view)
  {
    if ((view != null) && (view.getVisibility() != 0))
      view.setVisibility(0);
  }

  /**
   * The attention editor gets subtype 37, the same value used for the attention store item and
   * checked in handleMessage, along with objectId_.
   */
  private void openAttentionOnActivity()
  {
    Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
    ExtrasHelper.putIntExtraValue(intent, "oosubtype", 37);
    ExtrasHelper.putIntExtraValue(intent, "objectID", this.objectId_);
    BaseActivity.startActivityFromFragment(this, intent, "ouraf:showAttOnActivity");
  }

  /**
   * The reminder editor gets category 2, the same category under which objectId_ was parsed.
   */
  private void openReminderActivity()
  {
    Intent intent = new Intent(getActivity(), OneReminderActivity.class);
    ExtrasHelper.putIntExtraValue(intent, "objectCatID", 2);
    ExtrasHelper.putIntExtraValue(intent, "objectID", this.objectId_);
    BaseActivity.startActivityFromFragment(this, intent, "ouraf:showReminderActivity");
  }

  /**
   * Rebuilds the history from the change-log table into a fresh list, which is then swapped into
   * historyItems_. Each row becomes one HistoryItem whose kind, text, flag and removed state are
   * derived from the change-log entries that name this object.
   */
  private void loadHistory()
  {
    final ArrayList<HistoryItem> loadedItems = new ArrayList<HistoryItem>();
    // Built the same way as the store items in bindViews; each row's column 1 is compared against
    // them.
    int reminderType = ProtocolUtils.combineBytes(3, 36);
    int attentionOnType = ProtocolUtils.combineBytes(3, 37);
    Cursor cursor = null;
    try
    {
      cursor = Database.query(SqlUtils.SerObjHistory.selectByChangelog(this.objectId_, reminderType, attentionOnType));
      // A null or empty result skips the loop, leaving loadedItems empty so the history section is
      // hidden below.
      if ((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst()))
      {
        do
        {
          int kind;
          // Rows whose type equals reminderType are kind 0; any other returned row is kind 1, the
          // attention kind.
          if (cursor.getInt(1) == reminderType)
            kind = 0;
          else
            kind = 1;
          String date = StringUtils.formatDate(AppLog.toUnix(cursor.getLong(2)));
          // Column 3 holds the serialized field values of the change and column 4 the change-log
          // string naming the changed keys.
          OnlineStore.OnlineItem values = new OnlineStore.OnlineItem(0, 0);
          values.parseFields(cursor.getString(3), null);
          String changelog = cursor.getString(4);
          StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(changelog);
          String description = "";
          int flag = -1;
          boolean removed = false;
          // Change-log entries are separated by '>'; the part after '<' is the object key.
          while (!tokenizer.isEmpty())
          {
            String entry = tokenizer.readUntil(">");
            if (entry.length() > 0)
            {
              int keyStart = entry.indexOf("<");
              if (keyStart >= 0)
              {
                String key = entry.substring(keyStart + 1);
                // Only entries whose key parses to this object's id count, and each recomputes
                // removed, so the last matching entry decides the row's outcome.
                if ((key.length() > 0) && (StringUtils.parseIntOr(key, -1) == this.objectId_))
                {
                  String value = values.getValueOr(key, "");
                  // An empty value means the mark was deleted.
                  removed = value.length() == 0;
                  if (!removed)
                  {
                    if (kind == 0)
                    {
                      // For reminders, a value of "0" or one that fails to parse marks removal; a
                      // positive time builds the "reminder set for <date>" text, and continue
                      // moves on to the next entry.
                      removed = StringUtils.parseLongOr(value, 0L) == 0L;
                      if (!removed)
                        description = "Установлено напоминание на " + StringUtils.formatDate(AppLog.toUnix(Long.valueOf(value)));
                      continue;
                    }
                    // For attention, the integer up to ';' is the flag; 0 means cleared, so flag
                    // returns to -1 and the entry counts as removed.
                    flag = new StringUtils.Tokenizer(value).nextInt(";", 0);
                    if (flag == 0)
                    {
                      flag = -1;
                      removed = true;
                      continue;
                    }
                    description = "Установлен флаг";
                  }
                }
              }
            }
          }
          // For example, a reminder row whose matching value was "" ends with the "reminder
          // removed" text. An attention row with value "3;x" ends with flag 3, removed false and
          // the "flag set" text.
          String text = removed
              ? kind == 0 ? "Снято напоминание" : "Снят флаг"
              : description;
          loadedItems.add(new HistoryItem(kind, date, text, flag, removed));
        }
        while (cursor.moveToNext());
      }
    }
    finally
    {
      // The finally block closes the cursor even when reading throws.
      if (cursor != null)
        cursor.close();
    }
    // The list is swapped and the adapter notified only inside the Runnable passed to
    // runForFragment, not directly on this path.
    BaseActivity.runForFragment(this, new Runnable()
    {
      @Override
      public void run()
      {
        OtherUserMessagesFragment.this.historyItems_.clear();
        OtherUserMessagesFragment.this.historyItems_.addAll(loadedItems);
        if (OtherUserMessagesFragment.this.historyAdapter_ != null)
          OtherUserMessagesFragment.this.historyAdapter_.notifyDataSetChanged();
      }
    });
    // Visibility is decided from the freshly built loadedItems, not from historyItems_, which the
    // Runnable may not have updated yet.
    if (loadedItems.size() == 0)
      this.historyLayout_.setVisibility(8);
    else
      this.historyLayout_.setVisibility(0);
  }

  private String contactGroupIcon(boolean collapsed)
  {
    return String.format("@drawable;vmg_contact_group%s", new Object[] { collapsed ? "_right" : "_down" });
  }

  /**
   * Does nothing if already bound or given a null view. Otherwise it must run its steps in order:
   * views, then object id and message, then controllers, then the refreshes, because each step
   * reads what the previous ones set.
   */
  public void bindViews(View view, Bundle bundle)
  {
    if (this.initialized_)
      return;
    if (view == null)
      return;
    this.historyItems_ = new ArrayList<HistoryItem>();
    this.attentionOnMarks_ = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 37));
    this.reminderMarks_ = OnlineStore.getItem(ProtocolUtils.combineBytes(3, 36));
    this.marksLayout_ = ((LinearLayout)view.findViewById(R.id.otherUserMarksLayout));
    this.attentionOnCaptionLayout_ = ((LinearLayout)view.findViewById(R.id.otherUserAttentionOnLayoutCaption));
    this.reminderCaptionLayout_ = ((LinearLayout)view.findViewById(R.id.otherUserReminderLayoutCaption));
    this.attentionOnDropdown_ = ((ImageView)view.findViewById(R.id.otherUserRemindersAttentionOnDropdown));
    this.reminderDropdown_ = ((ImageView)view.findViewById(R.id.otherUserRemindersReminderDropdown));
    this.cancelButton_ = ((ImageView)view.findViewById(R.id.otherUserRemindersCancelBtn));
    this.attentionOnImage_ = ((ImageView)view.findViewById(R.id.otherUserRemindersAttentionOnImg));
    this.attentionOnText_ = ((TextView)view.findViewById(R.id.otherUserRemindersAttentionOnText));
    TextSizeHelper.applyMediumTextSize(this.attentionOnText_);
    this.reminderImage_ = ((ImageView)view.findViewById(R.id.otherUserRemindersReminderImg));
    this.reminderTimeText_ = ((TextView)view.findViewById(R.id.otherUserRemindersReminderTimeText));
    TextSizeHelper.applyMediumTextSize(this.reminderTimeText_);
    this.reminderRealText_ = ((TextView)view.findViewById(R.id.otherUserReminderLayoutRealReminderText));
    TextSizeHelper.applyMediumTextSize(this.reminderRealText_);
    this.reminderDefText_ = ((TextView)view.findViewById(R.id.otherUserReminderLayoutCaptionDefText));
    TextSizeHelper.applyMediumTextSize(this.reminderDefText_);
    this.reminderRealLayout_ = ((LinearLayout)view.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout));
    // Only the two caption rows are given this fragment as click listener here.
    this.attentionOnCaptionLayout_.setOnClickListener(this);
    this.reminderCaptionLayout_.setOnClickListener(this);
    this.historyLayout_ = ((LinearLayout)view.findViewById(R.id.otherUserRemindersHistoryLayout));
    this.historyListView_ = ((ListView)view.findViewById(R.id.otherUserRemindersHistoryListView));
    // Transcript mode 0 (disabled) keeps the list from scrolling itself to new items.
    this.historyListView_.setTranscriptMode(0);
    this.historyAdapter_ = new AttentionHistoryAdapter(getActivity(), this.historyItems_);
    this.historyListView_.setAdapter(this.historyAdapter_);
    this.historyListView_.setDivider(null);
    ListViewHelper.setupListView(this.historyListView_, getActivity(), true);
    // Reset before parsing, so arguments without a matching element leave objectId_ at -1; the
    // catalog lookup still runs with that id.
    this.objectId_ = -1;
    this.message_ = null;
    Bundle arguments = getArgumentsOr(bundle);
    if (arguments != null)
    {
      AppLog.ElementId elementId = Element.parseId(ExtrasHelper.getStringOrDefault(arguments, "bundle_param_element", ""));
      // Only an element whose first part is 2, the category used by saveState and describe, is
      // accepted.
      if (elementId.first == 2)
        this.objectId_ = elementId.second;
    }
    this.message_ = ((CategoryRef)CatalogManager.getElement(this.objectId_, 2));
    this.reminderImage_.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
    this.attentionOnDropdown_.setImageDrawable(ResourceUtils.loadDrawable(contactGroupIcon(false)));
    this.reminderDropdown_.setImageDrawable(ResourceUtils.loadDrawable(contactGroupIcon(false)));
    // The controllers must exist before the refresh calls, which use them without null checks.
    ensureAttentionOnController();
    ensureReminderController();
    refreshAttentionOn();
    refreshReminder();
    loadHistory();
    this.initialized_ = true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Re-reads both marks and the history on every resume, so changes made in the editor
    // activities show up when returning.
    refreshAttentionOn();
    refreshReminder();
    loadHistory();
    notifyTextListener(getTag());
  }

  @Override
  public void onStart()
  {
    super.onStart();
    notifyTextListener(getTag());
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void saveState(Bundle bundle)
  {
    // Stores objectId_ under the key bindViews reads; any exception while writing is swallowed, so
    // saving never fails the caller.
    if (bundle == null)
      return;
    try
    {
      ExtrasHelper.putStringValue(bundle, "bundle_param_element", Element.makeKey(2, this.objectId_));
      return;
    }
    catch (Exception exception)
    {
    }
  }

  @Override
  public String describe()
  {
    // For id 42 this yields "OtherUserMessagesFragment>" followed by the text of
    // Element.makeKey(2, 42).
    return String.format("OtherUserMessagesFragment>%s", new Object[] { Element.makeKey(2, this.objectId_) });
  }

  @Override
  public boolean handleMessage(Message message)
  {
    // Only what 66 is handled: subtype 37 reloads the history and the attention section, 36 the
    // history and the reminder section. The method always returns false.
    if (message.what == 66)
    {
      int subtype = message.arg1;
      if (subtype == 37)
      {
        loadHistory();
        refreshAttentionOn();
      }
      else if (subtype == 36)
      {
        loadHistory();
        refreshReminder();
      }
    }
    return false;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // The start value from the first call is passed to the second, so the two log entries bracket
    // nothing but the logging itself.
    long start = AppLog.logTiming("OURAF.onActivityCreated>", 0L);
    AppLog.logTiming("OURAF.onActivityCreated<", start);
  }

  @Override
  public void onClick(View view)
  {
    // The caption rows open the editors; the other button ids forward to remove, set, delete or
    // save on the matching controller.
    switch (view.getId())
    {
    case R.id.attentionOnBtnRemove:
      this.attentionOnController_.resetChat();
      break;
    case R.id.attentionOnBtnSet:
      this.attentionOnController_.save();
      break;
    case R.id.oneReminderBtnDelete:
      this.reminderController_.cancel();
      break;
    case R.id.oneReminderBtnSave:
      this.reminderController_.save();
      break;
    case R.id.otherUserAttentionOnLayoutCaption:
      openAttentionOnActivity();
      break;
    case R.id.otherUserReminderLayoutCaption:
      openReminderActivity();
      break;
    default:
      break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    // A view is inflated and bound only when none is cached; initialized_ is cleared first so
    // bindViews does not return early for the new view.
    if (getCachedView() == null)
    {
      View view = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
      this.initialized_ = false;
      setCachedView(view);
      bindViews(view, bundle);
    }
    else
    {
      removeCachedView();
    }
    return getCachedView();
  }
}
