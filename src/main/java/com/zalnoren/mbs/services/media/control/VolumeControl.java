/*
 * Control for playback volume and muting. setLevel returns the level actually applied, and callers
 * should rely on that value rather than the one they requested.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* This interface provides methods for controlling the volume of
* audio playback. 
*/

public interface VolumeControl extends Control
{
	/**
	* Turn the muting on or off
	*/
	public void setMute(boolean mute);
	
	public boolean isMuted();
	
	/**
	* Sets the volume level.
	* @return the set volume level, which may be different from param level
	**/

	public int setLevel(int level);

	public int getLevel();
}
