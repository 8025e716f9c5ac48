package com.zalnoren.mbs.services.media;

/**
* A plug-in that sends player events; the player hands it its EventSender.
*/
public interface EventPlugin
{
	void setEventSender(EventSender sender);
}
