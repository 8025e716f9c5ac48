package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* This SoundPressureControl interface is used to
* control the sound pressure level reporting.
*/

public interface SoundPressureControl extends Control
{

	
	/**
	* The SOUND_PRESSURE_EVENT string is the name of the sound pressure event
	*/

	final static String SOUND_PRESSURE_EVENT = "SOUND_PRESSURE_EVENT";

	
	/**
	* Enable/disable sound pressure reporting
	*/

	public void    setReportingEnabled(boolean enable);
	
	/**
	* Return sound pressure reporting state
	*/
	public boolean isReportingEnabled();
	
	/**
	* Return current sound pressure level.
	*/
	public int     getLevel();

	/**
	* Set up maximum reported sound pressure level.
	*/

	public void    setReportingMaxLevel(int level);

	/**
	* Set up minimum reported sound pressure level.
	*/
	public void    setReportingMinLevel(int level);
	
	/**
	* Get device sound pressure updating period.
	* @return period in ms
	*/
	public long    getUpdatePeriod();

	/**
	* Set device sound pressure updating period.
	* @param period updater period in ms.
	*/

	public void    setUpdatePeriod(long period);

}
