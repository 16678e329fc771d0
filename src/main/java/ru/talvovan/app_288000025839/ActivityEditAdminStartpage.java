/*
 * Runs the settings screen for editing the start (home) page. onPrepareUi replaces the default
 * action bar title with an inflated two-line header and switches the progress indicator on.
 * onCreate looks up every input and container view of the editor layout and binds them all to one
 * StartPageEditor. Back presses, the back icon, configuration changes, resumes, activity results,
 * permission results and messages are then forwarded to that editor. Each forwarding method logs a
 * warning instead when the editor is null. The editor field is the only state, assigned in
 * onCreate.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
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

import app.filemenu.FontSettings;
import app.filemenu.StartPageEditor;
import app.ui.Log2;
import app.ui.ResourceUtils;
import app.ui.TextSizeHelper;

public class ActivityEditAdminStartpage extends BaseActivity  implements View.OnClickListener
{

	static public String screenKey()
	{
		return "main:editadminstartpage";
	}
	private StartPageEditor editController;

	@Override
	public String getScreenKey()
	{
		return screenKey();
	}

	@Override
	public void onPrepareUi()
	{
		super.onPrepareUi();

		// The custom header is built only while the action bar is not yet initialized, so repeated
		// preparation does not stack headers.
		if(!isActionBarInitialized())
		{
			// All three base-class views must exist; otherwise the default bar is left as it is,
			// but progress is still shown below.
			if (actionBarTitleView != null && actionBarContainer != null && actionBarRoot != null) {
				actionBarTitleView.setVisibility(View.GONE);
				// Clearing the container first leaves the inflated header as its only child.
				actionBarContainer.removeAllViews();

				View msgFormActionBarLayoutView = BaseActivity.getInflater(this)
						.inflate(R.layout.msg_form_action_bar_layout, null);
				final ImageButton AppBarBackBtn = (ImageButton) msgFormActionBarLayoutView.findViewById(R.id.AppBarBackBtn);
				// The back button is hidden, yet it still gets the dots drawable, so it shows that
				// icon if something makes it visible later.
				AppBarBackBtn.setVisibility(View.GONE);
				AppBarBackBtn.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));
				ImageView AppBarUserPhoto = (ImageView) msgFormActionBarLayoutView.findViewById(R.id.AppBarUserPhoto);
				if(AppBarUserPhoto != null){
					// The photo's parent is hidden, not the photo alone, so the whole photo slot
					// stops taking space.
					ViewParent parentView = AppBarUserPhoto.getParent();
					if (parentView != null)
					{
						// A ViewParent is not always a View, so the cast is guarded.
						if (parentView instanceof View){
							((View) parentView).setVisibility(View.GONE);
						}
					}
				}

				TextView AppBarUserName = (TextView) msgFormActionBarLayoutView.findViewById(R.id.AppBarUserName);
				// Font is applied before size and bold style, so the bold setTypeface builds on
				// the applied typeface.
				TextSizeHelper.applyFontRecursive(AppBarUserName, this);
				TextSizeHelper.applyTextSize(AppBarUserName, FontSettings.getTitleTextSize());
				AppBarUserName.setTypeface(AppBarUserName.getTypeface() , Typeface.BOLD);
				TextView AppBarUserExStatus = (TextView) msgFormActionBarLayoutView.findViewById(R.id.AppBarUserExStatus);
				TextSizeHelper.applyFontRecursive(AppBarUserExStatus, this);
				TextSizeHelper.applyTextSize(AppBarUserExStatus, FontSettings.getSubtitleTextSize());
				// One dp value serves both sides. For example, if dpToPx gives 10 px, the root
				// gets 10 px on the left and right, and the container gets 20 px on the left.
				int defaultIconPaddingDp = 5;
				int leftIconPaddingPx = TextSizeHelper.dpToPx(defaultIconPaddingDp, this);
				int rightIconPaddingPx = TextSizeHelper.dpToPx(defaultIconPaddingDp, this);

				// Fixed texts: the settings title and the home-page subtitle.
				AppBarUserName.setText("Настройки");
				AppBarUserExStatus.setText("Домашняя страница");

				actionBarRoot.setPadding(leftIconPaddingPx, 0, rightIconPaddingPx, 0);

				actionBarContainer.addView(msgFormActionBarLayoutView);
				actionBarContainer.setVisibility(View.VISIBLE);
				actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				actionBarContainer.setPadding(leftIconPaddingPx * 2, 0, 0, 0);
			}

			// Turns progress on during first preparation whether or not the header was built; this
			// activity never calls showProgress(false) itself.
			showProgress(true);

		}

			// Runs on every preparation so the container is measured and drawn again after any
			// change.
			if (actionBarContainer != null)
			{
				actionBarContainer.requestLayout();
				actionBarContainer.invalidate();
			}


	}

	@Override
	public boolean handleMessage(Message message)
	{
		// The base class gets first chance; only unconsumed messages reach the editor, and false
		// means nobody handled it.
		if (super.handleMessage(message)) {
			return true;
		}
		if (editController != null) {
			return editController.handleMessage(message);
		}
		Log2.warn("editAdminStartpageController", "editadminstartpage.handleMessage");
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the editor, not to the base class's onActivityResult.
		if (editController != null) {
			editController.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Log2.warn("editAdminStartpageController", "editadminstartpage.onActivityResult");
	}


	@Override
	public void onBackPressed()
	{
		if (editController != null) {
			// When canLeave returns true, the press is consumed and the screen stays; any other
			// answer, or a null editor, falls through to the default back handling.
			if (editController.canLeave() == true) {
				return;
			}
		}
		else
		{
			Log2.warn("editAdminStartpageController", "editadminstartpage.handleBackPressed");
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On a configuration change the editor's onResume is called, not reset, which is used on a
		// real resume.
		if (editController != null)
		{
			editController.onResume();
		}
		else
		{
			Log2.warn("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before the lookups below, or findViewById finds nothing.
		super.onCreate(savedInstanceState);
		//Инитим нужный layout...
		setContentView(R.layout.activity_edit_admin_startpage);

		ScrollView activityEditAdminStartpageScrollView = (ScrollView)findViewById(R.id.activityEditAdminStartpageScrollView);
		LinearLayout activityEditAdminStartpageTotalLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageTotalLayout);
		LinearLayout activityEditAdminStartpageEditLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditLayout);
		ImageView activityEditAdminStartpageEditAppIconImg = (ImageView)findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
		TextView activityEditAdminStartpageEditInfoCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
		LinearLayout activityEditAdminStartpageEditInfoLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
		EditText activityEditAdminStartpageEditInfoEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
		LinearLayout activityEditAdminStartpageEditPageNameLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
		TextView activityEditAdminStartpageEditPageNameCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
		LinearLayout activityEditAdminStartpageEditPageNameEditLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
		EditText activityEditAdminStartpageEditPageNameEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
		LinearLayout activityEditAdminStartpageEditAvailableLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
		CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
		CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
		CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = (CheckBox)findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
		LinearLayout activityEditAdminStartpageEditHomepageType = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageType);
		TextView activityEditAdminStartpageEditHomepageTypeCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
		// The radio group holds the standard, URL and application home-page types; each has its
		// own layout, edit field or spinner passed alongside it.
		RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = (RadioGroup)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
		RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
		RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
		LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
		TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
		LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
		EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = (EditText)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
		RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = (RadioButton)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
		LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
		TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = (TextView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
		LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
		Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = (Spinner)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
		ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = (ImageView)findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
		LinearLayout activityEditAdminStartpageEditStartTab = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditStartTab);
		TextView activityEditAdminStartpageEditStartTabCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
		LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
		Spinner activityEditAdminStartpageEditStartTabSpinner = (Spinner)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
		ImageView activityEditAdminStartpageEditStartTabSpinnerImg = (ImageView)findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
		LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
		TextView activityEditAdminStartpageEditBackgroundImageCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
		LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
		TextView activityEditAdminStartpageEditBackgroundImageBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
		LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
		ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = (ImageView)findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
		LinearLayout activityEditAdminStartpageEditFontColorLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
		TextView activityEditAdminStartpageEditFontColorCaptionText = (TextView)findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
		LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
		TextView activityEditAdminStartpageEditFontColorBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
		LinearLayout activityEditAdminStartpageEditLinksLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
		LinearLayout activityEditAdminStartpageAddLinkLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
		LinearLayout activityEditAdminStartpageAddLinkBtnLayout = (LinearLayout)findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
		TextView activityEditAdminStartpageAddLinkBtnText = (TextView)findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);
		// The editor is created only after every view is found. No initialize or show call
		// follows; reset in onResume is the next call it gets in the normal lifecycle.
		editController = new StartPageEditor();
		// Argument order must match bindViews exactly, because many neighbouring arguments share a
		// type and a swap would still compile.
		editController.bindViews(this, activityEditAdminStartpageScrollView, activityEditAdminStartpageTotalLayout, activityEditAdminStartpageEditLayout, activityEditAdminStartpageEditAppIconImg, activityEditAdminStartpageEditInfoCaptionText,
				activityEditAdminStartpageEditInfoLayout, activityEditAdminStartpageEditInfoEdit, activityEditAdminStartpageEditPageNameLayout, activityEditAdminStartpageEditPageNameCaptionText, activityEditAdminStartpageEditPageNameEditLayout,
				activityEditAdminStartpageEditPageNameEdit, activityEditAdminStartpageEditAvailableLayout, activityEditAdminStartpageEditAvailableForAndroidCheckBox, activityEditAdminStartpageEditAvailableForIOSCheckBox,
				activityEditAdminStartpageEditUseHomePageCheckBox, activityEditAdminStartpageEditHomepageType, activityEditAdminStartpageEditHomepageTypeCaptionText, activityEditAdminStartpageEditHomepageTypeRadioGroup,
				activityEditAdminStartpageEditHomepageTypeStandardRadioButton, activityEditAdminStartpageEditHomepageTypeUrlRadioButton, activityEditAdminStartpageEditHomepageTypeUrlLayout,
				activityEditAdminStartpageEditHomepageTypeUrlCaption, activityEditAdminStartpageEditHomepageTypeUrlEditLayout, activityEditAdminStartpageEditHomepageTypeUrlEdit, activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
				activityEditAdminStartpageEditHomepageTypeApplicationLayout, activityEditAdminStartpageEditHomepageTypeApplicationCaption, activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
				activityEditAdminStartpageEditHomepageTypeApplicationSpinner, activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg, activityEditAdminStartpageEditStartTab, activityEditAdminStartpageEditStartTabCaptionText,
				activityEditAdminStartpageEditStartTabSpinnerLayout, activityEditAdminStartpageEditStartTabSpinner, activityEditAdminStartpageEditStartTabSpinnerImg, activityEditAdminStartpageEditBackgroundImageLayout,
				activityEditAdminStartpageEditBackgroundImageCaptionText, activityEditAdminStartpageEditBackgroundImageBtnLayout, activityEditAdminStartpageEditBackgroundImageBtnText, activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
				activityEditAdminStartpageEditBackgroundImageCancelBtnImage, activityEditAdminStartpageEditFontColorLayout, activityEditAdminStartpageEditFontColorCaptionText, activityEditAdminStartpageEditFontColorBtnLayout,
				activityEditAdminStartpageEditFontColorBtnText, activityEditAdminStartpageEditLinksLayout, activityEditAdminStartpageAddLinkLayout, activityEditAdminStartpageAddLinkBtnLayout, activityEditAdminStartpageAddLinkBtnText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		// Permission results go only to the editor; the base class does not see them here.
		if (editController != null) {
			editController.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		Log2.warn("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (editController != null) {
			// reset runs on every resume, including the first one after onCreate.
			editController.reset();
			return;
		}
		Log2.warn("editAdminStartpageController", "editadminstartpage.onResume");
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}
	@Override
	public void onBackIconClick()
	{
		// The back icon in the header calls the editor's onBackPressed directly; unlike the
		// hardware back key, it never reaches the default handling.
		if(editController != null) {
			editController.onBackPressed();
			return;
		}

		Log2.warn("editAdminStartpageController", "onBackIconClick");
	}

	@Override
	public String getActivityName(){
		return "ActivityEditAdminStartpage";
	}

}
