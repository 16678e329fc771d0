/*
 * Runs the add-service screen. onCreate inflates the layout itself and sets it as content. It
 * finds the two lists, the search field with its clear and search controls, the empty-state views
 * and the preloader, and gives the search field and empty caption the medium text size. All of
 * them are bound to an AddApplicationController. Messages and progress-visibility requests are
 * then forwarded to that controller.
 */
package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import filemenu.AddApplicationController;
import app.ui.Log2;
import app.ui.TextSizeHelper;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener
{
	private AddApplicationController representationController;


	@Override
	public void onPrepareUi()
	{
		super.onPrepareUi();

		// The title is a fixed string, not a resource.
		setActionBarTitle("Добавить сервис");
		applyActionBar();
	}

	@Override
	public void setProgressVisible(boolean hideKeyboard)
	{
		// With no controller the call does nothing, with no warning.
		if (representationController != null) {
			representationController.setProgressVisible(hideKeyboard);
		}
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// The base class gets first chance; only unconsumed messages reach the controller.
		if (super.handleMessage(message)) {
			return true;
		}
		if (representationController != null) {
			return representationController.handleMessage(message);
		}
		Log2.warn("addApplicationsRepresentationController", "handleMessage");
		return false;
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
		View activityAddApplication = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);
		setContentView(activityAddApplication);

		// After setContentView, the activity's findViewById and the inflated view's search the
		// same tree.
		ListView activityAddApplicationAvailableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView activityAddApplicationCurrentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
		LinearLayout activityAddApplicationBtnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		ImageView activityAddApplicationImgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
		EditText activityAddApplicationSearchText = (EditText) findViewById(R.id.addApplicationSearchText);
		ImageView addApplicationSearchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
		// Medium size is applied here, before binding, so the controller starts from the sized
		// field.
		TextSizeHelper.applyMediumTextSize(activityAddApplicationSearchText);


		LinearLayout activityAddApplicationNothingAvailableLayout = (LinearLayout)activityAddApplication.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout activityAddApplicationNothingAvailableCaptionLayout = (LinearLayout)activityAddApplication.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView activityAddApplicationNothingAvailableCaption = (TextView)activityAddApplication.findViewById(R.id.addApplicationNothingAvailableCaption);
		LinearLayout activityAddApplicationActivityPreloaderLayout = (LinearLayout)activityAddApplication.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView activityAddApplicationActivityPreloaderImageView = (ImageView)activityAddApplication.findViewById(R.id.addApplicationActivityPreloaderImageView);
		TextSizeHelper.applyMediumTextSize(activityAddApplicationNothingAvailableCaption);

		// Constructed with the activity, then bound; no further setup call is made here.
		representationController = new AddApplicationController(this);
		representationController.bindViews(activityAddApplicationAvailableAppsListView, activityAddApplicationCurrentSearchListView, activityAddApplicationNothingAvailableLayout,
				activityAddApplicationNothingAvailableCaption, activityAddApplicationSearchText, addApplicationSearchTextClearImage, activityAddApplicationBtnSearch, activityAddApplicationImgSearch,
				activityAddApplicationNothingAvailableCaptionLayout, activityAddApplicationActivityPreloaderLayout, activityAddApplicationActivityPreloaderImageView);




	}

	@Override
	public String getActivityName(){
		return "AddApplicationActivity";
	}

}
