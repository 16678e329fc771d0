/*
 * Saves a report of every uncaught exception and then passes the exception to the handler that was
 * installed before this one.
 */
package app.ui;

import android.content.Context;

// Перехватчик неперехваченных исключений: сохраняет отчёт и передаёт
// исключение прежнему обработчику.
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Context context) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String msg = ex == null ? "null throwable" : ex.toString();
		// A failure while appending the stack trace is swallowed, so the crash is still saved with
		// the exception text alone.
		try {
			if (ex != null)
				msg += Log2.getStackTrace(ex);
		} catch (Exception ignored) {
		}
		Log2.saveCrash(context, msg);
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
