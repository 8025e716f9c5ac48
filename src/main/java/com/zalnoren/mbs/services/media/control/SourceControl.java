package com.zalnoren.mbs.services.media.control;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.protocol.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
* The SourceControl allows user to change a stream source  
*/

public interface SourceControl extends Control
{
	/**
	* Set a custom stream source.
	* @param stream - InputStream that shall be used for source data
	* @param type - Content type of the stream
	*/

	public void setSource(InputStream stream,String type) throws IOException,MediaException;
	
	/**
	* Set data source for this player.
	* @param ds - Data source that will be used in this player
	*/

	public void setSource(DataSource ds) throws IOException,MediaException;

	/**
	* Set a url for source.
	* @param url - locator of the input media
	*/

	public void setSource(String url) throws IOException,MediaException;

}
