/*
 * Shows one directory at a time in a list view and caches the filtered, sorted listing of current
 * in files until open or release clears it. getCount, getItem and getView all read through
 * getFiles, so a cleared listing is rebuilt on the next call. onItemClick and onKey change current
 * through open, and a picked file leaves either through the callback or through TrimFileManager's
 * static fields and handler.
 */
package com.norrerix.videoeditor.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.activity.PathPairCallback;
import com.norrerix.videoeditor.activity.TrimFileManager;
import com.norrerix.videoeditor.activity.VideoUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Storage browser behind TrimFileManager: folders first, then the files of the asked type (3 videos,
 * 7 audio), by name. A tap enters a folder or picks a file, BACK goes up until the root.
 */
public final class FileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnKeyListener {

    private static final String[] VIDEO_TYPES = { "mp4", "3gp", "m4v" };
    /**
     * "3gp" is in both arrays, so such files are listed in either mode.
     */
    private static final String[] AUDIO_TYPES = { "mp3", "aac", "3ga", "m4a", "3gp" };

    private final Context context;
    private final File root;
    /**
     * 7 selects the audio extensions and the music icon; any other value behaves as video.
     */
    private final int type;
    private final PathPairCallback callback;
    /**
     * This is the folder being listed. It starts at root and only open changes it.
     */
    private File current;
    /**
     * Listing of current, made again on demand after release.
     */
    private File[] files;

    public FileAdapter(Context context, String rootPath, int type, PathPairCallback callback) {
        this.context = context;
        this.root = new File(rootPath);
        this.current = root;
        this.type = type;
        this.callback = callback;
    }

    private File[] getFiles() {
        if (files == null) {
            final String[] types = type == 7 ? AUDIO_TYPES : VIDEO_TYPES;
            files = current.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // Hidden names starting with a dot are dropped, folders included.
                    if (file.getName().startsWith(".")) {
                        return false;
                    }
                    // Folders always pass; a file passes only when its extension equals one of the
                    // entries of the chosen array.
                    return file.isDirectory()
                            || Arrays.asList(types).contains(VideoUtils.getFileExtension(file.getName()));
                }
            });
            // listFiles gives null when current cannot be listed; an empty array keeps getCount at
            // 0 instead of throwing.
            if (files == null) {
                files = new File[0];
            }
            // Folders sort before files, and names compare ignoring case within each group, so
            // folder "zoo" precedes file "a.mp4" and "b.mp4" follows "A.mp4".
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
        return files;
    }

    private void open(File dir) {
        current = dir;
        // Dropping the cached listing before notifying makes the next getCount list the new
        // folder.
        files = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getFiles().length;
    }

    @Override
    public Object getItem(int position) {
        return getFiles()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.vde_choosevideo_listview_item, null);
        }
        File file = getFiles()[position];
        ImageView icon = (ImageView) view.findViewById(R.id.vde_itemImage);
        TextView size = (TextView) view.findViewById(R.id.vde_itemSize);
        // Folders get no icon and an empty size, so a recycled row that showed a file does not
        // keep that file's icon and size.
        if (file.isDirectory()) {
            icon.setImageDrawable(null);
            size.setText("");
        } else {
            icon.setImageResource(type == 7 ? R.drawable.vde_musicfile : R.drawable.vde_def_preview);
            // The size comes from File.length in bytes, formatted by VideoUtils.
            size.setText(VideoUtils.getFormattedFileSize(context, file.length()));
        }
        ((TextView) view.findViewById(R.id.vde_itemText)).setText(file.getName());
        return view;
    }

    /**
     * A video goes back at once through the callback; a song is kept in TrimFileManager's selection
     * and its choose button shown.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = getFiles()[position];
        if (file.isDirectory()) {
            open(file);
        } else if (type == 7) {
            TrimFileManager.selectedPath = file.getAbsolutePath();
            TrimFileManager.selectedTitle = file.getName();
            // The message is sent only after both fields are set, so whatever handles it reads a
            // path and title that belong together.
            TrimFileManager.chooseButtonHandler.sendEmptyMessage(0);
        } else {
            callback.onPathPairReady(file.getAbsolutePath(), file.getName());
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unhandled, so the view falls back to its default
        // behaviour.
        return false;
    }

    /**
     * BACK goes up a folder and returns true; at the root it returns false.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Going up stops at root, and also where a folder has no parent, so open is never passed
        // null.
        if (keyCode == KeyEvent.KEYCODE_BACK && !current.equals(root) && current.getParentFile() != null) {
            open(current.getParentFile());
            return true;
        }
        return false;
    }

    /**
     * Drops the listing; it is read again when the list asks for it.
     */
    public void release() {
        files = null;
    }
}
