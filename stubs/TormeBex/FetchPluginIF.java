package TormeBex;

import java.io.File;

/**
 * Stand-in for the plug-in host's interface through which it calls a fetch plug-in; the real one
 * belongs to the host program and is not part of this project.
 */
public interface FetchPluginIF {
	public boolean retrieveRemotePlugins(String remoteServer, File pluginDir);
	public File getPluginDirectory();
}
