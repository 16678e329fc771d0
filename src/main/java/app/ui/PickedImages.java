/*
 * Gathers the image URIs delivered either as a camera file for a request code or in a picker
 * Intent, and fills dst with each URI mapped to its MIME type. The int result is 0 on success or a
 * negative stage code, and errorMessage turns those codes into user text.
 */
package app.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.job.AppLog;
import ru.talvovan.app_288000025839.utils.CameraUtils;

public class PickedImages
{

	public static int collectImages(Context context, Map<Object, String> dst, Intent intent, boolean fromCamera, int requestCode)
	{
		if (context==null || dst==null)
			return -1;

		// dst is emptied before any work, so old entries never survive; after -3 it may still hold
		// the entries put before the exception.
		dst.clear();

		List<Uri> uris = new ArrayList<>();

		if (fromCamera)
		{
			// Camera path: the file path registered for requestCode is looked up, and only a file
			// that exists on disk yields a URI.
			String name = CameraUtils.getImageFilePath(requestCode);
			if (name != null)
			{
				File ful = new File(name);
				if (ful.exists())
				{
					Uri uri = CameraUtils.getUriForFile(ful);
					if (uri != null)
						uris.add(uri);
				}
			}
		}
		else
		{
			try
			{
				ClipData clipData = null;
				// getClipData needs API 16; several selected items arrive in the ClipData, a
				// single pick falls back to getData.
				if (intent != null && AppLog.isSdkAtLeast(16))
					clipData = intent.getClipData();

				if (clipData != null && clipData.getItemCount() > 0)
				{
					for (int i = 0; i < clipData.getItemCount(); i++)
					{
						ClipData.Item item = clipData.getItemAt(i);
						Uri uri = item.getUri();
						uris.add(uri);
					}
				}
				else if (intent != null && intent.getData() != null)
				{
					Uri one = intent.getData();
					if (one != null)
						uris.add(one);
				}
			} catch (Exception e)
			{
				// Errors here are only logged; with no URI collected the method then returns -2.
				Log2.logException(e);
			}
		}

		if (uris.size() == 0)
			return -2;


		try
		{
			ContentResolver contentResolver = context.getContentResolver();
			for (int i=0; i < uris.size(); ++i)
			{
				Uri uri = uris.get(i);
				{
					// Keys are the Uri objects themselves, so the same URI selected twice ends up
					// as one map entry.
					Object key = uri;
					// "image/jpeg" is passed as the default type for a URI whose type the resolver
					// lookup does not give.
					String name = CameraUtils.getMimeType(uri, contentResolver, "image/jpeg");
					dst.put(key, name);
				}
			}
		}
		catch (Exception e)
		{
			Log2.logException(e);
			return -3;
		}

		// A map that stays empty after the loop is reported as -4.
		if (dst.size() == 0)
			return -4;

		return 0;
	}

	/** Same as {@link #collectImages}. */
	public static int resolve(Context context, Map<Object, String> dst, Intent intent, boolean fromCamera, int requestCode)
	{
		return collectImages(context, dst, intent, fromCamera, requestCode);
	}

	public static String errorMessage(int collectImageResult)
	{
		String result = "";
		// Codes not listed, including 0 for success, give an empty string.
		switch (collectImageResult)
		{
			case -1:
				result = "Ошибка в параметрах";
				break;
			case -2:
				result = "Не удалось получить ссылки на изображения";
				break;
			case -3:
				result = "Ошибка получения типа изображений";
				break;
			case -4:
				result = "Не удалось получить изображения";
				break;
		}

		return result;
	}

}
