package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.protocol.DataSource;

import java.io.IOException;

/**
* Controls the rendering of media. A player moves through the states 100 unrealized,
* 200 realized, 300 prefetched and 400 started, and 0 once closed.
*
* @see Manager
* @see PlayerListener
*/
public interface Player extends Controllable
{
	void setSource(DataSource source) throws IOException, MediaException;

	void setSource(String locator) throws IOException, MediaException;

	void realizeMedia() throws MediaException;

	void prefetchMedia() throws MediaException;

	void startPlaying() throws MediaException;

	void stopPlaying() throws MediaException;

	void deallocate();

	void closePlayer();

	void setLoopCount(int count);

	void setTimeBase(TimeBase master) throws MediaException;

	TimeBase getTimeBase();

	long setMediaTime(long now) throws MediaException;

	/**
	* @return the media time in microseconds
	*/
	long getMediaTime();

	int getPlayerState();

	String getContentType();

	/**
	* @return the duration in microseconds, or -1 if unknown
	*/
	long getDuration();

	void addPlayerListener(PlayerListener listener);

	void removePlayerListener(PlayerListener listener);
}
