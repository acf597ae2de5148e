/*
 * An action bound to a mode toggle: give it a tile, then run it.
 */
package com.veldelia.tablo.ui;

public interface SegmentPointer {

	void setTile(SegmentTile tile);

	void run();
}
