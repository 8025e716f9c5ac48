/*
 * Video control for deinterlacing, aspect ratio and pan scan. Every method may throw
 * MediaException. Aspect ratios are passed as the int ids below, not as numeric ratios.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;

/**
* The AdvancedVideoControl adds some extra controls that are
* needed for extended video control
*/

public interface AdvancedVideoControl extends Control
{
	/**
	* Event names
	*/

	final static String DEINTERLACE_CHANGED = "deinterlaceChanged";
	/**
	 * Event names for aspect ratio and pan scan changes, in the same camel-case string style as
	 * the player event names.
	 */
	final static String ASPECT_CHANGED = "aspectChanged";
	final static String PAN_SCAN_CHANGED = "panScanChanged";

	
	/**
	 * The ratio ids are consecutive from 0, so they can serve as indexes.
	 */
	public final static int ASPECT_AUTO       = 0;  // automatic
    public final static int ASPECT_SQUARE     = 1;  // 1:1
    public final static int ASPECT_4_3        = 2;  // 4:3
    public final static int ASPECT_ANAMORPHIC = 3;  // Anamorphic
    public final static int ASPECT_DVB        = 4;  // DVB Aspect
	
    
    /**
     * This is the count of the ratio ids above, so valid ids run from 0 to ASPECT_NUM_RATIOS - 1.
     * Adding a ratio means raising this count.
     */
    public final static int ASPECT_NUM_RATIOS = 5;

	/**
	* enable/disable de-interlacing.
	*/
	void setDeinterlace(boolean deinterlace) throws MediaException;
	
	/**
	* Is de-interlacing enabled.
	* @return state of de-interlacing.
	*/
	boolean isDeinterlace() throws MediaException;
	
	/**
	* Set the Aspect Ratio
	* @param ratio the new ratio.
	*/

	void setAspectRatio(int ratio) throws MediaException;
	
	/**
	* Get the Aspect Ratio
	* @return the ratio.
	*/
	int getAspectRatio() throws MediaException;
	
	/**
	 * enable/disable pan scan.
	 */
	void setPanScan(boolean reset) throws MediaException;
	/**
	 * is pan scan enabled.
	* @return state of pan scan
	*/
	boolean isPanScan() throws MediaException;

}
