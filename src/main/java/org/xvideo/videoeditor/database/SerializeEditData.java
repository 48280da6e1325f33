package org.xvideo.videoeditor.database;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One trim (editType 0), split (1) or merge (2) job for the native nativeVideoTrimSplitMerging.
 * Times are ms; the arrays hold one slot per range.
 */
public class SerializeEditData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int editType;
	public int inputFileTotalNum;
	public ArrayList<String> inputFilePath;

	public int trimTotalNum;
	public int trimMode;
	public int trimOnlyAudioOrNot;
	public int[] trimStartTime;
	public int[] trimDuration;
	public ArrayList<String> trimFilePath;
	public ArrayList<String> trimTmpFilePath;
	public ArrayList<String> trimTsFilePath;
	public ArrayList<String> trimTmpInputListFilePath;

	public int splitTotalNum;
	public int[] splitStartTime;
	public int[] splitDuration;
	public ArrayList<String> splitOutputFilePath;

	public int mergeTotalNum;
	public ArrayList<String> mergeOutputFilePath;
	public ArrayList<String> mergeTmpFilePath;
	public int MergeVideoSizePreset;
	public int MergeVideoWidth;
	public int MergeVideoHeight;
	public int MergeForceAccuracy;
}
