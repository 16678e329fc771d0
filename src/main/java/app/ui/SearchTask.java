/*
 * Runs a two-phase text search over messages, first scanning the local database and then fetching
 * matches from a server as JSON, and collects hits as GridSpec entries in a shared results list.
 * PhasedSearchTask.run executes exactly one phase per call: local while localDone is false,
 * otherwise remote while remoteDone is false. After each phase notifyProgress posts message 15233
 * to the handler and resubmits the task to TaskScheduler until both phases are done or a phase has
 * failed. The two subclasses schedule themselves from their constructors. All phases share
 * results, seen, result and the cancelled counter, and the remote phase merges into the local
 * results, sorting and removing duplicates.
 */
package app.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts.Element;
import app.db.Database;
import app.db.QueryBuilder;
import app.io.StringUtils;
import app.job.AppLog.ElementId.CacheStore;
import app.job.AppLog.GridSpec;
import app.job.ProtocolUtils;

/** поисковые задачи
* задача состоит из двух частей: локальный поиск и удалённый
* результат возвращается в виде ArrayList<GridSpec>
* задача переходит в новое состояние (локальный или удалённый поиск) после завершения предыдущей фазы
* задача поддерживает отмену
* ищет в формате нечувствительном к регистру (.toLowerCase())
*/
public abstract class SearchTask implements Runnable
{
	/**
	 * Counts constructed tasks of every subclass; each constructor increments it, nothing here
	 * decrements it, and its current value travels as arg1 of every progress message.
	 */
	protected static int instances;
	protected String query;
	/**
	 * Stays 0 while no phase has failed; run sets -1 when the local phase returns -1 and -2 when
	 * the remote phase does, and any nonzero value stops resubmission in notifyProgress.
	 */
	public int result = 0;

	Handler handler;
	public ArrayList<GridSpec> results = new ArrayList<GridSpec>();

	/**
	 * Holds the server id and message number pair of every hit, filled directly by local scans and
	 * by merging the remote phase's cache.
	 */
	public CacheStore seen = new CacheStore();
   /**
    * Volatile so a cancel() made on another thread is seen by the worker; any positive value
    * counts as cancelled and is checked before each phase and on every cursor row.
    */
   public volatile int cancelled = 0;

	public SearchTask(final String query, Handler parent)
	{
      instances++;
      result = 0;
		this.query = query;
		this.handler = parent;
      seen.clear();
      results.clear();
	}

   public void cancel()
   {
      // Incremented rather than set, so repeated cancels keep the value positive.
      cancelled++;
      TaskScheduler.remove(this);
   }


	/** передача данных из задачи обратно в тред GUI через хендлер
	 * */
	protected void postMessage(int what, int arg1, int arg2, Object object)
	{
		// Without a handler, progress messages are silently dropped.
		if (handler == null) return;
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = object;
		handler.sendMessage(message);
	}

   /**
    * Поиск сообщений на форуме
    */
   public static class ForumSearchTask extends PhasedSearchTask
	{
		private String url;
		protected Element forum;

		public ForumSearchTask(
			final Element forum
			,final String query
			,final String url
			,Handler parent
		)
		{
			super(query, parent);
			this.forum = forum;
			this.url = url;
			// Schedules itself with 100 as the argument, so the task can start before the caller
			// holds the reference; MessageSearchTask passes 10.
			TaskScheduler.schedule(this, 100);
		}

		@Override
      public int searchLocal()
		{
			// Each failed guard returns -1, which run turns into result -1; notifyProgress then
			// stops resubmitting, so the remote phase never runs.
			if (cancelled > 0) return -1;
			if (forum == null) return -1;
			if (query == null) return -1;
			if (query.length() == 0) return -1;
			if (handler == null) return -1;
			// Both query and column text are lowercased, so matching is a case-insensitive
			// substring test: query "Hello" matches a subject "say hello there".
			String upper = query.toLowerCase();
			Cursor cursor = null;
	      // Restricts rows to this forum and catalog with MSG_STATUS 0, newest modification first.
	      QueryBuilder builder = new QueryBuilder("FORUM_MESSAGES");
	      builder.where.put("FORUM_ID", forum.getId());
	      builder.where.put("FORUM_CAT_ID", forum.getCatalogId());
	      builder.where.put("MSG_STATUS", 0);
	      builder.setOrderBy("MSG_DATE_MOD DESC");
	      try
			{
	      	cursor = Database.query(builder.buildSelect("*"));
	      	// An empty or null cursor skips the loop, and the phase still returns 1.
	      	if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
	      	{
		         do
		         {
						// Returning here still closes the cursor through the finally block.
						if (cancelled > 0) return -1;
		            boolean matched = false;
						// Columns are read by position from select *, so 14 is compared first and
						// 15 is read only when 14 did not match; a change in table layout shifts
						// these indexes.
						String subject = cursor.getString(14);
		            if (subject != null)
		            {
		            	if (subject.toLowerCase().contains(upper)) matched = true;
		            }
		            if (!matched)
		            {
		            	String body = cursor.getString(15);
				          if (body != null)
				          {
				          	if (body.toLowerCase().contains(upper)) matched = true;
				          }
		            }
		            if (matched)
		            {
	                // получим номер сообщения и серверид
	                int serverId = cursor.getInt(0);
	                int msgNo = cursor.getInt(1);
	               	if (seen == null) seen = new CacheStore();
								seen.add(serverId, msgNo);
								// Добавим найденное сообщение в кандидаты к результату
	                results.add(new GridSpec(serverId, msgNo, cursor.getInt(10)));
	             }
		         }
		         while (cursor.moveToNext());
		       }
				} finally
				{
					if (cursor != null) cursor.close();
				}
				// Returns 1 even when nothing matched, because any value other than 0 makes run
				// report progress.
				return 1;
		}

      @Override
		public int searchRemote()
		{
			if (cancelled > 0) return -1;
			if (url == null) return -1;
			if (url.length() == 0) return -1;
			String serverResponse = "";
			try
			{
				URL urlParsed = new URL(url);
				// A plain GET with caching disabled.
				HttpURLConnection client = (HttpURLConnection)urlParsed.openConnection();
				UserAgentHelper.applyUserAgent(client);
				client.setRequestMethod("GET");
				client.setRequestProperty("charset", "utf-8");
				client.setUseCaches(false);
				final int responseCode = client.getResponseCode();
				// A non-200 status is logged, the connection closed, and -1 returned, which run
				// records as result -2.
				if (responseCode != 200)
				{
					Log2.warn(
						"FORUMSEARCH"
						,String.format(
							"responseCode error=%s ulr=%s"
							,"Неправильный код ответа = " + String.valueOf(responseCode)
							,url
						)
					);
					Log2.closeConnection(client);
					return -1;
				}
				// The body is read fully into a string, which is also kept for the log messages in
				// the catch block.
				serverResponse = StringUtils.readToString(client.getInputStream());
            // разбираем serverid&msgno
            ArrayList<GridSpec> parsed = new ArrayList<GridSpec>();
            // Collects the same pairs as parsed, so seen and results stay in step after merging.
            CacheStore cache = new CacheStore();

            JSONObject json = new JSONObject(serverResponse);
            // A non-empty "error" field is only logged; empty lists are still merged and the phase
            // returns 1.
            String error = NewsParser.optString(json, "error", "");
            if (error.length() == 0)
            {
               JSONArray jdata = NewsParser.optJsonArray(json, "data", null);
               if (jdata == null)
               {
                  // нет data полезных записей
                  Log2.warn("FORUMSEARCH", String.format("no data in json url=%s json=%s", url, serverResponse));
                  return -1;
               }
               else
               {
                  for (int i = 0; i < jdata.length(); i++)
                  {
							Object raw = jdata.get(i);
							// Array entries that are not JSON objects are skipped.
							if (raw instanceof JSONObject == false) continue;
							final JSONObject chunk = (JSONObject)raw;
							// Missing fields default to -1 and any negative field drops the entry:
							// {"serverid":5,"msgno":2} has no timerecv, so it is skipped.
							int serverid = NewsParser.optInt(chunk, "serverid", -1);
							int msgno = NewsParser.optInt(chunk, "msgno", -1);
                     int timerecv = NewsParser.optInt(chunk, "timerecv", -1);
                     // ищем serverid&msgno
	                  if (serverid < 0 || msgno < 0 || timerecv < 0)
	                  {
	                     // плохие данные, пропускаем
	                  }
	                  else
	                  {
								// добавим найденное в результаты
	                  	parsed.add(new GridSpec(serverid, msgno, timerecv));
	                  	cache.add(serverid, msgno);
	                  }
	               }
               }
               if (parsed.size() == 0)
               {
                  // ничего не найденно
                  Log2.info("FORUMSEARCH", String.format("data is empty json url=%s json=%s", url, serverResponse));
               }
            }
            else
            {
               // передана ошибка от сервера
               Log2.info("FORUMSEARCH", String.format("error in json=%s url=%s jsontext=%s", error, url, serverResponse));
            }
            // Runs even when parsed is empty, which still re-sorts and removes duplicates from the
            // local results.
            mergeResults(parsed, cache);

			} catch (java.lang.Exception e)
			{
				// Any exception (bad URL, I/O, JSON) is logged and swallowed; the method still
				// returns 1, so result stays 0.
				Log2.logException(e);
				Log2.error("FORUMSEARCH", String.format("except url=%s server_response=%s", url, serverResponse),  e);
			}
			return 1;
		}
	}

   /**
    * Поиск по сообщениям пользователя - возвращает объекты GridSpec
    */
	public static class MessageSearchTask extends PhasedSearchTask
	{
		private String url;
		private int userId;
		public MessageSearchTask(
			final int userId
			, final String query
			, final String url
			, Handler parent
		)
		{
			super(query, parent);
			this.userId = userId;
			this.url = url;
			TaskScheduler.schedule(this, 10);
		}

      /** поисковые операции через БД */
		@Override
      public int searchLocal()
		{
			// Matches only the message body, column 6, filtered by user id and the key
			// "MSG_SERSTATUS<" with 3, newest first.
			Cursor cursor = null;
			String upper = query.toLowerCase();
			QueryBuilder builder = new QueryBuilder("MSGS");
			builder.where.put("MSG_USER_ID", userId);
			builder.where.put("MSG_SERSTATUS<", 3);
			builder.setOrderBy("MSG_DATE DESC");
			try
			{
				cursor = Database.query(builder.buildSelect("*"));
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				{
					do
					{
						if (cancelled > 0) return -1;
						// если совпадение произойдёт хотя бы раз в теле то нужно добавить сообщение
						boolean matched = false;
						String body = cursor.getString(6);
						if (body != null)
						{
							if (body.toLowerCase().contains(upper)) matched = true;
						}
						if (matched)
						{
							// получим номер сообщения
							int serverId = cursor.getInt(0);
							int msgNo = cursor.getInt(1);
							if (seen == null) seen = new CacheStore();
							seen.add(serverId, msgNo);
							// Добавим найденное сообщение в кандидаты к результату
							int timeRecv = cursor.getInt(5);
							results.add(new GridSpec(serverId, msgNo, timeRecv));
						}
					}
					while (cursor.moveToNext());
				}
			} finally
			{
				if (cursor != null) cursor.close();
			}
			return 1;
		}
      @Override
		public int searchRemote()
		{
			// Same guards and return codes as the forum remote phase.
			if (cancelled > 0) return -1;
			if (url == null) return -1;
			if (url.length() == 0) return -1;
			String serverResponse = "";
			try
			{
				URL urlParsed = new URL(url);
				HttpURLConnection client = (HttpURLConnection)urlParsed.openConnection();
				UserAgentHelper.applyUserAgent(client);
				client.setRequestMethod("GET");
				client.setRequestProperty("charset", "utf-8");
				client.setUseCaches (false);
				final int responseCode = client.getResponseCode ();
				if (responseCode != 200)
				{
					Log2.warn(
						"MSGSEARCH"
						,String.format(
							"responseCode error=%s url=%s"
							,"Неправильный код ответа = " + String.valueOf(responseCode)
							,url
						)
					);
					Log2.closeConnection(client);
					return -1;
				}
				serverResponse = StringUtils.readToString(client.getInputStream());
            // разбираем serverid&msgno
            ArrayList<GridSpec> parsed = new ArrayList<GridSpec>();
            CacheStore cache = new CacheStore();

            JSONObject json = new JSONObject(serverResponse);
            String error = NewsParser.optString(json, "error", "");
            if (error.length() == 0)
            {
               JSONArray jdata = NewsParser.optJsonArray(json, "data", null);
               if (jdata == null)
               {
                  // нет полезной data
                  Log2.warn("MSGSEARCH", String.format("no data in json url=%s json=%s", url, serverResponse));
                  return -1;
               }
               else
               {
                  for (int i = 0; i < jdata.length(); i++)
                  {
							Object raw = jdata.get(i);
							if (raw instanceof JSONObject == false) continue;
							final JSONObject chunk = (JSONObject)raw;
							int serverid = NewsParser.optInt(chunk, "serverid", -1);
							int msgno = NewsParser.optInt(chunk, "msgno", -1);
                     int timerecv = NewsParser.optInt(chunk, "timerecv", -1);
                     // ищем serverid&msgno
	                  if (serverid < 0 || msgno < 0 || timerecv < 0)
	                  {
	                     // плохие данные, пропускаем
	                  }
	                  else
	                  {
								// добавим найденное в результаты
	                  	parsed.add(new GridSpec(serverid, msgno, timerecv));
	                  	cache.add(serverid, msgno);
	                  }
	               }
               }
               if (parsed.size() == 0)
               {
                  // ничего не найденно
                  Log2.info("MSGSEARCH", String.format("data is empty json url=%s json=%s", url, serverResponse));
               }
            }
            else
            {
               // передана ошибка от сервера
               Log2.info("MSGSEARCH", String.format("error in json=%s url=%s jsontext=%s", error, url, serverResponse));
            }
            // Same merge as the forum search: it combines the remote hits with the local ones and
            // re-sorts them.
            mergeResults(parsed, cache);

			} catch (java.lang.Exception e)
			{
				Log2.logException(e);
				Log2.error("MSGSEARCH", String.format("except url=%s server_response=%s", url, serverResponse),  e);
			}
			return 1;
		}
	}

   /**
    * Holds the two-phase state machine driven by run and notifyProgress; subclasses supply
    * searchLocal and searchRemote.
    */
   public static class PhasedSearchTask extends SearchTask
   {
      public PhasedSearchTask(String query, Handler parent)
      {
         super(query, parent);
      }

      /**
       * Each flag is set before its phase runs, so a phase is never repeated, even when it fails
       * or throws.
       */
      public boolean localDone = false;
	   public boolean remoteDone = false;

      /**
       * Returns without changes if either argument is null; otherwise it adds the cache to seen
       * and the entries to results under the task's lock.
       */
      protected void mergeResults(final ArrayList<GridSpec> parsed, final CacheStore cache)
		{
			if (parsed == null) return;
			if (cache == null) return;
			synchronized (this)
			{
				// копируем сначала данные кеша
				this.seen.addAll(cache);
				// а потом данные grid
				this.results.addAll(parsed);

				//сортируем по времени в обратном порядке
	         Collections.sort(results, new Comparator<GridSpec>()
	         {
	            // null-элементы уходят в конец списка
	            @Override
					public int compare(GridSpec g1, GridSpec g2)
	            {
	               // Null entries sort to the end.
	               if (g1 == null && g2 == null) return 0;
	               if (g2 == null) return -1;
	               if (g1 == null) return 1;
	               // Compares date and then secondaryId, and negates the result, so the order is
	               // descending: dates 5 and 9 put 9 first.
	               int c = ProtocolUtils.compare(g1.date, g2.date);
	               if (c == 0) c = ProtocolUtils.compare(g1.secondaryId, g2.secondaryId);
	               return -c;
	            }
	         });

	         // убираем повторяющиеся соседние значения; после удаления сравнение начинается заново
	         Iterator<GridSpec> iterator = results.iterator();
	         GridSpec last = null;
	         while (iterator.hasNext())
	         {
	            GridSpec chunk = iterator.next();
	            // начиная со второго, потому что проверяем предыдущий
	            if (last != null)
	            {
	               if (last.equals(chunk))
	               {
	                  iterator.remove();
	                  // Clearing last means the next entry is not compared with the kept one:
	                  // A,A,A keeps the first, removes the second and keeps the third, giving A,A.
	                  last = null;
	                  continue;
	               }
	            }
	            last = chunk;
	         }
			}
	   }

		/**
		 * Posts 15233 with the instance count, the phase number (1 local, 2 remote) and the task
		 * itself; after phase 2 both flags are true, so no resubmission follows.
		 */
		protected void notifyProgress(int phase)
	   {
			if (cancelled > 0) return;
			this.postMessage(15233, SearchTask.instances, phase, this);
	      // не завершили же
	      if (result == 0 && (localDone == false || remoteDone == false))
	      {
	         TaskScheduler.submit(this);
	      }
	   }

	   /**
	    * Both base phases throw a NullPointerException, so every subclass must override them.
	    */
	   protected int searchLocal()
	   {
	   	throw null;
	   }
	   protected int searchRemote()
	   {
	   	throw null;
	   }

	   @Override
	   public void run()
		{
			// These early returns send no message, so the handler is never told that the task
			// stopped.
			if (cancelled > 0) return;
			if (StringUtils.isEmpty(this.query)) return;
			if (handler == null) return;
			if (localDone == false)
			{
				localDone = true;
				int progressProc = searchLocal();
				if (progressProc == -1) result = -1;
				// A phase returning 0 gets no notification and no resubmission, so the task stops
				// silently; both -1 and 1 notify.
				if (progressProc != 0) notifyProgress(1);
			}
			else
			if (remoteDone == false)
			{
				remoteDone = true;
				int remoteProc = searchRemote();
				if (remoteProc == -1) result = -2;
				if (remoteProc != 0) notifyProgress(2);
			}
		}
	}
}
