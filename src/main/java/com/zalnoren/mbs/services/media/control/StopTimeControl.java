/*
 * Control holding the media time at which a player stops.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* Control that sets the stop time for a player.
*/

public interface StopTimeControl extends Control
{
	/**
	 * Long.MAX_VALUE is a stop time that no long media time can pass.
	 */
	public static final long RESET = Long.MAX_VALUE;
    /**
    *set the media time to stop the player at.
    */ 
    public void setStopTime(long time);
    
    /**
    *get the previously set stop time
    *@return media time to stop the player at
    */
    public long   getStopTime();
}
