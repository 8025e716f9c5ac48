/*
 * Control for the metadata of a media, as keys and their values.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

public interface MetaDataControl extends Control {

	String[] getKeys();

	/**
	 * @throws IllegalArgumentException if the key is not valid
	 */
	String getKeyValue(String key);
}
