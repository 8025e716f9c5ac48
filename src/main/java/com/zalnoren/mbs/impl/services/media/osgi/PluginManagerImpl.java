/*
 * Acts as both the OSGi bundle activator and the media plugin lookup. start stores the
 * BundleContext in a static field, creates the log and starts a nested MediaActivator; stop clears
 * the context. Each lookup builds an LDAP filter on media.plugin.class, optionally adding
 * media.plugin.type or media.plugin.protocol. It queries MediaPlugin services and takes the first
 * newInstance result that implements the requested interface. While bc is null, lookups return
 * null or empty arrays. A static block seeds default system properties when media.plugin.class is
 * unset.
 */
package com.zalnoren.mbs.impl.services.media.osgi;

import com.zalnoren.mbs.impl.services.media.PluginManager;
import com.zalnoren.mbs.services.media.AudioDecoder;
import com.zalnoren.mbs.services.media.AudioDevice;
import com.zalnoren.mbs.services.media.AudioInfo;
import com.zalnoren.mbs.services.media.MediaException;
import com.zalnoren.mbs.services.media.MediaPlugin;
import com.zalnoren.mbs.services.media.MonolithicPlayer;
import com.zalnoren.mbs.services.media.StreamParser;
import com.zalnoren.mbs.services.media.VideoDecoder;
import com.zalnoren.mbs.services.media.VideoDevice;
import com.zalnoren.mbs.services.media.VideoInfo;
import com.zalnoren.mbs.services.media.protocol.ContentDescriptor;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.protocol.SourceStream;
import com.zalnoren.mbs.services.media.util.AbstractPlayer;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.mbs.services.media.util.activator.MediaActivator;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class PluginManagerImpl extends PluginManager implements BundleActivator {
  
  static {
    // Default values for some properties
    Properties sysProps = System.getProperties();
    // Defaults are written only when no plugin class is configured. Setting media.plugin.class to
    // this class in the same step keeps them from being applied again.
    if (null == sysProps.get("media.plugin.class")) {
      sysProps.put("supports.mixing", "false");
      sysProps.put("supports.audio.capture", "false");
      sysProps.put("supports.video.capture", "false");
      sysProps.put("supports.recording", "false");
      sysProps.put("video.snapshot.encodings", "encoding=png");
      sysProps.put("media.plugin.class", PluginManagerImpl.class.getName());
      System.setProperties(sysProps);
    }
  }

  private static BundleContext bc;
  private MediaActivator nested;

  private static Log _log;
  public PluginManagerImpl() {
    // Copies whatever the static log held at construction into the inherited log field, so
    // construction should follow start.
    log = _log;
  }

  @Override
  public StreamParser openStreamParser(SourceStream stream) throws MediaException {
    // A missing descriptor or content type ends in the MediaException at the bottom.
    ContentDescriptor descr = stream.getContentDescriptor();
    if (descr != null) {
      String content = descr.getContentType();
      if (content != null) {
        content = content.toLowerCase();

        StreamParser result = 
          (StreamParser)getPluginInstance(StreamParser.class, "parser", content);

        if (result == null)
          throw new MediaException("Cannot parse source stream: " + content);

        try {
          // The parser is opened on the stream before it is returned. An IOException is rethrown
          // as MediaException carrying its message.
          result.open(stream);
        } catch (IOException ioe) {
          throw new MediaException("IO error parsing stream header: " + ioe.getMessage());
        }

        return result;
      }
    }
    throw new MediaException("Cannot parse source stream: " + descr);
  }

  @Override
  public AudioDevice getAudioDevice() {
    return (AudioDevice)getPluginInstance(AudioDevice.class, "adevice", null);
  }

  @Override
  public AudioDecoder openAudioDecoder(AudioInfo ai) {
    // Only the upper 16 bits of the format form the type key, without zero padding. For example,
    // format 0x00010001 gives "0x10000".
    return (AudioDecoder)getPluginInstance(AudioDecoder.class, 
                                           "acodec",
                                           "0x" + 
                                           Integer.toHexString(ai.format & 0xFFFF0000));
  }

  @Override
  public VideoDecoder openVideoDecoder(VideoInfo vi) {
    VideoDecoder result = 
      (VideoDecoder)getPluginInstance(VideoDecoder.class, "vcodec", int2fcc(vi.codec));

    if (result != null) {
      // The decoder is initialized with the video info only when a plugin was found.
      result.init(vi);
    }

    return result;
  }

  @Override
  public VideoDevice openVideoDevice(Object id, VideoInfo vi) {
    VideoDevice result = 
      (VideoDevice)getPluginInstance(VideoDevice.class, "vdevice", 
                                     (id != null) ? id.toString() : null);

    if (result != null) {
    	result.init(vi);
    }
    return result;
  }

  private Object getPluginInstance(Class clazz, String pluginClass, String contentType) {
    if (bc == null)
      return null;

    // For class "vdevice" and type "x", the filter becomes
    // (&(media.plugin.class=vdevice)(media.plugin.type=x)).
    String filter = "(media.plugin.class=" + pluginClass + ')';
    
    if (contentType != null) {
      filter = "(&" + filter + 
      "(media.plugin.type=" + contentType + ')' + 
      ')';
    }

    return getPluginInstance(clazz, filter);
  }

  private Object getPluginInstance(Class clazz, String filter) {
    if (bc == null)
      return null;

    if (log.getDebug()) log.debug("[Media] Get Plugin Instance for class = " + clazz + ", filter = " + filter, null);

    Object instance = null;
    try {
      // getServiceReferences returns null when nothing matches. The loop stops at the first
      // non-null instance.
      ServiceReference[] refs = bc.getServiceReferences(MediaPlugin.class.getName(), filter);
      if (refs != null && refs.length > 0) {
        for (int i = 0; instance == null && i < refs.length; i++) {
          MediaPlugin plugin = (MediaPlugin)bc.getService(refs[i]);
          if (plugin != null) {
            try {
              instance = plugin.newInstance();
              // An instance of the wrong type is discarded, and the next reference is tried.
              if (instance != null && !clazz.isInstance(instance)) {
                instance = null;
              }
            } 
            catch (Throwable ignore) {
              log.error("[Media] Error creating plugin instance", ignore);
            } 
            finally {
              // Every service obtained here is released again, whether or not newInstance
              // succeeded.
              bc.ungetService(refs[i]);
            }
          }
        }
      }
    } 
    catch (Throwable ex) {
      // Filter syntax errors and other failures are logged, and null is returned.
      log.error("[Media] Error obtaining plugin instance", ex);
    }

    return instance;
  }

  /**
   * The log is created before bc is set. Otherwise the lookups that the nested activator may
   * trigger would see no log.
   */
  public void start(BundleContext bc) throws Exception {
    _log = new Log(bc);
    _log.setDebug(Boolean.getBoolean("media.core.debug"));
    _log.setPrintOnConsole(Boolean.getBoolean("media.core.console"));

    PluginManagerImpl.bc = bc;
    nested = new MediaActivator();
    nested.start(bc);
  }

  /**
   * Clearing bc first makes lookups return empty results while the nested activator stops.
   */
  public void stop(BundleContext bc) throws Exception {
    PluginManagerImpl.bc = null;
    if (nested != null) {
      nested.stop(bc);
    }
    _log.close();
  }
  
  @Override
  public String[] getSupportedContentTypes(String protocol) {
    if (bc == null) return new String[0];

    Vector ret = new Vector(10);

    // For protocol "http" this matches every parser, whatever its protocol, plus players with
    // media.plugin.protocol=http.
    String filter = "(|(media.plugin.class=parser)(&(media.plugin.class=player)(media.plugin.protocol=" +
        protocol + ')' + ')' + ')';

    if (log.getDebug()) log.debug("[Media] getSupportedContentTypes with filter " + filter, null);

    try {
      ServiceReference[] refs = bc.getServiceReferences(MediaPlugin.class.getName(), filter);

      if (refs != null && refs.length > 0) {

        for (int i = 0; i < refs.length; i++) {
          // The property may be a single value, a String[] or a Vector. Duplicates are skipped,
          // and Vector elements are added from last to first.
          Object tmp = refs[i].getProperty("media.plugin.type");

          if (tmp != null) {
            if (tmp instanceof String[]) {
              String[] array = (String[])tmp;
              for (int j = 0; j < array.length; j++) {
                if (!ret.contains(array[j])) {
                  ret.addElement(array[j]);
                }
              }
            } else if (tmp instanceof Vector) {
              Vector vector = (Vector)tmp;
              for (int j = vector.size() - 1; j >= 0; j--) {
                if (!ret.contains(vector.elementAt(j))) {
                  ret.addElement(vector.elementAt(j));
                }
              }
            } else if (!ret.contains(tmp)) {
              ret.addElement(tmp);
            }
          }
        }
      }
    } catch(Exception ex) {
      // Failures are logged at debug level only, and whatever was collected so far is returned.
      log.debug("[Media] getSupportedContentTypes failed", ex);
    }

    String[] types = new String[ret.size()];
    ret.copyInto(types);

    return types;
  }

  @Override
  public MonolithicPlayer getMonolithicPlayer(String url) {
    String contentType = Util.getContentType(url);
    String protocol = Util.getProtocolType(url);

    // The type condition is left out when the URL yields no content type, so any player for the
    // protocol matches.
    String filter = "(&(media.plugin.class=player)";
    if (contentType != null) {
      filter += "(media.plugin.type=" + contentType + ')';
    }
    filter += "(media.plugin.protocol=" + protocol + ')' + ')';
    
    return (MonolithicPlayer)getPluginInstance(MonolithicPlayer.class, filter);
  }
  
  @Override
  public AbstractPlayer newCompositePlayer(DataSource dataSource) throws MediaException, IOException {
    AbstractPlayer ret = super.newCompositePlayer(dataSource);
    // Passes the bundle context to the new player.
    ret.bc = bc;
    return ret;
  }
  
  @Override
  public String[] getSupportedProtocols(String type) {
    if (bc == null) return new String[0];

    Vector ret = new Vector(10);

    String filter = "(media.plugin.class=player)";
    
    if (type != null) {
      filter = "(&" + filter + "(media.plugin.type=" + type + ')' +
      ')';
    }

    if (log.getDebug()) log.debug("[Media] getSupportedProtocols with filter " + filter, null);
    
    try {
      ServiceReference[] refs = bc.getServiceReferences(MediaPlugin.class.getName(), filter);

      if (refs != null && refs.length > 0) {

         for (int i = 0; i < refs.length; i++) {
           // Protocols are gathered from each reference using the same deduplication as the
           // content types.
           Object tmp = refs[i].getProperty("media.plugin.protocol");

           if (tmp != null) {
             if (tmp instanceof String[]) {
               String[] array = (String[])tmp;
               for (int j = 0; j < array.length; j++) {
                 if (!ret.contains(array[j])) {
                   ret.addElement(array[j]);
                 }
               }
             } else if (tmp instanceof Vector) {
               Vector vector = (Vector)tmp;
               for (int j = vector.size() - 1; j >= 0; j--) {
                 if (!ret.contains(vector.elementAt(j))) {
                   ret.addElement(vector.elementAt(j));
                 }
               }
             } else if (!ret.contains(tmp)) {
               ret.addElement(tmp);
             }
           }
         }
       }
    } catch(Throwable ex) {
      // On failure the protocols collected so far are still returned.
      log.error("[Media] getSupportedProtocols failed", ex);
    }

    String[] protocols = new String[ret.size()];
    ret.copyInto(protocols);

    return protocols;
  }
}
