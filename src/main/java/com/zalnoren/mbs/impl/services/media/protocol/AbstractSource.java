/*
 * Base for data sources that keep a locator string in a shared protected field; each subclass
 * decides how setLocator checks it and how setInputStream supplies data instead.
 */
package com.zalnoren.mbs.impl.services.media.protocol;

import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.protocol.DataSource;

import java.io.InputStream;

/**
 * Abstract data source that can be fed either from a locator or
 * from an input stream.
 */
public abstract class AbstractSource extends DataSource {

    /**
     * Stays null until a subclass's setLocator stores a value; the subclasses test it for null to
     * tell located sources from sources fed by a stream.
     */
    protected String locator = null;

    public AbstractSource () {
        super(null);
    }

    public String getLocator () {
        return locator;
    }

    /**
     * Sets locator of the datasource.
     *
     * @param locator the locator of the data
     * @throws MediaException if the locator is not a valid locator
     */
    public abstract void setLocator (String locator) throws MediaException;

    /**
     * Sets introspection stream and content type. 
     *
     * @param is the input stream
     * @param contentType the content type of the input stream
     */
    public abstract void setInputStream (InputStream is, String contentType);
}
