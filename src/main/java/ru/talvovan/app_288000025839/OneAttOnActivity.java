/*
 * Edits a marking on one object: a comment plus one of three radio choices, each with a matching
 * image, all driven by a TagColorSelector. onCreate binds the views to the selector, wires the Set
 * and Cancel buttons, and reads the subtype and object id from the launch intent. It then looks up
 * a stored OnlineItem with the key combineBytes(3, subtype). loadSettings parses that item's value
 * for the object, in the form "number;comment", into the selector; it also runs again when message
 * 66 arrives for the same subtype. Set saves through the selector and Cancel resets it, and both
 * then finish.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.forum.OnlineStore;
import app.io.StringUtils;
import app.job.ProtocolUtils;
import app.ui.ExtrasHelper;
import app.ui.TagColorSelector;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {

	private int subtype;
	private int objectId;
	/**
	 * Null when there is no intent or the store has no item; loadSettings then does nothing.
	 */
	private OnlineStore.OnlineItem settings;

	private TagColorSelector attachController;
	private RadioButton simpleRadio;
	private RadioButton importantRadio;
	private RadioButton doNotForgetRadio;
	private ImageView simpleImage;
	private ImageView importantImage;
	private ImageView doNotForgetImage;
	private LinearLayout imagesLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getInflater(this);
		View view = inflater.inflate(R.layout.activity_one_atton, null);

		// Created first, because bind and loadSettings both use it.
		this.attachController = new TagColorSelector(this);
		this.imagesLayout = view.findViewById(R.id.oneAttOnActImages);
		EditText editText = view.findViewById(R.id.oneAttOnActText);
		this.simpleRadio = view.findViewById(R.id.oneAttOnActRadioBtnSimple);
		this.importantRadio = view.findViewById(R.id.oneAttOnActRadioBtnImportant);
		this.doNotForgetRadio = view.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		this.simpleImage = view.findViewById(R.id.oneAttOnActSimpleImg);
		this.importantImage = view.findViewById(R.id.oneAttOnActImportantImg);
		this.doNotForgetImage = view.findViewById(R.id.oneAttOnActDoNotForgetImg4);
		this.attachController.bind(editText,
			this.simpleRadio,
			this.importantRadio,
			this.doNotForgetRadio,
			this.simpleImage,
			this.importantImage,
			this.doNotForgetImage
		);

		bindButton(view, R.id.oneAttOnActBtnSet);
		bindButton(view, R.id.oneAttOnActBtnCancel);

		// Defaults of 0 apply when there is no intent. In that case settings stays null.
		this.subtype = 0;
		this.objectId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			this.subtype = ExtrasHelper.getIntExtraOrDefault(intent, "oosubtype", 0);
			this.objectId = ExtrasHelper.getIntExtraOrDefault(intent, "objectID", 0);
			this.settings = OnlineStore.getItem(ProtocolUtils.combineBytes(3, this.subtype));
		}
		// Settings are loaded and margins computed before setContentView, so the views are
		// measured while still detached.
		loadSettings();
		distributeRadioMargins();
		setContentView(view);
	}

	@Override
	public String getLogTag() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d",
				this.subtype, this.objectId);
	}

	// spreads the spare height of the images column evenly between the radio buttons
	private void distributeRadioMargins() {
		if (this.imagesLayout != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.imagesLayout.getLayoutParams();
			this.imagesLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int border = this.imagesLayout.getMeasuredHeight();
			int sim = measureHeight(this.simpleRadio);
			int imp = measureHeight(this.importantRadio);
			int dnf = measureHeight(this.doNotForgetRadio);
			// The spare height is the column height minus the three radios, divided by 6 and made
			// positive. For example, 300 - (60+60+60) = 120, so b = 20. The first two radios get b
			// above them, and the last gets b above and below.
			int b = Math.abs((border - (sim + imp + dnf))/6);
			ViewGroup.MarginLayoutParams simParams = (LinearLayout.LayoutParams) this.simpleRadio.getLayoutParams();
			simParams.setMargins(0, b, 0, 0);
			this.simpleRadio.setLayoutParams(simParams);
			ViewGroup.MarginLayoutParams impParams = (LinearLayout.LayoutParams) this.importantRadio.getLayoutParams();
			impParams.setMargins(0, b, 0, 0);
			this.importantRadio.setLayoutParams(impParams);
			ViewGroup.MarginLayoutParams dnfParams = (LinearLayout.LayoutParams) this.doNotForgetRadio.getLayoutParams();
			dnfParams.setMargins(0, b, 0, b);
			this.doNotForgetRadio.setLayoutParams(dnfParams);
		}
	}

	/**
	 * Returns 0 for a null view, so a missing radio adds nothing to the sum.
	 */
	private int measureHeight(View view) {
		int result = 0;
		if (view != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			result = view.getMeasuredHeight();
		}
		return result;
	}

	@Override
	public void updateActionBar() {
		super.updateActionBar();
		String title = "Пометка";
		setActionBarTitle(title);
		applyActionBar();
	}

	@Override
	public boolean handleMessage(Message m) {
		switch (m.what) {
			case 66:
				// Reloads only for this screen's subtype. The method always returns false, so the
				// message is never reported as consumed.
				if (m.arg1 == this.subtype) {
					loadSettings();
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.oneAttOnActBtnSet:
			// The selector saves its current state before the screen closes.
			this.attachController.save();
			finish();
			break;
		case R.id.oneAttOnActBtnCancel:
			// Cancel resets the selector instead of saving.
			this.attachController.resetChat();
			finish();
			break;
		default:
			break;
		}
	}

	private void bindButton(View view, int resId) {
		Button button = view.findViewById(resId);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	private void loadSettings() {
		if (this.settings == null) {
			return;
		}
		// The value is looked up by the object id as a string. A missing value gives "", which
		// parses to 0 and clears the selector.
		String s = this.settings.getValueOr(String.valueOf(this.objectId), "");
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(s);
		// The text before the first ';' is the marker number. The rest passes through
		// StringUtils.sanitize as the comment. For example, "2;call back" gives 2 and "call back".
		String attachSer = tokenizer.nextToken(';');
		String comment = StringUtils.sanitize(tokenizer.remainder());
		// Non-numeric text yields 0.
		int intAttachSer = StringUtils.parseIntOr(attachSer, 0);
		applyAttachment(intAttachSer, comment);
	}

	private void applyAttachment(int attachSer, String comment) {
		// Any marker that is not positive clears both the marker and the comment, so "0;text"
		// drops the text.
		if (attachSer > 0) {
			this.attachController.setData(this.subtype, this.objectId, attachSer, comment, false);
		}
		else {
			this.attachController.setData(this.subtype, this.objectId, 0, "", false);
		}
	}

}
