package com.zalnoren.mbs.services.media;

/**
* Shared constants of the video classes, which implement it to read them without qualification.
* None is defined yet.
*/
public interface Constants
{
}
