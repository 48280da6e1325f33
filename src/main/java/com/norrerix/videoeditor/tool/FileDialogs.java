/*
 * Builds the action dialogs for one audio, picture or video file. A transparent Dialog lists
 * labels from a string array through ShareAdapter. Each tapped position starts a viewer intent,
 * sharing, deletion, renaming or a details box, and then the list dialog is dismissed. Deletion
 * and renaming report back through the caller's Handler: delete sends what 2 with the list index,
 * and rename, through RenameClickListener, sends what 1 with a map. The rename dialog leaves its
 * EditText in the static renameInput, which RenameClickListener reads when OK is pressed, so only
 * the most recently shown rename input is seen.
 */
package com.norrerix.videoeditor.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.activity.VideoUtils;

import java.io.File;

public final class FileDialogs {

	/**
	 * 文件分享对话框适配器
	 */
	public static final class ShareAdapter extends BaseAdapter {
		/**
		 * One row per element; getCount returns this length, so a null array throws when the list
		 * first asks for its size.
		 */
		private final String[] items;
		private final Context context;

		public ShareAdapter(String[] items, Context context) {
			this.context = context;
			this.items = items;
		}

		@Override
		public final int getCount() {
			return items.length;
		}

		@Override
		public final Object getItem(int i) {
			return items[i];
		}

		@Override
		public final long getItemId(int i) {
			return i;
		}

		/**
		 * Rows are inflated only when no recycled view is offered; the TextView is then cached in
		 * the view's tag so reused rows skip the findViewById lookup.
		 */
		@Override
		public final View getView(int i, View convertView, ViewGroup group) {
			ItemHolder itemHolder;
			if (convertView == null) {
				itemHolder = new ItemHolder();
				convertView = View.inflate(context,
						R.layout.vde_export_share_dialog_item, null);
				itemHolder.label = (TextView) convertView
						.findViewById(R.id.vde_share_item_name);
				convertView.setTag(itemHolder);// 绑定 ViewHolder 到 View上
			} else {
				itemHolder = (ItemHolder) convertView.getTag();// 从convertView获取出ViewHolder
			}
			String item = items[i];
			itemHolder.label.setText(item);
			return convertView;
		}

		final class ItemHolder {
			TextView label;
		}
	}
	
	/**
	 * Shared with RenameClickListener and overwritten by every showRenameDialog call; it is null
	 * until the first rename dialog is shown.
	 */
	static EditText renameInput = null;

	/**
	 * 重命名对话框界面
	 * 
	 * @param context
	 * @param path
	 * @param index
	 * @param inHandler
	 */
	static void showRenameDialog(final Context context, final String path,
			final int index, final Handler inHandler) {
		// A path that does not exist returns here with no dialog and no message to the user.
		final File file = new File(path);
		// 判断文件是否存在
		if (!file.exists()) {
			return;
		}
		// 创建文件重命名对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.vde_rename));
		View renameView = LayoutInflater.from(context).inflate(
				R.layout.vde_dialog_rename_view, null);
		builder.setView(renameView);
		// 获取文件重命名输入框
		renameInput = (EditText) renameView.findViewById(R.id.vde_fileNameTv);
		// 重命名输入框获取焦点
		renameInput.setFocusable(true);
		// 初始化文件重命名对话框中的输入为原文件名
		renameInput.setText(VideoUtils.getFileName(path));
		// The listener reads renameInput only when OK is tapped, so the text it uses is whatever
		// the user typed, not this starting value.
		builder.setPositiveButton(R.string.vde_sure,
				new RenameClickListener(file, path, index, inHandler, context));
		builder.setNegativeButton(R.string.vde_cancel, null);
		builder.create();
		builder.show();
	}

	/**
	 * 音频文件分享对话框
	 * 
	 * @param context
	 * @param path
	 * @param inHandler
	 * @param index
	 */
	public static void showAudioShare(final Context context, final String path,
			final Handler inHandler, final int index) {
		// 创建分享选择对话框
		final Dialog dialog = new Dialog(context, R.style.Transparent);
		// The dialog is shown before its window gets the content view, so the layout must contain
		// vde_export_share_listview or the next line returns null.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.vde_export_share_dialog);
		ListView listView = (ListView) window.findViewById(R.id.vde_export_share_listview);
		// 适配器
		ShareAdapter adapter = new ShareAdapter(context.getResources()
				.getStringArray(R.array.vde_audio_dialog_message), context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Positions follow the order of R.array.vde_audio_dialog_message: 0 views, 2
				// deletes, 3 renames and 4 shows details; any other position, 1 included, only
				// dismisses.
				switch (position) {
				// 播放
				case 0:
					intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.parse("file://" + path), "audio/*");
					context.startActivity(intent);
					break;
				case 2:
					confirmDelete(path, context, index, inHandler);
					break;
				case 3:
					showRenameDialog(context, path, index, inHandler);
					break;
				case 4:
					showDetails(context, path);
				default:
					break;
				}
				// Runs after every tap; the delete, rename and details dialogs opened above are
				// separate dialogs and stay open.
				dialog.dismiss();
			}

		});
	}
	
	/**
	 * 图片文件分享对话框
	 * @param context
	 * @param path
	 * @param inHandler
	 * @param index
	 */
	public static void showPictureShare(final Context context,
			final String path, final Handler inHandler, final int index) {
		// 创建分享选择对话框
		final Dialog dialog = new Dialog(context, R.style.Transparent);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.vde_export_share_dialog);
		ListView listView = (ListView) window.findViewById(R.id.vde_export_share_listview);
		// 适配器
		ShareAdapter adapter = new ShareAdapter(context.getResources()
				.getStringArray(R.array.vde_picture_dialog_message), context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				switch (position) {
				// 放大查看
				case 0:
					intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.parse("file://" + path), "image/*");
					context.startActivity(intent);
					break;
				case 2:
					confirmDelete(path, context, index, inHandler);
					break;
				case 3:
					showRenameDialog(context, path, index, inHandler);
					break;
				case 4:
					showDetails(context, path);
				default:
					break;
				}
				dialog.dismiss();
			}

		});
	}

	// 视频文件分享对话框
	public static void showVideoShare(final Context context,
			final String path, final Handler inHandler, final int index,
			final Activity activity) {
		// 创建分享选择对话框
		final Dialog dialog = new Dialog(context, R.style.Transparent);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.vde_export_share_dialog);
		ListView listView = (ListView) window.findViewById(R.id.vde_export_share_listview);
		// 适配器
		ShareAdapter adapter = new ShareAdapter(context.getResources()
				.getStringArray(R.array.vde_video_dialog_message1), context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				// Unlike the audio and picture dialogs, position 1 is handled here and shares the
				// file through VideoUtils.shareVideo.
				switch (position) {
				// 播放
				case 0:
					intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.parse("file://" + path),
							"video/*");
					context.startActivity(intent);
					// Logs the URI handed to the viewer at error level under the VideoEditor tag.
					Log.e("VideoEditor", "Broadcast=" + "file://" + path);
					break;
				// 分享
				case 1:
					VideoUtils.shareVideo(path, activity);
					break;
				// 删除
				case 2:
					confirmDelete(path, context, index, inHandler);
					break;
				// 重命名
				case 3:
					showRenameDialog(context, path, index, inHandler);
					break;
				// 文件信息
				case 4:
					showDetails(context, path);
				default:
					break;
				}
				dialog.dismiss();
			}

		});
	}

	// 文件删除对话框
	public static void confirmDelete(final String path, final Context context,
			final int index, final Handler inHandler) {
		File file = new File(path);
		// File.canWrite is false for a missing file as well, so a path that is gone gets the
		// no-write toast rather than the dialog.
		if (file.canWrite()) {
			AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(
					context);
			deleteConfirmDialog.setTitle(R.string.vde_sure_delete);
			deleteConfirmDialog.setMessage(R.string.vde_sure_delete_file);
			deleteConfirmDialog.setPositiveButton(R.string.vde_sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The delete runs on a new thread so the dialog's click returns at
							// once; the Handler delivers the result on its own looper thread.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									// Existence is checked again here because the file can
									// disappear between the first check and the tap on OK; if
									// delete fails, nothing is sent.
									File file = new File(path);
									// 判断文件是否存在
									if (file.exists() && file.delete()) {
										// Sent only once the file is deleted. The list index goes
										// in obj.
										Message msg = new Message();
										msg.what = 2;
										msg.obj = index;
										inHandler.sendMessage(msg);
									}

								}
							});
							thread.start(); // 需要时间
						}
					});
			deleteConfirmDialog.setNegativeButton(R.string.vde_cancel, null);
			deleteConfirmDialog.create();
			deleteConfirmDialog.show();

		} else {
			Toast.makeText(context, R.string.vde_no_write, Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 文件信息对话框
	public static void showDetails(Context context, String path) {
		AlertDialog.Builder detailDialog = new AlertDialog.Builder(context);
		detailDialog.setTitle(R.string.vde_detail);
		// 创建文件信息
		StringBuffer detailedInformation = new StringBuffer();
		// The message is the file-name label plus the name, a newline, then the path label plus
		// the full path.
		detailedInformation.append(context.getString(R.string.vde_file_name));
		String fileName = VideoUtils.getFileName(path);
		detailedInformation.append(fileName + "\n");
		detailedInformation.append(context.getString(R.string.vde_file_path));
		detailedInformation.append(path + "\n");
		detailDialog.setMessage(detailedInformation);
		detailDialog.setNegativeButton(R.string.vde_sure, null);
		detailDialog.show();
	}
}
