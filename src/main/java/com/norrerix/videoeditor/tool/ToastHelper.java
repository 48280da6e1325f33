/*
 * Shows a long toast with a custom layout through one lazily built Toast kept in static fields, so
 * repeated calls reuse the same Toast and TextView. Null content returns without showing anything.
 */
package com.norrerix.videoeditor.tool;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.util.Timer;
import java.util.TimerTask;

public final class ToastHelper {

	private static Toast toast = null;
	private static TextView toastText = null;
	private static int duration = 0;
	public static String message = null;
	private static int counter = 0;
	private static final byte[] lock = new byte[0];
	private static Timer timer = null;
	private static TimerTask timerTask = null;

	/**
	 * 显示Toast
	 * 
	 * @param content
	 */
	public static void showToast(String content) {
		if (content == null) {
			return;
		}
		// Built once from the application instance, so the Toast is tied to the application rather
		// than to any activity.
		if (toast == null) {
			// 获取LayoutInflater对象
			LayoutInflater inflater = LayoutInflater
					.from(VideoEditorApplication.getInstance());
			// 由layout文件创建一个View对象
			View layout = inflater.inflate(R.layout.vde_layout_toast_style,
					null);

			// 实例化TextView对象
			toastText = (TextView) layout.findViewById(R.id.vde_tv_toast_content);

			toast = new Toast(VideoEditorApplication.getInstance());
			toast.setView(layout);
		}
		// 设置文字

		toastText.setText(content);
		// Every call shows for Toast.LENGTH_LONG; the caller cannot pick the duration.
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
