/*
 * Activator of the stand-in util bundle (com.zalnoren.util): registers one ThreadPoolManager
 * as an OSGi service under its class name while the bundle is active.
 */
package com.zalnoren.util.threadpool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ThreadPoolActivator implements BundleActivator {

    private ThreadPoolManager manager;
    private ServiceRegistration registration;

    public void start(BundleContext bc) {
        manager = new ThreadPoolManager();
        registration = bc.registerService(ThreadPoolManager.class.getName(), manager, null);
    }

    public void stop(BundleContext bc) {
        registration.unregister();
        manager.shutdown();
    }
}
