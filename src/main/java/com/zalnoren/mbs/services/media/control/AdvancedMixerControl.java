/*
 * Mixer control in which every operation names its channel by string. It covers volume and mute
 * per channel. Capture channels also have a list of named sources, and the current source is read
 * or set by an int id.
 */
package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;

/**
* extended MixerControl
*/
public interface AdvancedMixerControl extends Control {
    /**
    * Name of master channel.
    */
    public static final String   CHANNEL_MASTER = "Master";
    /**
    * Name of master mono channel.
    */
    public static final String   CHANNEL_MASTER_MONO = "Master Mono";
    /**
    * Name of pcm channel.
    */
    public static final String   CHANNEL_PCM = "PCM";
    /**
    * Name of line in channel.
    */
    public static final String   CHANNEL_LINE = "Line";
    /**
    * Name of cd channel.
    */
    public static final String   CHANNEL_CD = "CD";
    /**
    * Name of mic in channel.
    */
    public static final String   CHANNEL_MIC = "Mic";
    /**
    * Name of aux channel.
    */
    public static final String   CHANNEL_AUX = "Aux";
    /**
    * Name of capture channel.
    */
    public static final String   CHANNEL_CAPTURE = "Capture";
	/**
	 * Gets the list of channels
	 * 
	 * @return String [] including channel names
	 */
	String[] getChannels();
	
	/**
	 * Channel names such as the CHANNEL_ constants above identify the target. getChannels lists
	 * the names a given mixer offers.
	 */
	int getVolume(String channel);
	
	int setVolume(String channel, int level);
	
	boolean isMuted(String channel);
	
	void setMute(String channel, boolean mute);
	
	/**
	 * The names returned here are the values the capture-source methods below accept as
	 * capture_channel.
	 */
	String[] getCaptureChannels();
    /**
    * get records source names from given capture channel.
    */
    public String[]   getCaptureSources (String capture_channel);
    /**
    * get capture source of the given capture channel.
    */
    public int        getCaptureSource (String capture_channel);
    /**
    * set capture source of the given capture channel.
    */
    public int        setCaptureSource (String capture_channel, int source_id);

}
