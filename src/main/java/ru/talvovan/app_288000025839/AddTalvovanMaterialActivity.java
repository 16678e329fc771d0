/*
 * Hosts a form for composing a material (the radio group offers news, press release and article
 * types) to be posted to a catalog element named by two integer intent extras. onCreate resolves
 * that element through CatalogManager, sets the form layout, looks up its views and applies text
 * sizes, then gives the views and the element to an AddBizonMaterialController. Later action bar
 * binding, handler messages, activity results and permission results are all passed on to that
 * controller. The controller is the only state the activity keeps itself, and each forwarding
 * callback tests it for null and logs through AppLog instead of failing. invalidateActionBar
 * builds a custom header once, guarded by the base class's initialized flag, and refreshes the
 * controller on every call.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.filemenu.AddBizonMaterialController;
import app.filemenu.FontSettings;
import app.job.AppLog;
import app.ui.ExtrasHelper;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

/**
 * Extends BaseActivity, whose action bar views, inflater helper, message handling and initialized
 * flag are used below, and passes the form's behaviour to one controller instance.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until onCreate assigns it after the layout and all views are ready. Every method below
	 * that uses it checks for null first and logs the miss under the same tag.
	 */
	private AddBizonMaterialController controller;

	/**
	 * Replaces the base action bar content with an inflated header the first time it runs, hands
	 * the header views to the controller, and refreshes the controller on every invocation.
	 */
	@Override
	public void invalidateActionBar()
	{
		// Lets the base class do its own action bar work before this method reads the initialized
		// flag.
		super.invalidateActionBar();

		// The custom header is inflated only while the flag is false. Later calls go straight to
		// the refresh below, so changing the header layout only takes effect after the flag is
		// reset.
		if (!isActionBarInitialized()) {
			// All three base views must exist. If any is null, inflation is skipped, but the flag
			// is still set below, so building the header is not tried again.
			if (actionBarTitleView != null && actionBarContainer != null && actionBarRoot != null) {
				// Hides the default title and empties the container, so the inflated header
				// becomes the container's only child.
				actionBarTitleView.setVisibility(View.GONE);
				actionBarContainer.removeAllViews();
				LayoutInflater inflater = getInflater(this);
				// Inflating with a null parent means the layout_ attributes on the header's root
				// are not applied. The header gets its layout parameters from the container when
				// it is added.
				View actionBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout appBarClickableLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout appBarLeftLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout appBarRightLayout = (LinearLayout) actionBar.findViewById(R.id.AppBarUserRightLayout);

				// The back button is hidden here, even though it is still given the menu-dots
				// drawable, loaded by resource name.
				ImageButton appBarBackLayout = (ImageButton) actionBar.findViewById(R.id.AppBarBackBtn);
				appBarBackLayout.setVisibility(View.GONE);
				appBarBackLayout.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));

				ImageView appBarUserPhoto = (ImageView) actionBar.findViewById(R.id.AppBarUserPhoto);
				ImageView appBarUserStatus = (ImageView) actionBar.findViewById(R.id.AppBarUserStatus);
				ImageView appBarUserAlarmAnimation = (ImageView) actionBar.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView appBarUserTypingAnimation = (ImageView) actionBar.findViewById(R.id.AppBarUserTypingAnimation);
				TextView appbBarUserTextView = (TextView) actionBar.findViewById(R.id.AppBarUserName);

				// Order matters. The font is applied first, and setTypeface reuses the current
				// typeface, so bold is added on top of that font rather than replacing it.
				TextSizeHelper.applyFontRecursive(appbBarUserTextView, this);
				TextSizeHelper.applyTextSize(appbBarUserTextView, FontSettings.getTitleTextSize());
				appbBarUserTextView.setTypeface(appbBarUserTextView.getTypeface(), Typeface.BOLD);
				// Clearing the listener keeps the title from reacting to taps on this screen.
				appbBarUserTextView.setOnClickListener(null);

				// The second line of the header gets the same font but the smaller subtitle size,
				// and no bold.
				TextView appbBarUserTextViewInfo = (TextView) actionBar.findViewById(R.id.AppBarUserExStatus);

				TextSizeHelper.applyFontRecursive(appbBarUserTextViewInfo, this);
				TextSizeHelper.applyTextSize(appbBarUserTextViewInfo, FontSettings.getSubtitleTextSize());

				// Both values come from the same 5 dp conversion. The root gets this padding on
				// both sides, while the container further down gets it on the left only.
				int paddingStart1 = TextSizeHelper.dpToPx(5.0f, this);
				int paddingStart2 = TextSizeHelper.dpToPx(5.0f, this);
				actionBarRoot.setPadding(paddingStart1, 0, paddingStart2, 0);

				// Each side panel is checked for null before use. When present, it is hidden and
				// its click listener removed, so only the central part of the header is shown.
				if (appBarLeftLayout != null) {
					appBarLeftLayout.setOnClickListener(null);
					appBarLeftLayout.setVisibility(View.GONE);
				}
				if (appBarRightLayout != null) {
					appBarRightLayout.setOnClickListener(null);
					appBarRightLayout.setVisibility(View.GONE);
				}

				// The header is added before visibility, gravity and padding are set, so those
				// settings apply to a container that already holds the new child.
				actionBarContainer.addView(actionBar);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(paddingStart1, 0, 0, 0);

				// With a controller present, the header's image, text and layout views are handed
				// over so the controller can fill them. The first argument is passed as null.
				if (controller != null)
				{
					controller.bindActionBarViews(
							null,
							appBarUserPhoto,
							appBarUserStatus,
							appBarUserAlarmAnimation,
							appBarUserTypingAnimation,
							appBarClickableLayout,
							appBarLeftLayout,
							appBarRightLayout,
							appbBarUserTextView,
							appbBarUserTextViewInfo
					);
					// Enables the action bar in the controller and refreshes at once. The
					// unconditional refresh below also runs, so the first successful build
					// refreshes twice.
					controller.setActionBarEnabled(true);
					controller.refresh();
				}
				else
				{
					// The location string ends in "init" here and "invalidate" below, so a log
					// line shows which branch found the controller missing.
					AppLog.logNullController("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
				}
			}

			// Set even when the base views were missing, which is what stops any retry on later
			// calls.
			setActionBarInitialized(true);
		}

		// Runs on every call, first or not, so the header reflects the controller's current state
		// each time the action bar is invalidated.
		if (controller != null)
		{
			controller.refresh();
		}
		else
		{
			AppLog.logNullController("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
		}

		// Requests a new measure and redraw, because the container's children, padding or gravity
		// may have changed above.
		if (actionBarContainer != null) {
			actionBarContainer.requestLayout();
			actionBarContainer.invalidate();
		}
	}

	/**
	 * The base class gets first chance at each message. The controller sees only messages the base
	 * did not consume, and its answer becomes the result. Example: the base returns false and the
	 * controller returns true, so the message counts as handled. With a null controller the result
	 * is false.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		if (super.handleMessage(msg))
		{
			return true;
		}

		if (controller != null)
		{
			return controller.handleMessage(msg);
		}
		else
		{
			AppLog.logNullController("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
		}

		// Reached only when the controller is missing, after logging, so unconsumed messages are
		// reported as not handled.
		return false;
	}

	/**
	 * Calls the base implementation first, then forwards request code, result code and data
	 * unchanged to the controller, which matches them against requests it started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (controller != null)
		{
			controller.handleActivityResult(requestCode, resultCode, data);
		}
		else
		{
			AppLog.logNullController("addTalvovanMaterialRepresentationController", "onActivityResult");
		}
	}

	/**
	 * Required by View.OnClickListener; the body does nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * The order of steps is required. The target element is resolved first, setContentView comes
	 * before every findViewById because lookups return null without a layout, and the controller
	 * is built only after all views are found so initViews receives them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stays null unless both ids are valid and CatalogManager returns a matching element.
		Element elementToPost = null;

		Intent intent = this.getIntent();
		
		if (intent != null)
		{
			// Missing extras default to -1. Example: CAT_ID 3 and EL_ID 7 pass the positive check
			// and call getElement(7, 3), element id first and category id second. A missing or
			// zero id fails the check and leaves elementToPost null.
			int catId = ExtrasHelper.getIntExtraOrDefault(intent, "ELEMENT_TO_POST_CAT_ID", -1);
			int elId = ExtrasHelper.getIntExtraOrDefault(intent, "ELEMENT_TO_POST_EL_ID", -1);
			
			if (catId > 0 && elId > 0)
			{
				elementToPost = CatalogManager.getElement(elId, catId);
			}
		}
		
		// A null element means no valid target was given. The user sees a long toast saying a
		// channel must be set, and finish() is requested.
		if (elementToPost == null)
		{
			Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
			// finish() asks the system to close the activity. It does not return from this method,
			// so the statements after it still execute.
			finish();
		}
		
		// Must precede every lookup below, since findViewById searches the content view set here.
		setContentView(R.layout.activity_add_talvovan_material);

		// main
		ScrollView activityAddTalvovanMaterialScrollView =				(ScrollView)findViewById(R.id.activityAddTalvovanMaterialScrollView);
		// Each lookup casts to a concrete widget type. If a widget in the layout has a different
		// type, the cast throws ClassCastException here, and an id missing from the layout yields
		// null.
		LinearLayout activityAddTalvovanMaterialTotalLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
		// type (news, press-release, article)
		LinearLayout activityAddTalvovanMaterialTypeLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
		LinearLayout activityAddTalvovanMaterialTypeCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
		TextView activityAddTalvovanMaterialTypeCaptionTextView =			(TextView)findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
		// Captions, radio buttons, check boxes, edit fields and button labels get the medium text
		// size as they are found. Plain layouts and image views are not sized.
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTypeCaptionTextView);

		// Three radio buttons, news, press release and article, select the material type.
		RadioGroup activityAddTalvovanMaterialTypeRadioGroup =			(RadioGroup)findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
		RadioButton activityAddTalvovanMaterialTypeNewsRadioButton =		(RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypeNews);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTypeNewsRadioButton);

		RadioButton activityAddTalvovanMaterialTypePressReleaseRadioButton =	(RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTypePressReleaseRadioButton);
		RadioButton activityAddTalvovanMaterialTypeArticleRadioButton =	(RadioButton)findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTypeArticleRadioButton);
		// title
		LinearLayout activityAddTalvovanMaterialTitleLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
		LinearLayout activityAddTalvovanMaterialTitleCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
		TextView activityAddTalvovanMaterialTitleCaptionTextView =			(TextView)findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTitleCaptionTextView);

		LinearLayout activityAddTalvovanMaterialTitleEditTextLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
		// Single field for the material's title.
		EditText activityAddTalvovanMaterialTitleEditText =			(EditText)findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialTitleEditText);
		// custom options
		LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
		LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
		LinearLayout activityAddTalvovanMaterialCustomOptionsLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
		LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
		// The custom options section holds a top check box with its own hint text and a separate
		// visibility check box, each inside its own layout.
		CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox =		(CheckBox)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialCustomOptionTopCheckBox);
		TextView activityAddTalvovanMaterialCustomOptionTopHintText =		(TextView)findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialCustomOptionTopHintText);
		LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
		CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox =	(CheckBox)findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
		// author
		LinearLayout activityAddTalvovanMaterialAuthorLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
		LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
		TextView activityAddTalvovanMaterialAuthorCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialAuthorCaptionTextView);

		LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
		LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
		// The author picker is a Spinner with an image beside it, wrapped in outer and inner
		// layouts.
		Spinner activityAddTalvovanMaterialAuthorSpinner =				(Spinner)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
		ImageView activityAddTalvovanMaterialAuthorSpinnerImg =			(ImageView)findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
		// main photograph
		LinearLayout activityAddTalvovanMaterialMainPhotoLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
		LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
		TextView activityAddTalvovanMaterialMainPhotoCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialMainPhotoCaptionTextView);

		LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
		// The add-photo button is a LinearLayout with a text label, not a Button widget.
		LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
		TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText =		(TextView)findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);

		LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
		LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
		LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
		// The preview area pairs the photo view with a separate delete image.
		ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView =		(ImageView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
		ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage =		(ImageView)findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
		// message
		LinearLayout activityAddTalvovanMaterialMessageLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
		LinearLayout activityAddTalvovanMaterialMessageCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
		TextView activityAddTalvovanMaterialMessageCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialMessageCaptionTextView);

		LinearLayout activityAddTalvovanMaterialMessageEditTextLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
		// Body text of the material.
		EditText activityAddTalvovanMaterialMessageEditText =			(EditText)findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialMessageEditText);
		// clear tags
		LinearLayout activityAddTalvovanMaterialClearTagsLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
		LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
		LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
		// Single check box for the clear-tags option.
		CheckBox activityAddTalvovanMaterialClearTagsCheckBox =			(CheckBox)findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialClearTagsCheckBox);
		// source link
		LinearLayout activityAddTalvovanMaterialSourceLinkLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
		LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
		TextView activityAddTalvovanMaterialSourceLinkCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialSourceLinkCaptionTextView);

		LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
		// Source link and source name below are separate edit fields, each with its own caption.
		EditText activityAddTalvovanMaterialSourceLinkEditText =			(EditText)findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialSourceLinkEditText);
		// source name
		LinearLayout activityAddTalvovanMaterialSourceNameLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
		LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
		TextView activityAddTalvovanMaterialSourceNameCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialSourceNameCaptionTextView);

		LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
		EditText activityAddTalvovanMaterialSourceNameEditText =			(EditText)findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialSourceNameEditText);
		// close comments
		LinearLayout activityAddTalvovanMaterialCloseCommentsLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
		LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
		LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
		// Single check box for closing comments.
		CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox =		(CheckBox)findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialCloseCommentsCheckBox);
		// post time
		LinearLayout activityAddTalvovanMaterialPostTimeLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
		LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
		TextView activityAddTalvovanMaterialPostTimeCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialPostTimeCaptionTextView);

		LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
		LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
		// Date and time are shown in two TextViews, followed by an image view for removing the
		// chosen time.
		TextView activityAddTalvovanMaterialPostTimeValuesDateTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialPostTimeValuesDateTextView);

		TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialPostTimeValuesTimeTextView);

		ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView =	(ImageView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);

		LinearLayout activityAddTalvovanMaterialPostTimeHintLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
		LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout =	(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
		LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
		// The post-time hint text has its own caption and value layouts, separate from the date
		// and time values.
		TextView activityAddTalvovanMaterialPostTimeValuesTimeHintTextView =	(TextView)findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialPostTimeValuesTimeHintTextView);
		// attachments
		LinearLayout activityAddTalvovanMaterialAttachmentsLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
		LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
		TextView activityAddTalvovanMaterialAttachmentsCaptionTextView =		(TextView)findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialAttachmentsCaptionTextView);

		LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
		LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
		TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText =		(TextView)findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);

		// Only the container for attachment names is looked up. No text view inside it is sized
		// here.
		LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout =		(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
		// create / add buttons
		LinearLayout activityAddTalvovanMaterialCreateBtnLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
		// Two button layouts are found, but only the add button's label is looked up and sized.
		LinearLayout activityAddTalvovanMaterialAddBtnLayout =			(LinearLayout)findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
		TextView activityAddTalvovanMaterialAddBtnLayoutText =			(TextView)findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
		TextSizeHelper.applyMediumTextSize(activityAddTalvovanMaterialAddBtnLayoutText);

		// The controller gets this activity, the resolved element and a callback it uses to ask
		// for storage read permission without depending on the activity's API directly.
		controller = new AddBizonMaterialController(this, elementToPost, new AddBizonMaterialController.PermissionRequester() {
			@Override
			public void requestPermission(int requestCode)
			{
				// The controller's request code is passed through unchanged. The system's answer
				// arrives in onRequestPermissionsResult with the same code, where the controller
				// can match it.
				ActivityCompat.requestPermissions(
						AddTalvovanMaterialActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
			}
		});

		// Arguments are positional and many share a type. Swapping two LinearLayouts or TextViews
		// still compiles but binds the wrong view, so this order must match the controller's
		// parameter list exactly, section by section as in the lookups above.
		controller.initViews(

				activityAddTalvovanMaterialScrollView,
				activityAddTalvovanMaterialTotalLayout,
				// activityAddTalvovanMaterialTypeLayout
				activityAddTalvovanMaterialTypeLayout,
				activityAddTalvovanMaterialTypeCaptionLayout,
				activityAddTalvovanMaterialTypeCaptionTextView,
				// activityAddTalvovanMaterialTypeRadioGroup
				activityAddTalvovanMaterialTypeRadioGroup,
				activityAddTalvovanMaterialTypeNewsRadioButton,
				activityAddTalvovanMaterialTypePressReleaseRadioButton,
				activityAddTalvovanMaterialTypeArticleRadioButton,
				// activityAddTalvovanMaterialTitleLayout
				activityAddTalvovanMaterialTitleLayout,
				activityAddTalvovanMaterialTitleCaptionLayout,
				activityAddTalvovanMaterialTitleCaptionTextView,
				// activityAddTalvovanMaterialTitleEditTextLayout
				activityAddTalvovanMaterialTitleEditTextLayout,
				activityAddTalvovanMaterialTitleEditText,
				// activityAddTalvovanMaterialCustomOptionsTotalLayout
				activityAddTalvovanMaterialCustomOptionsTotalLayout,
				activityAddTalvovanMaterialCustomOptionsCaptionLayout,
				activityAddTalvovanMaterialCustomOptionsLayout,
				activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
				activityAddTalvovanMaterialCustomOptionTopCheckBox,
				activityAddTalvovanMaterialCustomOptionTopHintText,
				activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
				activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
				// activityAddTalvovanMaterialAuthorLayout
				activityAddTalvovanMaterialAuthorLayout,
				activityAddTalvovanMaterialAuthorCaptionLayout,
				activityAddTalvovanMaterialAuthorCaptionTextView,
				activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
				activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
				activityAddTalvovanMaterialAuthorSpinner,
				activityAddTalvovanMaterialAuthorSpinnerImg,
				// activityAddTalvovanMaterialMainPhotoLayout
				activityAddTalvovanMaterialMainPhotoLayout,
				activityAddTalvovanMaterialMainPhotoCaptionLayout,
				activityAddTalvovanMaterialMainPhotoCaptionTextView,
				// activityAddTalvovanMaterialMainPhotoBtnLayout
				activityAddTalvovanMaterialMainPhotoBtnLayout,
				activityAddTalvovanMaterialAddMainPhotoBtnLayout,
				activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
				// activityAddTalvovanMaterialMainPhotoPreviewLayout
				activityAddTalvovanMaterialMainPhotoPreviewLayout,
				activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
				activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
				activityAddTalvovanMaterialMainPhotoPreviewImageView,
				activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
				// activityAddTalvovanMaterialMessageLayout
				activityAddTalvovanMaterialMessageLayout,
				activityAddTalvovanMaterialMessageCaptionLayout,
				activityAddTalvovanMaterialMessageCaptionTextView,
				// activityAddTalvovanMaterialMessageEditTextLayout
				activityAddTalvovanMaterialMessageEditTextLayout,
				activityAddTalvovanMaterialMessageEditText,
				// activityAddTalvovanMaterialClearTagsLayout
				activityAddTalvovanMaterialClearTagsLayout,
				activityAddTalvovanMaterialClearTagsCaptionLayout,
				activityAddTalvovanMaterialClearTagsCheckBoxLayout,
				activityAddTalvovanMaterialClearTagsCheckBox,
				// activityAddTalvovanMaterialSourceLinkLayout
				activityAddTalvovanMaterialSourceLinkLayout,
				activityAddTalvovanMaterialSourceLinkCaptionLayout,
				activityAddTalvovanMaterialSourceLinkCaptionTextView,
				// activityAddTalvovanMaterialSourceLinkEditTextLayout
				activityAddTalvovanMaterialSourceLinkEditTextLayout,
				activityAddTalvovanMaterialSourceLinkEditText,
				// activityAddTalvovanMaterialSourceNameLayout
				activityAddTalvovanMaterialSourceNameLayout,
				activityAddTalvovanMaterialSourceNameCaptionLayout,
				activityAddTalvovanMaterialSourceNameCaptionTextView,
				// activityAddTalvovanMaterialSourceNameEditTextLayout
				activityAddTalvovanMaterialSourceNameEditTextLayout,
				activityAddTalvovanMaterialSourceNameEditText,
				// activityAddTalvovanMaterialCloseCommentsLayout
				activityAddTalvovanMaterialCloseCommentsLayout,
				activityAddTalvovanMaterialCloseCommentsCaptionLayout,
				activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
				activityAddTalvovanMaterialCloseCommentsCheckBox,
				// activityAddTalvovanMaterialPostTimeLayout
				activityAddTalvovanMaterialPostTimeLayout,
				activityAddTalvovanMaterialPostTimeCaptionLayout,
				activityAddTalvovanMaterialPostTimeCaptionTextView,
				// activityAddTalvovanMaterialPostTimeValuesLayout
				activityAddTalvovanMaterialPostTimeValuesLayout,
				// activityAddTalvovanMaterialPostTimeDateTimeValuesLayout
				activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
				activityAddTalvovanMaterialPostTimeValuesDateTextView,
				activityAddTalvovanMaterialPostTimeValuesTimeTextView,
				activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
				// activityAddTalvovanMaterialPostTimeHintLayout
				activityAddTalvovanMaterialPostTimeHintLayout,
				activityAddTalvovanMaterialPostTimeHintCaptionLayout,
				activityAddTalvovanMaterialPostTimeHintValueLayout,
				activityAddTalvovanMaterialPostTimeValuesTimeHintTextView,
				// activityAddTalvovanMaterialAttachmentsLayout
				activityAddTalvovanMaterialAttachmentsLayout,
				activityAddTalvovanMaterialAttachmentsCaptionLayout,
				activityAddTalvovanMaterialAttachmentsCaptionTextView,
				// activityAddTalvovanMaterialAttachmentsBtnLayout
				activityAddTalvovanMaterialAttachmentsBtnLayout,
				activityAddTalvovanMaterialAddAttachmentsBtnLayout,
				activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
				activityAddTalvovanMaterialAttachmentsNamesLayout,
				activityAddTalvovanMaterialCreateBtnLayout,
				activityAddTalvovanMaterialAddBtnLayout,
				activityAddTalvovanMaterialAddBtnLayoutText
		);
	}

	/**
	 * Forwards request code, requested permissions and grant results unchanged to the controller,
	 * the other half of the PermissionRequester round trip set up in onCreate.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		if (controller != null)
		{
			controller.handlePermissionsResult(requestCode,
					permissions, grantResults);
		}
		else
		{
			AppLog.logNullController("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
		}
	}

	/**
	 * Adds nothing beyond the base class call.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Adds nothing beyond the base class call.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Builds a short diagnostic string with the activity name as a prefix and the controller's
	 * info after the separator.
	 */
	@Override
	public String getStateInfo()
	{
		// Example: before onCreate assigns the controller, this returns
		// "AddTalvovanMaterialActivity>no_info". Afterwards the part after ">" is whatever
		// controller.getInfo() returns.
		return String.format("AddTalvovanMaterialActivity>%s", (controller != null ? controller.getInfo() : "no_info"));
	}
}
