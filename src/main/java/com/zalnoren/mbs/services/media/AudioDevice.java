/*
 * Declares the calls of an audio device that is opened with an AudioInfo stream description.
 */
package com.zalnoren.mbs.services.media;

public interface AudioDevice {
	 
	 void open(AudioInfo info) throws MediaException;
	 
	 int write(int maxlen);

	 void close();

	 void start();

	 void stop();

	 void drain();
	 
	 void reset();

	 int getCapabilities();
	 
	 byte[] getAudioBuffer();
	 
}
