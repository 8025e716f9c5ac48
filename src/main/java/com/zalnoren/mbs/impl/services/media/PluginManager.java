/*
 * Abstract factory for media plugins: stream parsers, audio and video decoders and devices, and
 * monolithic players. A process-wide instance is created lazily by getInstance, with its class
 * name taken from the media.plugin.class system property. newCompositePlayer checks the source's
 * content type and wraps the source in a CompositePlayer, which later uses this factory to find
 * its parser, decoders and devices.
 */
package com.zalnoren.mbs.impl.services.media;

import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public abstract class PluginManager {

    protected Log log;
    private static PluginManager manager = null;
    
    public abstract AudioDevice getAudioDevice();

    public abstract AudioDecoder openAudioDecoder(AudioInfo audioInfo);

    public abstract StreamParser openStreamParser(SourceStream ss) throws MediaException;

    public abstract VideoDecoder openVideoDecoder(VideoInfo videoInfo);

    public abstract VideoDevice openVideoDevice(Object component, VideoInfo videoInfo);

    public abstract String[] getSupportedContentTypes(String protocol);
    public abstract String[] getSupportedProtocols(String contentType);

    public abstract MonolithicPlayer getMonolithicPlayer(String contentType);

    //--------------------------------
    //  Player handling
    //--------------------------------    

    public AbstractPlayer newCompositePlayer(DataSource dataSource) throws MediaException, IOException {
        if (dataSource == null) {
        	throw new IllegalArgumentException("Null source");
        }
        // On any failure the data source is disconnected before the error is passed on. Errors
        // other than IOException and MediaException are wrapped in a MediaException.
        try {
            if (!this.isCompositeSourceSupported(dataSource)) {
                throw new MediaException("Unsupported content type: "+dataSource.getSourceContentType());
            }
            final AbstractPlayer p = new CompositePlayer();
            p.setSource(dataSource);
            return p;
        } catch (final IOException ioe) {
            dataSource.disconnectSource();
            throw ioe;
        } catch (final MediaException me) {
            dataSource.disconnectSource();
            throw me;
        } catch (final Throwable t) {
            dataSource.disconnectSource();
            throw new MediaException(t.toString());
        }
    }
    
    protected boolean isCompositeSourceSupported(final DataSource dataSource) {
        String type = dataSource.getSourceContentType();
        boolean ret = false;
        if (type != null) {
            type = type.toLowerCase();
            // Only these two content types are accepted; the comparison ignores case.
            ret = "video/x-msvideo".equals(type) || "audio/mpeg".equals(type);
        }
        return ret; 
    }
    
    
    //----------------------------------------
    //  Static methods
    //----------------------------------------
    
    public static synchronized PluginManager getInstance() {
        // If loading fails, manager stays null and is retried on the next call, so callers must
        // handle a null result.
        if (manager == null) {
            String name = System.getProperty("media.plugin.class");
            if (name == null) {
                name = "com.zalnoren.mbs.impl.services.media.XMLPluginManager";
            }
            try {
                manager = (PluginManager) Class.forName(name).newInstance();
            } catch (final Throwable t) {}// null is returned on failure
        }
        return manager;
    }

    protected static String int2fcc(int codec) {
        final StringBuffer result = new StringBuffer(4);
        // Takes the low byte first, four times; for example, 0x64636261 gives "abcd". The result
        // is then lowercased.
        for (int i=0; i<4; ++i) {
            result.append((char)(codec & 0x00ff));
            codec >>= 8;
        }
        return result.toString().toLowerCase();
    }

    public static final boolean contains(final String[] list, final String what) {
        // A null list gives false. If the list is non-empty, what must not be null.
        for (int i = 0; list != null && i < list.length; i++) {
            if (what.equals(list[i])) return true;
        }
        return false;
    }
}
