package com.zalnoren.mbs.services.media;

/**
* The OSGi service through which a bundle hands in a media plug-in. It is registered with the
* properties media.plugin.class (parser, acodec, vcodec, adevice, vdevice or player),
* media.plugin.type and media.plugin.protocol.
*/
public interface MediaPlugin
{
	/**
	* @return a new instance of the plug-in, such as a StreamParser, an AudioDecoder, a
	*	VideoDecoder, an AudioDevice, a VideoDevice or a MonolithicPlayer
	*/
	Object newInstance();
}
