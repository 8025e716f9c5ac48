package com.zalnoren.mbs.services.media.util.activator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
* The activator nested in the media bundle's PluginManagerImpl, which starts and stops it with the
* bundle. The media services hold no state of their own beyond the plug-in manager's, so there is
* nothing more to set up here.
*/
public class MediaActivator implements BundleActivator
{
	public void start(BundleContext bc) throws Exception
	{
	}

	public void stop(BundleContext bc) throws Exception
	{
	}
}
