/*
 * Reads any URL through java.net.URLConnection, and the constructor already opens the connection,
 * so a malformed or unreachable URL fails at creation. Reads fill the buffer as far as the stream
 * allows and advance a running position. Seek accepts only a rewind to the start: it tries
 * InputStream.reset first and falls back to a new connection through open. Content length and type
 * come from the connection, and the type is guessed from the URL path when no header is sent.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLSourceStream reads from an arbitrary URL. The stream can only be
 * seeked back to its start: the input stream is reset, or, if that fails,
 * the connection is opened again.
 */
public class URLSourceStream implements SourceStream {

    /** Keeps current position in the stream. */
    private long currentPosition;
    
    /** The url that represents the location of the resource. */
    private URL url;
    
    /** The connection to the resource. */
    private URLConnection connection;
    
    /** The connection input stream. */
    private InputStream stream;

    /** Creates the stream and opens the connection to the URL. */
    public URLSourceStream (URL url) throws IOException {
        this.url = url;
        open();
    }

    private void open () throws IOException {
        connection = url.openConnection();
        stream = connection.getInputStream();
        // Every open, including one made by seek, sets the position back to zero.
        currentPosition =0;
    }

    /**
     * Creates the stream from a string url.
     * @param url the location of the stream
     */
    public URLSourceStream (String url) throws IOException, MalformedURLException {
        this(new URL(url));
    }

    /**
     * @see com.zalnoren.mbs.services.media.protocol.SourceStream getContentLength
     */
    public long getContentLength () {
        // URLConnection reports -1 when the length is not known.
        return connection.getContentLength();
    }

    /** Not implemented. */
    public Control getSourceControl (String controlType) {
        return null;
    }

    /** Not implemented. */
    public Control[] getSourceControls () {
        return Util.EMPTY_CONTROLS;
    }

    public ContentDescriptor getContentDescriptor () {
        String contentType = connection.getContentType();
        if (contentType != null) {
            contentType = contentType.toLowerCase();
            contentType = Util.getMimeAlias(contentType);
        } else {
            // Without a Content-Type header, the type is looked up from the file part of the URL.
            contentType = Util.getContentType(connection.getURL().getFile());
        }
        return (contentType != null) ? new ContentDescriptor(contentType) : null;
    }

    public int getTransferSize () {
        return -1; // Unknown transfer size.
    }

    public int getSeekType () {
        return 1;
    }

    public int read (byte[] buffer, int offset, int length) throws IOException {
        int nread = 0;
        while (nread < length) {
            int read = stream.read(buffer, offset + nread, length - nread);
            if (read < 0) {
                return (nread == 0) ? -1 : nread;
            }
            nread += read;
            currentPosition += read;
        }
        
        return nread;
    }

    public long seek (long where) throws IOException {
        // Any positive target is refused; zero and negative values both rewind to the start.
        if (where > 0) {
            throw new IOException("seekable to start only");
        }
        
        // try rollback first
        try {
            stream.reset();
            currentPosition = 0;
        } catch (IOException e) {
            // reset failed, close and reopen the connection
            try {
                // Close errors are ignored because open replaces the old stream right after.
                stream.close();
            } catch (IOException ioe) {
                // ignore
            }
            open();
        }

        return 0;
    }

    public long tell () {
        return currentPosition;
    }

    protected void finalize () throws Throwable {
        // Closes the connection stream when the object is finalized.
        if (stream != null) {
            stream.close();
        }
    }
}
