package com.cymelia.psip;

import com.cymelia.psip.rmi.fetchServer.FetchPluginServer;

import host.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * One fetch server per test JVM, started as the example host starts it. The pom sets
 * FETCH_PSIP_PUBLIC_DIR and INSTALLED_SOFTWARE_FILE for the tests.
 */
public final class FetchServerSetup {
	private static FetchPluginServer server = null;

	public static synchronized FetchPluginServer server() throws Exception {
		if (server == null) {
			server = PluginHost.startServer();
		}
		return server;
	}

	/** Empties the server's public dir and returns it. */
	public static Path emptyPublicDir() throws Exception {
		Path retDir = Paths.get(server().getPublicDir());
		if (Files.exists(retDir)) {
			try (Stream<Path> paths = Files.walk(retDir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		return Files.createDirectories(retDir);
	}
}
