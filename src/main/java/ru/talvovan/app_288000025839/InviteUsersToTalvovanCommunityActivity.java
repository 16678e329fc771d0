/*
 * Lets a user build a list of e-mails or ids and send it to the server as invitations to one
 * community, then shows a result for each user in the list. The add button trims the input and
 * appends it to invitedUsers. The remove action on each list row drops that entry by its view tag.
 * Both changes run through runOnUi and refresh the adapter. The send button builds form parameters
 * from communityId, the session user id and the comma-joined list, and starts SendInvitesTask,
 * which posts them as multipart form data and parses the JSON reply into a map from user to
 * result. When the task finishes it passes that map to showInviteResults, which rebuilds
 * inviteResults. The list height is recalculated after layout so the list grows with its rows but
 * stays inside the space left by the other sections.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.filemenu.FontSettings;

import app.menu.UserListAdapter;

import app.job.AppLog;

import app.io.StringUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.job.Session;
import app.ui.BaseTask;
import app.ui.ListViewHelper;
import app.ui.Log2;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.ExtrasHelper;
import app.ui.TextSizeHelper;
import app.ui.TaskQueueThread;
import app.ui.UserAgentHelper;
import app.ui.WebErrorUtils;
import app.ui.ResourceUtils;
import app.ui.DisplayUtils;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "community_id_param" extra and stays -1 when there is no intent; it is sent as
     * the "to" parameter and appears in the log tag.
     */
    private int communityId = -1;
    private Button sendButton;
    private Button closeButton;

    private EditText userInfoInput;

    /**
     * Entries are trimmed and never repeated, because addUser rejects duplicates. Their order sets
     * the order of the "users" parameter. The adapter shares this list, so every change runs
     * through runOnUi and is followed by notifyDataSetChanged.
     */
    private ArrayList<String> invitedUsers = new ArrayList<>();
    /**
     * Maps each listed user to "true" or "false" after a send; a user with no entry has no result
     * yet. The adapter shares this map as well.
     */
    private HashMap<String, String> inviteResults = new HashMap<>();
    private ArrayList<LinearLayout> layoutList = new ArrayList<>();

    private ListView listView;
    private UserListAdapter adapter;

    private TextView captionText;
    private LinearLayout totalLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;

    private ImageView addButton;

    private float listMaxHeight = 0;
    private float screenHeight = 0;
    /**
     * Cached pixel height available to the list; -1 means it has not been measured yet, and
     * onConfigurationChanged resets it so the next resize measures again.
     */
    private int availableHeight = -1;

    @Override
    public void setupScreen() {
        super.setupScreen();
        setActionBarTitle("Пригласить в сообщество");
        updateActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            communityId = ExtrasHelper.getIntExtraOrDefault(startIntent, "community_id_param", -1);
        }

        // The FontSettings value is used as the text scale passed to applyTextStyleRecursive for
        // the caption.
        screenHeight = FontSettings.getTextSize();
        listMaxHeight = screenHeight * 0.75f;

        sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
        TextSizeHelper.applyMediumTextSize(sendButton);
        closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
        TextSizeHelper.applyMediumTextSize(closeButton);
        addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
        TextSizeHelper.applyMediumTextSize(addButton);
        addButton.setOnClickListener(this);
        userInfoInput = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
        TextSizeHelper.applyMediumTextSize(userInfoInput);

        totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);
        captionText = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
        TextSizeHelper.applyTextStyleRecursive(captionText, this, screenHeight);
        captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
        captionText.setTextColor(Color.parseColor("#000000"));

        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");

        // Each row view carries its user string as its tag. Removing the user also drops that
        // user's old result, and the adapter is refreshed only when something was actually
        // removed.
        adapter = new UserListAdapter(this, invitedUsers, inviteResults, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    final String tag = (String) view.getTag();
                    if (tag != null) {
                        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                if (invitedUsers.remove(tag)) {
                                    inviteResults.remove(tag);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        listView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListViewHelper.setupListView(listView, this, true);
        listView.setAdapter(adapter);

        // The first resize is queued rather than run here because the sections have no measured or
        // on-screen size yet during onCreate.
        scheduleListResize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or window change makes the cached height wrong, so it is dropped before the
        // resize measures again.
        availableHeight = -1;
        scheduleListResize();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window is laid out by the time it gains focus, so the top offset read in
        // computeListHeight is real at this point.
        if (hasFocus) {
            scheduleListResize();
        }
    }

    /**
     * Returns false for null or blank text, for a value already in the list, or before the adapter
     * exists. A true result tells onClick to clear the input. The duplicate check uses the trimmed
     * value, so " a@b " and "a@b" count as the same entry. The check runs at once, while the add
     * itself is handed to runOnUi.
     */
    public boolean addUser(String userInfo) {
        if (userInfo == null || userInfo.trim().length() == 0) return false;
        final String trimmed = userInfo.trim();
        if (invitedUsers.contains(trimmed)) return false;
        if (adapter == null) return false;
        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
            @Override
            public void run() {
                invitedUsers.add(trimmed);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Queued after the add so the list can grow to fit the new row.
        scheduleListResize();
        return true;
    }

    /**
     * Gives the button a rounded background recoloured to fillColor, white centred text that wraps
     * its content, 10dp side padding, and the activity as its click listener. If the drawable
     * cannot be loaded, the background is left as it was.
     */
    public void styleButton(Button button, String fillColor) {
        if (button == null || fillColor == null) return;
        button.setAllCaps(false);
        Drawable back0 = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (back0 != null) {
            WebErrorUtils.setBackgroundSafe(button, back0);
            // The background is copied from its constant state and mutated so that recolouring it
            // does not change other drawables made from the same resource. The cast below expects
            // the resource to be a GradientDrawable.
            Drawable back1 = button.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable back2 = (GradientDrawable)back1;
            back2.setColor(Color.parseColor(fillColor));
            WebErrorUtils.setBackgroundSafe(button, back1);
        }
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        int paddingSpace = TextSizeHelper.dpToPx(10, this);
        button.setPadding(paddingSpace, 0, paddingSpace, 0);
        button.setOnClickListener(this);
    }

    /**
     * Always puts "to" and "from" and adds "users" only when the list is not empty, so a map of
     * size 3 means at least one user is listed; onClick relies on this count. Example: community 7
     * with users [a@b, 42] gives to=7 and users="a@b,42".
     */
    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> result = new HashMap<>();
        result.put("to", String.valueOf(communityId));
        result.put("from", String.valueOf(Session.getUserId()));
        StringBuilder strUsers = new StringBuilder();
        for (int i = 0; i < invitedUsers.size(); i++) {
            if (i > 0) {
                strUsers.append(",");
            }
            strUsers.append(invitedUsers.get(i));
        }
        if (strUsers.length() > 0) {
            result.put("users", strUsers.toString());
        }
        return result;
    }

    /**
     * Receives the task's result map. A value under "own_post_error_key" is a request failure: it
     * is shown as a toast and the earlier results stay in place. A top-level "error" marks every
     * listed user "false". Otherwise a user gets "true" only if the reply holds exactly "true"
     * under that user string; users missing from the reply get "false".
     */
    public void showInviteResults(HashMap<String, String> data) {
        String ownPostErrorKey = data.get("own_post_error_key");
        if (ownPostErrorKey != null) {
            Toast.makeText(this, ownPostErrorKey, Toast.LENGTH_LONG).show();
            return;
        }
        final String errorText = data.get("error");
        boolean hasErrorText = (errorText != null);
        if (hasErrorText) {
            Log2.warn("IUTBCA", "inviting users to community total error = " + errorText);
        }
        // The new map is filled away from the adapter and swapped in on the UI thread, so the
        // adapter never reads a half-built map.
        final HashMap<String, String> updated = new HashMap<>();
        for (int i = 0; i < invitedUsers.size(); i++) {
            String userId = invitedUsers.get(i);
            String resultText = null;
            if (!hasErrorText) {
                resultText = data.get(userId);
            }
            if (resultText != null && resultText.equals("true")) {
                updated.put(userId, "true");
            } else {
                updated.put(userId, "false");
            }
        }
        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
            @Override
            public void run() {
                inviteResults.clear();
                inviteResults.putAll(updated);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts from the window height and subtracts a reserve (40dp in landscape, 60dp in portrait),
     * the on-screen top of totalLayout, and the natural heights of the input row, the button row
     * and the caption. Example: a portrait window 1920px tall at 3px per dp loses 180px; a top of
     * 200px then leaves 1540px before the section heights are taken off. The result is cached
     * until availableHeight is set back to -1.
     */
    public int computeListHeight() {
        if (availableHeight < 0) {
            Point windowSize = DisplayUtils.getWindowSize(this);
            availableHeight = windowSize.y;
            int reserve = (windowSize.x > windowSize.y) ? 40 : 60;
            availableHeight -= TextSizeHelper.dpToPx(reserve, this);
            if (totalLayout != null) {
                Rect r = new Rect();
                // getGlobalVisibleRect returns false when the layout is not visible; the top
                // offset is then skipped, which makes the result larger.
                if (totalLayout.getGlobalVisibleRect(r)) {
                    availableHeight -= r.top;
                }
            }
            if (enterLayout != null) {
                // UNSPECIFIED specs measure each section at its natural height, whatever space its
                // parent allows.
                enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                enterLayout.getMeasuredHeight();
                availableHeight -= enterLayout.getMeasuredHeight();
            }
            if (buttonsLayout != null) {
                buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                buttonsLayout.getMeasuredHeight();
                availableHeight -= buttonsLayout.getMeasuredHeight();
            }
            if (captionText != null) {
                captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                captionText.getMeasuredHeight();
                availableHeight -= captionText.getMeasuredHeight();
            }
        }
        return availableHeight;
    }

    /**
     * The height is the list's content height, raised to at least 100dp and then capped at
     * computeListHeight. Example at 3px per dp: content of 150px becomes 300px; content of 2000px
     * with 1200px available becomes 1200px and the list scrolls.
     */
    public void resizeListView() {
        if (listView == null) return;
        int miniSize = TextSizeHelper.dpToPx(100, this);
        int size = getListContentHeight(listView);
        if (size < miniSize) size = miniSize; // чтоб уж совсем не жался
        int overflowSize = computeListHeight();
        if (size >= overflowSize) size = overflowSize;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        layoutParams.height = size;
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }

    /**
     * Switches to the UI thread, then posts the resize to the list view's queue, so it runs in a
     * later turn after the current changes are applied and sizes can be measured.
     */
    public void scheduleListResize() {
        runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            resizeListView();
                        }
                    });
                }
            }
        });
    }

    //region AsyncTasks

    public static class SendInvitesTask extends BaseTask {

        private InviteUsersToTalvovanCommunityActivity owner;

        private String url;
        private String statusText = "";
        private String errorText = "";
        private String progressTitle = "";
        private String logTag = "";
        private HashMap<String, String> params = new HashMap<>();
        private HashMap<String, String> results = new HashMap<>();

        /**
         * params is the map from buildInviteParams, and url is the stored send address after
         * AppLog.resolveUrl.
         */
        public SendInvitesTask(InviteUsersToTalvovanCommunityActivity owner, String url, String progressTitle, String logTag, HashMap<String, String> params) {
            this.owner = owner;
            this.url = url;
            this.progressTitle = progressTitle;
            this.logTag = logTag;
            this.params = params;
        }

        @Override
        public boolean canCancel() {
            // Returns whether the owning activity is still active. onPostExecute uses this so that
            // no results are delivered to a screen that is gone.
            return BaseActivity.isActive(owner);
        }

        @Override
        protected void onPreExecute() {
            // Clears both fields so onPostExecute reports only this run's failure.
            errorText = "";
            statusText = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (progressTitle != null && progressTitle.length() > 0) {
                TaskQueueThread.beginTask(progressTitle);
            }
            try {
                HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(httpConn);
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("POST");
                httpConn.setUseCaches (false);
                // The boundary includes the current time in milliseconds, so it differs between
                // requests.
                String boundary = String.format("----bimv%siutbca%d", "1.11.77.2", System.currentTimeMillis());
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(httpConn.getOutputStream());
                MultipartWriter.writeBoundary(request, boundary);
                // Passed as false only for the first field actually written. Entries with a null
                // key or value are skipped and do not count. Each value goes through
                // StringUtils.encodeValue before it is written.
                boolean firstAppended = false;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null && value != null) {
                        MultipartWriter.writeBinaryField(request, boundary, key, StringUtils.encodeValue(value), firstAppended);
                        firstAppended = true;
                    }
                }
                MultipartWriter.writeFinalBoundary(request, boundary);
                int responseCode = httpConn.getResponseCode();
                // Any status other than 200 counts as a failure, and the body is not read.
                if (responseCode != 200) {
                    errorText = "Ошибка соединения с сервером";
                    Log2.warn("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", logTag, responseCode, url));
                    Log2.logConnectionError(httpConn);
                    return null;
                }
                String response = StringUtils.readStream(httpConn.getInputStream());
                // A non-empty body is always handed to the parser. If the JSON is invalid the
                // parser returns an empty map, and showInviteResults then marks every user
                // "false".
                if (response.length() != 0) {
                    results = parseResponse10(response);
                    return null;
                }
                errorText = "Не удалось получить ответ";
                Log2.warn("IUTBCA", String.format("error changing name %s - response is empty, url=%s", logTag, url));
                Log2.logConnectionError(httpConn);
            } catch (Exception ex) {
                Log2.logException(ex);
                Log2.error("IUTBCA", String.format("exception inviting users to community %s url=%s", logTag, StringUtils.valueOrDefault(url, "null")), ex);
                // Any exception, from opening the connection to reading the reply, ends with this
                // error text; results stays empty.
                errorText = "Ошибка отправки" + Session.appendErrorDetails(" - не удалось сделать запрос на сервер");
            } finally {
                TaskQueueThread.endTask();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the owner is no longer active, nothing is delivered.
            if (canCancel() == false) {
                return;
            }
            if (errorText.length() > 0) {
                // The error goes under the key that showInviteResults checks first, so a request
                // failure outranks any parsed results.
                results.put("own_post_error_key", errorText);
            }
            owner.showInviteResults(results);
        }

        /**
         * Expects either {"error": "..."} or {"users": {"<user>": {"result": ...}}}. A non-empty
         * "error" is copied under "error" and the users are ignored. Each user's "result" is
         * compared with "true" ignoring case, so "TRUE" gives "true" and a missing or different
         * value gives "false". Entries that are not objects are skipped. Invalid JSON is logged
         * and yields an empty map.
         */
        public static HashMap<String, String> parseResponse10(String data) {
            HashMap<String, String> result = new HashMap<>();
            try {
                JSONObject root = new JSONObject(data);
                String errorDescr = NewsParser.optString(root, "error", "");
                if (errorDescr.length() > 0) {
                    result.put("error", errorDescr);
                } else if (root.has("users")) {
                    JSONObject jsonUsers = NewsParser.optJsonObject(root, "users", null);
                    if (jsonUsers != null) {
                        Iterator<String> it = jsonUsers.keys();
                        while (it.hasNext()) {
                            String userId = it.next();
                            if (userId == null) continue;
                            JSONObject jsonUser = NewsParser.optJsonObject(jsonUsers, userId, null);
                            if (jsonUser == null) continue;
                            String userResult = NewsParser.optString(jsonUser, "result", "");
                            userResult = userResult.toLowerCase().equals("true") ? "true" : "false";
                            userResult = userResult.toLowerCase();
                            result.put(userId, userResult);
                        }
                    }
                } else {
                    Log2.warn("IUTBCA", "error format parseResponse()=" + data);
                }
            } catch (Exception ex) {
                Log2.logException(ex);
                Log2.error("IUTBCA", "error except parseResponse()=" + data, ex);
            }
            return result;
        }

    }
    //endregion

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            // The input is cleared only when addUser accepts the entry, so rejected text stays in
            // the field for editing.
            case R.id.talvovanInviteUsersBtnAdd: {
                if (userInfoInput == null) return;
                String value = userInfoInput.getText().toString();
                boolean success = addUser(value);
                if (success) {
                    userInfoInput.setText("");
                }
                break;
            }
            case R.id.talvovanInviteUsersBtnClose: {
                finish();
                break;
            }
            case R.id.talvovanInviteUsersBtnSend: {
                String errMsg = null;
                // The send address comes from CreateTalvovanCommunityActivity.getStoredValue(2); a
                // null or empty value stops the send with a toast.
                String storedUrl = CreateTalvovanCommunityActivity.getStoredValue(2);
                boolean hasUrl = (storedUrl != null && storedUrl.length() != 0);
                // The do/while(false) lets each check break straight to the toast below, so at
                // most one errMsg is set.
                do {
                    if (!hasUrl) {
                        errMsg = "Нет ссылки для приглашения";
                        break;
                    }
                    String url = AppLog.resolveUrl(storedUrl);
                    HashMap<String, String> params = buildInviteParams();
                    // Fewer than three parameters means "users" is missing, which happens when the
                    // list is empty.
                    if (params.size() < 3) {
                        errMsg = "Не хватает параметров";
                        break;
                    }
                    // показать, что началось
                    inviteResults.values().clear();
                    // Clearing the values view above removes every entry from the map, so this
                    // refresh shows all rows without a result while the request runs.
                    runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The task keeps a reference to this activity and checks that it is still
                    // active before handing back results.
                    new SendInvitesTask(this, url, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), params).execute();
                } while (false);
                if (errMsg != null) {
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public String getLogTag() {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
    }

}
