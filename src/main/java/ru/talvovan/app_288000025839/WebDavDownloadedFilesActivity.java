/*
 * Shows a screen listing downloaded files, with the list, an empty-state panel and a delete-all
 * control, all managed by a DownloadedFilesController. onCreate inflates the layout, looks up the
 * views and binds them to the controller. onStart and onResume then call the controller's start
 * and resume, in that lifecycle order, and messages the base activity does not handle are passed
 * on to the controller.
 */
package ru.talvovan.app_288000025839;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.filemenu.DownloadedFilesController;

import app.ui.Log2;

import app.io.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {
    private DownloadedFilesController downloadedFilesController;
    /**
     * The title comes from a string resource and is set on every invalidation, then applied to the
     * action bar.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        String caption = StringUtils.getString(this, R.string.web_dav_downloaded_files_caption);
        setActionBarTitle(caption);
        applyActionBar();
    }

    /**
     * The base activity handles messages first. The rest go to the controller, or are logged and
     * left unhandled if the controller is null.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.downloadedFilesController != null) {
            return this.downloadedFilesController.handleMessage(msg);
        }
        Log2.warn("elementRepresentationController", "element.handleMessage");
        return false;

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        LinearLayout totalLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout listViewLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout deleteAllFilesLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = (TextView)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        ListView downloadedFilesListView = (ListView)findViewById(R.id.webdavDownloadedFilesListView);
        LinearLayout webdavDownloadedFilesNoItemsLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout webdavDownloadedFilesNoItemsCaptionLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView webdavDownloadedFilesNoItemsCaptionText = (TextView)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // The controller is created only after the layout is set, because bind needs the views
        // found above.
        this.downloadedFilesController = new DownloadedFilesController(this);
        this.downloadedFilesController.bind(totalLayout, listViewLayout, deleteAllFilesLayout, deleteAllFilesCaption, downloadedFilesListView, webdavDownloadedFilesNoItemsLayout, webdavDownloadedFilesNoItemsCaptionLayout, webdavDownloadedFilesNoItemsCaptionText);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.downloadedFilesController!=null){
            this.downloadedFilesController.resume();
        }

    }

    /**
     * onStart runs after onCreate, so the controller is already bound when start is called.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(this.downloadedFilesController!=null){
            this.downloadedFilesController.start();
        }

    }

    @Override
    public String getLogDescription() {
        return "WebDavDownloadedFilesActivity>main";
    }
}
