package com.zalnoren.mbs.services.media;

public interface AudioDecoder {

	/**
	 * Decodes in into out. A null in asks for more output from data already held.
	 *
	 * @return the number of bytes written to out, 0 for none, a negative count of input bytes
	 *         left unconsumed, or Integer.MIN_VALUE on a fatal error
	 */
	int decode(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength, int capabilities);

	void close();
}
