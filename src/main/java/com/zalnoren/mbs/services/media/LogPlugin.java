package com.zalnoren.mbs.services.media;

import com.zalnoren.util.ref.Log;

/**
* An object that offers its log.
*/
public interface LogPlugin
{
	Log log();
}
