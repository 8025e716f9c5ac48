/*
 * Maps file extensions to MIME types, normalizes alias MIME types and splits location strings into
 * scheme, file path and query parameters. Two tables load once at class initialization from
 * classpath resources, with built-in entries used when a resource is missing or unreadable. The
 * extension table is a Util instance so that Properties.load routes each entry through the
 * overridden put, which spreads one content type over several extensions.
 */
package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.Control;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Some helper methods, e.g. MIME type evaluation.
 */
public class Util extends Properties {
  private static final String MIME_MAP = "mime.types";
  private static final String MIME_ALIASES = "mime.aliases";
  
  private final static Properties mimeMap;
  private static final Properties mimeAliases;
  static {
    boolean def = true;
    mimeMap = new Util();
    // Read the mime sup. file.
    InputStream in = Util.class.getClassLoader().getResourceAsStream(MIME_MAP);
    if (null != in) {
      try (InputStream mimeIn = in) {
        mimeMap.load(mimeIn);
        def = false;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Set default mappings: put takes the content type first, as Properties.load passes it.
    if (def) {
      mimeMap.put("audio/x-wav", "wav");
      mimeMap.put("audio/midi", "mid");
      mimeMap.put("audio/midi", "midi");
      mimeMap.put("audio/mpeg", "mp3");
      mimeMap.put("audio/mpeg", "mpa");
      mimeMap.put("audio/x-aiff", "aiff");
      mimeMap.put("audio/x-aiff", "aif");
      mimeMap.put("audio/x-tone-seq", "tone");

      mimeMap.put("video/mpeg", "mpg");
      mimeMap.put("video/mpeg", "mpeg");
      mimeMap.put("video/mpeg4", "mp4");
      mimeMap.put("video/quicktime", "mov");
      mimeMap.put("video/x-msvideo", "avi");
      mimeMap.put("video/wmv", "wmv");
      mimeMap.put("multipart/x-mixed-replace", "mjpg");
    }
    
    // Read the alias mime types
    mimeAliases = new Properties();
    def = true;
    in = Util.class.getClassLoader().getResourceAsStream(MIME_ALIASES);
    if (in != null) {
      try (InputStream aliasesIn = in) {
        mimeAliases.load(aliasesIn);
        def = false;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Set default aliases.
    if (def) {
      mimeAliases.put("audio/mp3", "audio/mpeg");
      mimeAliases.put("audio/wav", "audio/x-wav");
      mimeAliases.put("audio/aiff", "audio/x-aiff");
      mimeAliases.put("audio/x-midi", "audio/midi");
      mimeAliases.put("audio/tone", "audio/x-tone-seq");
      mimeAliases.put("audio/x-mpegaudio", "audio/mpeg");
      
      mimeAliases.put("application/x-troff-msvideo", "video/x-msvideo");
      mimeAliases.put("video/msvideo", "video/x-msvideo");
      mimeAliases.put("video/avi", "video/x-msvideo");
    }
  }
  
  private Util() { }

  public static final String getContentType(String fileName) {
    // For "Song.MP3" the extension is "mp3"; a name with no dot yields null.
    final int dot = fileName.lastIndexOf('.');
    if (dot == -1)
      return null;
    String ext = fileName.substring(dot+1).toLowerCase();
    return mimeMap.getProperty(ext);
  }
  
  /** Returns mime alias if any. The argument has not to contain any parameters.*/
  public static final String getMimeAlias(String contentType) {
    String ret = contentType; 
    // Null and unlisted types come back unchanged; with the defaults, "audio/mp3" becomes
    // "audio/mpeg".
    if (contentType != null) {
      if (mimeAliases.containsKey(contentType))
        ret = mimeAliases.getProperty(contentType);
    }
    return ret;
  }
  
  public static final String getProtocolType(String loc) {
    String ret = "";
    int idx = loc.indexOf(':');
    if (idx != -1)
      ret = loc.substring(0, idx).toLowerCase();
    return ret;
  }
  
  // Uses this Properties instance to implement a vector of extensions
  // assigned to a ContentType: the first argument is the content type,
  // the second a whitespace separated list of extensions.
  public synchronized Object put(Object value, Object k) {
    // Properties.load passes the file's key first, so the line "video/mpeg=mpg mpeg" stores both
    // mpg and mpeg mapped to video/mpeg; an empty list stores nothing, and null is returned
    // instead of any previous value.
    String key = ((String)k).trim();
    if (key.length() == 0)
      return null;
    if (key.indexOf(' ') == -1 && key.indexOf('\t') == -1) {
      super.put(key, value);
    } else {
      StringTokenizer tok = new StringTokenizer(key);
      while (tok.hasMoreTokens()) {
        String ext = tok.nextToken().trim();
        super.put(ext, value);
      }
    }
    return null;
  }

  public static final String getFilePath(String loc) {
    String lower = loc.toLowerCase();
    String ret = null;
    boolean encoded = false;
    if (lower.startsWith("file://")) {
      ret = loc.substring(7);
      encoded = true;
    } else if (lower.startsWith("file:")) {
      ret = loc.substring(5);
      encoded = true;
    } else if (lower.indexOf("://") == -1) {
      ret = loc;
      encoded = false;
    }
    return encoded? URLDecoder.decode(ret) : ret;
  }
  
  public static final String getFileAsUri(String path) {
    if (!path.startsWith("file:")) {
      path = "file://"+URLEncoder.encode(path).replace("+", "%20").replace("%2F", "/");
    }
    return path;
  }
  
  public static final String getUriParameter(String name, String uri) {
    String ret = null;
    String key = (name.endsWith("="))? name : name+"=";
    int begin = uri.indexOf('?');
    int max = uri.length();
    // Searching starts at the '?'; a URI without one, or with it at index 0, gives null.
    while (begin > 0 && ret == null) {
      begin = uri.indexOf(key, begin);
      if (begin > 0) {
        int c = uri.charAt(begin-1);
        // Only a match right after '?' or '&' counts, so "name" is not found inside "xname="; in
        // "a?x=1&name=v&y" it gives "v", running to the next '&' or the end.
        if (c == '?' || c == '&') {
          int ep = begin+key.length();
          int ee = ep;
          while (ee < max && uri.charAt(ee) != '&')
            ee++;
          ret = uri.substring(ep, ee);
        } else {
          // Step past a match inside another parameter's name and search again.
          begin++;
        }
      }
    }
    return ret;
  }
  
  /** Usually shared. */
  public static final Control[] EMPTY_CONTROLS = new Control[0];
}
