/*
 * Started by CrashLogThread only after a crash on the thread named main; it waits three seconds,
 * then kills the current process and calls exit with status 1.
 */
package com.norrerix.videoeditor.crash;

import android.os.Looper;

final class CrashKillThread extends Thread {
  final CrashHandler crashHandler;
  final Thread thread;

  CrashKillThread(CrashHandler crashHandler, Thread thread) {
    this.crashHandler = crashHandler;
    this.thread = thread;
  }

  @Override
  public final void run() {
    try {
    	sleep(3000L);
    	android.os.Process.killProcess(android.os.Process.myPid());
    	System.exit(1);
		Looper.loop();
    } catch (InterruptedException e ) {
      e.printStackTrace();
    }
  }
}
