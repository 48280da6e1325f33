package com.norrerix.videoeditor.crash;

import android.os.Looper;
import android.util.Log;

final class CrashLogThread extends Thread {
	final CrashHandler crashHandler;
	final Thread thread;
	final Throwable throwable;

	CrashLogThread(CrashHandler crashHandler2, Thread thread2, Throwable throwable) {
		this.crashHandler = crashHandler2;
		this.thread = thread2;
		this.throwable = throwable;
	}

	@Override
	public final void run() {
		// Gives this thread a Looper. The loop() at the end blocks, so this thread does not
		// finish.
		Looper.prepare();
		StringBuilder localStringBuilder = new StringBuilder();
		localStringBuilder.append("At thread:").append(this.thread.getName()).append("\n");
		localStringBuilder.append("Exception cause:").append(this.throwable.getMessage());
		localStringBuilder.append("\nStack callback trace: \n");
		localStringBuilder.append(Log.getStackTraceString(this.throwable));
		Log.e("VideoEditor", localStringBuilder.toString());

		// Only a crash on the main thread schedules the process kill. Other threads' crashes are
		// only logged.
		if (this.thread.getName().equals("main"))
			new CrashKillThread(this.crashHandler, this.thread).start();
		else if (this.thread.getName().startsWith("AdWorker"))
			Log.i("Admob", "Admob Error");
		else
			Log.i("unkown", "Unknow Error");
		Looper.loop();
	}
}
