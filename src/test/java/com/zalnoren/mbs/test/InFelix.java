/*
 * Loads each test class from a bundle inside an embedded OSGi framework and hands that class to
 * the standard JUnit runner, so the tests run against the installed bundles and their services.
 * The first load starts the framework, installs every jar of the bundles.dir directory plus a
 * bundle built in memory from the test class directory, and starts them all; later loads reuse
 * that bundle. Because the class comes from the bundle's class loader, its imports resolve to the
 * framework's bundles and not to the class path.
 */
package com.zalnoren.mbs.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs a test class inside an embedded Felix, in which the built bundles (this one and the
 * stand-ins) are installed and started, and the test classes form one more bundle.
 */
public class InFelix extends BlockJUnit4ClassRunner {

    /**
     * Shared by every test class run with this runner in the JVM; null until the first load, which
     * the synchronized method makes happen once.
     */
    private static Bundle tests;

    public InFelix(Class<?> testClass) throws Exception {
        super(load(testClass.getName()));
    }

    private static synchronized Class<?> load(String name) throws Exception {
        if (tests == null) {
            File dir = new File(System.getProperty("bundles.dir"));
            Map<String, String> config = new HashMap<>();
            // The storage lies in the bundles directory and is cleaned on the first init, so
            // bundles installed by an earlier run do not linger.
            config.put(Constants.FRAMEWORK_STORAGE, new File(dir, "felix-test-cache").getPath());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // The framework exports these JUnit packages from the class path, so the test bundle
            // sees the same annotation and runner classes as this runner; with its own copies its
            // @Test methods would not be found.
            config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                "org.junit;version=4.13,org.junit.runner;version=4.13,org.junit.runners;version=4.13,org.junit.runners.model;version=4.13");
            // Lets bundles load com.sun classes, such as the HTTP server that MediaJobsTest uses,
            // from the parent loader.
            config.put(Constants.FRAMEWORK_BOOTDELEGATION, "com.sun.*");
            Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
            framework.start();
            BundleContext bc = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<>();
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".jar")) {
                    bundles.add(bc.installBundle(f.toURI().toString()));
                }
            }
            tests = bc.installBundle("mbs-tests", testBundle());
            bundles.add(tests);
            // All bundles are installed before any starts, so imports between them resolve
            // whatever the order of the files.
            for (Bundle b : bundles) {
                b.start();
            }
        }
        // Later calls skip straight here and load from the bundle built the first time.
        return tests.loadClass(name);
    }

    private static ByteArrayInputStream testBundle() throws Exception {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.putValue("Manifest-Version", "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", "com.zalnoren.mbs.tests");
        // Lets the test classes import any package exported by the installed bundles without a
        // list of imports.
        a.putValue("DynamicImport-Package", "*");
        // The code source must be a directory, the test class output, for the walk below to find
        // the class files.
        Path root = Paths.get(InFelix.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, mf)) {
            for (Path p : Files.walk(root).filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are made relative to that directory and use '/' as jar entries
                // require.
                jar.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, jar);
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
