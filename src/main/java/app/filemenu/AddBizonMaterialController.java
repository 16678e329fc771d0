package app.filemenu;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.Element;
import app.forum.ForumManager;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import app.ui.BaseTask;
import app.ui.Log2;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.ServerUrls;
import app.ui.TaskQueueThread;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.utils.CameraUtils;

/**
 * The logic of AddTalvovanMaterialActivity: the form of a material (news, press release or article) posted to a
 * channel on behalf of the user or of a group they manage, with a main photo, attached files, source, comments
 * and a publication time; it is sent as one multipart POST (ServerUrls.getPostMaterialUrl).
 */
public class AddBizonMaterialController {

    /** Asks the screen for the storage permission; the answer comes to handlePermissionsResult. */
    public interface PermissionRequester {
        void requestPermission(int requestCode);
    }

    private static final String TAG = "ABMRC";
    public static final int REQUEST_MAIN_PHOTO = 61;
    public static final int REQUEST_ATTACHMENTS = 62;

    private static final String[] MATERIAL_TYPES = {"news", "press", "article"};
    private static final String[] TYPE_NAMES = {"Новость", "Пресс-релиз", "Статья"};

    private final BaseActivity activity;
    private final Element channel;
    private final PermissionRequester permissionRequester;

    // form
    private ScrollView scrollView;
    private RadioGroup typeGroup;
    private RadioButton newsButton;
    private RadioButton pressButton;
    private RadioButton articleButton;
    private EditText titleEdit;
    private CheckBox topCheckBox;
    private CheckBox visibilityCheckBox;
    private Spinner authorSpinner;
    private LinearLayout authorLayout;
    private LinearLayout mainPhotoPreviewLayout;
    private ImageView mainPhotoPreview;
    private LinearLayout addMainPhotoButton;
    private EditText messageEdit;
    private CheckBox clearTagsCheckBox;
    private EditText sourceLinkEdit;
    private EditText sourceNameEdit;
    private CheckBox closeCommentsCheckBox;
    private TextView postDateText;
    private TextView postTimeText;
    private ImageView postTimeRemove;
    private LinearLayout postTimeHintLayout;
    private TextView postTimeHint;
    private LinearLayout attachmentNames;
    private LinearLayout addButton;
    private TextView addButtonText;

    // action bar
    private ImageView barPhoto;
    private TextView barName;
    private TextView barInfo;
    private boolean actionBarEnabled = false;

    // state
    private final ArrayList<Author> authors = new ArrayList<Author>();
    private ArrayAdapter<Author> authorAdapter;
    private Uri mainPhotoUri = null;
    private final ArrayList<Uri> attachments = new ArrayList<Uri>();
    private final ArrayList<String> attachmentTitles = new ArrayList<String>();
    /** Publication time, unix seconds; 0 publishes at once. */
    private long publishTime = 0;
    private boolean sending = false;

    /** Who a material can be posted on behalf of: the user or a group they manage. */
    public static class Author {
        public final String id;
        public final String name;

        public Author(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public AddBizonMaterialController(BaseActivity activity, Element channel, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.channel = channel;
        this.permissionRequester = permissionRequester;
    }

    public String getInfo() {
        return String.format("channel=%s;type=%s;photo=%s;files=%d;time=%d",
                channel != null ? channel.getKey() : "(null)", getMaterialType(),
                mainPhotoUri != null ? "yes" : "no", attachments.size(), publishTime);
    }

    //-------------------------------------
    //	Views
    //-------------------------------------

    public void initViews(ScrollView scrollView, LinearLayout totalLayout,
                          LinearLayout typeLayout, LinearLayout typeCaptionLayout, TextView typeCaption,
                          RadioGroup typeGroup, RadioButton newsButton, RadioButton pressButton, RadioButton articleButton,
                          LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaption,
                          LinearLayout titleEditLayout, EditText titleEdit,
                          LinearLayout optionsTotalLayout, LinearLayout optionsCaptionLayout, LinearLayout optionsLayout,
                          LinearLayout topCheckBoxLayout, CheckBox topCheckBox, TextView topHint,
                          LinearLayout visibilityCheckBoxLayout, CheckBox visibilityCheckBox,
                          LinearLayout authorLayout, LinearLayout authorCaptionLayout, TextView authorCaption,
                          LinearLayout authorSpinnerOuter, LinearLayout authorSpinnerInner, Spinner authorSpinner,
                          ImageView authorSpinnerImage,
                          LinearLayout mainPhotoLayout, LinearLayout mainPhotoCaptionLayout, TextView mainPhotoCaption,
                          LinearLayout mainPhotoButtonLayout, LinearLayout addMainPhotoButton, TextView addMainPhotoText,
                          LinearLayout mainPhotoPreviewLayout, LinearLayout mainPhotoPreviewCaptionLayout,
                          LinearLayout mainPhotoPreviewImageLayout, ImageView mainPhotoPreview, ImageView mainPhotoDelete,
                          LinearLayout messageLayout, LinearLayout messageCaptionLayout, TextView messageCaption,
                          LinearLayout messageEditLayout, EditText messageEdit,
                          LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout,
                          LinearLayout clearTagsCheckBoxLayout, CheckBox clearTagsCheckBox,
                          LinearLayout sourceLinkLayout, LinearLayout sourceLinkCaptionLayout, TextView sourceLinkCaption,
                          LinearLayout sourceLinkEditLayout, EditText sourceLinkEdit,
                          LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout, TextView sourceNameCaption,
                          LinearLayout sourceNameEditLayout, EditText sourceNameEdit,
                          LinearLayout closeCommentsLayout, LinearLayout closeCommentsCaptionLayout,
                          LinearLayout closeCommentsCheckBoxLayout, CheckBox closeCommentsCheckBox,
                          LinearLayout postTimeLayout, LinearLayout postTimeCaptionLayout, TextView postTimeCaption,
                          LinearLayout postTimeValuesLayout, LinearLayout postTimeDateTimeLayout,
                          TextView postDateText, TextView postTimeText, ImageView postTimeRemove,
                          LinearLayout postTimeHintLayout, LinearLayout postTimeHintCaptionLayout,
                          LinearLayout postTimeHintValueLayout, TextView postTimeHint,
                          LinearLayout attachmentsLayout, LinearLayout attachmentsCaptionLayout,
                          TextView attachmentsCaption, LinearLayout attachmentsButtonLayout,
                          LinearLayout addAttachmentsButton, TextView addAttachmentsText,
                          LinearLayout attachmentNames, LinearLayout createButtonLayout,
                          LinearLayout addButton, TextView addButtonText) {
        this.scrollView = scrollView;
        this.typeGroup = typeGroup;
        this.newsButton = newsButton;
        this.pressButton = pressButton;
        this.articleButton = articleButton;
        this.titleEdit = titleEdit;
        this.topCheckBox = topCheckBox;
        this.visibilityCheckBox = visibilityCheckBox;
        this.authorLayout = authorLayout;
        this.authorSpinner = authorSpinner;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreview = mainPhotoPreview;
        this.addMainPhotoButton = addMainPhotoButton;
        this.messageEdit = messageEdit;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.sourceLinkEdit = sourceLinkEdit;
        this.sourceNameEdit = sourceNameEdit;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.postDateText = postDateText;
        this.postTimeText = postTimeText;
        this.postTimeRemove = postTimeRemove;
        this.postTimeHintLayout = postTimeHintLayout;
        this.postTimeHint = postTimeHint;
        this.attachmentNames = attachmentNames;
        this.addButton = addButton;
        this.addButtonText = addButtonText;

        scrollView.setScrollbarFadingEnabled(false);
        for (TextView caption : new TextView[]{typeCaption, titleCaption, authorCaption, mainPhotoCaption,
                messageCaption, sourceLinkCaption, sourceNameCaption, postTimeCaption, attachmentsCaption}) {
            caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
            caption.setTextColor(Color.parseColor("#20A648"));
        }
        typeCaption.setText("Тип материала");
        newsButton.setText(TYPE_NAMES[0]);
        pressButton.setText(TYPE_NAMES[1]);
        articleButton.setText(TYPE_NAMES[2]);
        newsButton.setChecked(true);
        titleCaption.setText("Заголовок");
        topCheckBox.setText("Закрепить вверху канала");
        topHint.setText("Закреплённый материал показывается первым, пока его не открепят");
        visibilityCheckBox.setText("Виден только участникам канала");
        authorCaption.setText("Автор");
        mainPhotoCaption.setText("Главное фото");
        addMainPhotoText.setText("Выбрать фото");
        messageCaption.setText("Текст");
        messageEdit.setMinLines(5);
        clearTagsCheckBox.setText("Убрать разметку из текста");
        sourceLinkCaption.setText("Ссылка на источник");
        sourceNameCaption.setText("Название источника");
        closeCommentsCheckBox.setText("Закрыть комментарии");
        postTimeCaption.setText("Время публикации");
        postTimeHint.setText("Без времени материал публикуется сразу");
        attachmentsCaption.setText("Файлы");
        addAttachmentsText.setText("Прикрепить файлы");
        addButtonText.setText("Опубликовать");

        styleButton(addMainPhotoButton, addMainPhotoText, "#4A76A8");
        styleButton(addAttachmentsButton, addAttachmentsText, "#4A76A8");
        styleButton(addButton, addButtonText, "#00B300");

        authorAdapter = new ArrayAdapter<Author>(activity, android.R.layout.simple_spinner_item, authors);
        authorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authorAdapter);
        authors.add(new Author(Element.makeKey(2, Session.getUserId()), "От своего имени"));
        authorAdapter.notifyDataSetChanged();
        if (authorSpinnerImage != null) {
            authorSpinnerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddBizonMaterialController.this.authorSpinner.performClick();
                }
            });
        }

        addMainPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFiles(REQUEST_MAIN_PHOTO);
            }
        });
        mainPhotoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMainPhoto(null);
            }
        });
        addAttachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFiles(REQUEST_ATTACHMENTS);
            }
        });
        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPublishTime();
            }
        };
        postDateText.setOnClickListener(timeClick);
        postTimeText.setOnClickListener(timeClick);
        postTimeRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPublishTime(0);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        setMainPhoto(null);
        setPublishTime(0);
        showAttachments();
        new LoadAuthorsTask(this).execute();
    }

    private void styleButton(LinearLayout button, TextView text, String color) {
        button.setBackgroundColor(Color.parseColor(color));
        int p = TextSizeHelper.dpToPx(8, activity);
        button.setPadding(p * 2, p, p * 2, p);
        text.setTextColor(Color.WHITE);
    }

    public void bindActionBarViews(ImageButton backButton, ImageView photo, ImageView status, ImageView alarmAnimation,
                                   ImageView typingAnimation, LinearLayout clickableLayout, LinearLayout leftLayout,
                                   LinearLayout rightLayout, TextView name, TextView info) {
        this.barPhoto = photo;
        this.barName = name;
        this.barInfo = info;
        for (View v : new View[]{backButton, status, alarmAnimation, typingAnimation}) {
            if (v != null) v.setVisibility(View.GONE);
        }
        if (clickableLayout != null) clickableLayout.setOnClickListener(null);
    }

    public void setActionBarEnabled(boolean enabled) {
        this.actionBarEnabled = enabled;
    }

    /** Shows the channel in the action bar and the state of the send button. */
    public void refresh() {
        if (actionBarEnabled) {
            if (barName != null) barName.setText("Новый материал");
            if (barInfo != null) barInfo.setText(channel != null ? channel.getTitle() : "");
            if (barPhoto != null && channel != null) {
                Element.AvatarResult avatar = channel.loadAvatar((String) null);
                barPhoto.setImageDrawable(avatar != null ? avatar.drawable : null);
                barPhoto.setVisibility(View.VISIBLE);
            }
        }
        if (addButton != null) {
            addButton.setEnabled(!sending);
            addButtonText.setText(sending ? "Публикация..." : "Опубликовать");
        }
    }

    public boolean handleMessage(Message msg) {
        // a loaded avatar repaints the channel's picture
        if (msg != null && msg.what == 86 && actionBarEnabled) {
            refresh();
        }
        return false;
    }

    //-------------------------------------
    //	Files
    //-------------------------------------

    private void pickFiles(int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (permissionRequester != null) permissionRequester.requestPermission(requestCode);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(requestCode == REQUEST_MAIN_PHOTO ? "image/*" : "*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, requestCode == REQUEST_ATTACHMENTS);
        BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent,
                requestCode == REQUEST_MAIN_PHOTO ? "Выберите фото" : "Выберите файлы"), requestCode, "abma:pickFiles");
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_MAIN_PHOTO && requestCode != REQUEST_ATTACHMENTS) return;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickFiles(requestCode);
        } else {
            Toast.makeText(activity, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return;
        ArrayList<Uri> picked = new ArrayList<Uri>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        if (picked.isEmpty()) return;
        if (requestCode == REQUEST_MAIN_PHOTO) {
            setMainPhoto(picked.get(0));
        } else if (requestCode == REQUEST_ATTACHMENTS) {
            for (Uri uri : picked) {
                if (attachments.contains(uri)) continue;
                attachments.add(uri);
                attachmentTitles.add(displayName(uri));
            }
            showAttachments();
        }
    }

    private void setMainPhoto(Uri uri) {
        Bitmap preview = null;
        if (uri != null) {
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                in = activity.getContentResolver().openInputStream(uri);
                preview = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                Log2.warn(TAG, "main photo " + uri + ": " + e.getMessage());
            } finally {
                closeQuietly(in);
            }
            if (preview == null) {
                Toast.makeText(activity, "Не удалось открыть изображение", Toast.LENGTH_LONG).show();
                uri = null;
            }
        }
        mainPhotoUri = uri;
        mainPhotoPreview.setImageBitmap(preview);
        mainPhotoPreviewLayout.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        addMainPhotoButton.setVisibility(uri != null ? View.GONE : View.VISIBLE);
    }

    private String displayName(Uri uri) {
        Cursor c = null;
        try {
            c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst() && !StringUtils.isEmpty(c.getString(0))) return c.getString(0);
        } catch (Exception e) {
            Log2.warn(TAG, "name of " + uri + ": " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    private void showAttachments() {
        attachmentNames.removeAllViews();
        for (int i = 0; i < attachments.size(); i++) {
            final Uri uri = attachments.get(i);
            TextView name = new TextView(activity);
            name.setText(String.format("%s  ✕", attachmentTitles.get(i)));
            name.setTextColor(Color.parseColor("#002880"));
            TextSizeHelper.applyMediumTextSize(name);
            int p = TextSizeHelper.dpToPx(4, activity);
            name.setPadding(0, p, 0, p);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = attachments.indexOf(uri);
                    if (index < 0) return;
                    attachments.remove(index);
                    attachmentTitles.remove(index);
                    showAttachments();
                }
            });
            attachmentNames.addView(name);
        }
        attachmentNames.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    //-------------------------------------
    //	Publication time
    //-------------------------------------

    private void pickPublishTime() {
        final Calendar calendar = Calendar.getInstance();
        if (publishTime > 0) calendar.setTimeInMillis(publishTime * 1000L);
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        setPublishTime(calendar.getTimeInMillis() / 1000L);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setPublishTime(long seconds) {
        publishTime = Math.max(0, seconds);
        if (publishTime > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(publishTime * 1000L);
            postDateText.setText(String.format("%02d.%02d.%04d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.YEAR)));
            postTimeText.setText(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        } else {
            postDateText.setText("Дата");
            postTimeText.setText("Время");
        }
        postTimeRemove.setVisibility(publishTime > 0 ? View.VISIBLE : View.GONE);
        postTimeHintLayout.setVisibility(publishTime > 0 ? View.GONE : View.VISIBLE);
    }

    //-------------------------------------
    //	Sending
    //-------------------------------------

    public String getMaterialType() {
        if (typeGroup == null) return MATERIAL_TYPES[0];
        int checked = typeGroup.getCheckedRadioButtonId();
        if (pressButton != null && checked == pressButton.getId()) return MATERIAL_TYPES[1];
        if (articleButton != null && checked == articleButton.getId()) return MATERIAL_TYPES[2];
        return MATERIAL_TYPES[0];
    }

    /** Checks the form and posts the material; false when it is incomplete or a post is running. */
    public boolean send() {
        if (sending || channel == null) return false;
        String title = titleEdit.getText().toString().trim();
        String text = messageEdit.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(activity, "Введите заголовок", Toast.LENGTH_LONG).show();
            titleEdit.requestFocus();
            return false;
        }
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст материала", Toast.LENGTH_LONG).show();
            messageEdit.requestFocus();
            return false;
        }
        if (publishTime > 0 && publishTime < System.currentTimeMillis() / 1000L) {
            Toast.makeText(activity, "Время публикации уже прошло", Toast.LENGTH_LONG).show();
            return false;
        }
        Author author = (Author) authorSpinner.getSelectedItem();
        PostTask task = new PostTask(this);
        task.fields.add(new String[]{"channel", channel.getKey()});
        task.fields.add(new String[]{"type", getMaterialType()});
        task.fields.add(new String[]{"title", title});
        task.fields.add(new String[]{"text", text});
        task.fields.add(new String[]{"face", author != null ? author.id : ""});
        task.fields.add(new String[]{"is_top", topCheckBox.isChecked() ? "1" : "0"});
        task.fields.add(new String[]{"members_only", visibilityCheckBox.isChecked() ? "1" : "0"});
        task.fields.add(new String[]{"clear_tags", clearTagsCheckBox.isChecked() ? "1" : "0"});
        task.fields.add(new String[]{"source_url", sourceLinkEdit.getText().toString().trim()});
        task.fields.add(new String[]{"source_name", sourceNameEdit.getText().toString().trim()});
        task.fields.add(new String[]{"comments_closed", closeCommentsCheckBox.isChecked() ? "1" : "0"});
        task.fields.add(new String[]{"publish_time", String.valueOf(publishTime)});
        task.mainPhoto = mainPhotoUri;
        task.files.addAll(attachments);
        task.fileNames.addAll(attachmentTitles);
        sending = true;
        refresh();
        task.execute();
        return true;
    }

    private void onPosted(String error, String postedMessage) {
        sending = false;
        if (!BaseActivity.isActive(activity)) return;
        refresh();
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        ForumManager.addMaterialMessageForForum(channel, postedMessage);
        Toast.makeText(activity, "Материал опубликован", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    private void onAuthorsLoaded(ArrayList<Author> loaded) {
        if (!BaseActivity.isActive(activity) || loaded == null) return;
        for (Author a : loaded) {
            boolean known = false;
            for (Author b : authors) known |= b.id.equals(a.id);
            if (!known) authors.add(a);
        }
        authorAdapter.notifyDataSetChanged();
        authorLayout.setVisibility(View.VISIBLE);
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The groups the user may post on behalf of: {"status":true,"faces":[{"id":"catalog:id","name":"..."}]}.
     */
    static class LoadAuthorsTask extends BaseTask {
        private final AddBizonMaterialController owner;
        private ArrayList<Author> loaded = null;

        LoadAuthorsTask(AddBizonMaterialController owner) {
            this.owner = owner;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = AppLog.resolveUrl(ServerUrls.getSubjectsForPostUrl()
                    .replace("__USER_TOKEN__", StringUtils.orDefault(AppLog.getToken(), ""))
                    .replace("__CHILD_GROUPS__", "1")
                    .replace("__EVENTS__", "0"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                if (connection.getResponseCode() != 200) {
                    Log2.warn(TAG, "faces: response " + connection.getResponseCode() + " url=" + url);
                    return null;
                }
                JSONObject json = new JSONObject(StringUtils.readStream(connection.getInputStream()));
                JSONArray faces = NewsParser.optJsonArray(json, "faces", null);
                if (faces == null) return null;
                loaded = new ArrayList<Author>();
                for (int i = 0; i < faces.length(); i++) {
                    JSONObject face = faces.optJSONObject(i);
                    if (face == null) continue;
                    String id = NewsParser.optString(face, "id", "");
                    String name = NewsParser.optString(face, "name", "");
                    if (id.length() > 0 && name.length() > 0) loaded.add(new Author(id, name));
                }
            } catch (Exception e) {
                Log2.warn(TAG, "faces: " + e.getMessage() + " url=" + url);
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            owner.onAuthorsLoaded(loaded);
        }
    }

    /**
     * Posts the material as multipart/form-data: the fields, "main_photo" and "files[]"; the answer is
     * {"status":true,"posted_message":{...}} or carries "error_text".
     */
    static class PostTask extends BaseTask {
        private final AddBizonMaterialController owner;
        final ArrayList<String[]> fields = new ArrayList<String[]>();
        Uri mainPhoto;
        final ArrayList<Uri> files = new ArrayList<Uri>();
        final ArrayList<String> fileNames = new ArrayList<String>();
        private String error = null;
        private String postedMessage = null;

        PostTask(AddBizonMaterialController owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            TaskQueueThread.beginTask("Публикация материала...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = AppLog.resolveUrl(ServerUrls.getPostMaterialUrl()
                    .replace("__USER_TOKEN__", StringUtils.orDefault(AppLog.getToken(), "")));
            String boundary = "AddMaterial" + System.currentTimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                UserAgentHelper.applyUserAgent(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                MultipartWriter.writeBoundary(out, boundary);
                for (int i = 0; i < fields.size(); i++) {
                    MultipartWriter.writeBinaryField(out, boundary, fields.get(i)[0],
                            StringUtils.encodeText(fields.get(i)[1]), i > 0);
                }
                if (mainPhoto != null) writeFile(out, boundary, "main_photo", mainPhoto, "main_photo.jpg");
                for (int i = 0; i < files.size(); i++) writeFile(out, boundary, "files[]", files.get(i), fileNames.get(i));
                MultipartWriter.writeFinalBoundary(out, boundary);
                int code = connection.getResponseCode();
                if (code != 200) {
                    error = "Неправильный ответ от сервера";
                    Log2.warn(TAG, String.format("post: response %d url=%s", code, url));
                    Log2.logConnectionError(connection);
                    return null;
                }
                JSONObject json = new JSONObject(StringUtils.readStream(connection.getInputStream()));
                String errorText = NewsParser.optString(json, "error_text", "");
                JSONObject posted = NewsParser.optJsonObject(json, "posted_message", null);
                if (errorText.length() > 0) error = errorText;
                else if (!NewsParser.optBoolean(json, "status", false) || posted == null) error = "Неправильный формат ответа";
                else postedMessage = posted.toString();
            } catch (Exception e) {
                Log2.error(TAG, "post url=" + url, e);
                error = Session.buildErrorText(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        private void writeFile(DataOutputStream out, String boundary, String field, Uri uri, String name)
                throws IOException {
            InputStream in = owner.activity.getContentResolver().openInputStream(uri);
            if (in == null) return;
            try {
                String mime = CameraUtils.getMimeType(uri, owner.activity.getContentResolver(), "application/octet-stream");
                MultipartWriter.writeStreamPart(out, boundary, String.format(
                        "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", field, name.replace("\"", "")),
                        mime, in, true);
            } finally {
                closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            TaskQueueThread.endTask();
            owner.onPosted(error, postedMessage);
        }
    }
}
