/*
 * Static entry point that turns a locator string, a DataSource, or an InputStream with a content
 * type into a Player. A locator is handled in steps. The tone and MIDI device locators are
 * rejected first. Its protocol is then checked against the protocols listed for its content type.
 * A MonolithicPlayer from the PluginManager is preferred; otherwise a data source is created and
 * connected. The locator and stream paths both end in the DataSource overload, which asks the
 * PluginManager for a composite player. The data source class can be replaced through a system
 * property.
 */
package com.zalnoren.mbs.services.media;

import com.zalnoren.mbs.impl.services.media.PluginManager;
import com.zalnoren.mbs.impl.services.media.protocol.AbstractSource;
import com.zalnoren.mbs.services.media.protocol.DataSource;
import com.zalnoren.mbs.services.media.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
* This class represents the entry point for obtaining the
* system dependent multimedia capabilities.
*/
public final class Manager {

	//debug with -Dmedia.manager.debug=true
	private static final boolean DEBUG = Boolean.getBoolean("media.manager.debug");
	/**
	 * Device locator that corresponds to the tone device.
	 */
	public static final String TONE_DEVICE_LOCATOR = "device://tone";
	  
	/**
	 * Device locator that corresponds to the MIDI device.
	 */
	public static final String MIDI_DEVICE_LOCATOR = "device://midi";

	/**
	 * Only static members exist, so the constructor is private and the class is not instantiated
	 * from outside.
	 */
	private Manager()
	{
		
	}

	/**
	 * Returns a <code>String</code> array of supported content types
	 * for the supplied protocol or an empty <code>String</code> array if no
	 * plugin manager is available.
	 * 
	 * @param protocol
	 *            <code>String</code> containing a protocol name that uniquely
	 *            specifies the input connection method.
	 */

	public static String[] getSupportedContentTypes(String protocol) {
		PluginManager pm = PluginManager.getInstance();
		// A missing plugin manager gives an empty array rather than null.
		return (pm == null) ? new String[0] : pm.getSupportedContentTypes(protocol);
	}

	/**
	* Returns a <code>String</code> array of supported protocols
	* for the specified content type. The protocols "file" and "http"
	* are always included.
	*
	* @param content_type <code>String</code> containing the content type uniquely
	* specifying the type of multimedia content.
	*/

	public static String[] getSupportedProtocols(String content_type) {
		// The pair file and http ends every result. With no plugin manager, or a null answer from
		// it, just these two come back. If the plugins report two protocols, the result has four:
		// plugin ones first, with duplicates kept.
		String []r = {"file", "http"};
		PluginManager pm = PluginManager.getInstance();
		String []res = null;
		if(pm != null)
		{
			res = pm.getSupportedProtocols(content_type);
			if(res != null)
			{
				String []fin_res = new String[res.length + r.length];
				System.arraycopy(res, 0, fin_res, 0, res.length);
				System.arraycopy(r, 0, fin_res, res.length, r.length);
				return fin_res;
			}
		}
		
		return r;
	}

	/**
	* Return a <code>Player</code> for playback of the content 
	* specified by the <code>locator</code> <code>String</code>. 
	*
	* @param locator A <code>String</code> object describing the source of the media
	*        data, in the form scheme-name ":" scheme-specific-part.
	*        If no scheme is given, "file" is assumed.
	*        <br><b>Examples</b>
	*        <br><pre>file:///music/song.mp3
	*        http://media.example/music/song.mp3
	*        </pre>
	*        The tone and MIDI device locators are not supported yet.
	* @exception IllegalArgumentException Thrown if <code>locator</code> is null.
	* @exception MediaException Thrown if for any reason a <code>Player</code> cannot be constructed.
	* @exception IOException Thrown if there was trouble accessing the input stream
	*	specified by <code>locator</code>.
	*/

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if(locator == null)
		{
			throw new IllegalArgumentException("Null locator");
		}
		if(DEBUG)
		System.out.println("Manager.createPlayer(): locator = " + locator);
		
		String loc = locator.toLowerCase();
		
		// Device locators are refused here, before any protocol check or plugin lookup.
		if(loc.equals(TONE_DEVICE_LOCATOR))
		{
			throw new MediaException("Tone player not implemented yet");
		}
		else if(loc.equals(MIDI_DEVICE_LOCATOR))
		{
			throw new MediaException("MIDI player not implemented yet");
		}
		int idx = loc.indexOf(':');
		
		String protocol = (idx == -1) ? "file" : loc.substring(0, idx);
		
		// The content type only decides which protocols are accepted below.
		String cnttype = Util.getContentType(loc);
		
		if(DEBUG)
		System.out.println("Manager.createPlayer(): protocol = " + protocol + ", content type = " + cnttype);

		String []supported_proto = Manager.getSupportedProtocols(cnttype);
		
		if(!PluginManager.contains(supported_proto, protocol))
		{
			throw new MediaException("unsupported protocol: " + protocol);
		}

		PluginManager pl_manager = PluginManager.getInstance();

		if(DEBUG)
		System.out.println("Manager.createPlayer(): plugin manager = " + pl_manager);

		// A MonolithicPlayer takes the locator itself, so when one is found no data source is
		// created.
		MonolithicPlayer pl = pl_manager.getMonolithicPlayer(locator);
		if(pl != null)
		{
			if(DEBUG)
			System.out.println("Manager.createPlayer(): mono player = " + pl);

			pl.setSource(locator);
			return pl;
		}

		// The data source is given the locator, then connected, and only then handed to the
		// DataSource overload.
		AbstractSource ds = createDataSource();
		ds.setLocator(locator);
		ds.connectSource();
		
		if(DEBUG)
		System.out.println("Manager.createPlayer(): ds = " + ds);

		return createPlayer(ds);
	}

	/**
	* Return a <code>Player</code> for playback of the media specified by the DataSource.
	*
	* @param source A <code>DataSource</code> object describing the source of the media
	*        content. 
	*
	* @exception MediaException Thrown if for any reason a <code>Player</code> cannot be constructed.
	* @exception IOException Thrown if there is trouble accessing the <code>DataSource</code>.
	*/

	public static Player createPlayer(DataSource source) throws IOException, MediaException
	{
		// Every createPlayer path that does not return a MonolithicPlayer ends here.
		return PluginManager.getInstance().newCompositePlayer(source);
	}

	/**
	* Creates a new <code>Player</code> instance for the specified
	* <code>InputStream</code> and the given content type of the stream.
	* See also {@link #createPlayer(java.lang.String) createPlayer(String locator)} and
	* {@link #createPlayer(com.zalnoren.mbs.services.media.protocol.DataSource) createPlayer(DataSource source)}.
	*
	* @param stream
	*            the stream that provides the media. May not be
	*            <code>null</code>.
	* @param type
	*            the content type of the supplied stream. May not be
	*            <code>null</code>.
	*
	* @return a newly constructed <code>Player</code>.
	*
	* @throws IllegalArgumentException
	*             if <code>stream</code> is <code>null</code>.
	* @throws IOException
	*             if problems occur during reading data
	* @throws MediaException
	*             if <code>type</code> is <code>null</code>, or the
	*             <code>Player</code> cannot be constructed.
	*/
	
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if(stream == null)
		{
			throw new IllegalArgumentException();
		}
		if(type == null)
		{
			// A null type is reported as MediaException rather than IllegalArgumentException,
			// since without it no content type is known.
			throw new MediaException("cannot determine content type");
		}
		AbstractSource ds = createDataSource();
		ds.setInputStream(stream, type.toLowerCase());
		return createPlayer(ds);
	}
	
	
	// Uses the class named by "media.protocol.class", falling back to the default implementation
	private final static AbstractSource createDataSource()throws MediaException
	{
		String name = System.getProperty("media.protocol.class");
		if(name == null)
		{
			name = "com.zalnoren.mbs.impl.services.media.protocol.DataSourceImpl";
		}
		try
		{
			// If the class is missing, cannot be instantiated, or is not an AbstractSource, the
			// Exception is caught and the default class is tried instead.
			Class cl = Class.forName(name);
			return (AbstractSource)cl.newInstance();
		}
		catch(Exception ex)
		{
			try
			{
				// When the property is unset, this retries the same default class. A second
				// failure becomes a MediaException that does not carry the underlying exception.
				Class cl = Class.forName("com.zalnoren.mbs.impl.services.media.protocol.DataSourceImpl");
				return (AbstractSource)cl.newInstance();
			}
			catch(Exception exx)
			{
				throw new MediaException("Cannot create data source");
			}
		}
	}

	/**
	* Play a single tone at the given pitch and duration.
	* Not implemented yet: valid parameters always lead to a <code>MediaException</code>.
	*
	* @param note A note in the range [0, 127].
	*
	* @param duration The time duration of the tone, in milliseconds.
	*
	* @param volume The volume level of the tone, clamped to [0, 100].
	*
	* @throws MediaException	Thrown if the media system was not able
	*	to play the tone.
	* @throws IllegalArgumentException	Gets thrown if the note parameter value
	*	was outside the ranges of the parameter, or <code>duration</code> is zero or
	*	negative.
	*/

	public static void playTone(int note, int duration, int volume) throws MediaException
	{
		// Arguments are checked before the not-implemented exception, so note 128 or duration 0
		// still raises IllegalArgumentException.
		if(note < 0 || note > 127 || duration <= 0)
		{
			throw new IllegalArgumentException("bad param");
		}
		if(volume < 0)
		{
			volume = 0;
		}
		if(volume > 100)
		{
			volume = 100;
		}
		throw new MediaException("not implemented yet");
	}
	/**
	 * Created on the first getSystemTimeBase call and returned unchanged on later calls.
	 */
	private static TimeBase sysTimeBase = null;
	/**
	* Returns a system time base.
	* 
	* @return the system time base
	*/
	public static synchronized TimeBase getSystemTimeBase()
	{
		if(sysTimeBase == null)
		{
			sysTimeBase = new SystemTimeBase();
		}
		return sysTimeBase;
	}

}
