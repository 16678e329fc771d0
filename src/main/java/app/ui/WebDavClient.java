/*
 * Sends WebDAV requests (COPY, MKCOL, DELETE, GET, PUT, PROPFIND, MOVE) over an OkHttp client
 * built with an NTLM authenticator and HTTP/1.1 only. Each operation first resets the per-instance
 * httpCode, errorText, action and url, then records the outcome in them, so getErrorMessage
 * describes only the latest call and each call overwrites the previous one. PROPFIND bodies are
 * parsed into a DirListing, which turns each multistatus response element into a ResourceInfo and
 * orders directories before files.
 */
package app.ui;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import app.io.StringUtils;
import app.io.TagParser;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class WebDavClient
{
	private String	userName;
	private String	password;
	private String	clientId;
	private String	clientSecret;
	private String	baseUrl;
	private OkHttpClient client;
	private int httpCode;
	private String errorText;
	private String url;
	private String action;

	public WebDavClient(String aBaseUrl, String aUserName, String aPassword)
	{
		this(aBaseUrl, aUserName, aPassword, "", "");
	}

	public WebDavClient(String aBaseUrl, String aUserName, String aPassword, String aClientId, String aClientSecret)
	{
		baseUrl = aBaseUrl;

		userName = aUserName;
		password = aPassword;
		clientId = aClientId;
		clientSecret = aClientSecret;

		try
		{
			// If building the client fails, client stays null; every later request then throws
			// NullPointerException inside its try block and the method returns false or null with
			// errorText set.
			OkHttpClient.Builder builder = new OkHttpClient.Builder()
					.authenticator(new NtlmAuthenticator(userName, password, clientId, clientSecret))
					.protocols(Collections.singletonList(Protocol.HTTP_1_1));
			client = builder.build();
		} catch(Exception e)
		{
			client = null;
		}
	}

	public boolean copyResource(String resUrl, String destUrl)
	{
		// The reset makes getErrorMessage reflect this call only.
		errorText = null;
		httpCode = 0;
		action = "copyResource";
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
					.url(resUrl)
					.method("COPY", null)
					.header("Destination", destUrl)
					.header("Overwrite", "T")
					.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			// The body is not needed, so the response is closed at once to free the connection.
			response.close();
			// A non-2xx reply leaves errorText null; getErrorMessage then falls back to its
			// generic bad-code message.
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса копирования ресурса \"%s\"", StringUtils.displayUrl(resUrl)));
			return false;
		}

		return true;
	}

	public boolean createDirectory(String resUrl)
	{
		errorText = null;
		httpCode = 0;
		action = "createDirectory";
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
			.url(resUrl)
			.method("MKCOL", null)
			.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			response.close();
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка выполнения запроса создания папки \"%s\"", resUrl));
			return false;
		}

		return true;
	}

	public boolean deleteDirectory(String resUrl)
	{
		errorText = null;
		httpCode = 0;
		action = "deleteDir";
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
					.url(resUrl)
					.method("DELETE", null)
					.build();
			// DELETE is sent to the folder URL itself; the reply code alone decides the result.
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			response.close();
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса удаления ресурса \"%s\"", StringUtils.displayUrl(resUrl)));
			return false;
		}

		return true;
	}

	@SuppressWarnings("WeakerAccess")
	//Проверка кода ответа на отсутствие прав доступа
	public boolean isUnauthorizedCode(int code)
    {
		// 401 and 403 both count as missing access rights.
		return (code == HTTP_UNAUTHORIZED) || (code == HTTP_FORBIDDEN);
	}

	//Проверка кода ответа на отсутствие прав доступа
	public boolean isUnauthorized()
	{
		return isUnauthorizedCode(httpCode);
	}

	@SuppressWarnings("WeakerAccess")
	//Проверка кода ответа на успешность выполнения запроса
	public boolean isSuccessCode(int code)
    {
		// Only 2xx counts as success; a redirect such as 302 returns false.
		return (code >= 200) && (code < 300);
    }

	public InputStream openFileStream(String url)
	{
		errorText = null;
		httpCode = 0;
		action = "getFileInputStream";
		this.url = url;
		try
		{
			Response response;
			Request request = new Request.Builder()
					.url(url)
					.build();
			response = client.newCall(request).execute();
			httpCode = response.code();
			if( ! isSuccessCode(httpCode))
			{
				Log2.warn(LOG_TAG, String.format("Ошибка запроса скачивания файла \"%s\" code=%d", url, httpCode));
				response.close();
				return null;
			}
			// On success the response is not closed here; the returned stream is the response
			// body, so the caller must read and close it to release the connection.
			InputStream result = response.body().byteStream();
			return result;
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса скачивания файла \"%s\"", url));
			return null;
		}
	}

	/**
	 * Wraps another RequestBody and reports how many bytes have gone out on each write.
	 */
	public static class ProgressRequestBody extends RequestBody {

		public interface ProgressListener {
			void onProgress(long hasWritten, long totalSize);
		}

		private final RequestBody delegate;
		private final ProgressListener listener;
		private long bytesWritten = 0;

		public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
			this.delegate = delegate;
			this.listener = listener;
		}

		@Override
		public long contentLength() throws IOException {
			return delegate.contentLength();
		}

		@Override
		public MediaType contentType() {
			return delegate.contentType();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// The length comes from the delegate; OkHttp uses -1 when it is unknown, and the
			// listener receives that value as is.
			long length = contentLength();
            // Reset on each call because OkHttp may write the body more than once, for example
            // when resending after an authentication challenge, and progress must restart from
            // zero.
            bytesWritten = 0;
            // counts written bytes and reports progress to the listener
            BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Counted before forwarding, so the listener sees the total including the
                    // current chunk.
                    bytesWritten += byteCount;
                    if(listener != null)
                    {
                        listener.onProgress(bytesWritten, length);
                    }
                    super.write(source, byteCount);
                }
            });

            delegate.writeTo(bufferedSink);
            // The Okio buffer holds data until flushed; without this the last bytes would never
            // reach sink.
            bufferedSink.flush();
        }
    }

	@SuppressWarnings("unused")
	public boolean uploadFile(String resUrl, String fileType, byte[] data)
	{
		errorText = null;
		httpCode = 0;
		action = "loadFile";
		url = resUrl;
		try
		{
			// The listener does nothing, so progress is counted but not shown.
			ProgressRequestBody.ProgressListener listener = new ProgressRequestBody.ProgressListener() {
				@Override
				public void onProgress(long hasWritten, long totalSize) {
				}
			};

			RequestBody body = RequestBody.create(MediaType.parse(fileType),	data);

			Request request = new Request.Builder()
					.url(resUrl)
					.put(new ProgressRequestBody(body, listener))
					.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			response.close();
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса загрузки файла \"%s\"", resUrl));
			return false;
		}

		return true;
	}

	public DirListing listDirectory(String resUrl)
	{
		errorText = null;
		httpCode = 0;
		action = "makeDirListRequest";
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
					.url(resUrl)
					.method("PROPFIND", null)
					.header("DEPTH", "1")
					.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			// The body is parsed whatever the status code; string() also closes the response.
			String content = response.body().string();

			DirListing dirListing = new DirListing(baseUrl);
			dirListing.parse(resUrl, content);
			return dirListing;
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка выполнения запроса содержимого папки \"%s\"", resUrl));
			return null;
		}

	}

	public DirListing getResourceInfo(String resUrl)
	{
		errorText = null;
		action = "makeSingleResInfoRequest";
		httpCode = 0;
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
					.url(resUrl)
					.method("PROPFIND", null)
					.header("DEPTH", "0")
					.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			if(httpCode == 404)
			{
				// On 404 the message guesses folder or file from the URL: a trailing slash or
				// backslash means folder; otherwise a '.' that is present and not last means file.
				// E.g. "a/b.txt" is a file, "a/b" and "a/b." are folders, and "a.d/b" counts as a
				// file because lastIndexOf finds the dot in the earlier segment.
				if(resUrl.endsWith("\\") || resUrl.endsWith("/"))
					errorText = "Папка не найдена";
				else
				{
					int posExt = resUrl.lastIndexOf(".");
					if((posExt < 0) || (posExt >= resUrl.length() - 1))
						errorText = "Папка не найдена";
					else
						errorText = "Файл не найден";
				}
			}

			// A listing is still parsed and returned after a 404; errorText stays set, so
			// getErrorMessage reports the not-found text.
			String content = response.body().string();

			DirListing dirListing = new DirListing(baseUrl);
			dirListing.parse(resUrl, content);
			return dirListing;
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка выполнения запроса проверки ресурса \"%s\"", StringUtils.displayUrl(resUrl)));
				// The same folder/file guess then replaces the formatted exception message in
				// errorText.
				if(resUrl.endsWith("\\") || resUrl.endsWith("/"))
					errorText = "Папка не найдена";
				else
				{
					int posExt = resUrl.lastIndexOf(".");
					if((posExt < 0) || (posExt >= resUrl.length() - 1))
						errorText = "Папка не найдена";
					else
						errorText = "Файл не найден";
				}

			return null;
		}
	}

	public boolean moveResource(String resUrl, String destUrl)
	{
		errorText = null;
		httpCode = 0;
		action = "moveResource";
		url = resUrl;
		try
		{
			Request request = new Request.Builder()
					.url(resUrl)
					.method("MOVE", null)
					.header("Destination", destUrl)
					.header("Overwrite", "T")
					.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			response.close();
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса перемещения ресурса \"%s\"", StringUtils.displayUrl(resUrl)));
			return false;
		}

		return true;
	}

	public boolean renameResource(String resUrl, String destUrl)
	{
		errorText = null;
		httpCode = 0;
		action = "renameResource";
		url = resUrl;
		try
		{
			// Sends the same MOVE request as moveResource; only the recorded action and the logged
			// message differ.
			Request request = new Request.Builder()
			.url(resUrl)
			.method("MOVE", null)
			.header("Destination", destUrl)
			.header("Overwrite", "T")
			.build();
			Response response = client.newCall(request).execute();
			httpCode = response.code();
			response.close();
			if( ! isSuccessCode(httpCode))
			{
				return false;
			}
		} catch(Exception e)
		{
			Log2.logException(e);
			Log2.warn(LOG_TAG, errorText = String.format("Ошибка запроса переименования ресурса \"%s\"", StringUtils.displayUrl(resUrl)));
			return false;
		}

		return true;
	}

	public String getErrorMessage()
	{
		// isOk lets the finally block log action, url, error and code only when a message is
		// returned, after the return value is already chosen.
		boolean isOk = true;
		try
		{
			if (errorText == null)
			{
				// No errorText and a 2xx code means the last call succeeded; a code of 0 means no
				// reply was recorded and yields the generic message.
				if (isSuccessCode(httpCode))
					return null;

				isOk = false;
				return "Неправильный код ответа";
			}

			isOk = false;
			return errorText;
		} finally
		{
			if ( ! isOk)
				Log2.warn(LOG_TAG, String.format("action=\"%s\" url=\"%s\" error=\"%s\" code=%d",
						StringUtils.valueOrDefault(action, "(null)"),
						StringUtils.valueOrDefault(url, "(null)"),
						StringUtils.valueOrDefault(errorText, "(null)"),
						httpCode));
		}
	}

	public String getBaseUrl() { return baseUrl; }

	/**
	 * One response element of a PROPFIND multistatus; property values are kept as raw strings and
	 * converted by the getters.
	 */
	public static class ResourceInfo
	{
		public String name;

		PathUtils.FilePath pathSet;
		String contentType;
		String creationDate;
		String lastModified;
		String contentLength;
		String status;
		private boolean directory = false;

		DirListing owner;

		public ResourceInfo(DirListing owner)
		{
			this.owner = owner;
			this.pathSet = new PathUtils.FilePath();
		}

		private String decodeName()
		{
			return StringUtils.decodePath(pathSet.getPath());
		}

		private boolean checkDirectory()
		{
			// A resource is a directory when its content type is "httpd/unix-directory" or its
			// href ends with '/'.
			return contentType.equals("httpd/unix-directory") || pathSet.fullPath.endsWith("/");
		}

		public int getContentLength()
		{
			// 0 is the default passed to parseIntOrDefault for a missing or unparsable length.
			return StringUtils.parseIntOrDefault(contentLength, 0);
		}

		public String getCreationDate()
		{
			return StringUtils.valueOrDefault(creationDate, "");
		}

		public String getPath()
		{
			// The path is relative to the owning listing's base URL.
			String relPath = pathSet.getRelativePath(owner.baseSet);
			return relPath;
		}

		public String getLastModified()
		{
			return StringUtils.valueOrDefault(lastModified, "");
		}

		public String getParentPath()
		{
			if(pathSet.hasParent(owner.baseSet))
			{
				PathUtils.FilePath parentSet = new PathUtils.FilePath();
				parentSet.init(pathSet.getParent(owner.baseSet));
				String parentPath = StringUtils.decodePath(parentSet.getPath());
				return parentPath;
			}

			return "";
		}

		public String getResolvedPath()
		{
			// For the listed folder's own entry this returns its parent path, or null when it has
			// no parent within the base, so navigating to it moves up a level; other entries
			// return their own relative path.
			String relPath = pathSet.getRelativePath(owner.baseSet);
			// the listed directory itself resolves to its parent
			if(isDirectory() && pathSet.equals(owner.currentSet))
			{
				if(pathSet.hasParent(owner.baseSet))
					relPath = pathSet.getParent(owner.baseSet);
				else
					relPath = null;
			}

			return relPath;
		}

		public boolean isDirectory() { return directory; }

		/**
		 * Tags are matched with the namespace prefix found by DirListing, e.g. prefix "D" gives
		 * "D:href". Exceptions are swallowed, leaving the remaining fields at whatever they held.
		 */
		public void parse(String xmlns, String responseText)
		{
			try
			{
				String s;
				s = TagParser.getElementText(responseText, String.format("%s:href", xmlns), "");
				pathSet.init(s);

				contentType = TagParser.getElementText(responseText, String.format("%s:getcontenttype", xmlns), "");

				creationDate = TagParser.getElementText(responseText, String.format("%s:creationdate", xmlns), "");
				lastModified = TagParser.getElementText(responseText, String.format("%s:getlastmodified", xmlns), "");

				contentLength = TagParser.getElementText(responseText, String.format("%s:getcontentlength", xmlns), "");
				status = TagParser.getElementText(responseText, String.format("%s:status", xmlns), "");

				// directory and name are derived last because both read href, and directory also
				// reads contentType.
				directory = checkDirectory();
				name = decodeName();
			} catch(Exception e)
			{
			}
		}
	}

	public static class DirListing
	{
		/**
		 * baseSet stays fixed at the base URL; currentSet is reset to each parsed path.
		 */
		PathUtils.FilePath baseSet;
		PathUtils.FilePath currentSet;
		String baseUrl;
		String currentPath;
		String rootPath;
		ArrayList<ResourceInfo> entries;

		public DirListing(String baseUrl)
		{
			this.baseUrl = baseUrl;
			baseSet = new PathUtils.FilePath();
			baseSet.init(baseUrl);

			currentSet = new PathUtils.FilePath();
			currentSet.init(baseUrl);

			rootPath = baseSet.root;

			entries = new ArrayList<>();
		}

		/**
		 * Clears earlier entries, then looks for a tag whose name has ":multistatus" after a
		 * non-empty prefix (pos must be above 0, so an unprefixed tag is skipped). The prefix,
		 * e.g. "D" from "D:multistatus", is reused to find each "D:response" child. Parse errors
		 * are swallowed, so entries read before the failure are kept and still sorted.
		 */
		public void parse(String curPath, String responseText)
		{
			entries.clear();

			currentPath = curPath;
			currentSet.init(curPath);
			try
			{
				TagParser parser = new TagParser(responseText);
				while(parser.nextTag())
				{
					String tagName = parser.getTagName();

					if(StringUtils.isNullOrEmpty(tagName))
						continue;

					int pos = tagName.indexOf(":multistatus");
					if(pos > 0)
					{
						String xmlns = tagName.substring(0, pos);

						String responseTag = String.format("%s:response", xmlns);
						String multiContent = parser.readValue();
						TagParser mparser = new TagParser(multiContent);
						while(mparser.nextTag())
						{
							String tag = mparser.getTagName();
							if(StringUtils.isNullOrEmpty(tag))
								continue;

							if( ! tag.equals(responseTag))
								continue;
							String content = mparser.readValue();
							ResourceInfo entry = new ResourceInfo(this);

							entry.parse(xmlns, content);
							entries.add(entry);
						}
					}
				}
			} catch(Exception e)
			{
			}

			sortDirectoriesFirst();
		}

		// sorts entries but keeps the first one in place
		public void sortDirectoriesFirst()
		{
			// With fewer than three entries only one item besides the kept first would move, so
			// sorting is skipped.
			if(entries == null || entries.size() < 3)
				return;

			// The first entry is removed after sorting and put back at index 0. ResourceInfo does
			// not override equals, so this removes that same object. E.g. [docs/, b.txt, a/] sorts
			// to [a/, docs/, b.txt] and ends as [docs/, a/, b.txt].
			ResourceInfo first = entries.get(0);
			Collections.sort(entries, new DirectoryFirstComparator());

			entries.remove(first);
			entries.add(0, first);
		}

		public static final class DirectoryFirstComparator
				implements Comparator<ResourceInfo> {
			@Override
			public int compare(ResourceInfo a, ResourceInfo b) {

				if( (a==null) && (b==null))
					return 0;

				if (b==null)
					return -1;

				if(a==null)
					return 1;

				// Directories sort before files; within each group names compare by their decoded
				// path, and null entries go last.
				if (a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;

				return a.decodeName().compareTo(b.decodeName());
			}
		}
	}

	/**
	 * Tag passed to Log2.warn for every message this class logs.
	 */
	static final String LOG_TAG = "WEBDAVCL";
}
