/*
 * Remote contract that clients call to check the server is alive, start a download, list the
 * public files and read the installed PSIP version.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FetchPluginPSIPIF extends Remote {
	public void ping() throws RemoteException;
	public DownloadFileInfo download(String filename) throws RemoteException;
	public PublicFilenames getPublicFilenames() throws RemoteException;
	public String getPSIPVersion() throws RemoteException;
}
