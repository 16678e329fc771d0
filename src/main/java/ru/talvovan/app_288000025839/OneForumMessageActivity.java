/*
 * Sets up a forum message form with an important checkbox, caption, subject, text, attachments
 * panel and save button. onCreate applies medium text size and reads the action type, the target
 * element id and, for action types 1 and 2, the source message ids from the launch intent. It
 * hands them to a ForumMessageController, which receives the views and closes the activity through
 * its callback. The title and message handling are delegated to the controller, and saveState
 * writes back the action type and only those ids that are positive.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.Element;
import app.filemenu.ForumMessageController;
import app.job.AppLog;
import app.ui.Log2;
import app.ui.ExtrasHelper;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {
	private ForumMessageController forumMessageController;
	private int actionType;
	private int elementSer;
	private int elementNum;

	/**
	 * Only the mod ids are ever read from the intent. The flag and attachment fields are set to 0
	 * and passed to the controller unchanged.
	 */
	private int tempModSerId;
	private int tempModNumId;
	private int tempFlagA;
	private int tempFlagB;
	private int tempAttachSer;
	private int tempAttachNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getInflater(this);
		View v = inflater.inflate(R.layout.activity_one_forum_message, null);
		setContentView(v);

		CheckBox checkBox1 = v.findViewById(R.id.oneForumMessageImportantCheckBox);
		TextView editSC = v.findViewById(R.id.oneForumMessageCaption);
		EditText editS = v.findViewById(R.id.oneForumMessageSubjectValue);
		EditText editM = v.findViewById(R.id.oneForumMessageText);
		ScrollView scrollView = v.findViewById(R.id.oneForumMessageAttachmentsScrollView);
		FlowLayout flowLayout = v.findViewById(R.id.oneForumMessageAttachmentsPanel);
		TextView btnTxt = v.findViewById(R.id.oneForumMessageSaveBtnTxt);

		TextSizeHelper.applyMediumTextSize(checkBox1);
		TextSizeHelper.applyMediumTextSize(editSC);
		TextSizeHelper.applyMediumTextSize(editS);
		TextSizeHelper.applyMediumTextSize(editM);
		TextSizeHelper.applyMediumTextSize(btnTxt);

		// Set before reading the intent, so that without an intent the controller receives -1, -2
		// and -1.
		this.actionType = -1;
		this.elementNum = -2;
		this.elementSer = -1;

		this.tempModSerId = 0;
		this.tempModNumId = 0;
		this.tempFlagA = 0;
		this.tempFlagB = 0;
		this.tempAttachSer = 0;
		this.tempAttachNum = 0;

		Intent intent = getIntent();
		if (intent != null) {
			this.actionType = ExtrasHelper.getIntExtraOrDefault(intent, "forum_action_type", -1);
			// The "bundle_param_element" string is parsed into a pair: first becomes elementSer
			// and second becomes elementNum. A missing extra is parsed as "".
			AppLog.ElementId elementId = Element.parseId(ExtrasHelper.getStringExtraOrDefault(intent, "bundle_param_element", ""));
			this.elementNum = elementId.second;
			this.elementSer = elementId.first;
			// only these action types carry the source message id
			switch (this.actionType) {
				case 1:
				case 2:
					this.tempModSerId = ExtrasHelper.getIntExtraOrDefault(intent, "forum_msg_ser_id", 0);
					this.tempModNumId = ExtrasHelper.getIntExtraOrDefault(intent, "forum_msg_num_id", 0);
					break;

			}
		}
		
		// Built after every field is settled, because it receives their values at construction.
		// bindViews must follow.
		this.forumMessageController = new ForumMessageController(this, new ForumMessageController.CloseListener() {
			@Override
			public void onClose() {
				finish();
			}
		}, this.actionType, this.elementNum, this.elementSer, this.tempModSerId, this.tempModNumId, 
			this.tempFlagA, this.tempFlagB, this.tempAttachSer, this.tempAttachNum);
		this.forumMessageController.bindViews(checkBox1, editSC, editS, editM, scrollView, flowLayout, btnTxt);
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState != null) {
			try { 
				ExtrasHelper.putIntValue(outState, "forum_action_type", this.actionType);
				// The element key is written only when both parts are positive, so the defaults -1
				// and -2 are never saved.
				if (this.elementNum > 0 && this.elementSer > 0) {
					ExtrasHelper.putStringValue(outState, "bundle_param_element",
						Element.makeKey(this.elementSer, this.elementNum));
				}
				// Ids left at 0 are not written.
				if (this.tempModSerId > 0)
					ExtrasHelper.putIntValue(outState, "forum_msg_ser_id", this.tempModSerId);
				if (this.tempModNumId > 0)
					ExtrasHelper.putIntValue(outState, "forum_msg_num_id", this.tempModNumId);
			} catch (Exception ignored) { }
		}
	}

	@Override
	public void updateActionBar() {
		super.updateActionBar();
		String title = "";
		if (this.forumMessageController != null) {
			title = this.forumMessageController.getTitle();
		}
		else {
			// Without a controller the title stays empty.
			Log2.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
		}
		setActionBarTitle(title);
		applyActionBar();
	}

	@Override
	public String getLogTag() {
		return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d",
			this.elementSer, this.elementNum, this.actionType, this.tempModSerId, this.tempModNumId);
	}
	
	@Override
	public boolean handleMessage(Message m) {
		// The base class handles the message first; the controller sees only messages the base
		// declined.
		if (super.handleMessage(m))
			return true;
		if (this.forumMessageController != null) {
			return this.forumMessageController.handleMessage(m);
		}
		else {
			Log2.warn("forumMessageRepresentationController", "handleMessage");
			return false;
		}
	}
}
