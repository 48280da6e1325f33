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

  public final void init(Context paramContext) {
    this.context = paramContext;
    // Replaces the process-wide default handler, so uncaught exceptions from every thread land
    // here.
    Thread.setDefaultUncaughtExceptionHandler(getInstance());
  }

  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable) {
	// Handling runs on a fresh thread, not on the one that threw.
	new CrashLogThread(this, paramThread, paramThrowable).start();
  }
}
