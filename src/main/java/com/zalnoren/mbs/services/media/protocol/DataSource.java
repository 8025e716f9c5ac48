package com.zalnoren.mbs.services.media.protocol;

import com.zalnoren.mbs.services.media.Controllable;

import java.io.IOException;

/**
 * A source of media data that is located by a locator string and delivers its data through
 * one or more SourceStreams once connected.
 */
public abstract class DataSource implements Controllable {

    private String sourceLocator;

    public DataSource(String locator) {
        sourceLocator = locator;
    }

    public String getLocator() {
        return sourceLocator;
    }

    public abstract String getSourceContentType();

    public abstract void connectSource() throws IOException;

    public abstract void disconnectSource();

    public abstract void startSource() throws IOException;

    public abstract void stopSource() throws IOException;

    public abstract SourceStream[] getSourceStreams();
}
