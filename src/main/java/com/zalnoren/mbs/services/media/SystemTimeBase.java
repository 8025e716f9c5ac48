package com.zalnoren.mbs.services.media;

/**
* The system time base, in microseconds like the players' own clocks.
*/
final class SystemTimeBase implements TimeBase
{
	public long getTime()
	{
		return System.currentTimeMillis() * 1000;
	}
}
