package com.cymelia.psip.rmi.fetchServer;

/**
 * Runnable task that serves one download on its own thread.
 */
public interface PluginDownloadThreadIF extends Runnable {
	public void run();
}
