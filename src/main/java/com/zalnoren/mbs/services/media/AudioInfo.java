/*
 * Holds a mutable description of one audio stream. Parsers and devices exchange it through its
 * public fields, which are read and written directly with no checks. toString turns the fields
 * into one line for logging.
 */
package com.zalnoren.mbs.services.media;

public class AudioInfo {
    public int format; // format of this stream
    public int samprate; // samples per second expected for this audio stream
    public int channels; // number of channels of audio expected
    public int blockSize; // number of samples expected from all channels
    public int bitrate; // bitrate in bits
    public int extraSize;       // bytes to follow for extra data       
    public int extraType;       // type of extra data       

	/**
	 * These bytes are left out of toString output, as is extraSize.
	 */
	public byte []extraData;
	
	public int numSamples; // total number of samples in the stream
    public long size; // total size in bytes of this stream

    public int suggestedBufSize; // minimum buffer size suggested for this stream	
	
    /**
     * Prints nine of the eleven fields, each as "name: value" joined by comma and space, with no
     * separator after the last one (suggestedBufSize).
     */
    public String toString()
    {
    	StringBuffer str = new StringBuffer();
    	
    	str.append("AudioInfo - ");
    	
    	str.append("format: ").append(this.format).append(", ");
    	str.append("samprate: ").append(this.samprate).append(", ");
    	str.append("channels: ").append(this.channels).append(", ");
    	str.append("blockSize: ").append(this.blockSize).append(", ");
    	str.append("bitrate: ").append(this.bitrate).append(", ");
    	str.append("extraType: ").append(this.extraType).append(", ");
    	str.append("numSamples: ").append(this.numSamples).append(", ");
    	str.append("size: ").append(this.size).append(", ");
    	str.append("suggestedBufSize: ").append(this.suggestedBufSize);
    	
    	return str.toString();
    }	
}
