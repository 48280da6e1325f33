/*
 * Handles OK in the rename dialog. It reads the new name from FileDialogs.renameInput and builds a
 * path in the same folder that keeps the original extension. It then renames the file and on
 * success sends the Handler what 1 with a map of index, typed name and new path. Every failing
 * case shows a toast instead and sends nothing.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;

import java.io.File;
import java.util.HashMap;

final class RenameClickListener implements DialogInterface.OnClickListener {
    final File file;
    final String path;
    final int index;
    final Handler handler;
    final Context context;
    
    RenameClickListener(File file, String path, int index, Handler handler, Context context) {
        this.file = file;
        this.path = path;
        this.index = index;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
         File newFile;
         if (file.canWrite()) {// 输入框不能为空
             // The emptiness check trims, but the lines below use the untrimmed text, so " trip"
             // keeps its leading space.
             if (!FileDialogs.renameInput.getText().toString().trim().equals("")) {
                 // 得到文件路径
                 String folder = path.substring(0, path.lastIndexOf("/") + 1);
                 // For "/sd/v/clip.mp4", the folder is "/sd/v/" and the extension ".mp4"; typing
                 // "trip" gives "/sd/v/trip.mp4", and typing "trip.mp4" is used as is. A path
                 // without a dot makes lastIndexOf return -1, and this substring throws.
                 String extension = path.substring(path.lastIndexOf("."));
                 String newPath;
                 if (FileDialogs.renameInput.getText().toString().endsWith(extension)) {
                     newPath = folder
                             + FileDialogs.renameInput.getText().toString();
                 } else {
                     newPath = folder
                             + FileDialogs.renameInput.getText().toString() + extension;
                 }
                 // Keeping the current name is allowed, because the new file then equals the
                 // original.
                 newFile = new File(newPath);
                 // Another file of the new name is kept, and the rename fails. On failure the
                 // Handler gets no message.
                 if ((newFile.equals(this.file) || !newFile.exists()) && this.file.renameTo(newFile)) {
                     // The map holds the raw typed name, which can lack the extension that newPath
                     // has.
                     String name = FileDialogs.renameInput.getText().toString();
                     Message msg = new Message();
                     msg.what = 1;
                     HashMap<String, String> map = new HashMap<String, String>();
                     map.put("index", Integer.toString(this.index));
                     map.put("name", name);
                     map.put("path", newPath);
                     msg.obj = map;
                     this.handler.sendMessage(msg);
                     Toast.makeText(this.context, this.context.getResources().getString(R.string.vde_rename_success) + " " + newPath,
                    		 Toast.LENGTH_SHORT).show();
                 } else {
                     Toast.makeText(this.context, this.context.getResources().getString(R.string.vde_rename_fail),
                    		 Toast.LENGTH_SHORT).show();
                 }
             }
             else {
                 Toast.makeText(this.context, this.context.getResources().getString(R.string.vde_input_cannot_empty),
                		 Toast.LENGTH_SHORT).show();
             }
         } else {
             Toast.makeText(this.context,  this.context.getResources().getString(R.string.vde_no_write),
            		 Toast.LENGTH_SHORT).show();
         }
     }

}
