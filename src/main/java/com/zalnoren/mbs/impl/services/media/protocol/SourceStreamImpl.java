/*
 * Wraps a caller-supplied InputStream as a forward-only SourceStream. Reads fill the buffer as far
 * as the stream allows, tell reports the number of bytes read so far, and seek always throws.
 * Content length and transfer size are both reported as -1.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Non-seekable source stream wrapping an input stream.
 */
public class SourceStreamImpl implements SourceStream {

    private InputStream stream;

    private String contentType;

    private long position;

    public SourceStreamImpl (InputStream is, String contentType) {
        this.stream = is;
        // A null content type stays null; any other value is lowercased before the
        // Util.getMimeAlias lookup.
        if (contentType != null) {
            contentType = contentType.toLowerCase();
            this.contentType = Util.getMimeAlias(contentType);
        }
        position = 0;
    }

    public Control[] getSourceControls () {
        return Util.EMPTY_CONTROLS;
    }

    public Control getSourceControl (String controlType) {
        return null;
    }

    public ContentDescriptor getContentDescriptor () {
        // A descriptor is built even when the content type is null, whereas the other streams
        // return null in that case.
        return new ContentDescriptor(contentType);
    }

    public long getContentLength () {
        return -1L;
    }

    public int getTransferSize () {
        return -1; // Unknown transfer size.
    }

    public int getSeekType () {
        return 0;
    }

    public synchronized int read (byte[] buffer, int offset, int length) throws IOException {
        int nread = 0;
        // Loops until length bytes arrive or the stream ends; at the end it returns the partial
        // count, or -1 if nothing was read.
        while (nread < length) {
            int read = stream.read(buffer, offset + nread, length - nread);
            if (read < 0) {
                return (nread == 0) ? -1 : nread;
            }
            nread += read;
            position += read;
        }
        
        return nread;
    }

    public long seek (long where) throws IOException {
        // Seeking not allowed
        throw new IOException("not seekable");
    }

    public long tell () {
        return position;
    }

}
