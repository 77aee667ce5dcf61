/*
 * Stand-in for the Eclipse JDT host: starts Equinox, installs and starts a manifest-only bundle
 * named org.eclipse.jdt.ui, registers a SourceJDTService on it and starts the platform's bundle
 * lookup, so that Platform.getBundle("org.eclipse.jdt.ui") in JDTHandler finds the service.
 */
package dravedor.jdtui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import dravedor.gdt.osgi.JDTService;

public class JDTHost {

	private static Framework framework;

	/** Starts the host once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
		Framework started = factory.newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("jdt-ui-osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		started.start();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.eclipse.jdt.ui");
		attributes.putValue(Constants.BUNDLE_VERSION, "1.0.0");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		Bundle bundle = started.getBundleContext().installBundle("org.eclipse.jdt.ui",
				new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();
		bundle.getBundleContext().registerService(JDTService.class, new SourceJDTService(), null);
		InternalPlatform.getDefault().start(started.getBundleContext());
		framework = started;
	}
}
