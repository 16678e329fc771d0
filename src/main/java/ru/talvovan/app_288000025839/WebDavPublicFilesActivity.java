/*
 * Hosts a file browser over a WebDav location. onCreate restores the start URL, current URL, page
 * history and setting index from the state bundle, converts the URLs to root paths, builds a
 * FileMenu and binds the layout's views to it. Lifecycle, back, message, configuration and result
 * callbacks are then forwarded to that controller, each guarded against null because onCreate can
 * finish before creating it. saveInstanceState writes the same four keys back from the
 * controller's fields, so a recreated activity resumes at the same folder with the same history.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.filemenu.FileMenu;

import app.job.AppLog;

import app.io.StringUtils;

import java.util.Stack;

import app.ui.RootPaths;
import app.ui.ExtrasHelper;
import app.ui.ActivityResultUtils;

public class WebDavPublicFilesActivity extends BaseActivity  implements View.OnClickListener {
	private FileMenu controller;

	@Override
	public void setTitleCaption() {
		super.setTitleCaption();

		setActionBarTitle(StringUtils.getResString(this, R.string.web_dav_public_files_caption));
		applyActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the first chance. Only messages it leaves unhandled go to the
		// controller, and false is returned when there is no controller.
		if(super.handleMessage(msg))
			return true;

		if(controller != null)
			return controller.handleMessage(msg);

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are routed only while RootPaths reports enabled. The controller may still be
		// null here if onCreate finished early, and it is passed on as is.
		if(RootPaths.isEnabled())
			ActivityResultUtils.handleActivityResult(requestCode, resultCode, data, controller);
	}

	@Override
	public void onBackPressed() {
		if(controller != null) {
			// A true return means the controller consumed the press, so the activity stays open;
			// otherwise the default back handling runs.
			if (controller.onBackPressed()) {
				return;
			}
		} else
			AppLog.logNullController("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(controller != null)
			controller.onConfigurationChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getInflater(this);
		View contextView = inflater.inflate(R.layout.activity_webdav_public_files_layout, null);

		setContentView(contextView);

		String startUrl = null;
		String currentUrl = null;
		Stack<String> pagesHistory = null;
		int webDavSettingIndex = -1;

		Bundle bundle = getStateBundle(savedInstanceState);

		if(bundle != null) {
			startUrl              = ExtrasHelper.getStringOrDefault(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
			// If no current URL was stored, browsing starts at the start URL.
			currentUrl            = ExtrasHelper.getStringOrDefault(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
			String pagesHistorySt = ExtrasHelper.getStringOrDefault(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", "");
			// History is stored as one string and rebuilt into a Stack here; stackToString in
			// saveInstanceState writes the matching form.
			pagesHistory          = StringUtils.parseStack(pagesHistorySt);
			webDavSettingIndex    = ExtrasHelper.getIntOrDefault(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
		}

		// Each early exit below calls finish and returns before the controller is created, which
		// is why every other callback checks controller for null.
		if(!RootPaths.isEnabled()) {
			finish();
			return;
		}

		// a valid WebDav setting index is required
		if(webDavSettingIndex < 0) {
			finish();
			return;
		}

		// This is reached only with an index of 0 or more. Without a state bundle the index stays
		// -1, so the activity has already finished above.
		String startPath = RootPaths.convertToRootPath(startUrl, webDavSettingIndex);

		// A null start path ends the activity. The current path from the next conversion gets no
		// such check and is handed to the controller as is.
		if(startPath == null) {
			finish();
			return;
		}

		String currentPath = RootPaths.convertToRootPath(currentUrl, webDavSettingIndex);

		LinearLayout fileLayout = findViewById(R.id.webdavPublicFilesListTotalLayout);
		LinearLayout filesListViewLayout = findViewById(R.id.webdavPublicFilesListViewLayout);
		LinearLayout upFolderLayout = findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
		LinearLayout copyMoveLayout = findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
		ListView filesListView = findViewById(R.id.webdavPublicFilesListView);
		LinearLayout noItemsLay = findViewById(R.id.webdavPublicFilesNoItemsLayout);
		LinearLayout noItemsCapLay = findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
		TextView noItemsCapTxt = findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
		TextView curTabCapTxt = findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
		ImageView menuBtn = findViewById(R.id.webdavPublicFilesMenuBtn);
		LinearLayout noFilesLayout = findViewById(R.id.webdavPublicFilesNoFilesLayout);
		LinearLayout noFilesCapLay = findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
		TextView noFilesCapTxt = findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
		RelativeLayout uploadFileImgLay = findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
		ImageView uploadFileImg = findViewById(R.id.webdavPublicFilesUploadFileImg);
		LinearLayout preloaderLayout = findViewById(R.id.webdavPublicFilesPreloaderLayout);
		ImageView preloaderImageView = findViewById(R.id.webdavPublicFilesPreloaderImageView);

		String rootPath = RootPaths.getRootPath();

		// The controller receives the root, start and current paths and the restored history; the
		// remaining arguments are passed as null or -1.
		controller = new FileMenu(this, rootPath, startPath, currentPath, pagesHistory, null, null, -1, -1, -1);

		// All these ids come from the layout set as content view above, so the lookups and this
		// binding must follow setContentView.
		controller.bindViews(
			fileLayout,
			filesListViewLayout,
			upFolderLayout,
			copyMoveLayout,
			filesListView,
			noItemsLay,
			noItemsCapLay,
			noItemsCapTxt,
			curTabCapTxt,
			menuBtn,
			noFilesLayout,
			noFilesCapLay,
			noFilesCapTxt,
			uploadFileImgLay,
			uploadFileImg,
			preloaderLayout,
			preloaderImageView
		);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(controller != null)
			controller.onPause();
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {

		// While RootPaths is enabled the helper sees the result first. A true return ends handling
		// there; otherwise the base class handles it.
		if(RootPaths.isEnabled() && ActivityResultUtils.handlePermissionsResult(requestCode, permissions, grantResults, this))
			return;

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(controller != null)
			controller.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		if(controller != null)
			controller.onStart();
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		if(bundle == null)
			return;

		String startUrl = null;
		String currentUrl = null;
		Stack<String> pageHistory = null;
		int webDavSettingIndex = -1;

		if(controller != null) {
			startUrl = controller.startUrl;
			currentUrl = controller.currentUrl;
			pageHistory = controller.pagesHistory;

			// The index is saved only when the controller has a WebDav setting. Otherwise -1 is
			// stored, and a recreated activity reading -1 finishes in onCreate.
			if(controller.hasWebDavSetting) {
				webDavSettingIndex = controller.webDavSettingIndex;
			}
		}

		try {
			// Null URLs are written as empty strings, so on restore the stored value is read back
			// instead of the null default.
			ExtrasHelper.putStringValue(bundle,"WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
			ExtrasHelper.putStringValue(bundle,"WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
			ExtrasHelper.putStringValue(bundle,"WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pageHistory));
			ExtrasHelper.putIntValue(bundle,"WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getLogDescription() {
		String startUrl = null;
		String currentUrl = null;

		if(controller != null) {
			startUrl = controller.startUrl;
			currentUrl = controller.currentUrl;
		}

		// With no controller this yields
		// "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
		String result = String.format(
				"WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
				StringUtils.orDefault(startUrl, "(null)"),
				StringUtils.orDefault(currentUrl, "(null)")
		);

		return result;
	}
}
