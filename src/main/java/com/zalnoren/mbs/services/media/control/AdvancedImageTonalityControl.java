/*
 * Control for hue, saturation, brightness, contrast and gamma. Each has an int getter and a setter
 * that returns the new level.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* extended ImageTonalityControl
*/
public interface AdvancedImageTonalityControl extends Control{
	/*
	 *  hue,saturation,brightness,contrast,gamma
	 */
	
	/**
	 * Sets the hue level
	 * @return int new hue level
	 */

	int setHue(int hue);
	
	int getHue();

	
	int setSaturation(int i);
	int getSaturation();

	int setBrightness(int i);
	int getBrightness();

	int setContrast(int i);	
	int getContrast();

	int setGamma(int i);
	int getGamma();
}
