/*
 * Lets the user pick a new unique name for a community and sends it to the server. The community's
 * id and current name arrive as intent extras, and onCreate reads them and builds the screen. The
 * change button or the keyboard's Done action calls submitName, which gets the request address
 * from buildRequestUrl and hands it to ChangeNameTask. The task posts to that address in the
 * background and parses the JSON reply with parseResponse8. Back on the UI thread it either
 * recolours the button with a localized server error, shows a toast, or stores newName. When the
 * screen closes, returnResult adds newName to the result intent if it differs from the starting
 * name.
 */
package ru.talvovan.app_288000025839;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.filemenu.FontSettings;

import app.job.AppLog;

import app.job.Session;

import app.io.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.ui.BaseTask;
import app.ui.Log2;
import app.ui.NewsParser;
import app.ui.ResourceUtils;
import app.ui.ExtrasHelper;
import app.ui.TaskQueueThread;
import app.ui.TextSizeHelper;
import app.ui.UserAgentHelper;
import app.ui.WebErrorUtils;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener
{
  /**
   * Stays -1 until onCreate reads the community_id extra; a negative value makes onCreate call
   * finish.
   */
  private int communityId = -1;
  /**
   * Written by ChangeNameTask only after a successful reply; returnResult compares it with
   * initialName.
   */
  public String newName = null;

  /**
   * Filled from the intent extra with an empty-string default, so it is non-null when the edit
   * field is filled.
   */
  private String initialName = null;
  /**
   * User font size from FontSettings, applied to each styled view and to the button.
   */
  private float textSize = 0;

  private Button changeButton;
  private EditText nameEdit;

  /**
   * Maps known server errors to Russian text by lowercasing the error and testing substrings in
   * the order below, so the first match wins. For example "Error: The unique name is already in
   * use" matches only the last rule. Any other non-empty text is logged and, like null or empty
   * input, yields the generic unknown-error message.
   */
  public static String localizeServerError(String error)
  {
    if (error != null && error.length() != 0)
    {
      String err = error.toLowerCase();

      if (err.contains("the unique name is too short")) return "Уникальное имя слишком короткое";
      if (err.contains("the unique name is too long")) return "Уникальное имя слишком длинное";
      if (err.contains("invalid unique name")) return "Недопустимые символы в уникальном имени";
      if (err.contains("the unique name is not available")) return "Уникальное имя недоступно";
      if (err.contains("the unique name is already in use")) return "Уникальное имя уже занято";

      Log2.warn("CBCNA", String.format("getErrorFromServerText > %s", err));
    }

    return "Неизвестная ошибка";
  }

  @Override
  public void setupToolbar()
  {
    super.setupToolbar();
    setActionBarTitle("Изменить уникальное имя");
    applyActionBar();
  }

  /**
   * Stops here when buildRequestUrl returns null, because that method has already shown a toast
   * saying why.
   */
  public void submitName()
  {
    // ищем ссылку для редактирования имени
    String editScriptUrl = buildRequestUrl();

    if (editScriptUrl == null)
    {
      return;
    }

    // запускаем задачу
    String extra = "community=" + String.valueOf(communityId);
    // The community=<id> string is used only in the task's log messages; the name and id reach the
    // server inside the URL itself.
    ChangeTalvovanCommunityNameActivity.ChangeNameTask task = new ChangeTalvovanCommunityNameActivity.ChangeNameTask(this, editScriptUrl, "Изменение имени сообщества", extra);
    task.execute();
  }

  /**
   * Background request that changes the name. Results are kept in three string fields that
   * doInBackground fills and onPostExecute reads. errorFromServer is non-empty only when the
   * server supplied its own error text, and that decides whether the error goes to the button or
   * to a toast.
   */
  public static class ChangeNameTask extends BaseTask
  {
    private String url;
    private ChangeTalvovanCommunityNameActivity activity;

    private String progressTitle;
    private String requestParams;

    private String errorMessage = "";
    private String errorFromServer = "";
    private String newUniqueName = "";

    public ChangeNameTask(ChangeTalvovanCommunityNameActivity activity, String url, String progressTitle, String requestParams)
    {
      this.activity = activity;
      this.url = url;
      this.progressTitle = progressTitle;
      this.requestParams = requestParams;
    }

    /**
     * Reads status, error and unique_name from the JSON, each defaulting to an empty string. If
     * parsing throws, the failure is logged and an empty map is returned. The caller then gets
     * null for status and treats the reply as an unknown format.
     */
    public static HashMap<String, String> parseResponse8(String text)
    {
      HashMap<String, String> result = new HashMap<>();

      try
      {
        // парсим текстовый ответ как json и получаем из него нужные данные
        JSONObject obj = new JSONObject(text);

        String status = NewsParser.optString(obj, "status", "");
        String error = NewsParser.optString(obj, "error", "");
        String uniqueName = NewsParser.optString(obj, "unique_name", "");

        result.put("status", status);
        result.put("unique_name", uniqueName);
        result.put("error", error);
      }
      catch (Exception e)
      {
        Log2.logException(e);
        Log2.error("CBCNA", "error parseResponse()=" + text, e);
      }

      return result;
    }

    @Override
    public boolean canCancel()
    {
      // True while the owning activity is still active; onPostExecute checks it so that a closed
      // screen is never touched.
      return BaseActivity.isActive(activity);
    }

    @Override
    protected void onPreExecute()
    {
      // Only the error fields are cleared; newUniqueName keeps the empty value it got at
      // construction.
      errorMessage = "";
      errorFromServer = "";
    }

    @Override
    protected Void doInBackground(Void... f)
    {
      // Progress is announced only when a title was given.
      if (progressTitle != null && progressTitle.length() > 0)
      {
        TaskQueueThread.beginTask(progressTitle);
      }

      try
      {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        UserAgentHelper.applyUserAgent(connection);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);

        // The POST is sent when the response code is requested; any status other than 200 ends the
        // task with a connection error and no parsing.
        int sc = connection.getResponseCode();

        if (sc != HttpURLConnection.HTTP_OK)
        {
          errorMessage = "Ошибка соединения с сервером";
          Log2.warn("CBCNA", String.format("error changing name %s code=%d url=%s", requestParams, sc, url));
          Log2.logConnectionError(connection);
          return null;
        }

        // читаем тело ответа
        String text = StringUtils.readStream(connection.getInputStream());

        // An empty body gets its own message, separate from a malformed reply.
        if (text.length() == 0)
        {
          errorMessage = "Не удалось получить ответ";
          Log2.warn("CBCNA", String.format("error changing name %s - response is empty, url=%s", requestParams, url));
          Log2.logConnectionError(connection);
          return null;
        }

        // парсим текстовый ответ как json и получаем из него нужные данные
        HashMap<String, String> response = parseResponse8(text);

        String status = response.get("status");
        // A non-empty status means parsing succeeded, so all three keys are present and the get
        // calls below return strings, never null.
        if (status != null && status.length() > 0)
        {
          // Status is compared as text, so only the exact string "true" counts as success.
          if (status.equals("true"))
          {
            // ок, все в порядке - запоминаем новое имя сообщества
            newUniqueName = response.get("unique_name");

            // A success reply without a name is treated as an error, so onPostExecute shows a
            // toast instead of storing an empty name.
            if (newUniqueName.length() == 0)
            {
              errorMessage = "Не задано уникальное имя";
              Log2.warn("CBCNA", String.format("error changing name %s no unique_name url=%s text=%s", requestParams, url, text));
            }
          }
          else
          {
            // не получилось задать имя
            errorMessage = response.get("error");

            // When a failure reply carries no text, a local message is used and errorFromServer
            // stays empty, so the user sees a toast instead of a recoloured button.
            if (errorMessage.length() == 0)
            {
              errorMessage = "Не задан текст ошибки";
              Log2.warn("CBCNA", String.format("error changing name %s no error url=%s text=%s", requestParams, url, text));
            }
            else
            {
              // получили ошибку от сервера - локализуем перед отображением пользователю
              errorFromServer = errorMessage;
              Log2.warn("CBCNA", String.format("error changing name %s error=%s url=%s", requestParams, errorFromServer, url));
            }
          }
        }
        else
        {
          Log2.warn("CBCNA", String.format("error changing name %s unknown format url=%s text=%s", requestParams, url, text));
          errorMessage = "Неизвестный формат ответа";
        }
      }
      catch (IOException e)
      {
        Log2.logException(e);
        Log2.error("CBCNA", String.format("exception changing name %s url=%s", requestParams, StringUtils.valueOrDefault(url, "null")), e);
        errorMessage = "Ошибка отправки" + Session.errorSuffix(" - не удалось сделать запрос на сервер");
      }
      finally
      {
        // Runs on every exit path, including the early returns after a bad status or an empty
        // body.
        TaskQueueThread.endTask();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
      // Order matters here: a server error takes precedence over any other message, and the
      // success branch runs only when no error was recorded.
      if (canCancel())
      {
        // задача выполнена, здесь можем показать ошибку на экране
        if (errorFromServer.length() > 0)
        {
          // получили от сервера ошибку: покажем ее пользователю на кнопке как локализованную
          activity.applyButtonStyle("#933E00", localizeServerError(errorFromServer));
        }
        else if (errorMessage.length() > 0)
        {
          Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
        else if (newUniqueName.length() > 0)
        {
          // Kept on the activity so returnResult can send it back to the caller.
          activity.newName = newUniqueName;

          // успешно изменили имя, покажем это пользователю
          activity.applyButtonStyle("#00B300", "Изменить уникальное имя");

          Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Builds the request address from a stored link template, or shows a toast and returns null. The
   * edit field text is trimmed and URL-encoded as UTF-8, and the community id replaces
   * __COMMUNITY_ID__. For example, id 42 and input " my club " give "42" and "my+club". Empty or
   * whitespace-only input, or an encoding failure, leads to the enter-a-valid-name toast.
   */
  public String buildRequestUrl()
  {
    String scriptLink = CreateTalvovanCommunityActivity.getStoredValue(1);

    if (scriptLink == null || scriptLink.length() == 0)
    {
      Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
      return null;
    }

    // выясняем, что ввел пользователь
    String userName = null;

    // берем само имя сообщества
    if (nameEdit != null)
    {
      Editable ed = nameEdit.getEditableText();
      if (ed != null)
      {
        userName = ed.toString().trim();
      }
    }

    if (userName != null && userName.length() != 0)
    {
      // закодировать в utf-8
      try
      {
        userName = URLEncoder.encode(userName, "utf-8");
      }
      catch (Exception e)
      {
        userName = null;
      }
    }
    else
    {
      userName = null;
    }

    if (userName == null)
    {
      Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
      return null;
    }

    // формируем ссылку и отправляем ее на сервер
    String result = null;

    // получаем итоговую ссылку
    result = AppLog.resolveUrl(scriptLink);

    // заменяем параметры
    result = result.replace("__COMMUNITY_ID__", String.valueOf(communityId));
    result = result.replace("__NAME__", userName);

    return result;
  }

  /**
   * Restyles the change button with a background of the given colour and the given text. It
   * returns early while changeButton is still null, so an early call from the text watcher does
   * nothing.
   */
  public void applyButtonStyle(String colorStr, String msg)
  {
    if (changeButton == null || colorStr == null || msg == null)
    {
      return;
    }

    changeButton.setAllCaps(false);

    Drawable d = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);

    // задаем скругленный фон кнопки
    if (d != null)
    {
      WebErrorUtils.setBackgroundSafe(changeButton, d);

      // копируем фон и перекрашиваем его в нужный цвет
      Drawable wrapped = changeButton.getBackground();
      // The background is copied and mutated before recolouring so the new colour does not change
      // the shared drawable state loaded from the resource; the cast expects that resource to be a
      // GradientDrawable.
      Drawable final_d = wrapped.getConstantState().newDrawable().mutate();
      ((GradientDrawable) final_d).setColor(Color.parseColor(colorStr));
      WebErrorUtils.setBackgroundSafe(changeButton, final_d);
    }

    changeButton.setGravity(Gravity.CENTER);
    changeButton.setText(msg);
    changeButton.setTextColor(Color.parseColor("#FFFFFF"));
    changeButton.setIncludeFontPadding(false);
  }

  /**
   * Gives a label the user's font size and black text; a null view is ignored.
   */
  public void styleTextView(TextView tv)
  {
    if (tv == null)
    {
      return;
    }

    // зададим размеры шрифта, как выбрал пользователь в настройках
    TextSizeHelper.applyTextStyleRecursive(tv, this, textSize);

    // цвет
    tv.setTextColor(Color.parseColor("#000000"));
  }

  /**
   * Always reports RESULT_OK. The new_community_name extra is added only when a name was saved and
   * differs from initialName, so an unchanged name sends no extra.
   */
  public void returnResult()
  {
    Intent intent = new Intent();
    setResult(Activity.RESULT_OK, intent);

    // задали новое имя - отправим обратно результат и новое имя - если оно есть
    if (newName != null)
    {
      if (newName.equals(initialName) == false)
      {
        ExtrasHelper.putStringExtraValue(intent, "new_community_name", newName);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    // The result has to be set before super.onBackPressed finishes the activity.
    returnResult();
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }

    // Only the change button is handled; any other view routed here is ignored.
    if (v.getId() == R.id.talvovanChangeCommunityNameBtnChange)
    {
      // кнопка Изменить
      submitName();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_talvovan_community_name);

    // Multiplying by 1.0f stores the setting as a float.
    textSize = 1.0f * FontSettings.getTextSize();

    initialName = null;
    communityId = -1;
    newName = null;

    Intent intent = getIntent();

    if (intent != null)
    {
      communityId = ExtrasHelper.getIntExtraOrDefault(intent, "community_id", -1);
      initialName = ExtrasHelper.getStringExtraOrDefault(intent, "community_initial_name", "");
    }

    if (communityId < 0 || initialName == null)
    {
      Log2.warn("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
      finish();
    }

    // стилизуем правила
    {
      TextView tv = (TextView) findViewById(R.id.talvovanChangeCommunityNameRulesText);
      styleTextView(tv);
      String str = "Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"";
      tv.setText(str);
    }

    // стилизуем надпись
    {

      TextView tv = (TextView) findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);

      styleTextView(tv);

      tv.setText("Адрес страницы:");
    }

    // стилизуем начальную часть ссылки
    {
      TextView tv = (TextView) findViewById(R.id.talvovanChangeCommunityNameUrlStartText);

      styleTextView(tv);

      tv.setTextColor(Color.parseColor("#9D9D9D"));
      tv.setText("https://site.example/");
    }

    // изначально покажем текущее имя
    nameEdit = (EditText) findViewById(R.id.talvovanChangeCommunityNameEditText);
    TextSizeHelper.applyTextStyleRecursive(nameEdit, this, textSize);

    // убираем фон поля ввода
    WebErrorUtils.setBackgroundSafe(nameEdit, null);

    nameEdit.setText(initialName);
    // Puts the cursor after the last character. initialName defaults to an empty string, so when
    // the extra is missing this gives position 0.
    nameEdit.setSelection(initialName.length());

    nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // Only the Done key submits; returning false leaves other editor actions to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          // нажата кнопка "готово" на экранной клавиатуре - отправим новое имя
          submitName();
          return true;
        }

        return false;
      }
    });

    // делаем активным поле редактирования
    nameEdit.requestFocus();
    nameEdit.setFocusable(true);
    nameEdit.setClickable(true);

    nameEdit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // по клику показываем клавиатуру для поля ввода
        BaseActivity.showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEdit);
      }
    });

    // как меняется текст - меняем стиль кнопки "редактировать"
    nameEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {
        // Any edit resets the button to its normal colour and label, which clears a server error
        // shown there after a failed attempt.
        applyButtonStyle("#00B300", "Изменить уникальное имя");
      }
    });

    changeButton = (Button) findViewById(R.id.talvovanChangeCommunityNameBtnChange);
    changeButton.setOnClickListener(this);

    TextSizeHelper.applyTextStyleRecursive(changeButton, this, textSize);

    // Sets the starting button look, because the watcher only reacts to edits made after it was
    // added.
    applyButtonStyle("#00B300", "Изменить уникальное имя");
  }

  @Override
  public void closeActivity()
  {
    // returnResult runs before finish so the caller receives the new name.
    returnResult();

    finish();
  }

  @Override
  public String describe()
  {
    // Diagnostic description; a null initial name prints as (null).
    return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s", communityId, StringUtils.valueOrDefault(initialName, "(null)"));
  }
}
