/*
 * Holds a mutable description of one video stream, plus per-frame state in frame and done. Code
 * sets and reads these directly through public fields. toString gives a one-line summary of the
 * stream fields for logging.
 */
package com.zalnoren.mbs.services.media;

public class VideoInfo {
	// Video Fields
	public int codec; // Video codec type
	public int width; // width of the bitmap, in pixels
	public int height; // height of the bitmap, in pixels
	public int planes; // number of color planes
	public int bpp; // bits per pixel
	public int imageSize; // size of the image, in bytes
	public long framerate; // frame rate
	/**
	 * The aspect ratio is stored as a value and a divisor; for example, 16 and 9 would describe
	 * 16:9.
	 */
	public int aspectVal; // aspect ratio value
	public int aspectDiv; // aspect ratio divisor
	public int numFrames; // total number of frames in the stream
	public long size; // total size in bytes of this stream

	// indicate last frame
	public int frame; // sequence number of the video frame
	public int done; // set if this was the last frame

	public int suggestedBufSize; // suggested minimum buffer size for this stream

	/**
	 * Prints the twelve stream fields but leaves out frame and done, so a logged VideoInfo does
	 * not show which frame it belongs to.
	 */
	public String toString()
	{
    	StringBuffer str = new StringBuffer();
    	
    	str.append("VideoInfo - ");
    	
    	str.append("codec: ").append(this.codec).append(", ");
    	str.append("width: ").append(this.width).append(", ");
    	str.append("height: ").append(this.height).append(", ");
    	str.append("planes: ").append(this.planes).append(", ");
    	str.append("bpp: ").append(this.bpp).append(", ");
    	str.append("imageSize: ").append(this.imageSize).append(", ");
    	str.append("framerate: ").append(this.framerate).append(", ");
    	str.append("aspectVal: ").append(this.aspectVal).append(", ");
    	str.append("aspectDiv: ").append(this.aspectDiv).append(", ");
    	str.append("numFrames: ").append(this.numFrames).append(", ");
    	str.append("size: ").append(this.size).append(", ");
    	str.append("suggestedBufSize: ").append(this.suggestedBufSize);
    	
    	return str.toString();
	}
}
