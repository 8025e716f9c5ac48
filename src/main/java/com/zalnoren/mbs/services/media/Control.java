/*
 * Marker type with no methods; controls such as VolumeControl extend it.
 */
package com.zalnoren.mbs.services.media;

public interface Control {

}
