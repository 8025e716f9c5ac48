package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.services.media.control.SourceControl;

/*
 * A player that also accepts its source directly
 */
public interface MonolithicPlayer extends Player, SourceControl {
	
}
