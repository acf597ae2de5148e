/*
 * Toggles the selection of the tile last given to setTile each time run is called; setTile must
 * come first.
 */
package com.veldelia.tablo.ui;

public class SelectSegmentPointer implements SegmentPointer
{
    private SegmentTile tile;

    @Override public void setTile(SegmentTile tile)
    {
        this.tile = tile;
    }

    @Override public void run()
    {
        tile.setSelected(!tile.isSelected());
    }
}
