/*
 * Acts as both the data source and its single SourceStream. Data comes either from an input stream
 * handed in with setInputStream or from an HTTP connection opened through the MIDP Connector on
 * connectSource. Reads, seeks, connect and disconnect synchronize on this object and share the
 * position counter. A backward seek rewinds the stream, or reopens a located source, and then
 * skips from the start.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * DataSource with SourceStream for use in MIO over {@link HttpConnection}.
 */
public class MioDataSourceImpl extends AbstractSource implements SourceStream {

    /**
     * The introspection stream.
     */
    private InputStream stream;

    /**
     * The content type of the introspection stream.
     */
    private String content = null;

    /**
     * Current position in the stream.
     */
    private long position = 0;

    /**
     * Length of the stream.
     */
    private long length = -1L;

    /**
     * The open connection, closed with the stream: closing it ends its stream.
     */
    private HttpConnection connection;

    /**
     * Perform verification of the locator.
     * @param locator the locator of the data
     * @throws MediaException if the locator is not a valid locator
     */
    public void setLocator (String locator) throws MediaException {
        if (!locator.toLowerCase().startsWith("http://")) {
            throw new MediaException("protocol not supported");
        }
        this.locator = locator;
    }

    public void setInputStream (InputStream is, String contentType) {
        this.stream = is;
        this.content = contentType;
    }

    public String getSourceContentType () {
        return content;
    }

    public synchronized void connectSource () throws IOException {
        // A stream handed in through setInputStream counts as connected, so no HTTP request is
        // made for it.
        if (stream == null) {
            open();
        }
    }

    public synchronized void disconnectSource () {
        if (!(getLocator() == null || stream == null)) {
            close();
            stream = null;
        }
    }

    public void startSource () {
        // Do nothing.
    }

    public void stopSource () {
        // Do nothing.
    }

    public SourceStream[] getSourceStreams () {
        if (stream == null) {
            throw new IllegalStateException("not connected");
        }
        // This object is itself the stream, so reads go through the SourceStream methods below.
        return new SourceStream[]{this};
    }

    public Control[] getSourceControls () {
        return Util.EMPTY_CONTROLS;
    }

    public Control getSourceControl (String controlType) {
        return null;
    }

    // SourceStream implementation

    /**
     * Retrieves the content type of the source stream.
     * @return Content descriptor of the source stream.
     */
    public ContentDescriptor getContentDescriptor() {
        return (content != null) ? new ContentDescriptor(content) : null;
    }

    public long getContentLength() {
        return length;
    }

    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        if (stream == null) {
            throw new IOException("data source closed");
        }

        int nread = 0;
        // Keeps reading until length bytes are in the buffer or the stream ends, so a call may
        // block for the full amount; at end of stream it returns the bytes read so far, or -1 if
        // there were none.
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

    public int getTransferSize() {
        return -1;
    }

    public synchronized long seek(long where) throws IOException {
        if (stream == null) {
            throw new IOException("data source closed");
        }

        // The target is clamped to the end only when the length is known and positive; with a
        // length of -1, skip decides how far the position can go.
        if (where < 0) {
            where = 0;
        } else if (length > 0 && where > length) {
            where = length;
        }

        // From position 100, a seek to 40 rewinds and skips 40, giving 40; a seek to 150 skips 50,
        // and if the stream yields only 30 the position becomes 130.
        if (where < position) {
            // Going backwards: rewind the stream, then skip forward.
            reopen();
            position = skip(where);
        } else {
            position += skip(where - position);
        }
        return position;
    }

    private long skip(long amount) throws IOException {
        long numToSkip = amount;
        long numSkipped = 0L;
        while (numToSkip > 0L) {
            numSkipped = stream.skip(numToSkip);
            // A skip of zero or less ends the loop; for an amount of 50 with skips of 30 and then
            // 0, the method returns 30.
            if (numSkipped <= 0L) {
                break;
            }
            numToSkip -= numSkipped;
        }
        return amount - numToSkip;
    }

    public long tell() {
        return position;
    }

    public int getSeekType() {
        return 2;
    }

    /** Open the connection and input stream. */
    private void open () throws IOException {
        String loc = getLocator();

        HttpConnection hc = (HttpConnection)Connector.open(loc);
        // Responses of 400 and above close the connection and make connect fail before any stream
        // is stored.
        if (hc.getResponseCode() >= 400) {
            hc.close();
            throw new IOException("bad locator");
        }

        stream = hc.openInputStream();
        length = hc.getLength();
        String mime = hc.getType();
        if (mime != null) {
            mime = mime.toLowerCase();
            // A MIME type from the server is lowercased and mapped through Util.getMimeAlias;
            // without one, the type is guessed from the locator.
            content = Util.getMimeAlias(mime);
        } else {
            content = Util.getContentType(loc);
        }
        connection = hc;
    }

    /** Close the stream. */
    private void close () {
        try {
            stream.close();
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Resets the stream; if this fails, opens the connection again.
     */
    private void reopen () throws IOException {
        try {
            stream.reset();
        } catch (IOException ioe) {
            // Reset not supported, try re-resolving the resource.
            if (getLocator() == null) {
                // Without a locator there is no connection to reopen, so the reset failure is
                // passed on.
                throw ioe; // can't fix push sources
            }
            close();
            open();
        }
    }
    
}
