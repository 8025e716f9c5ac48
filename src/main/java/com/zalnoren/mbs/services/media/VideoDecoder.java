package com.zalnoren.mbs.services.media;

public interface VideoDecoder {

	void init(VideoInfo info);

	/**
	 * Decodes one frame into image. The flag 0x80000000 in capabilities marks a dropped frame
	 * that is not shown.
	 */
	int decode(byte[] in, int inOffset, int inLength, int[] image, int outOffset, int outLength, int capabilities);

	void close();
}
