package com.zalnoren.mbs.services.media;

public interface VideoDevice {

	void init(VideoInfo info);

	/**
	 * @return the ARGB pixels of the frame the decoders write into
	 */
	int[] getVideoBuffer();

	void draw();

	int getCapabilities();

	boolean isShowing();

	void setVisible(boolean visible);

	void close();
}
