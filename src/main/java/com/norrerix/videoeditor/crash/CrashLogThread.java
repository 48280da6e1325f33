/*
 * Builds a crash report from the failed thread's name, the exception message and the full stack
 * trace, and logs it under the tag VideoEditor. It then acts on the thread name: main starts
 * CrashKillThread, names starting with AdWorker log a short line, and any other name logs a
 * generic line.
 */
package com.norrerix.videoeditor.crash;

import android.os.Looper;
import android.util.Log;

final class CrashLogThread extends Thread {
	final CrashHandler crashHandler;
	final Thread thread;
	final Throwable throwable;

	CrashLogThread(CrashHandler crashHandler, Thread thread, Throwable throwable) {
		this.crashHandler = crashHandler;
		this.thread = thread;
		this.throwable = throwable;
	}

	@Override
	public final void run() {
		// Together with Looper.loop at the end, this keeps the thread running a message loop after
		// the report is logged instead of letting it finish.
		Looper.prepare();
		StringBuilder report = new StringBuilder();
		report.append("At thread:").append(this.thread.getName()).append("\n");
		report.append("Exception cause:").append(this.throwable.getMessage());
		report.append("\nStack callback trace: \n");
		report.append(Log.getStackTraceString(this.throwable));
		Log.e("VideoEditor", report.toString());

		if (this.thread.getName().equals("main"))
			new CrashKillThread(this.crashHandler, this.thread).start();
		else if (this.thread.getName().startsWith("AdWorker"))
			Log.i("Admob", "Admob Error");
		else
			Log.i("unkown", "Unknow Error");
		Looper.loop();
	}
}
