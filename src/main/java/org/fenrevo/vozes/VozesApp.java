package org.fenrevo.vozes;

import android.app.Application;

/** Turns on field diagnostics and routes uncaught crashes into the same log. */
public class VozesApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialized before the handler is installed, because the handler writes through Diag.
		Diag.init(this);
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// the handler always chains to the previous one: a diagnosis layer
		// must never swallow the crash it reports
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Device details go in before the stack trace, so the crash entry carries its
				// context.
				Diag.write(Diag.deviceInfo());
				Diag.error("thread " + t.getName(), e);
				if (previous != null)
					previous.uncaughtException(t, e);
			}
		});
	}
}
