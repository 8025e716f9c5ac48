package com.zalnoren.mbs.services.media.protocol;

import com.zalnoren.mbs.services.media.Controllable;

import java.io.IOException;

/**
 * A stream of media data read by a StreamParser.
 */
public interface SourceStream extends Controllable {

    ContentDescriptor getContentDescriptor();

    /**
     * @return the length in bytes, or -1 if unknown
     */
    long getContentLength();

    /**
     * @return the recommended transfer block size, or -1 if unknown
     */
    int getTransferSize();

    /**
     * @return 0 not seekable, 1 seekable to the start only, 2 randomly seekable
     */
    int getSeekType();

    int read(byte[] buffer, int offset, int length) throws IOException;

    long seek(long where) throws IOException;

    long tell();
}
