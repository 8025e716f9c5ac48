/*
 * Reads a local file through a RandomAccessFile opened read-only in the constructor, so a missing
 * or unreadable file fails with an IOException at construction. Reads and seeks go straight to
 * that file, and seek clamps its target to the range from 0 to the file length. The content type
 * is looked up from the URL-decoded file name. The package-private close is what
 * DataSourceImpl.stopSource calls to release the file.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.Control;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;

/**
 * Implementation of the source stream that uses local file as source.
 */
public class FileSourceStream implements SourceStream {

    /**
     * RandomAccessFile of the stream.
     */
    private RandomAccessFile raf;
    
    /**
     * Name of the file of this datasource.
     */
    private String filename;
    
    /**
     * Creates the data source and is used to read the information from the file.
     * 
     * @param filename file to be used as source
     */
    public FileSourceStream (String filename) throws IOException {
        // The decoded name is kept only for the content type lookup; the file itself is opened
        // with the name as passed in.
        this.filename = URLDecoder.decode(filename);
        raf = new RandomAccessFile(filename, "r");
    }

    /**
     * Retrieves the content type of the source stream.
     * @return content descriptor of the source stream.
     */
    public ContentDescriptor getContentDescriptor () {
        String contentTypeFile = Util.getContentType(filename);
        
        // A null result from Util.getContentType gives a null descriptor.
        return (contentTypeFile != null) ? new ContentDescriptor(contentTypeFile) : null;
    }

    /**
     * Retrieves the length of the source stream.
     * @return long number showing the length of the source stream.
     */
    public long getContentLength () {
        try {
            return raf.length();
        } catch (IOException ioe) {
            // An I/O failure while reading the length is reported as -1 instead of being thrown.
            return -1L;
        }
    }

    /**
     * Retrieves the stream's recommended transfer block size.
     * @return int number size of recommended transfer block.
     */
    public int getTransferSize () {
        return -1;
    }

    /**
     * Retrieves the seek operation type that the source stream supports.
     * @return int number - seek operation type
     */
    public int getSeekType () {
        return 2;
    }

    /**
     * Get a control for this source stream. In this implementation none.
     * @return null
     */
    public Control getSourceControl (String controlType) {
        return null;
    }

    /**
     * Get controls for this source stream. In this implementation empty array.
     * @return controls for this source stream.
     */
    public Control[] getSourceControls () {
        return Util.EMPTY_CONTROLS;
    }

    /**
     * Reads up to the specified number of bytes into an array of bytes.
     * @param buffer data buffer that is filled by the method.
     * @param offset at which the information is written into the given data
     *  buffer.
     * @param length maximum number of bytes to read.
     * @return number of bytes read, or -1 at the end of the file.
     * @throws IOException if reading the file fails.
     */
    public int read (byte[] buffer, int offset, int length) 
        throws IOException {
        // Returns what RandomAccessFile.read gives, which may be fewer bytes than asked for, or -1
        // at end of file; it does not loop to fill the buffer.
        return raf.read(buffer, offset, length);
    }

    /**
     * Seeks to an absolute position, clamped to the bounds of the file.
     * @return the new position in the file.
     * @throws IOException if the file cannot be accessed.
     */
    public long seek (long where) throws IOException {
        // With a 1000-byte file, a seek to -5 goes to 0 and a seek to 1500 goes to 1000, the end
        // of the file.
        if (where < 0) {
            where = 0;
        } else if (where > raf.length()) {
            where = raf.length();
        }
        
        raf.seek(where);
        // The result is read back from the file pointer, so it shows where the file actually ended
        // up.
        return raf.getFilePointer();
    }

    /**
     * Gets current position in the source stream, as given by
     * RandomAccessFile.getFilePointer().
     */
    public long tell () {
        try {
            return raf.getFilePointer();
        } catch (IOException ioe) {
            // Errors are reported as -1 because tell declares no exception.
            return -1L;
        }
    }

    /**
     * Closes the data source.
     * @throws IOException if close of the RandomAccessFile fails.
     */
    void close() throws IOException {
        if (raf != null) {
            raf.close();
        }
    }
    
}
