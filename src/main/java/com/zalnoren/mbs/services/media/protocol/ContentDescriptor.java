/*
 * Holds one content-type string that is set at construction and returned unchanged by
 * getContentType, possibly null.
 */
package com.zalnoren.mbs.services.media.protocol;

public class ContentDescriptor {

    /**
     * Only the constructor assigns this field.
     */
    private String encoding = null;

    /**
     * get the content type.
     *
     * @return encoding
     */
    public String getContentType() {
        return encoding;
    }

    /**
     * creates and instance of a ContentDescriptor that sets the encoding to
     * <code>encoding</code>.
     *
     * @param contentType Content type
     */
    public ContentDescriptor(String contentType) {
        encoding = contentType;
    }
}
