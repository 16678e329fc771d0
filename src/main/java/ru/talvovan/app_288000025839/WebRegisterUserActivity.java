/*
 * Handles the server response after a user registers through a web page. The listener from
 * createAuthListener parses the response as JSON and checks error_code, error_text, the data
 * object and its email in turn. On success it stores the normalized credentials, sets RESULT_OK
 * and finishes. isRegisterMode reports true to the WebAppUrlActivity base, and getLogDescription
 * prefixes the base description.
 */
package ru.talvovan.app_288000025839;

import android.content.Intent;

import app.filemenu.AppUrlController;

import app.io.StringUtils;

import org.json.JSONObject;

import app.ui.NewsParser;
import app.ui.Log2;

public class WebRegisterUserActivity extends WebAppUrlActivity {

	@Override
	public AppUrlController.ResponseListener createAuthListener() {
		return new AppUrlController.ResponseListener() {
			@Override
			public boolean onResponse(String response) {
				// Any exception, including one from a response that is not valid JSON, is logged
				// in the catch block, and the listener then returns false.
				try {
					JSONObject json1 = new JSONObject(response);
					// A missing error_code yields -1, so any negative code rejects the response,
					// while 0 passes this check.
					int errorCode = NewsParser.optInt(json1, "error_code", -1);
					if(errorCode < 0) {
						Log2.warn("WRUA", String.format("no error_code webReg.response = \"%s\"",
								StringUtils.orDefault(response, "(null)")));
						return false;
					}

					String errorText = NewsParser.optString(json1, "error_text", "");
					// Any non-empty error_text rejects the response even when error_code passed.
					if(errorText.length() > 0) {
						Log2.warn("WRUA", String.format("no error_text webReg.response = \"%s\"",
								StringUtils.orDefault(response, "(null)")));
						return false;
					}

					JSONObject dataObject = NewsParser.optJsonObject(json1, "data", null);
					if(dataObject == null) {
						Log2.warn("WRUA", String.format("no data webReg.response = \"%s\"",
								StringUtils.orDefault(response, "(null)")));
						return false;
					}

					String email = NewsParser.optString(dataObject, "email", "");
					String pwd = NewsParser.optString(dataObject, "pwd", "");

					if(email.length() == 0) {
						Log2.warn("WRUA", String.format("no email webReg.response = \"%s\"",
								StringUtils.orDefault(response, "(null)")));
						return false;
					}

					// An empty pwd still counts as success: only the email is stored, with an
					// empty password.
					if (pwd.length() == 0) {
						logAction("webReg.storeEmailAndExit");

						email = StringUtils.normalize(email);
						BaseActivity.storeCredentials(true, email, "", 0, "", "");

						Log2.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", email));

						// set the result.
						Intent resIntent = new Intent();
						setResult(RESULT_OK, resIntent);
						finish();
						// True is returned only on these two success paths; every rejected path
						// returns false and leaves the activity open.
						return true;
					} else {
						logAction("webReg.storeLoginPasswordAndExit");

						email = StringUtils.normalize(email);
						pwd = StringUtils.normalize(pwd);
						BaseActivity.storeCredentials(true, email, pwd, 0, "", "");

						Log2.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email, pwd.length()));

						// set the result.
						Intent resIntent = new Intent();
						setResult(RESULT_OK, resIntent);
						finish();
						return true;
					}
				} catch (Exception ex) {
					Log2.logException(ex);

					Log2.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"",
						StringUtils.orDefault(response, "(null)")), ex);
				}

				return false;
			}
		};
	}

	@Override
	public boolean isRegisterMode() {
		return true;
	}

	@Override
	public String getLogDescription() {
		// For example, "WebRegisterUserActivity>" followed by the base class text.
		return String.format("WebRegisterUserActivity>%s", super.getLogDescription());
	}
}
