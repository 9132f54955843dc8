package host;

import TormeBex.FetchPluginIF;

import com.cymelia.psip.FetchPlugins;
import com.cymelia.psip.rmi.fetchServer.FetchPluginServer;

import java.io.File;
import java.rmi.registry.LocateRegistry;

/**
 * Stand-in for the two hosts' part: "server" does what the device host does (registry, then the
 * fetch server), "fetch" does what the plug-in host does (calls FetchPlugins through FetchPluginIF).
 */
public class PluginHost {
	public static void main(String[] args) throws Exception {
		if (args.length == 1 && "server".equals(args[0])) {
			startServer();
			System.out.println("PluginHost: fetch server running on port " + FetchPluginServer.getRmiPort());
		} else if (args.length == 3 && "fetch".equals(args[0])) {
			FetchPluginIF plugin = new FetchPlugins();
			boolean retOK = plugin.retrieveRemotePlugins(args[1], new File(args[2]));
			System.out.println("PluginHost: retrieveRemotePlugins returned " + retOK + ", plugin directory " + plugin.getPluginDirectory());
			System.exit(retOK ? 0 : 1);
		} else {
			System.out.println("usage: PluginHost server | PluginHost fetch <remoteServer> <pluginDir>");
			System.exit(2);
		}
	}

	/**
	 * The registry's default filter refuses the InetAddress inside the AnchorSocketFactory that the
	 * stub carries, so the filter lets those classes through before the registry is created.
	 */
	public static FetchPluginServer startServer() throws Exception {
		System.setProperty("sun.rmi.registry.registryFilter", "java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address");
		LocateRegistry.createRegistry(FetchPluginServer.getRmiPort());
		return FetchPluginServer.getInstance();
	}
}
