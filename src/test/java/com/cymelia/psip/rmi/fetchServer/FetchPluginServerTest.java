/*
 * Exercises FetchPluginServer through the one instance FetchServerSetup shares across the JVM. For
 * that reason each test first empties the public directory, and a test that swaps the
 * installed-software source puts the file-backed one back. Covers version lookup, the top-level
 * file listing, a full socket download checked by length and CRC32, refused download names, and
 * the thread factory's null result.
 */
package com.cymelia.psip.rmi.fetchServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.cfa.InstalledSoftware;
import app.cfa.InstalledSoftwareItem;

import com.cymelia.psip.FetchServerSetup;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class FetchPluginServerTest {

	@Test
	void psipVersionIsTheLastPsipItem() throws Exception {
		FetchPluginServer server = FetchServerSetup.server();
		try {
			// Two PSIP items: the later one, 2.0, must win, and the OTHER item is skipped.
			server.setInstalledSoftware(() -> List.of(new InstalledSoftwareItem("PSIP", "1.0"),
					new InstalledSoftwareItem("PSIP", "2.0"), new InstalledSoftwareItem("OTHER", "9")));
			assertEquals("2.0", server.getPSIPVersion());
			server.setInstalledSoftware(() -> List.of(new InstalledSoftwareItem("OTHER", "9")));
			// With no PSIP item, a fixed marker string is returned instead of an exception.
			assertEquals("error_reading_psip_version", server.getPSIPVersion());
		} finally {
			// Restoring the file-backed source keeps later tests reading versions from
			// INSTALLED_SOFTWARE_FILE.
			server.setInstalledSoftware(new InstalledSoftware());
		}
	}

	@Test
	void publicFilenamesAreTopLevelNames() throws Exception {
		Path publicDir = FetchServerSetup.emptyPublicDir();
		Files.writeString(publicDir.resolve("top.jar"), "x");
		Files.createDirectories(publicDir.resolve("sub"));
		Files.writeString(publicDir.resolve("sub").resolve("inner.jar"), "y");
		List<String> names = FetchServerSetup.server().getPublicFilenames().getFilenames();
		// The listing is not recursive: sub appears by name and inner.jar does not; the size check
		// catches duplicates the Set would hide.
		assertEquals(Set.of("top.jar", "sub"), Set.copyOf(names));
		assertEquals(2, names.size());
	}

	@Test
	void downloadStreamsTheWholeFile() throws Exception {
		byte[] content = new byte[5000];
		new Random(7).nextBytes(content);
		Files.write(FetchServerSetup.emptyPublicDir().resolve("plugin.jar"), content);
		DownloadFileInfo dlInfo = FetchServerSetup.server().download("plugin.jar");
		byte[] received;
		// Connecting lets the download thread's accept return, and readAllBytes ends when that
		// thread closes the socket after the last chunk.
		try (Socket socket = new Socket("localhost", dlInfo.getListenerPort()); InputStream is = socket.getInputStream()) {
			received = is.readAllBytes();
		}
		CRC32 crc = new CRC32();
		crc.update(received);
		assertArrayEquals(content, received);
		assertEquals(dlInfo.getBytes().longValue(), received.length);
		assertEquals(dlInfo.getCrcValue().longValue(), crc.getValue());
	}

	@Test
	void downloadRefusesNamesOutsideThePublicDirAndMissingFiles() throws Exception {
		FetchServerSetup.emptyPublicDir();
		FetchPluginServer server = FetchServerSetup.server();
		// Refused downloads must leave the count unchanged, both for ../x, which points outside
		// the public directory, and for a missing file.
		int countBefore = server.getDownloadCount();
		assertThrows(RemoteException.class, () -> server.download("../x"));
		assertThrows(RemoteException.class, () -> server.download("missing.jar"));
		assertEquals(countBefore, server.getDownloadCount());
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	void factoryBuildsNothingWithoutTheSocketAndNameConstructor() {
		PluginDownloadThreadFactory factory = new PluginDownloadThreadFactory();
		factory.setProductionClass((Class) NoSocketConstructor.class);
		// NoSocketConstructor lacks a (ServerSocket, String) constructor, so the factory is
		// expected to return null rather than throw.
		assertNull(factory.createDownloadThread(null, "plugin.jar"));
	}

	public static class NoSocketConstructor implements PluginDownloadThreadIF {
		public void run() { }
	}
}
