/*
 * Tests FetchPlugins through FetchPluginIF against the fetch server shared by the test JVM. A jar
 * placed in the public directory must be copied into a folder named after the PSIP version and
 * partly unpacked. An empty public directory must make the fetch fail.
 */
package com.cymelia.psip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import TormeBex.FetchPluginIF;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FetchPluginsTest {

	@TempDir
	File pluginDir;

	@Test
	void fetchesAndUnpacksTheRemoteJar() throws Exception {
		// Two lines with PSIP last, so 4.5.6 is the version the folder below must be named after;
		// Paths.get throws if the property is unset.
		Files.writeString(Paths.get(System.getProperty("INSTALLED_SOFTWARE_FILE")), "OTHER=1\nPSIP=4.5.6\n");
		Path jar = FetchServerSetup.emptyPublicDir().resolve("remotePSIP.jar");
		try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar))) {
			// One entry per unpack rule: a top-level .properties file must be extracted, while a
			// nested one and a non-.properties file must not.
			for (String name : new String[] {"top.properties", "nested/inner.properties", "readme.txt"}) {
				jos.putNextEntry(new JarEntry(name));
				jos.write(("content of " + name).getBytes());
			}
		}

		FetchPluginIF plugin = new FetchPlugins();
		assertTrue(plugin.retrieveRemotePlugins("localhost", pluginDir));
		File versionDir = new File(pluginDir, "4.5.6");
		assertEquals(versionDir, plugin.getPluginDirectory());
		assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(versionDir.toPath().resolve("remotePSIP.jar")));
		assertEquals("content of top.properties", Files.readString(versionDir.toPath().resolve("top.properties")));
		assertFalse(new File(versionDir, "inner.properties").exists());
		assertFalse(new File(versionDir, "nested").exists());
		assertFalse(new File(versionDir, "readme.txt").exists());
	}

	@Test
	void failsWithoutRemoteJar() throws Exception {
		// The wiped directory holds no remotePSIP.jar, so retrieveRemotePlugins must return false.
		FetchServerSetup.emptyPublicDir();
		assertFalse(new FetchPlugins().retrieveRemotePlugins("localhost", pluginDir));
	}
}
