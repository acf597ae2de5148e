/*
 * Holds one frame's numbers, offsets, selection flag and image, and writes it as one
 * comma-separated line that parse reads back, the format of the segment selection file. The eight
 * fields keep a fixed order: number, block number, start position, duration, start offset, end
 * offset, selected, image path. Equality and hashing use number and block number, while ordering
 * uses number alone.
 */
package com.veldelia.tablo.model;

import java.io.File;
import java.util.Objects;

/**
 * A frame of a segment file: its place in the recording and whether, and which part of it, is kept. Offsets are
 * seconds from the segment's start: startOffset is where the kept part begins, endOffset, when set, how long it
 * runs.
 */
public class RecordingSegment implements Comparable<RecordingSegment> {

	private final int number;
	private int blockNumber;
	private double startPosition;
	private double duration;
	private double startOffset;
	private double endOffset;
	private boolean selected;
	private File imageFile;

	public RecordingSegment(int number) {
		this.number = number;
		// The block number starts equal to the frame number until setBlockNumber or parse changes
		// it.
		this.blockNumber = number;
	}

	/**
	 * Reads what {@link #toString()} writes.
	 */
	public static RecordingSegment parse(String line) {
		// The limit of 8 keeps any commas in the image path inside the last field; a line with
		// fewer than eight fields throws.
		String[] fields = line.split(",", 8);
		RecordingSegment segment = new RecordingSegment(Integer.parseInt(fields[0]));
		segment.setBlockNumber(Integer.parseInt(fields[1]));
		segment.setStartPosition(Double.parseDouble(fields[2]));
		segment.setDuration(Double.parseDouble(fields[3]));
		segment.setStartOffset(Double.parseDouble(fields[4]));
		segment.setEndOffset(Double.parseDouble(fields[5]));
		segment.setSelected(Boolean.parseBoolean(fields[6]));
		// An empty last field stands for no image, matching what toString writes.
		segment.setImageFile(fields[7].isEmpty() ? null : new File(fields[7]));
		return segment;
	}

	@Override
	public String toString() {
		// Frame 3 of block 1 at 6.0 seconds, 2.0 long, offsets 0.5 and 1.0, selected, with no
		// image, writes "3,1,6.0,2.0,0.5,1.0,true," ending in an empty field.
		return String.join(",", Integer.toString(number), Integer.toString(blockNumber), Double.toString(startPosition),
				Double.toString(duration), Double.toString(startOffset), Double.toString(endOffset),
				Boolean.toString(selected), imageFile == null ? "" : imageFile.getPath());
	}

	public int getNumber() {
		return number;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(int blockNumber) {
		this.blockNumber = blockNumber;
	}

	public double getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(double startPosition) {
		this.startPosition = startPosition;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public double getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(double startOffset) {
		this.startOffset = startOffset;
	}

	public double getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(double endOffset) {
		this.endOffset = endOffset;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	@Override
	public int compareTo(RecordingSegment other) {
		// Sorts by frame number only; the block number is not consulted.
		return Integer.compare(number, other.number);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares; since blockNumber has a setter, the hash
		// changes whenever it is set.
		return Objects.hash(number, blockNumber);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RecordingSegment)) {
			return false;
		}
		RecordingSegment other = (RecordingSegment) obj;
		return number == other.number && blockNumber == other.blockNumber;
	}
}
