/*
 * Hosts the screen for editing one mark. onCreate reads the mark's ids, flag, reminder, text,
 * folder and search text from a state bundle, builds a MarkRepresentationController from them,
 * then hands it every view in the layout and the pending search text. After that the activity
 * mostly forwards work: lifecycle, keyboard, permission, result, message and menu callbacks go to
 * the controller, and a warning is logged when the controller is absent. The controller reports
 * back through listener objects that finish the activity, run the default back handling, set the
 * activity result or open global search. restoreState writes the loaded fields under the same keys
 * onCreate reads, so the two key sets must stay in step.
 */
package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.contacts.Element;
import app.filemenu.FontSettings;
import app.filemenu.MarkRepresentationController;

import app.job.AppLog;
import app.ui.Log2;

import app.io.StringUtils;

import app.callbacks.PointProvider;

import app.ui.ExtrasHelper;
import app.ui.TextSizeHelper;

import java.util.ArrayList;

import ru.talvovan.app_288000025839.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000025839.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener
{
  /**
   * Builds the label used as the screen name, so id 42 gives "mark=42" and the unset id -1 gives
   * "mark=-1".
   */
  public static String formatMarkLabel(int markIncrementId)
  {
    return String.format("mark=%d", markIncrementId);
  }
  @Override
  public String getScreenName()
  {
    return formatMarkLabel(markIncrementId);
  }

  /**
   * These fields hold the mark as loaded in onCreate, which resets them all before reading the
   * bundle. An id of -1 means the bundle did not supply it. A flag, reminder or modify date of 0
   * likewise means the bundle did not supply it.
   */
  private int markIncrementId = -1;
  private int markSerId = -1;
  private int markNumId = -1;
  private int markElementId = -1;
  private int markElementType = -1;
  private int markFolderId = -1;
  private int markFlag = 0;
  private int markReminder = 0;
  /**
   * Stays null when there is no state bundle, and the controller then receives null. When a bundle
   * is present it becomes "" at worst, because of the read default.
   */
  private String markPeriodicReminder = null;
  private int markDateModify = 0;
  private String markText = "";

  @Override
  public void updateActionBar()
  {
    super.updateActionBar();

    // The inflated layout replaces whatever the container held. It is built only when all three
    // base action bar views exist.
    if (!isActionBarInitialized())
    {
      if (actionBarTitleView != null && actionBarContainer != null && actionBarRoot != null)
      {
        actionBarTitleView.setVisibility(View.GONE);

        actionBarContainer.removeAllViews();
        // Inflates the shared action bar layout and hides the parts this screen does not use: the
        // back button, the typing animation, and the left and right side layouts. Click listeners
        // on the name and on the clickable area are cleared, so tapping the title does nothing
        // here.
        View actionBarUserLayoutView = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
          LinearLayout actionBarUserClickableLayout = (LinearLayout)actionBarUserLayoutView.findViewById(R.id.AppBarUserClickableLayout);
          LinearLayout actionBarUserLeftLayout = (LinearLayout)actionBarUserLayoutView.findViewById(R.id.AppBarUserLeftLayout);
          LinearLayout actionBarUserRightLayout = (LinearLayout)actionBarUserLayoutView.findViewById(R.id.AppBarUserRightLayout);
        ImageButton actionBarBackBtn = (ImageButton)actionBarUserLayoutView.findViewById(R.id.AppBarBackBtn);
        actionBarBackBtn.setVisibility(View.GONE);
        ImageView actionBarUserPhoto = (ImageView)actionBarUserLayoutView.findViewById(R.id.AppBarUserPhoto);
        ImageView actionBarUserStatus = (ImageView)actionBarUserLayoutView.findViewById(R.id.AppBarUserStatus);
        ImageView actionBarUserAlarmAnim = (ImageView)actionBarUserLayoutView.findViewById(R.id.AppBarUserAlarmAnimation);
        ImageView actionBarUserTypingAnim = (ImageView)actionBarUserLayoutView.findViewById(R.id.AppBarUserTypingAnimation);
        actionBarUserTypingAnim.setVisibility(View.GONE);
          TextView actionBarUserName = (TextView)actionBarUserLayoutView.findViewById(R.id.AppBarUserName);
            TextSizeHelper.applyFontRecursive(actionBarUserName, this);
            TextSizeHelper.applyTextSize(actionBarUserName, FontSettings.getTitleTextSize());
            actionBarUserName.setTypeface(actionBarUserName.getTypeface(), Typeface.BOLD);
            actionBarUserName.setOnClickListener(null);
        TextView actionBarUserExStatus = (TextView)actionBarUserLayoutView.findViewById(R.id.AppBarUserExStatus);
          TextSizeHelper.applyFontRecursive(actionBarUserExStatus, this);
          TextSizeHelper.applyTextSize(actionBarUserExStatus, FontSettings.getSubtitleTextSize());

        // Both offsets are 5 dp converted to pixels. They pad the root's left and right edges and
        // the container's left edge.
        int actionBarIconLayOffset = TextSizeHelper.dpToPx(5, this);
        int actionBarIconOffset = TextSizeHelper.dpToPx(5, this);
        actionBarRoot.setPadding(actionBarIconLayOffset, 0, actionBarIconOffset, 0);

        if(actionBarUserClickableLayout != null)
        {
          actionBarUserClickableLayout.setOnClickListener(null);
        }

        if(actionBarUserLeftLayout != null)
        {
          actionBarUserLeftLayout.setVisibility(View.GONE);
        }
        if(actionBarUserRightLayout != null)
        {
          actionBarUserRightLayout.setVisibility(View.GONE);
        }

        actionBarContainer.addView(actionBarUserLayoutView);
        actionBarContainer.setVisibility(View.VISIBLE);
        actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
        actionBarContainer.setPadding(actionBarIconLayOffset, 0, 0, 0);

        // The controller receives the name and sub-status views and fills them itself. Without it
        // the title views stay empty apart from whatever the layout supplies.
        if(representationController != null)
        {
          representationController.bindActionBarViews(actionBarUserName, actionBarUserExStatus);
          representationController.setActionBarEnabled(true);
          representationController.refreshActionBar();
        }
        else
        {
          Log2.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
        }
      }

      // The flag is set even when the base views were missing, so the custom layout will not be
      // inflated on a later call.
      setActionBarInitialized(true);
    }

    // On the first call this runs a second refresh right after the one done during binding.
    if(representationController != null)
    {
      representationController.refreshActionBar();
    }
    else
    {
      Log2.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
    }

    // Forces the container to remeasure and redraw after its content or text may have changed.
    if(actionBarContainer != null)
    {
      actionBarContainer.requestLayout();
      actionBarContainer.invalidate();
    }
  }

  /**
   * Gives the controller's BackListener a way to reach the platform's default back handling,
   * because onBackPressed below hands back presses to the controller instead.
   */
  public void backPressedDefault()
  {
    super.onBackPressed();
  }

  /**
   * Created in onCreate and null before that. This is why every forwarding method checks it and
   * logs a warning when it is missing.
   */
  private MarkRepresentationController representationController;

  @Override
  public void onClick(View v)
  {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // The layout is inflated through the activity's own inflater. Every view below is looked up
    // from it and later given to the controller.
    View fullScreenView = getInflater(this).inflate(R.layout.activity_mark_edit_layout, null);
    setContentView(fullScreenView);

    LinearLayout markFlagLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkFlagLayout);
    ImageView markFlagImg = (ImageView)findViewById(R.id.activityMarkEditMarkFlagColor);
    TextView markFlagText = (TextView)findViewById(R.id.activityMarkEditMarkFlagText);
    ImageView markFlagDropdownImg = (ImageView)findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
    LinearLayout markReminderLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkReminderLayout);
    ImageView markReminderImg = (ImageView)findViewById(R.id.activityMarkEditMarkReminder);
    TextView markReminderText = (TextView)findViewById(R.id.activityMarkEditMarkReminderText);
    ImageView markReminderDropdownImg = (ImageView)findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
    EditTextWithKeyPrelistener markTextEdit = (EditTextWithKeyPrelistener)findViewById(R.id.activityMarkEditMarkText);
    LinearLayout markSearchLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkSearchLayout);
    ImageView markSearchImg = (ImageView)findViewById(R.id.activityMarkEditMarkSearchImg);
    LinearLayout searchLayout = (LinearLayout)findViewById(R.id.markEditSearchLayout);
    ImageView searchBtnDefault = (ImageView)findViewById(R.id.markEditSearchBtnDefault);
    LinearLayout searchNavigationLay = (LinearLayout)findViewById(R.id.markEditSearchNavigationLayout);
    ImageView searchNavigationPrev = (ImageView)findViewById(R.id.markEditSearchNavigationPrevBtn);
    ImageView searchNavigationNext= (ImageView)findViewById(R.id.markEditSearchNavigationNextBtn);
    TextView searchNagivationText = (TextView)findViewById(R.id.markEditSearchNavigationText);


    LinearLayout searchCloseLay = (LinearLayout)findViewById(R.id.markEditSearchCloseLay);
    ImageView searchClose= (ImageView)findViewById(R.id.markEditSearchClose);
    EditText markSearchEdit = (EditText)findViewById(R.id.markEditSearchText);
    ImageView markEditSearchBtn = (ImageView)findViewById(R.id.markEditSearchBtn);
    ScrollView scrollView = (ScrollView)findViewById(R.id.activityMarkEditScrollView);
    LinearLayout markAlarmCancelLayout = (LinearLayout)findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
    ImageView markAlarmImg = (ImageView)findViewById(R.id.activityMarkEditMarkAlarmImg);
    TextView markAlarmProlongBtn = (TextView)findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
    TextView markAlarmCancelBtn = (TextView)findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
    ScrollView attachmentsWrapScrollView = (ScrollView)findViewById(R.id.activityMarkEditAttachmentsScrollView);
    FlowLayout attachmentsLayout = (FlowLayout)findViewById(R.id.activityMarkEditAttachmentsLayout);
    LinearLayout addImgLayout = (LinearLayout)findViewById(R.id.activityMarkEditAddImgLayout);
    TextView addImgBtn = (TextView)findViewById(R.id.activityMarkEditAddImgBtn);
    TextView alarmCaption = (TextView)findViewById(R.id.activityMarkEditMarkAlarmCaption);
    Button saveBtn = (Button)findViewById(R.id.activityMarkEditBtnSave);
    Button deleteBtn = (Button)findViewById(R.id.activityMarkEditBtnDelete);
    Button cancelBtn = (Button)findViewById(R.id.activityMarkEditBtnCancel);
    LinearLayout bottomBtnLayout = (LinearLayout)findViewById(R.id.activityMarkEditBtnLayout);
    RelativeLayout markTextEditLayout = (RelativeLayout)fullScreenView.findViewById(R.id.activityMarkEditTextLayout);
    Spinner flagSpinner = (Spinner)fullScreenView.findViewById(R.id.activityMarkEditFlagSpinner);
    Spinner foreverSpinner = (Spinner)fullScreenView.findViewById(R.id.activityMarkEditAlarmSpinner);
    LinearLayout goFavoriteLayout = (LinearLayout)fullScreenView.findViewById(R.id.activityMarkEditFavoriteLayout);
    ImageView goFavoriteImg = (ImageView)fullScreenView.findViewById(R.id.activityMarkEditFavoriteImg);
    LinearLayout togotomessage = (LinearLayout)fullScreenView.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
    TextView goToMessageBtn = (TextView)fullScreenView.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);


    // Reset to the unset values, so a reused instance never keeps data from a previous mark when
    // the bundle lacks a key.
    markIncrementId = -1;
    markSerId = -1;
    markNumId = -1;
    markElementId = -1;
    markElementType = -1;
    markFolderId = -1;
    markFlag = 0;
    markReminder = 0;
    markPeriodicReminder = null;
    markText = "";

    String markSearchText = "";

    // All mark data comes from this bundle. If it is null, the controller is built with the unset
    // values above and an empty search text.
    Bundle bundle = getStateBundle(savedInstanceState);
    if(bundle != null)
    {
      markIncrementId = ExtrasHelper.getIntOrDefault(bundle, "mark_increment_id", -1);
      markSerId = ExtrasHelper.getIntOrDefault(bundle, "mark_ser_id", -1);
      markNumId = ExtrasHelper.getIntOrDefault(bundle, "mark_num_id", -1);

      // The element is stored as a single string key. Element.parseId splits it into type (first)
      // and id (second), the reverse of Element.makeKey in restoreState.
      final String elementParam = ExtrasHelper.getStringOrDefault(bundle, "bundle_param_element", "");
      final AppLog.ElementId el = Element.parseId(elementParam);
      markElementType = el.first;
      markElementId = el.second;

      markFlag = ExtrasHelper.getIntOrDefault(bundle, "mark_flag", 0);
      markReminder = ExtrasHelper.getIntOrDefault(bundle, "mark_reminder", 0);
      markDateModify = ExtrasHelper.getIntOrDefault(bundle, "mark_date_modify", 0);
      markText = ExtrasHelper.getStringOrDefault(bundle, "mark_text", "");

      markFolderId = ExtrasHelper.getIntOrDefault(bundle, "mark_folder_id", -1);

      markSearchText = ExtrasHelper.getStringOrDefault(bundle, "mark_search_text", "");

      markPeriodicReminder = ExtrasHelper.getStringOrDefault(bundle, "mark_periodic_reminder", "");
    }

    // The controller receives the mark values plus one listener per kind of callback. The
    // listeners are its only route back into this activity.
    representationController = new MarkRepresentationController(
        this,
        markIncrementId,
        markSerId,
        markNumId,
        markElementId,
        markElementType,
        markFlag,
        markReminder,
        markPeriodicReminder,
        markDateModify,
        markText,
        markFolderId,

        new MarkRepresentationController.GlobalSearchListener()
        {
          @Override
          public void onGlobalSearch(final String globalSearchText)
          {
            // Opens global search with type 3 and the given text. A null text is sent as "", so
            // the search screen always receives a string.
            final Intent globalSearchIntent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
            final String searchText = StringUtils.defaultIfNull(globalSearchText, "");
            ExtrasHelper.putIntExtraValue(globalSearchIntent, "global_search_type", 3);
            ExtrasHelper.putStringExtraValue(globalSearchIntent, "global_search_string", searchText);
            BaseActivity.startActivityLogged(MarkEditActivity.this, globalSearchIntent, "mea:goto global_search from mark_edit t="+searchText);
          }
        },

        new MarkRepresentationController.MarkChangeListener()
        {
          @Override
          public void onMarkChanged(final int del, final int markFlag, final int reminder, final long dateModify)
          {
            MarkEditActivity.this.notifyMarkChanged(del, markFlag, reminder, dateModify);
          }
        },

        new MarkRepresentationController.FinishListener()
        {
          @Override
          public void onFinish()
          {
            // The controller decides when editing is over, and this only closes the screen.
            MarkEditActivity.this.finish();
          }
        },

        new MarkRepresentationController.BackListener()
        {
          @Override
          public void onBack()
          {
            // Runs Activity's own back handling. This is the only path to it, because the
            // overridden onBackPressed does not call super.
            MarkEditActivity.this.backPressedDefault();
          }
        },

        new MarkRepresentationController.ModifyResultListener()
        {
          @Override
          public void onModifyResult(int markIncrementId)
          {
            // Only a positive increment id sets RESULT_OK with the id under
            // "mark_edit_increment_id_param". Zero or a negative id leaves the result unchanged.
            // For example, 17 returns the id 17 to the caller, while -1 sends nothing.
            if(markIncrementId > 0)
            {
              Log2.debug("MARKINCRID", "setModifyResult");

              final Intent modifyResultIntent = new Intent();
              ExtrasHelper.putIntExtraValue(modifyResultIntent, "mark_edit_increment_id_param", markIncrementId);
              MarkEditActivity.this.setResult(Activity.RESULT_OK, modifyResultIntent);
            }
          }
        },

        new PointProvider()
        {
          @Override
          public Point getPoint()
          {
            // Lets the controller ask for the current screen size whenever it needs it, without
            // holding a reference to the activity.
            return MarkEditActivity.this.getScreenSize();
          }
        }
    );

    // init runs before bindViews, so the controller is set up before it receives any view to fill.
    representationController.init();

    representationController.bindViews(
          markFlagLayout,
          markFlagImg,
          markFlagText,
          markFlagDropdownImg,
          markReminderLayout,
          markReminderImg,
          markReminderText,
          markReminderDropdownImg,
          markTextEdit,
          scrollView,
          saveBtn,
          deleteBtn,
          cancelBtn,
          markAlarmCancelLayout,
          markAlarmImg,
          alarmCaption,
          markAlarmProlongBtn,
          markAlarmCancelBtn,
          attachmentsWrapScrollView,
          attachmentsLayout,
          addImgLayout,

          foreverSpinner,
          flagSpinner,

          markTextEditLayout,

          markSearchEdit,
          searchLayout,
          searchBtnDefault,
          searchNavigationLay,
          searchNavigationPrev,
          searchNavigationNext,
          searchNagivationText,
          searchCloseLay,
          searchClose,
          markSearchLayout,
          markSearchImg,
          markEditSearchBtn,
          addImgBtn,
          bottomBtnLayout,

          goFavoriteLayout,
          goFavoriteImg,
          togotomessage,
          goToMessageBtn
    );

    // The search text is applied last, after the search views are bound.
    representationController.applySearchText(markSearchText);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
  }

  @Override
  public String getInfoForElement(AppLog.ElementId mediaFileInfo)
  {
    // Returns "" when the controller is missing, so callers never get null from this path.
    if (representationController != null)
    {
      return representationController.getInfoForId(mediaFileInfo);
    }
    else
    {
      Log2.warn("markRepresentationController", "getInfoForRVSID");
    }

    return "";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The base class sees the result first. The controller then handles the request codes it
    // started.
    super.onActivityResult(requestCode, resultCode, data);

    if (representationController != null)
    {
      representationController.onActivityResult(requestCode, resultCode, data);
    }
    else
    {
      Log2.warn("markRepresentationController", "onActivityResult");
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Permission results go only to the controller.
    if (representationController != null)
    {
      representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    else
    {
      Log2.warn("markRepresentationController", "onRequestPermissionsResult");
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // The controller's resume and start hooks run after the base class has finished its own
    // handling.
    if (representationController != null)
    {
      representationController.onResume();
    }
    else
    {
      Log2.warn("markRepresentationController", "onResume");
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (representationController != null)
    {
      representationController.onStart();
    }
    else
    {
      Log2.warn("markRepresentationController", "onStart");
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void beforeKeyboardHide(int resFlag)
  {
    // For keyboard changes the base class handles the event first, and then the controller adjusts
    // its views with the same flag.
    super.beforeKeyboardHide(resFlag);

    if (representationController != null)
    {
      representationController.onBeforeKeyboardHide(resFlag);
    }
    else
    {
      Log2.warn("markRepresentationController", "beforeKeyboardHide");
    }
  }

  @Override
  public void beforeKeyboardShow(int resFlag)
  {
    super.beforeKeyboardShow(resFlag);

    if (representationController != null)
    {
      representationController.onBeforeKeyboardShow(resFlag);
    }
    else
    {
      Log2.warn("markRepresentationController", "beforeKeyboardShow");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Configuration changes reach the controller after the base class, so the controller can lay
    // out again for the new configuration.
    super.onConfigurationChanged(newConfig);

    if (representationController != null)
    {
      representationController.onConfigurationChanged(newConfig);
    }
    else
    {
      Log2.warn("markRepresentationController", "onConfigurationChanged");
    }
  }

  @SuppressWarnings("MethodDoesntCallSuperMethod")
  @Override
  public void onBackPressed()
  {
    // Back presses are left to the controller, which may save, confirm or fall through to
    // backPressedDefault via its BackListener. With no controller, back does nothing apart from a
    // logged warning.
    if (representationController != null)
    {
      representationController.onBackPressed();
    }
    else
    {
      Log2.warn("markRepresentationController", "onBackPressed");
    }
  }
    
  @Override
  public boolean handleMessage(Message msg)
  {
    // The base class gets the first chance at each message. The controller sees only messages the
    // base class did not handle, and false is returned when neither handles it.
    if(super.handleMessage(msg))
    {
      return true;
    }

    if (representationController != null)
    {
      return representationController.handleMessage(msg);
    }
    else
    {
      Log2.warn("markRepresentationController", "handleMessage");
    }

    return false;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);

    if (representationController != null)
    {
      representationController.onWindowFocusChanged(hasFocus);
    }
    else
    {
      Log2.warn("markRepresentationController", "onWindowFocusChanged");
    }
  }

  @Override
  public boolean postRunnable(Runnable runnable)
  {
    // Runnables are posted through the controller once it exists, and through the base class
    // before that.
    if(representationController != null)
    {
      return representationController.postRunnable(runnable);
    }

    return super.postRunnable(runnable);
  }

  @Override
  public void restoreState(Bundle savedInstanceState)
  {
    // Despite its name, this writes the current fields into the given bundle under the keys
    // onCreate reads, so a recreated screen starts from the same mark.
    if (savedInstanceState == null)
    {
      return;
    }

    // Null strings are stored as "", and the element is rejoined into one key. mark_search_text is
    // not written here, so onCreate reads its default of "" unless the bundle carries it from
    // elsewhere. Any exception during the writes is swallowed, which can leave a partly filled
    // bundle.
    try
    {
      ExtrasHelper.putIntValue(savedInstanceState, "mark_increment_id", markIncrementId);
      ExtrasHelper.putIntValue(savedInstanceState, "mark_ser_id", markSerId);
      ExtrasHelper.putIntValue(savedInstanceState, "mark_num_id", markNumId);
      ExtrasHelper.putStringValue(savedInstanceState, "bundle_param_element", Element.makeKey(markElementType, markElementId));
      ExtrasHelper.putIntValue(savedInstanceState, "mark_flag", markFlag);
      ExtrasHelper.putIntValue(savedInstanceState, "mark_reminder", markReminder);
      ExtrasHelper.putStringValue(savedInstanceState, "mark_periodic_reminder", StringUtils.defaultIfNull(markPeriodicReminder, ""));
      ExtrasHelper.putIntValue(savedInstanceState, "mark_date_modify", markDateModify);
      ExtrasHelper.putStringValue(savedInstanceState, "mark_text", StringUtils.defaultIfNull(markText, ""));
      ExtrasHelper.putIntValue(savedInstanceState, "mark_folder_id", markFolderId);
    }
    catch (Exception ignored)
    {

    }
  }

  @Override
  public void onBackIconClick()
  {
    if (representationController != null)
    {
      representationController.onBackIconClick();
    }
    else
    {
      Log2.warn("markRepresentationController", "onBackIconClick");
    }
  }

  @Override
  public void fillOptionIds(ArrayList<Integer> menuItems)
  {
    // A null list is ignored. Otherwise the four ids are appended in a fixed order, and calling
    // this twice on one list adds them twice.
    if(menuItems == null)
    {
      return;
    }

    menuItems.add(10022);
    menuItems.add(10023);
    menuItems.add(10024);
    menuItems.add(10025);
  }

  @Override
  public MenuItemModel getOptionItem(final int menuCommandId)
  {
    // The four ids share one path that only differs in its icon. Any other id is built by the base
    // class.
    switch (menuCommandId)
    {
      case 10022:
      case 10023:
      case 10024:
      case 10025:
      {
        {
          final boolean enabled;
          final boolean isValidated;
          String iconId = null;

          // isOptionActive returns false for every id, so the tick icon is never chosen and the
          // per-id icon below is always passed.
          enabled = isOptionEnabled(menuCommandId);
          isValidated = isOptionActive(menuCommandId);

          switch (menuCommandId)
          {
            case 10022:
              iconId = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
              break;
            case 10023:
              iconId = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
              break;
            case 10024:
              iconId = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
              break;
            case 10025:
              iconId = "@drawable;vmg_empty_scale=2f;vmg_app_close";
              break;
            default:
              break;
          }

          // The second-checked value comes before the first-checked value in this call, matching
          // the order the builder takes.
          return buildOptionItem(menuCommandId, enabled, isSecondOptionChecked(menuCommandId), isFirstOptionChecked(menuCommandId), isValidated ? "vmg_menu_tick" : iconId);
        }
      }

      default:
      {
        return super.getOptionItem(menuCommandId);
      }
    }
  }

  @Override
  public String getLogTag()
  {
    // Packs the ids into one log tag. For example, increment 5, ser 7, num 9, element type 2 with
    // id 30 and folder -1 give
    // "MarkEditActivity>markIncrementId=5;markSerId=7;markNumId=9;markEl=2:30;markFolderId=-1".
    return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
  }

  @Override
  public boolean onOptionClick(final int itemId)
  {
    // The controller gets the click first. The base class handles it only when the controller is
    // missing or returns false.
    boolean b = false;

    if(representationController != null)
    {
      b = representationController.processOptionClick(itemId);
    }
    else
    {
      Log2.warn("markRepresentationController", "processOptionClick");
    }

    if(!b)
    {
      b = super.onOptionClick(itemId);
    }

    return b;
  }

  public boolean isFirstOptionChecked(final int itemId)
  {
    // Only 10022 can report this check. Its result mirrors whether 10023 is visible.
    switch (itemId)
    {
      case 10022:
      {
        return isOptionVisible(10023);
      }
    }

    return false;
  }

  public boolean isSecondOptionChecked(final int itemId)
  {
    // Only 10023 can report this check. Its result mirrors whether 10022 is visible.
    switch (itemId)
    {
      case 10023:
      {
        return isOptionVisible(10022);
      }
    }

    return false;
  }

  @Override
  public String getOptionCaption(int itemId)
  {
    // A null caption from the controller means it has no text of its own for this id, so the base
    // class supplies one.
    if (representationController != null)
    {
      final String caption = representationController.getOptionCaption(itemId);
      if (caption != null)
      {
        return caption;
      }
    }
    else
    {
      Log2.warn("markRepresentationController", "getOptionCaptionById");
    }

    return super.getOptionCaption(itemId);
  }

  public boolean isOptionEnabled(final int itemId)
  {
    // An option that is not visible is never enabled, whatever its case below.
    if(!isOptionVisible(itemId))
    {
      return false;
    }

    switch (itemId)
    {
      case 10022:
      {
        return true;
      }

      case 10023:
      {
        // 10023 is enabled only while 10022 is hidden. So with both visible, 10022 is enabled and
        // 10023 is not.
        return !isOptionVisible(10022);
      }

      case 10024:
      case 10025:
      {
        return true;
      }
    }

    return false;
  }

  public boolean isOptionActive(final int itemId)
  {
    switch (itemId)
    {
      case 10022:
      case 10023:
      case 10024:
      case 10025:
      {
        return false;
      }
    }

    return false;
  }

  @Override
  public boolean isOptionVisible(int commandId)
  {
    // An id counts as visible when the controller reports it or, failing that, when the base class
    // does. So the base class can still show an option the controller does not list.
    boolean contains = false;

    if (representationController != null)
    {
      contains = representationController.isOptionVisible(commandId);
    }
    else
    {
      Log2.warn("markRepresentationController", "isOptionVisible");
    }

    if(!contains)
    {
      contains = super.isOptionVisible(commandId);
    }

    return contains;
  }

}
