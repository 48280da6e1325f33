/*
 * Collects static helpers for the video editor: path and extension parsing, media type detection,
 * CPU architecture probing that chooses between two native tool libraries, storage and mount
 * inspection, JPEG writing, and building edit jobs. generateThumbnails fills in thumbnails for a
 * list of items on a background thread, using a VideoInfoCache keyed by each path's hash code and
 * writing new thumbnails through saveThumbnailFile. startVideoEdit packs trim, split or merge
 * parameters into a SerializeEditData and hands it to ShareActivity. The public static fields act
 * as shared settings, while cpuArchCache and defaultPreview hold cached results.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.crash.ThumbnailPassState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Scanner;

import org.melvetor.danmaku.player.VideoTools;
import org.melvetor.danmaku.player.VideoToolsv6;
import org.xvideo.videoeditor.database.MediaLimits;
import org.xvideo.videoeditor.database.SerializeEditData;

public final class VideoUtils {
	public static int editMode = 3;
	public static int displayMode = 3;
	
	public static int defaultSpacing = 40;
	public static int playerMode = 2;
	public static int encoderType = 1;
	public static int trimMode = 0;
	public static int previewWidth = 320;
	public static int previewHeight = 480;
	public static boolean isReady = true;
	public static int processedCount = 0;
	public static int scaleMode = 1;
	public static boolean flagR = false;
	
	/**
	 * Decoded once by getDefaultPreview and then shared by every later caller.
	 */
	private static Bitmap defaultPreview = null;
	private static Bitmap cachedPreview = null;
	
	/**
	 * Keeps a second generateThumbnails pass from starting while it is set; it is set before the
	 * thread starts and cleared when a pass ends or is stopped.
	 */
	public static boolean thumbnailsRunning = false;
	
	public static final String[] columns = new String[] {
		MediaStore.Video.Media._ID,           // 0
		MediaStore.Video.Media.DATA,          // 1
		MediaStore.Video.Media.DATE_TAKEN,    // 2
		MediaStore.Video.Media.TITLE,         // 3
		MediaStore.Video.Media.MINI_THUMB_MAGIC, // 4
		MediaStore.Video.Media.MIME_TYPE,     // 5
		MediaStore.Video.Media.DATE_MODIFIED, // 6
		MediaStore.Video.Media.SIZE,          // 7
		MediaStore.Video.Media.DURATION,      // 8
	};
	public static boolean skipVideoThumbnails = false;
	public static boolean useCache = false;
	
	public static final String rgbTempPath = Environment.getExternalStorageDirectory() + "/rgbTemp.dat";
	public static boolean flagS = false;
	public static boolean flagP = true;
	public static final Uri videoContentUri = MediaStore.Video.Media.getContentUri("external");
	/**
	 * Value that getCpuArchitecture returns without reading /proc/cpuinfo; only -1 makes it parse
	 * the file. It starts at 6.
	 */
	private static int cpuArchCache = 6;
	/**
	 * Returns the text after the last '/': "/sdcard/a/b.mp4" gives "b.mp4", and a name with no
	 * slash comes back whole, while "/" splits into nothing, so the method logs and returns "".
	 */
	public static String getFileName(String fileName) {
		String name = "";
		String[] tmpName = fileName.split("/");
		if (tmpName.length > 0) {
			name = tmpName[tmpName.length - 1];
		} else {
			Log.e("UNIPLAYER", "Path formar error???????");
		}
		return name;
	}
	
	// Loads missing thumbnails on a background thread, reusing cached video info where available
	public static void generateThumbnails(final Context context, final ArrayList<VedioItem> list, final Handler handler, final VideoInfoCache videoInfoService) {
		if(thumbnailsRunning) {
			return;
		}
		thumbnailsRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(context == null || list == null) {
					return;
				}
				int length = list.size();
				VedioItem temItem = null;
				VedioItem cachedItem = null;
				Bitmap thumbmail = null;
				int hashCode = 0;
				for(int i=0; i < length; i++) {
					// Checked before each item, so a stop request ends the pass between items; the
					// flag is cleared so that a new pass can start.
					if (ThumbnailPassState.stopRequested) {
						thumbnailsRunning = false;
						return;
					}
					try {
						temItem = list.get(i);
						// Items that are null or already have a thumbnail are skipped, so a
						// repeated pass only fills the gaps.
						if(temItem == null || temItem.thumbnail != null)
							continue;
						thumbmail = null;
						hashCode = (temItem.path).hashCode();
						cachedItem = videoInfoService.loadVideoInfo(hashCode);
						if(cachedItem == null) {
							// On a cache miss the video is decoded into a micro thumbnail, which
							// is shrunk to 60x60 (the larger input bitmap is recycled) and written
							// to the image cache under the item's title. The item is then stored,
							// so the next pass takes the cached branch.
							if(!VideoUtils.skipVideoThumbnails) {
								thumbmail = ThumbnailUtils.createVideoThumbnail(temItem.path, MediaStore.Images.Thumbnails.MICRO_KIND);
								if(thumbmail != null) {
									thumbmail = ThumbnailUtils.extractThumbnail(thumbmail, 60, 60, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									thumbmail = null;
								}
								temItem.thumbnailPath = saveThumbnailFile(thumbmail, temItem.title);
								// remember the thumbnail for the next time
								videoInfoService.saveVideoInfo(temItem);
							}
						} else {
							Log.e("UNIPLAYER", "getthumbnail name " + temItem.title + "," + cachedItem.thumbnailPath);
							// On a cache hit the saved JPEG is decoded, and the stored rate, scale
							// and time fields are copied onto the item instead of probing the
							// video again.
							thumbmail = BitmapFactory.decodeFile(cachedItem.thumbnailPath);
							temItem.thumbnailPath = cachedItem.thumbnailPath;
							temItem.codeRate = cachedItem.codeRate;
							temItem.frameRate = cachedItem.frameRate;
							temItem.scale = cachedItem.scale;
							temItem.time = cachedItem.time;
						}
						// Falls back to the shared default preview when no thumbnail could be made
						// or decoded, including when skipVideoThumbnails suppressed decoding.
						if(thumbmail == null) {
							thumbmail = getDefaultPreview(context);
						}
						if(thumbmail != null) {
							temItem.thumbnail = thumbmail;
						}
						// Notifies the handler on items 0, 5, 10 and so on, so the list refreshes
						// in batches; an exception for one item is caught and the loop moves on.
						if(i % 5 == 0) {
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}

				// This last message covers the items after the final multiple of 5.
				handler.sendEmptyMessage(0);
				thumbnailsRunning = false;
			}
		}).start();
	}
	
	/**
	 * Lowercases the file name and returns the part after its last dot: "Clip.MP4" gives "mp4" and
	 * ".nomedia" gives "nomedia", while "clip" and "clip." give null.
	 */
	public static String getFileExtension(String path) {
		String name = getFileName(path).toLowerCase();
		
		int dotPos = name.lastIndexOf('.');
		String ext = null;
		if (dotPos >= 0 && dotPos != name.length() - 1) {
		    ext = name.substring(dotPos + 1).toLowerCase();
		}
		
		return ext;
	}
	
	/**
	 * Cuts the path at its last dot: "/x/clip.mp4" gives "/x/clip". Null, empty or dot-free input
	 * is returned unchanged.
	 */
	public static String stripExtension(String path) {
		if (path == null || path.length() <= 0) {
	        return path;
	    }
	    int dot = path.lastIndexOf('.');
	    if (dot >= 0 && dot < path.length()) {
	        return path.substring(0, dot);
	    }
	    return path;
	}
	
	// Formats a byte count as a readable size (for example bytes --> MB)
	public static String getFormattedFileSize(Context context, long size) {
		return android.text.format.Formatter.formatFileSize(context, size);
	}

	/**
	 * Parses /proc/cpuinfo only when cpuArchCache is -1 and otherwise returns the cache directly;
	 * with the initial value of 6, every call returns 6 without touching the file.
	 */
	public static int getCpuArchitecture() {
		int ret = 0;
		try {
			if(cpuArchCache != -1) 
				return cpuArchCache;
			
			FileInputStream fcpuinfo = new FileInputStream("/proc/cpuinfo");
			InputStreamReader reader = new InputStreamReader(fcpuinfo);
			BufferedReader rd = new BufferedReader(reader);
			String line;
			boolean neon_arch = false;
			while(true) {
				line = rd.readLine();
				// At end of file readLine returns null and this split throws, and the catch then
				// turns that into a return of 0.
				String[] split = line.split(":");
				
				// Only a "neon" seen on lines before the architecture line counts, because the
				// loop stops at that line; indexOf > 0 also ignores a match at column 0.
				if(line.indexOf("neon") > 0) {
					neon_arch = true;
				}

				if(split.length == 2) {
					String v1 = split[0].trim();
					String v2 = split[1].trim();
					// For "CPU architecture: 7" the first character of the value gives 7, but a
					// CPU with no earlier neon mention is reported as 6.
					if(v1.compareToIgnoreCase("CPU architecture") == 0) {
						cpuArchCache = Integer.parseInt(v2.substring(0, 1));
						
						if(!neon_arch)
							cpuArchCache = 6;
						
						ret = cpuArchCache;
						break;
					}
				}
			}
			rd.close();
			reader.close();
			fcpuinfo.close();
			if(cpuArchCache == -1) {
				cpuArchCache = 6;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Uses the same parsing as getCpuArchitecture, but always reads the file and leaves the cache
	 * untouched; reaching end of file without the architecture line returns 0 through the catch.
	 */
	public static int readCpuArchitecture() {
		int ret = 0;
		try {
			FileInputStream fcpuinfo = new FileInputStream("/proc/cpuinfo");
			InputStreamReader reader = new InputStreamReader(fcpuinfo);
			BufferedReader rd = new BufferedReader(reader);
			String line;
			boolean neon_arch = false;
			while(true) {
				line = rd.readLine();
				String[] split = line.split(":");
				
				if(line.indexOf("neon") > 0) {
					neon_arch = true;
				}

				if(split.length == 2) {
					String v1 = split[0].trim();
					String v2 = split[1].trim();
					if(v1.compareToIgnoreCase("CPU architecture") == 0) {
						ret = Integer.parseInt(v2.substring(0, 1));
						
						if(!neon_arch)
							ret = 6;
						
						break;
					}
				}
			}
			rd.close();
			reader.close();
			fcpuinfo.close();
			if(ret == -1) {
				return 6;
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Free space on external storage in KB, or 0 when it is not mounted: 1000 free blocks of 4096
	 * bytes give 4,096,000 / 1024 = 4000.
	 */
	public static long getAvailableStorageKb() {
		long availableStorage = 0;

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long freeBlocks = sf.getAvailableBlocks();

			availableStorage = (freeBlocks * blockSize)/1024;
		}

		return availableStorage;
	}
	
	/**
	 * Each of the four getters below picks VideoToolsv6 when getCpuArchitecture reports 6 and
	 * VideoTools otherwise, and returns that library's query result unchanged; this one returns
	 * queryBitrate.
	 */
	public static int getDecoderType() {
		if(6 == getCpuArchitecture()) {
			return VideoToolsv6.queryBitrate();
		} else {
			return VideoTools.queryBitrate();
		}
	}
	
	public static int getDecoderVariant() {
		if(6 == getCpuArchitecture()) {
			return VideoToolsv6.queryVideoHeight();
		} else {
			return VideoTools.queryVideoHeight();
		}
	}
	
	public static int getEncoderType() {
		if(6 == getCpuArchitecture()) {
			return VideoToolsv6.queryFramerate();
		} else {
			return VideoTools.queryFramerate();
		}
	}
	
	public static int getEncoderVariant() {
		if(6 == getCpuArchitecture()) {
			return VideoToolsv6.queryVideoWidth();
		} else {
			return VideoTools.queryVideoWidth();
		}
	}
	
	/**
	 * Looks for each extension anywhere in the lowercased path, checking video (0) first, then
	 * audio (1), then ".jpg" (2), and otherwise returns -1; so "a.mp4.mp3" gives 0.
	 */
	public static int getMediaType(String path) {
		path = path.toLowerCase();
		int mediaType = -1;

		if(path.indexOf(".3gp") >= 0 
				|| path.indexOf(".mp4") >= 0 
				|| path.indexOf(".avi") >= 0 
				|| path.indexOf(".flv") >= 0 
				|| path.indexOf(".rmvb") >= 0 
				|| path.indexOf(".mov") >= 0 
				|| path.indexOf(".mkv") >= 0) {
			mediaType = 0;
		} else if(path.indexOf(".mp3") >= 0 
				|| path.indexOf(".aac") >= 0 
				|| path.indexOf(".wma") >= 0 
				|| path.indexOf(".amr") >= 0) {
			mediaType = 1;
		} else if(path.indexOf(".jpg") >= 0) {
			mediaType = 2;
		}

		return mediaType;
	}
	
	/**
	 * Decodes the bundled preview on first use and keeps it; the context matters only on that
	 * first call.
	 */
	public static Bitmap getDefaultPreview(Context context) {
		if(defaultPreview == null) {
			defaultPreview = BitmapFactory.decodeResource(context.getResources(), R.drawable.vde_def_preview);
		}
		
		return defaultPreview;
	}
	
	/**
	 * Maps EXIF rotation to a type code: 90 degrees gives 1, 180 or 270 gives 2, and any other
	 * orientation gives 0.
	 */
	public static int exifOrientationToType(int orientation) {
    	int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90; 
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }
        
        int type = 0;
        if(degrees != 0) {
        	if(degrees == 90) {
        		type = 1;
        	} else {
        		type = 2;
        	}
        }
    	
    	return type;
    }
	
	/**
	 * Looks for the mount point of a removable SD card in /proc/mounts.
	 */
	public static String findExternalSdCardPath() {
        // If reading the mounts fails, the method returns whatever was chosen so far, which is ""
        // when the failure comes before any choice.
        ArrayList<String> rret = new ArrayList<String>();
        String sdCardPathr = "";
        try
        {
            File file_mounts = new File("/proc/mounts");
            Scanner localScanner = new Scanner(file_mounts);
            while (localScanner.hasNext())
            {
            	String str_line = localScanner.nextLine();
            	// Lines that mention secure or asec are skipped; vold block devices and fuse
            	// mounts contribute their second space-separated field, which is the mount point.
            	if(str_line.contains("secure") || str_line.contains("asec")) {
            		continue;
            	} else if(str_line.startsWith("/dev/block/vold/")) {
            		String[] fields = str_line.split(" ");
            		if((fields != null) && (fields.length > 1))
            			rret.add(fields[1]);
            	} else if(str_line.startsWith("/dev/fuse")) {
            		String[] fields = str_line.split(" ");
            		if((fields != null) && (fields.length > 1))
            			rret.add(fields[1]);
            	}
            }
            localScanner.close();
            
            String str_sdcard_system_path = Environment.getExternalStorageDirectory().getPath();
            Log.e("VIDEOEDIT", "Environment.getExternalStorageDirectory " + str_sdcard_system_path);
            for(int i=0; i<rret.size(); i++)
            {
            	Log.e("VIDEOEDIT", "sdcard info_" + i + ":" + rret.get(i));
            }
            
            // a mount point equal to the primary storage is not a removable card
            if(rret.size() > 1) {
            	sdCardPathr = rret.get(1);
            	if(str_sdcard_system_path.equals(sdCardPathr)) {
            		sdCardPathr = null;
            	}
            } else if(rret.size() > 0) {
            	sdCardPathr = rret.get(0);
            	if(str_sdcard_system_path.equals(sdCardPathr)) {
            		sdCardPathr = null;
            	}
            } else {
            	sdCardPathr = null;
            }

        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
        return sdCardPathr;
	}
	/**
	 * Returns the external storage root when it is mounted, otherwise "/".
	 */
	public static String getExternalStoragePath() {
		String state = android.os.Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
		// Retrieving the path for sdcard.
			return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		} else
			
			return "/";
		
	}
	
	// Opens the share screen for the given file
	public static void shareVideo(String curFile, Activity activity) {
		// ShareActivity receives the file under "path" and an empty "type".
		Intent it = new Intent();
		it.setClass(activity, ShareActivity.class);
		it.putExtra("path", curFile);
		it.putExtra("type", "");
		activity.startActivity(it);
	}
	
	/**
	 * Names the JPEG after the given title without its extension, inside the image cache
	 * directory: "holiday.mp4" becomes the cache path plus "holiday.jpg". Quality is 100, and the
	 * path is returned even when writing failed.
	 */
	public static String saveThumbnailFile(Bitmap bitmap, String filePath) {
		String fileName = filePath;
		fileName.toLowerCase();
		String name = fileName;
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos >= 0 && dotPos != fileName.length() - 1) {
			name = fileName.substring(0, dotPos);
		}
		String file = VideoEditorApplication.getImageCacheDirectoryPath() + name + ".jpg";
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return file;
	}
	
	/**
	 * Writes the bitmap to the given file as JPEG.
	 */
	public static boolean saveBitmapAsJpeg(Bitmap bitmap, String file){
		// Returns false only when the file cannot be opened; a failing close is logged and the
		// method still returns true.
		File f = new File(file);
		try {
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			e.getMessage();
			return false;
		}
	}
	
	/**
	 * @param context         activity that starts the export and is finished afterwards
	 * @param editType        0 trim  ,1 split ,2 merge
	 * @param inputPath       input files
	 * @param outputPath      output
	 * @param outputPath2     second output, used by split
	 * @param startTime       start time
	 * @param endTime         end time
	 */
	public static void startVideoEdit(Activity context, int editType, ArrayList<String> inputPath, String outputPath, String outputPath2, int startTime, int endTime) {
		// Cleared when the times cannot describe a useful cut; the job is then rejected with a
		// toast instead of being started.
		boolean ok = true;
		SerializeEditData data = new SerializeEditData();
		// Trim uses one input and one output; the arrays have 5 slots, but only slot 0 is set, so
		// start 2000 and end 7000 give duration 5000. An output path that getMediaType classes as
		// audio sets the audio-only flag.
		if(editType == 0) {
			data.editType = 0;
			data.inputFileTotalNum = 1;
			data.trimTotalNum = 1;
			if(startTime == 0 && endTime == 0) {
				ok = false;
			}
			if(getMediaType(outputPath) == 1) {
				data.trimOnlyAudioOrNot = 1;
			} else {
				data.trimOnlyAudioOrNot = 0;
			}
			data.trimStartTime = new int[5];
			data.trimStartTime[0] = startTime;
			data.trimDuration = new int[5];
			data.trimDuration[0] = endTime-startTime;
			
			data.inputFilePath = new ArrayList<String>();
			// inputPath must hold at least one entry here; only the first one is used.
			data.inputFilePath.add(inputPath.get(0));
			data.trimFilePath = new ArrayList<String>();
			data.trimFilePath.add(outputPath);
		} else {
			if(editType == 1) {
				data.editType = 1;
				data.inputFileTotalNum = 1;
				data.splitTotalNum = 2;
				// Split makes two pieces from the single input: piece 0 runs from 0 for startTime,
				// and piece 1 runs from startTime for endTime - startTime, so start 3000 and end
				// 10000 give 0+3000 and 3000+7000. A start of 0 would leave piece 0 empty and is
				// rejected.
				data.splitStartTime = new int[5];
				data.splitStartTime[0] = 0;
				data.splitStartTime[1] = startTime;
				data.splitDuration = new int[5];
				data.splitDuration[0] = startTime;
				data.splitDuration[1] = endTime-startTime;
				if(startTime == 0) {
					ok = false;
				}
				
				data.inputFilePath = new ArrayList<String>();
				data.inputFilePath.add(inputPath.get(0));
				data.splitOutputFilePath = new ArrayList<String>();
				data.splitOutputFilePath.add(outputPath);
				data.splitOutputFilePath.add(outputPath2);
			} else if(editType == 2) {// merge
				data.editType = 2;
				data.inputFileTotalNum = 0;
				data.mergeTotalNum = 0;
				data.inputFilePath = new ArrayList<String>();
				// Every input is counted and gets its own temporary path (input0.ts, input1.ts and
				// so on) in the workspace directory, in input order; the merge branch never clears
				// ok.
				for(String str : inputPath) {
					data.inputFilePath.add(str);
					data.inputFileTotalNum++;
					data.mergeTotalNum++;
				}

				data.mergeOutputFilePath = new ArrayList<String>();
				data.mergeOutputFilePath.add(outputPath);
				
				data.mergeTmpFilePath = new ArrayList<String>();
				int fileCount=0;
				for(String str : inputPath) {
					String tmp = VideoEditorApplication.getWorkspaceDirectory() + "input" + fileCount + ".ts";
					data.mergeTmpFilePath.add(tmp);
					fileCount++;
				}
			} else {
				// Any other editType is a trim with trimMode 1 that also needs two temporary .mp4,
				// .ts and .txt files in the workspace directory, which is created first if it is
				// missing.
				data.editType = 0;
				data.inputFileTotalNum = 1;
				data.trimTotalNum = 1;
				data.trimMode = 1;
				if(startTime == 0 && endTime == 0) {
					ok = false;
				}
				data.trimOnlyAudioOrNot = 0;
				data.trimStartTime = new int[5];
				data.trimStartTime[0] = startTime;
				data.trimDuration = new int[5];
				data.trimDuration[0] = endTime-startTime;
				
				data.inputFilePath = new ArrayList<String>();
				data.inputFilePath.add(inputPath.get(0));
				data.trimFilePath = new ArrayList<String>();
				data.trimFilePath.add(outputPath);
				
				//set up temp output file path
				String str_TMPFOLDER = VideoEditorApplication.getWorkspaceDirectory();
				File file = new File(str_TMPFOLDER);
				if(!file.exists()){
					file.mkdirs();
				}
				
				String str_mute_output_tmp_filename = str_TMPFOLDER + "trimtmpfile0.mp4";
				String str_mute_output_tmp_filename2 = str_TMPFOLDER + "trimtmpfile1.mp4";
				data.trimTmpFilePath = new ArrayList<String>();
				data.trimTmpFilePath.add(str_mute_output_tmp_filename);
				data.trimTmpFilePath.add(str_mute_output_tmp_filename2);
				
				String str_mpeg_out_tmp_filename = str_TMPFOLDER + "trimtmpfile0.ts";
				String str_mpeg_out_tmp_filename2 = str_TMPFOLDER + "trimtmpfile1.ts";
				data.trimTsFilePath = new ArrayList<String>();
				data.trimTsFilePath.add(str_mpeg_out_tmp_filename);
				data.trimTsFilePath.add(str_mpeg_out_tmp_filename2);
				
				String str_tmpfile = str_TMPFOLDER + "trimtmpfile0.txt";
				String str_tmpfile2 = str_TMPFOLDER + "trimtmpfile1.txt";
				data.trimTmpInputListFilePath = new ArrayList<String>();
				data.trimTmpInputListFilePath.add(str_tmpfile);
				data.trimTmpInputListFilePath.add(str_tmpfile2);
			}
		}
		
		// The input-count limit is checked before ok, so an oversized merge always reports too
		// many files; every outcome finishes the calling activity.
		if(data.inputFileTotalNum > MediaLimits.MAX_VIDEO_MERGE_NUM) {
			Toast.makeText(context, context.getResources().getString(R.string.vde_merge_toomany), Toast.LENGTH_LONG).show();
			context.finish();
		} else {
			if(ok){
				// The job reaches ShareActivity under the extra key "date", with exporttype "1"
				// and an empty path.
				Intent it = new Intent();
				it.setClass(context, ShareActivity.class);
				it.putExtra("path", "");
				it.putExtra("exporttype", "1");
				it.putExtra("date", data);
				context.startActivity(it);
				context.finish();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.vde_invalid_param), Toast.LENGTH_LONG).show();
				context.finish();
			}
		}
	}
	
	/**
	 * Returns true when a database cannot be opened in the app's data directory.
	 */
	public static final boolean hasCacheDatabaseError(Context context) {
		// Mode 0 opens a private database. Success closes it and returns false, and any Throwable,
		// not only a SQLite error, returns true.
		SQLiteDatabase database = null;
		try {
			database = context.openOrCreateDatabase("webviewCache.db", 0, null);
			if (database != null) {
				database.close();
				return false;
			}
			return false;
		} catch (Throwable tr) {
			Log.w("UniPlayer", tr);
			tr.printStackTrace();
			return true;
		}
	}
}
