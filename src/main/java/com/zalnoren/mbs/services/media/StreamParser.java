/*
 * Declares a contract for reading media from a SourceStream. After open, callers ask for the audio
 * and video stream counts and each stream's AudioInfo or VideoInfo. They then read samples for one
 * stream index at a time into a caller buffer at an offset, and use seek, reseek and per-stream
 * timestamps to position or track playback.
 */
package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.protocol.SourceStream;

import java.io.IOException;
import java.util.Hashtable;

public interface StreamParser {	
	public void open(SourceStream stream) throws MediaException, IOException;
	
	public void close();
	
	public void reset() throws IOException;
	
	public boolean canSeek();
	
	public void seek(int type, int stream, long timestamp);
	
	public void reseekAudio(int stream, int timestamp);
	
	
	public Hashtable getClipInfo();
	
	
	public int getAudioStreamsCount();

	public AudioInfo getAudioInfo(int stream);
	
	public int readAudio(int stream, byte[] buf, int offset, int buf_len, int nr_samples) throws IOException;

    public long getAudioTimestamp(int stream);

	
	public int getVideoStreamsCount();

	public VideoInfo getVideoInfo(int stream);
	
	public int readVideo(int stream, byte[] buf, int offset, int buf_len, int nr_samples) throws IOException;
	
    public long getVideoTimestamp(int streamID);

}
