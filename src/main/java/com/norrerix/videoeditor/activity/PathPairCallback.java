/*
 * Single-method callback that hands over a path and its destination path together.
 */
package com.norrerix.videoeditor.activity;

public interface PathPairCallback {
	public void onPathPairReady(String path,String destPathFmp4);
}
