/*
 * Runs the about-application screen. onCreate inflates the layout and looks up the name, icon,
 * description, version, upgrade, store and tech views. It passes them to an
 * AboutApplicationController, then calls initialize and show on it. From then on, messages,
 * activity results and resume events go to that controller, each only after the base class has had
 * its turn. The controller field is set once in onCreate, and each forwarding method logs a
 * warning instead when it is still null.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.listeners.ElementClickListener;
import app.contacts.Element;
import filemenu.AboutApplicationController;
import app.io.StringUtils;
import app.ui.Log2;

import ru.talvovan.app_288000025839.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Static so other screens can get this key without an instance; getScreenKey returns the same
	 * value, so the two cannot differ.
	 */
	static public String screenKey()
	{
		return "about_application";
	}
	private AboutApplicationController representationController;

	@Override
	public String getScreenKey()
	{
		return screenKey();
	}

	@Override
	public void onPrepareUi()
	{
		super.onPrepareUi();

		// The title comes from a string resource, so it follows the device locale.
		setActionBarTitle(StringUtils.resolveString(this, R.string.action_about_application));
		applyActionBar();
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// The base class gets first chance; only messages it does not consume reach the
		// controller.
		if (super.handleMessage(message)) {
			return true;
		}
		if (representationController != null) {
			return representationController.handleMessage(message);
		}
		Log2.warn("aboutApplicationRepresentationController", "handleMessage");
		// Returning false tells the caller the message was not handled.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The base class sees the result first, then the controller gets the same request and
		// result codes.
		if (representationController != null) {
			representationController.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Log2.warn("aboutApplicationRepresentationController", "onActivityResult");
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//Инитим нужный layout...
		setContentView(R.layout.activity_about_application);

		TextViewWithCustomDraw aboutAppInfoNameTextView = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
		ImageView aboutAppIconImageView= (ImageView) findViewById(R.id.aboutAppIcon);
		TextViewWithCustomDraw aboutAppInfoDescTextView = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
		TextViewWithCustomDraw aboutAppInfoVersionTextView = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
		ImageView aboutAppInfoUpgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
		TextView aboutAppInfoUpgradeTextView = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
		LinearLayout aboutAppInfoUpgradeLayout = (LinearLayout)findViewById(R.id.aboutAppInfoUpgradeLayout);

		ImageView aboutAppInfoUpgradePlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
		ImageView aboutAppInfoUpgradeFromPlayMarketImg = (ImageView)findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
		TextView aboutAppInfoUpgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
		LinearLayout aboutAppInfoUpgradeFromPlayMarketLayout = (LinearLayout)findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);

		ScrollView aboutAppScrollView = (ScrollView)findViewById(R.id.aboutAppScrollView);

		ImageView aboutAppInfoTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
		LinearLayout aboutAppInfoTechLayout = (LinearLayout)findViewById(R.id.aboutAppInfoTechLayout);
		// findViewById returns null when the id is not in the inflated layout, so the check keeps
		// layouts without a tech section from crashing; when present, the section starts hidden.
		if (aboutAppInfoTechLayout != null)
		{
			aboutAppInfoTechLayout.setVisibility(View.GONE);
		}
		TextView aboutAppInfoTechTextView = (TextView) findViewById(R.id.aboutAppInfoTechText);

		// Element clicks raised by the controller are routed into this activity's openElement with
		// the same target position; the Callbacks object overrides nothing.
		representationController = new AboutApplicationController(this, new ElementClickListener(){

			@Override
			public void onElementClick(Element element, int targetPosition)
			{
				openElement(element, targetPosition);
			}

		}, new AboutApplicationController.Callbacks() {});
		// bindViews must come before initialize and show, which then work on these views.
		representationController.bindViews(aboutAppInfoNameTextView, aboutAppIconImageView, aboutAppInfoDescTextView, aboutAppInfoVersionTextView, aboutAppInfoUpgradeImg, aboutAppInfoUpgradeTextView, aboutAppInfoUpgradeLayout, aboutAppScrollView, aboutAppInfoTechImg, aboutAppInfoTechTextView,
				aboutAppInfoUpgradePlayMarketIconImg, aboutAppInfoUpgradeFromPlayMarketImg, aboutAppInfoUpgradeFromPlayMarketText, aboutAppInfoUpgradeFromPlayMarketLayout);
		representationController.initialize();
		representationController.show();

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resume is forwarded only once onCreate has built the controller.
		if (representationController != null) {
			representationController.onResume();
			return;
		}
		Log2.warn("aboutApplicationRepresentationController", "onResume");
	}

	@Override
	public void onStart()
	{
		super.onStart();

	}


	@Override
	public String getActivityName(){
		return "AboutApplicationActivity";
	}

}
