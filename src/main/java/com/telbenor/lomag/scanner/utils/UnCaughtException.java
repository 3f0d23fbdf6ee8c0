package com.telbenor.lomag.scanner.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs a crash with the screen it happened on, then hands it to the handler that was the default
 * before the first of these was installed, so the platform still ends the process.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {
	private static Thread.UncaughtExceptionHandler previousHandler;
	private final Context context;

	public UnCaughtException(Context context) {
		this.context = context;
		if (previousHandler == null) {
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			if (!(current instanceof UnCaughtException)) {
				previousHandler = current;
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("LoMagScannerApp", "uncaught exception in " + context.getClass().getName(), ex);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
