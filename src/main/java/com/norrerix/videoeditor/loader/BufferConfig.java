/*
 * Holds package-wide static state: a 2048-byte shared buffer, a read position, a -1 no-index
 * marker and a result callback type.
 */
package com.norrerix.videoeditor.loader;

/**
 * 公共缓冲器
 * 
 * @ClassName: BufferConfig
 */
public final class BufferConfig {
	/**
	 * buffer size: 2048(2k)
	 */
	static int BUFFER_SIZE = 2 * 1024;

	static byte[] buffer = new byte[BUFFER_SIZE];
	static int position = 0;
	static int NO_INDEX = -1;

	public static interface ResultCallback {
		/**
		 * 回调结果
		 */
		void onResult(Object result);
	}

}
