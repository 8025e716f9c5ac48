package com.zalnoren.mbs.services.media;

/**
* A source of time values.
*/
public interface TimeBase
{
	/**
	* Returns the current time. 
	* @return the current time
	*/
	public long getTime();
}
