package ru.talvovan.app_288000025839;

import android.content.Intent;

import org.json.JSONObject;

import app.contacts.Element;
import app.filemenu.AppUrlController;
import app.io.StringUtils;
import app.job.AppLog;
import app.ui.Log2;
import app.ui.NewsParser;

/**
 * The portal's web form that creates a channel or a community (started from "Добавить канал"). When the page
 * reports the new channel ({"status":true,"minitel":"catalog:id"}), its forum is opened and the form closes.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

    /** Extra of the result: the key "catalog:id" of the created channel. */
    public static final String RESULT_MINITEL = "created_minitel";

    @Override
    public AppUrlController.ResponseListener createAuthListener() {
        final AppUrlController.ResponseListener auth = super.createAuthListener();
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean handleUrl(String url) {
                return auth.handleUrl(url);
            }

            @Override
            public boolean onResponse(String response) {
                return onChannelCreated(response);
            }
        };
    }

    /** Handles the page's answer; true when it named a created channel. */
    public boolean onChannelCreated(String response) {
        try {
            JSONObject json = new JSONObject(StringUtils.orDefault(response, "").trim());
            if (!NewsParser.optBoolean(json, "status", false)) {
                Log2.warn("WAOC", "channel not created: " + NewsParser.optString(json, "error_text", response));
                return false;
            }
            String minitel = NewsParser.optString(json, "minitel", "");
            AppLog.ElementId id = Element.parseId(minitel);
            if (!id.isValid()) {
                Log2.warn("WAOC", "no channel id in the answer: " + response);
                return false;
            }
            logAction("webAddChannel.created " + minitel);
            Intent result = new Intent();
            result.putExtra(RESULT_MINITEL, minitel);
            setResult(RESULT_OK, result);
            BaseActivity.openForum(this, id.second, id.first);
            finish();
            return true;
        } catch (Exception ex) {
            Log2.warn("WAOC", "not an answer of the form: " + response);
            return false;
        }
    }

    @Override
    public String getLogDescription() {
        return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.getLogDescription());
    }
}
