/*
 * Serves one SourceStream chosen at connect time. An input stream given through setInputStream
 * takes precedence. Otherwise connectSource turns the locator into a file stream when
 * Util.getFilePath yields a path, and into a URL stream when it does not. Content type and stream
 * queries both go through getSourceStreams, which throws until a stream exists. Disconnecting
 * closes file streams and drops the reference, so a later connect opens the source again.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data source reading from a file, a URL or a given input stream.
 */
public class DataSourceImpl extends AbstractSource {
    
    /**
     * Null means not connected; setInputStream or connectSource sets it, and disconnectSource
     * clears it.
     */
    private SourceStream stream = null;

    /**
     * @see com.zalnoren.mbs.impl.services.media.protocol.AbstractSource#setLocator(java.lang.String)
     */
    public void setLocator (String locator) {
        this.locator = locator;
    }

    /**
     * @see com.zalnoren.mbs.impl.services.media.protocol.AbstractSource#setInputStream(java.io.InputStream, java.lang.String)
     */
    public void setInputStream (InputStream is, String contentType) {
        stream = new SourceStreamImpl(is, contentType);
    }
    
    /**
     * Returns the datasource content type.
     *  
     * @return the datasource content type
     */
    public String getSourceContentType () {
        SourceStream streams[] = getSourceStreams();
        // Only one stream is ever returned, so index 0 is the whole source; a missing descriptor
        // gives a null content type.
        ContentDescriptor descr = streams[0].getContentDescriptor();

        return (descr != null) ? descr.getContentType() : null;
    }

    /**
     * Opens a file or URL stream for the locator, unless a stream
     * has already been set.
     * @throws  IOException if an I/O error occurs during connecting to the data source.
     */
    public void connectSource () throws IOException {
        if (stream == null) {
            String loc = locator;
            String fileName = Util.getFilePath(loc);
            if (fileName != null) {
                stream = new FileSourceStream (fileName);
            } else {
                // A string that is not a valid URL fails here with MalformedURLException, an
                // IOException, so it reaches the caller.
                stream = new URLSourceStream(loc);
            }
        }
    }

    /**
     * Disconnect the datasource.
     */
    public void disconnectSource () {
        // Only a source with a locator is torn down; a stream set through setInputStream with no
        // locator is left in place.
        if (!(locator == null || stream == null)) {
            try {
                // Any failure while closing is swallowed so the stream reference is still cleared
                // below.
                stopSource();
            } catch (Throwable t) {
                //ignore
            }
            stream = null;
        }
    }

    /**
     * Starts the data transfer.
     */
    public void startSource () throws IOException {
        // Do nothing
    }

    /**
     * Stops the data transfer.
     * @throws  IOException if an I/O error occurs during disconnecting from the data source.
     */
    public void stopSource () throws IOException {
        // URL streams and wrapped input streams are left open; only the file stream is closed.
        if (stream instanceof FileSourceStream) {
            ((FileSourceStream)stream).close();
        }
    }

    /**
     * Gets the available streams.
     * 
     * @return available streams
     */
    public SourceStream[] getSourceStreams () {
        if (stream == null) {
            throw new IllegalStateException("not connected");
        }
        return new SourceStream[]{stream};
    }

    public Control[] getSourceControls () {
        return Util.EMPTY_CONTROLS;
    }

    public Control getSourceControl (String controlType) {
        return null;
    }
}
