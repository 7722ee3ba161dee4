package pl.bravilor.phonetracker.unhandledexception;

import org.apache.log4j.Logger;

/**
 * Logs an uncaught exception with its stack trace, then hands it to the handler that was the
 * default before this one, so the app still ends as it would have.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Logger log = Logger.getLogger(CustomUncaughtExceptionHandler.class);

	public CustomUncaughtExceptionHandler() {
		// Read at construction, so this must be built before it is made the default; otherwise it
		// would hand exceptions on to itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		log.error("Uncaught exception in thread " + thread.getName(), ex);
		// When no handler was set before, the exception ends here after it is logged.
		if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
	}
}
