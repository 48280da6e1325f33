/*
 * Callback that receives the position of a chosen item.
 */
package com.norrerix.videoeditor.tool;

public interface ItemSelectListener {
	public void select(int selection);
}
