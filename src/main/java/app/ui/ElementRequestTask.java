/*
 * Asks the server, by a GET to the base URL plus a caller-given postfix, for an element
 * identifier, turns it into a catalog Element, and then either hands the outcome to a
 * ResultCallback or itself opens the element or shows a toast. onPreExecute clears the result
 * fields, doInBackground fills errorMessage, remoteId and element, and onPostExecute reads them,
 * so the steps share state only through those fields. Every failure path ends with a non-empty
 * errorMessage.
 */
package app.ui;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.contacts.CatalogManager;
import app.contacts.Element;
import app.io.StringUtils;
import app.job.AppLog;
import app.job.Session;
import ru.talvovan.app_288000025839.BaseActivity;

/**
 * запрашивает у сервера идентификатор элемента и открывает найденный элемент
 */
public class ElementRequestTask extends app.ui.BaseTask {

    /**
     * Filled as a side effect of parseResponse6; empty means the response carried no id.
     */
    private String remoteId = "";
    /**
     * Empty means success; each failure path in doInBackground sets it before returning.
     */
    private String errorMessage = "";
    private Element element;
    private BaseActivity activity;
    private String postfix;
    /**
     * When null, onPostExecute takes its own path of opening the element or showing a toast.
     */
    private ResultCallback callback;

    public interface ResultCallback {
        boolean onResult(String errorMessage, Element element);
    }

    public ElementRequestTask(BaseActivity activity, String postfix) {
        this.activity = activity;
        this.postfix = postfix;
        callback = null;
    }

    public ElementRequestTask(BaseActivity activity, String postfix, ResultCallback callback) {
        this.activity = activity;
        this.postfix = postfix;
        this.callback = callback;
    }

    @Override
    public boolean isHostAlive() {
        // Checked again in onPostExecute, so a host that went away during the request gets no
        // toast or navigation.
        return BaseActivity.isActive(activity);
    }

    @Override
    protected void onPreExecute() {
        // Clears the previous run's results so onPostExecute never sees stale values.
        errorMessage = "";
        remoteId = "";
        element = null;
    }

    @Override
    protected Void doInBackground(Void... unused) {
        String baseUrl = ServerUrls.getBaseUrl();

        // Without a base URL no request is made; the task ends with this error and a null element.
        if (baseUrl.length() == 0) {
            errorMessage = "no base url in DB";
            return null;
        }

        // The postfix is joined as is to whatever normalizeBaseUrl returns, so it must carry any
        // path and query the server expects.
        String urlString = AppLog.normalizeBaseUrl(baseUrl) + postfix;

        try {
            URL url = new URL(urlString);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            UserAgentHelper.applyUserAgent(urlConnection);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setUseCaches(false);

            int    iErrorCode = urlConnection.getResponseCode();

            // Any status other than 200, including other 2xx codes, counts as failure and the body
            // is not read.
            if (iErrorCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "Неправильный код ответа = " + String.valueOf(iErrorCode);
                String s = String.format("responseCode error=%s url=%s for %s", errorMessage, urlString, postfix);
                Log2.warn("BIRT", s);
                Log2.logConnectionError(urlConnection);
                return null;
            } else {
                // Reset just before parsing because parseResponse6 writes remoteId only when it
                // gets that far.
                remoteId = "";
                String s = StringUtils.readStream(urlConnection.getInputStream());
                errorMessage = parseResponse6(s);

                if (errorMessage.length() > 0) {
                    s = String.format("error_from_server=%s url=%s for %s", errorMessage, urlString, postfix);
                    Log2.warn("BIRT", s);
                    return null;
                }

                // A well-formed reply with no error but also no id field ends here.
                if (remoteId.length() == 0) {
                    errorMessage = "no talvovan_id in response " + s;
                    s = String.format("error url=%s for %s error_text=%s ", urlString, postfix, errorMessage);
                    Log2.warn("BIRT", s);
                    return null;
                }

                AppLog.ElementId res = Element.parseId(remoteId);

                // A negative part from parseId rejects the id; otherwise the lookup passes second
                // before first, and a null result is later reported as element not found.
                if (res.first < 0 || res.second < 0) {
                    errorMessage = "wrong minitel " + remoteId;
                    s = String.format("error=%s url=%s for %s", errorMessage, urlString, postfix);
                    Log2.warn("BIRT", s);
                    return null;
                } else
                    element = CatalogManager.getElement(res.second, res.first);
            }
        } catch (Exception ex) {
            Log2.logException(ex);
            String s = String.format("exception url=%s for %s", urlString, postfix);
            Log2.warnException("BIRT", s, ex);
            // Any exception, such as a malformed URL or a network failure, ends here with element
            // still null.
            errorMessage = "Ошибка отправки" + Session.debugSuffix(" - не удалось сделать запрос на сервер");
        }
        return null;
    }

    /**
     * @param s                ответ сервера
     * @return                 текст ошибки или пустая строка
     */
    public String parseResponse6(String s) {
        // An error field wins over everything; a status of false in any letter case gives unknown
        // error, so {"status":"FALSE"} returns that and leaves remoteId untouched; text that is
        // not a JSON object gives the format error.
        String errorText = "";

        try {
            JSONObject jsonObject = new JSONObject(s);

            String status = NewsParser.optString(jsonObject, "status", "");
            errorText     = NewsParser.optString(jsonObject, "error", "");

            if (errorText.length() > 0)
                return errorText;

            if (status.length() > 0 && status.toLowerCase().equals("false"))
                return errorText.length() > 0 ? errorText : "unknown error";

            NewsParser.optString(jsonObject, "result", "");

            NewsParser.optString(jsonObject, "name", "");

            remoteId  = NewsParser.optString(jsonObject, "talvovan_id", "");
            NewsParser.optString(jsonObject, "talvovan_uniqname", "");
        }
        catch (Exception ex) {
            Log2.logException(ex);
            String sTmp = "error parseResponse()=" + s;
            Log2.warnException("BIRT", sTmp, ex);
            errorText = "Неправильный формат ответа";
        }
        return errorText;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // With a callback, it alone decides what happens; no toast or navigation is done here.
        if (callback != null) {
            callback.onResult(errorMessage, element);
        } else {
            // Without a callback: an error gives a toast, a found element is opened while the host
            // is alive, a gone host is only logged, and a live host with no element gets a
            // not-found toast.
            if (errorMessage.length() > 0) {
                String sTmp = "error " + errorMessage + " postfix="+postfix;
                Log2.warn("BIRT", sTmp);
                if (isHostAlive())
                    Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
            } else if (isHostAlive() && element != null)
                BaseActivity.openElement(activity, element.getId(), element.getCatalogId());
            else if (!isHostAlive()){
                String s = "!!! no activity postfix=" + postfix;
                Log2.warn("BIRT", s);
            }
            else {
                String s = "!!! no element postfix=" + postfix;
                Log2.warn("BIRT", s);
                if (isHostAlive())
                    Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
            }
        }
    }
}
