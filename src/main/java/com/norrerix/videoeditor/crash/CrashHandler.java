/*
 * Installs a process-wide handler for uncaught exceptions: init stores the context and registers
 * the singleton, and each uncaught exception is handed to a new CrashLogThread, which logs it and
 * decides whether to end the process.
 */
package com.norrerix.videoeditor.crash;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static CrashHandler INSTANCE = new CrashHandler();
  private Context context;

  public static CrashHandler getInstance() {
    if (INSTANCE == null)
      INSTANCE = new CrashHandler();
    return INSTANCE;
  }

  public final void init(Context context) {
    this.context = context;
    Thread.setDefaultUncaughtExceptionHandler(getInstance());
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
	new CrashLogThread(this, thread, throwable).start();
  }
}
