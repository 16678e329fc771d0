package app.job;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import app.db.Database;
import app.db.SqlUtils;
import app.io.StringUtils;
import app.ui.Log2;
import app.ui.MultipartWriter;
import app.ui.NewsParser;
import app.ui.ServerUrls;
import app.ui.UserAgentHelper;

import org.json.JSONObject;

public class NotificationUploader extends Job {
	public static class NotificationBatch {
		public HashSet<Integer> ids=null;
		public String json=null;

		public void addId(int id) {
			if (ids==null) {
				ids=new HashSet<Integer>();
			}
			ids.add(id);
		}
	}

	private static HashMap<Integer, String> actionNames;

	private static void initActionNames() {
		if (actionNames==null) {
			actionNames=new HashMap<Integer, String>();
			actionNames.put(2, "accept");
			actionNames.put(3, "decline");
			actionNames.put(-42, "ignore");
			actionNames.put(1, "read");
		}
	}

	public NotificationUploader() {
		super();
	}

	private int parseResponse(String response) {
		try {
			JSONObject payload = NewsParser.parseJsonObject(response);
			if (!NewsParser.optBoolean(payload, "status", false)) {
				try {
					JSONObject errors = NewsParser.optJsonObject(payload, "errors", null);
					if (errors!=null) {
						Log2.info("NJSUSTB", errors.toString());
					}
				} catch (Exception e1) {
					Log2.warn("NJSUSTB", String.format("except parseResponse %s", response));
				}

				return -500;
			}

			return 0;
		} catch (Exception e) {
			Log2.warn("NJSUSTB", String.format("except parseResponse %s", response));
		}

		return -400;
	}

	/**
	 * Collects the pending notification states as one JSON object.
	 * @return the batch, or null if nothing is pending
	 */
	public static NotificationBatch collectPendingNotifications() {
		NotificationBatch result=new NotificationBatch();
		initActionNames();

		Cursor ca=null;
		StringBuilder jsonBuffer=new StringBuilder();
		int n=0;
		try {
			ca=Database.query(SqlUtils.UcbMsg.selectSendPending());

			if ((ca!=null)&&(ca.getCount()>0)&&ca.moveToFirst()) {
				do {
					int localId=ca.getInt(0);
					String action=ca.getString(3);
					int notId=ca.getInt(5);
					jsonBuffer.append(n==0?"{":",");
					jsonBuffer.append(String.format("\"%s\":%d", action, notId));
					result.addId(localId);
					n++;
				} while (ca.moveToNext());
			}
		} finally {
			if (ca!=null) {
				ca.close();
			}
		}
		if (n==0) {
			return null;
		}
		result.json=jsonBuffer.append("}").toString();

		return result;
	}

	public String payload=null;

	@Override
	public void execute(Session session) throws ProtocolException, IOException, InterruptedException {
		try {
			if ((payload==null)||(payload.length()==0)) {
				return;
			}
			String url=AppLog.resolveUrl(ServerUrls.getChangeNotificationStateUrl());
			if (StringUtils.isEmpty(url)) {
				errorCode=-100;
				return;
			}
			try {
				URL urlObj=new URL(url);
				HttpURLConnection urlConnection=(HttpURLConnection)urlObj.openConnection();
				UserAgentHelper.applyUserAgent(urlConnection);
				urlConnection.setDoOutput(true);
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestMethod("POST");
				urlConnection.setUseCaches(false);
				String boundary=String.format("----bimv%snjsustb%d", "1.11.77.2", System.currentTimeMillis());
				urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
				DataOutputStream out=new DataOutputStream(urlConnection.getOutputStream());

				MultipartWriter.writeBoundary(out, boundary);
				MultipartWriter.writeFormField(out, boundary, "notifications", payload, false);
				MultipartWriter.writeFinalBoundary(out, boundary);

				int errCode=urlConnection.getResponseCode();
				if (errCode!=HttpURLConnection.HTTP_OK) {
					errorCode=-200;
					Log2.warn("NJSUSTB", String.format("error code=%d url=%s", errCode, url));
					Log2.logConnectionError(urlConnection);
				} else {
					String serverAnswer=StringUtils.readStream(urlConnection.getInputStream());
					if ((serverAnswer==null)||(serverAnswer.length()==0)) {
						errorCode=-300;
						Log2.warn("NJSUSTB", String.format("error url=%s empty json", url));
						return;
					}

					errorCode=parseResponse(serverAnswer);
					return;
				}
			} catch (Exception e) {
				errorCode=-900;
				Log2.error("NJSUSTB", String.format("except sending json to %s", url), e);
				return;
			}

		} finally {
			super.execute(session);
		}
	}


}
