/*
 * Shows a screen where the user adjusts text sizes and line spacing for one of three previews
 * (contacts, messages or marks), chosen by the integer extra "font_adjustment_type". onCreate
 * reads that extra, inflates the matching layout and creates a FontSettings controller whose
 * finish callback closes the activity. It then looks up that layout's views and passes them, with
 * nulls for the other layouts' views, to the controller in one bindViews call. The title,
 * back-press and start callbacks delegate to the controller, and each logs through AppLog and
 * falls back when the controller is null.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.filemenu.FontSettings;

import app.job.AppLog;

import app.ui.ExtrasHelper;
import app.ui.TextSizeHelper;

public class FontAdjustmentActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Inflated layout for the chosen type; every findViewById in onCreate searches this view, so
	 * it must be set before the switch runs.
	 */
	private View rootView = null;

	@Override
	public String getScreenName() {
		return "ForumOneMsgChangesActivity";
	}

	/**
	 * Assigned only in onCreate, so it is null before then; applyTitle, onBackPressed and onStart
	 * check for that case.
	 */
	private FontSettings controller;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// Defaults to 0 (contacts) when there is no intent or the extra is missing.
		int type = 0;
		if (intent != null)
			type = ExtrasHelper.getIntExtraOrDefault(intent,
					"font_adjustment_type", 0);

		final LayoutInflater inflater = BaseActivity.getInflater(this);
		rootView = inflater.inflate(layoutForType(type), null);
		setContentView(rootView);

		// Created before the views are looked up; its FinishListener calls finish(), which lets
		// the controller close this screen, for example after a save.
		controller = new FontSettings(this, type,
				new FontSettings.FinishListener() {
					@Override
					public void onFinish() {
						finish();
					}
				});

		// Locals cover the widgets of all three layouts; each switch branch fills only the subset
		// its layout contains.
		LinearLayout contactsMainLayout;
		TextView contactUserName;
		TextView contactOrgName;
		TextView contactGroupName;
		ImageView contactGroupImg;
		Button contactUserSizeDecBtn;
		Button contactUserSizeIncBtn;
		Button contactOrgSizeDecBtn;
		Button contactOrgSizeIncBtn;
		Button contactGroupSizeDecBtn;
		Button contactGroupSizeIncBtn;
		EditText contactUserSizeValue;
		EditText contactOrgSizeValue;
		EditText contactGroupSizeValue;
		LinearLayout messagesMainLayout;
		LinearLayout messagesMsgLayout;
		TextView messagesText;
		TextView messagesDate;
		Button messagesTextSizeDecBtn;
		Button messagesTextSizeIncBtn;
		Button messagesDateSizeDecBtn;
		Button messagesDateSizeIncBtn;
		EditText messagesTextSizeValue;
		EditText messagesDateSizeValue;
		Button lineSpacingDecBtn;
		Button lineSpacingIncBtn;
		EditText lineSpacingValue;
		LinearLayout marksMainLayout;
		TextView marksText;
		Button saveBtn;
		EditText marksTextSizeValue;
		EditText marksLineSpacingValue;

		// Every local starts as null so that Java sees each one as definitely assigned at the
		// bindViews call, whichever branch ran. With a type outside 0 to 2, no branch matches:
		// layoutForType inflates the contacts layout, but every view passed to bindViews stays
		// null.
		contactsMainLayout = null;
		contactUserName = null;
		contactOrgName = null;
		contactGroupName = null;
		contactGroupImg = null;
		contactUserSizeDecBtn = null;
		contactUserSizeIncBtn = null;
		contactOrgSizeDecBtn = null;
		contactOrgSizeIncBtn = null;
		contactGroupSizeDecBtn = null;
		contactGroupSizeIncBtn = null;
		messagesMainLayout = null;
		messagesMsgLayout = null;
		messagesText = null;
		messagesDate = null;
		messagesTextSizeDecBtn = null;
		messagesTextSizeIncBtn = null;
		messagesDateSizeDecBtn = null;
		messagesDateSizeIncBtn = null;
		messagesTextSizeValue = null;
		messagesDateSizeValue = null;
		lineSpacingDecBtn = null;
		lineSpacingIncBtn = null;
		lineSpacingValue = null;
		marksMainLayout = null;
		marksText = null;
		marksTextSizeValue = null;
		marksLineSpacingValue = null;
		saveBtn = null;
		contactUserSizeValue = null;
		contactOrgSizeValue = null;
		contactGroupSizeValue = null;

		// The branches must match layoutForType, because each branch looks up ids that exist only
		// in its own inflated layout.
		switch (type) {
		case 0:
			// Captions are enlarged here and not kept; the controller never receives them.
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustContactGroupSizeCaption));
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustContactUserSizeCaption));
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustContactOrgSizeCaption));
			contactsMainLayout = (LinearLayout) rootView
					.findViewById(R.id.fontAdjustContactsMainLayout);
			contactUserName = (TextView) rootView
					.findViewById(R.id.fontAdjustContactUserName);
			contactOrgName = (TextView) rootView
					.findViewById(R.id.fontAdjustContactOrgName);
			contactGroupName = (TextView) rootView
					.findViewById(R.id.fontAdjustContactGroupName);
			contactGroupImg = (ImageView) rootView
					.findViewById(R.id.fontAdjustContactGroupImg);
			contactUserSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
			contactUserSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
			contactUserSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustContactUserSizeValue);
			contactOrgSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
			contactOrgSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
			contactOrgSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustContactOrgSizeValue);
			contactGroupSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
			contactGroupSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
			contactGroupSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustContactGroupSizeValue);
			saveBtn = (Button) rootView.findViewById(R.id.fontAdjustContactSave);
			break;

		case 1:
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
			messagesMainLayout = (LinearLayout) rootView
					.findViewById(R.id.fontAdjustMessagesMainLayout);
			messagesMsgLayout = (LinearLayout) rootView
					.findViewById(R.id.fontAdjustMessagesMsgLayout);
			messagesText = (TextView) rootView
					.findViewById(R.id.fontAdjustMessagesText);
			// The message preview gets the medium size before bindViews, so the controller starts
			// from that size.
			TextSizeHelper.applyMediumTextSize(messagesText);
			messagesDate = (TextView) rootView
					.findViewById(R.id.fontAdjustMessagesDate);
			messagesTextSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
			messagesTextSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
			messagesTextSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustMessagesTextSizeValue);
			messagesDateSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
			messagesDateSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
			messagesDateSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustMessagesDateSizeValue);
			lineSpacingDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
			lineSpacingIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
			lineSpacingValue = (EditText) rootView
					.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
			saveBtn = (Button) rootView.findViewById(R.id.fontAdjustMessagesSave);
			break;

		case 2:
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.marksTextSizeCaptionText));
			TextSizeHelper
					.applyLargeTextSize(rootView
							.findViewById(R.id.marksLineSpacingCaptionText));
			marksMainLayout = (LinearLayout) rootView
					.findViewById(R.id.fontAdjustMarksMainLayout);
			// The marks layout reuses the messagesMsgLayout and messagesTextSizeDec/Inc variables,
			// so these widgets reach bindViews in the message slots. Its value fields go through
			// marksTextSizeValue and marksLineSpacingValue instead.
			messagesMsgLayout = (LinearLayout) rootView
					.findViewById(R.id.fontAdjustMarksMsgLayout);
			marksText = (TextView) rootView.findViewById(R.id.fontAdjustMarksText);
			messagesTextSizeDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
			messagesTextSizeIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
			marksTextSizeValue = (EditText) rootView
					.findViewById(R.id.fontAdjustMarksTextSizeValue);
			lineSpacingDecBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
			lineSpacingIncBtn = (Button) rootView
					.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
			marksLineSpacingValue = (EditText) rootView
					.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
			saveBtn = (Button) rootView.findViewById(R.id.fontAdjustMarksSave);
			break;
		}

		// Arguments are positional and many share a type, so swapping two Buttons or EditTexts
		// still compiles but binds the wrong widget. The literal null after saveBtn fills a slot
		// this activity never supplies. For type 1, only the messages and line-spacing arguments
		// and saveBtn are non-null.
		controller.bindViews(contactsMainLayout, contactUserName,
				contactOrgName, contactGroupName, contactGroupImg,
				contactUserSizeDecBtn, contactUserSizeIncBtn, contactOrgSizeDecBtn,
				contactOrgSizeIncBtn, contactGroupSizeDecBtn,
				contactGroupSizeIncBtn, messagesMainLayout, messagesMsgLayout,
				messagesText, messagesDate, messagesTextSizeDecBtn,
				messagesTextSizeIncBtn, messagesDateSizeDecBtn,
				messagesDateSizeIncBtn, lineSpacingDecBtn, lineSpacingIncBtn,
				marksMainLayout, marksText, saveBtn, null, contactUserSizeValue,
				contactOrgSizeValue, contactGroupSizeValue, messagesTextSizeValue,
				messagesDateSizeValue, lineSpacingValue, marksTextSizeValue,
				marksLineSpacingValue);

	}

	// 1 = messages, 2 = marks, anything else = contacts
	private int layoutForType(int type) {
		// Only 1 and 2 get their own layouts; 0 and any other value fall through to contacts.
		if (type == 1)
			return R.layout.font_adjustment_messages;
		else if (type == 2)
			return R.layout.font_adjustment_marks;
		else
			return R.layout.font_adjustment_contacts;
	}

	@Override
	public void applyTitle() {
		super.applyTitle();
		final String title;

		// The title comes from the controller, so it depends on the type the controller was built
		// with.
		if (controller != null)
			title = controller.getTitle();
		else {
			// With no controller the action bar still gets a title, an empty one, and the missing
			// controller is logged.
			title = "";
			AppLog.logNullController("fontAdjustmentRepresentationController",
					"invalidateActionBarForActivity");
		}

		// Sets the title before refreshing the action bar, so the refresh shows the new title.
		setActionBarTitle(title);
		updateActionBar();
	}

	@Override
	public void onBackPressed() {
		if (controller != null) {
			// A true result means the controller consumed the press, so the activity stays open.
			// On false, or with no controller, the default back behaviour runs.
			if (controller.handleBackPressed())
				return;
		} else
			AppLog.logNullController("fontAdjustmentRepresentationController", "onBackPressed");

		super.onBackPressed();
	}

	@Override
	public void onStart() {
		// Forwards the start only after the superclass has run its own onStart.
		super.onStart();
		if (controller != null)
			controller.onStart();
		else
			AppLog.logNullController("fontAdjustmentRepresentationController", "onStart");
	}

}
