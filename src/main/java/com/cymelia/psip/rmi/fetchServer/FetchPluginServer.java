/*
 * Singleton RMI service that exports itself through the WAN anchor socket factory and binds itself
 * in the registry under fetchPSIPDownload on port 1099. A client lists the public directory, then
 * calls download with a name; the server checks that the name resolves inside that directory,
 * reads the file once for its CRC32 and size, opens a server socket on a free port, and starts a
 * factory-made thread with that socket and name. The reply carries the port, CRC and size. Only
 * getInstance exports and binds, so callers must obtain the object through it; the static lock
 * guards both singleton creation and the download counter.
 */
package com.cymelia.psip.rmi.fetchServer;

import app.cfa.InstalledSoftware;
import app.cfa.InstalledSoftwareIF;
import app.cfa.InstalledSoftwareItem;

import com.cymelia.psip.rmi.AnchorSocketFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Iterator;

public class FetchPluginServer implements FetchPluginPSIPIF, Serializable {
	
	private static final long serialVersionUID = 100334101720857931L;
	private static final int ONE_K_BLOCK = 1024;
	private static final String DEFAULT_PUBLIC_DIR = "/opt/XRX_NEXGENBLACK/PSIP/plugins";
	private static final String PUBLIC_DIR_PROP = "FETCH_PSIP_PUBLIC_DIR";
	private static final int RMI_PORT = 1099;
	
	public static int getOneKBlock() { return ONE_K_BLOCK; }
	public static int getRmiPort() { return RMI_PORT; }

	private static final Object lock = new Object();
	private static FetchPluginServer theOnlyInstance = null;
	/**
	 * Read once when the instance is built, so setting FETCH_PSIP_PUBLIC_DIR later has no effect
	 * on the existing singleton.
	 */
	private String publicDir = System.getProperty(PUBLIC_DIR_PROP,DEFAULT_PUBLIC_DIR);
	private boolean initialized;
	/**
	 * Counts requests that passed both the path check and the file read; it is only incremented
	 * inside the static lock.
	 */
	private int downloadCount = 0;
	private InstalledSoftwareIF installedSoftware = new InstalledSoftware();
	private PluginDownloadThreadFactory factory = new PluginDownloadThreadFactory();
	private FetchPluginServer() {
		System.out.println("FetchPluginServer constructor called");
		initialized = false;
	}	
	
	public String getPublicDir() { return publicDir; }
	
	public int getDownloadCount() { return downloadCount; }
	
	public PluginDownloadThreadFactory getFactory() { return factory; }
	
	/**
	 * The export and bind run inside the lock, so a second caller blocks until the first has
	 * finished setting up the remote object and then receives that same instance.
	 */
	public static FetchPluginServer getInstance() {
		System.out.println("FetchPluginServer getInstance called");
		FetchPluginServer myInstance;
		synchronized(lock) {
			if (theOnlyInstance == null) {
				theOnlyInstance = new FetchPluginServer();
				if (!theOnlyInstance.getInitialized()) { theOnlyInstance.initialize(theOnlyInstance); }
			}
			myInstance = theOnlyInstance;
		}
		System.out.println("FetchPluginServer getInstance returning");
		return myInstance;
	}
	private boolean getInitialized() { return initialized; }
	/**
	 * Remote, URL and I/O exceptions are printed and swallowed, and initialized is still set true,
	 * so later getInstance calls never repeat a failed export or bind.
	 */
	private  void initialize(FetchPluginServer myInstance) {
		try {
			String primaryHostName = AnchorSocketFactory.getWanHostName();
			System.out.println("setting up rmi server for fetchPSIPDownload");
			// the following RMISocketFactory is used for connections to the server from clients
			AnchorSocketFactory socketFactory = AnchorSocketFactory.getWanFactory();
			// RMI uses this property as the host advertised in stubs, so it is set to the same WAN
			// address used in the registry URL, before the export that creates the stub.
			System.setProperty("java.rmi.server.hostname",primaryHostName);
			// Port 0 lets RMI pick an anonymous port for remote calls, and the same factory serves
			// as both client and server factory, so the listener is anchored to the WAN address.
			UnicastRemoteObject.exportObject(this,0,socketFactory,socketFactory);
			StringBuilder name = new StringBuilder();
			// Produces //W:1099/fetchPSIPDownload, where W is the WAN address string.
			name.append("//").append(primaryHostName).append(':').append(getRmiPort()).append("/fetchPSIPDownload");
			System.out.println("binding FetchPluginServer: " + name.toString());
			// rebind replaces whatever is already bound under that name.
			Naming.rebind(name.toString(), myInstance);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("FetchPluginServer initialized");
		initialized = true;
	}
	public void setInstalledSoftware(InstalledSoftwareIF pISIF) { installedSoftware = pISIF; }
	
	/**
	 * Scans every installed item and keeps the version of the last one whose module type is PSIP.
	 * If items A (PSIP, 1.0) and B (PSIP, 2.0) come in that order, the result is 2.0. If no item
	 * matches, the default error string is returned.
	 */
	public String getPSIPVersion() throws RemoteException {
		String psipVer = "error_reading_psip_version";
		Collection iscoll = installedSoftware.getInstalledSoftware();
		Iterator it = iscoll.iterator();
		while (it.hasNext()) {
			Object isobj = it.next();
			if (isobj instanceof InstalledSoftwareItem) {
				InstalledSoftwareItem isi = (InstalledSoftwareItem)isobj;
				if ("PSIP".equals(isi.getModuleType())) {
					psipVer = isi.getModuleVersion();
				}
			}
		}
		return psipVer;
	}
	
	public void ping() throws RemoteException { 
		System.out.println("FetchPluginServer.ping called"); 
	}
	
	public DownloadFileInfo download(String filename) throws RemoteException {
		ServerSocket serverSocket = null;
		int portValue = 0;
		String pathSep = System.getProperty("file.separator");
		File requestedFile = new File(publicDir + pathSep + filename);
		// A name such as ../x resolves outside publicDir and is rejected with a RemoteException
		// before any file access.
		if (!isWithinDir(requestedFile, new File(publicDir + pathSep))) {
			throw new RemoteException("Requested file is outside the public directory: " + filename);
		}
		FileStats fileStats;
		try {
			// The whole file is read here, so a missing or unreadable file fails the call before
			// any counter update, socket or thread.
			fileStats = new FileStats(requestedFile);
		} catch (IOException e) {
			throw new RemoteException("Unable to read requested file: " + filename, e);
		}
		synchronized(lock) {
			downloadCount++;
			System.out.println("FetchPluginServer.download called: "+downloadCount+", filename: "+filename);
		}
		try {
			// setup socket
			serverSocket = new ServerSocket(0);
			System.out.println("creating FetchPluginServer ServerSocket on port: "+ serverSocket.getLocalPort());
			portValue = serverSocket.getLocalPort();
			// create thread as specified by factory and start
			PluginDownloadThreadIF sockThrd = factory.createDownloadThread(serverSocket, filename);
			new Thread(sockThrd).start();
		} catch (IOException e) {
			// The error is only printed, and the reply is still returned with port 0.
			e.printStackTrace();
		}
		return new DownloadFileInfo(portValue,fileStats.getCrc().getValue(),fileStats.getBytes());
	}
	
	/**
	 * Walks the canonical parents of file upward and succeeds on the first one equal to the
	 * canonical dir. With dir P and file P/a/b, the parents are P/a and then P, so the result is
	 * true. A file equal to P itself returns false, because the walk starts at its parent.
	 */
	private static boolean isWithinDir(File file, File dir) throws RemoteException {
		try {
			File base = dir.getCanonicalFile();
			for (File parent = file.getCanonicalFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
				if (parent.equals(base)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new RemoteException("Unable to resolve requested file path", e);
		}
	}
	
	public PublicFilenames getPublicFilenames() throws RemoteException {
		PublicFilenames pfn = new PublicFilenames();
		File publicFileRoot = new File(publicDir);
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return !(".".equals(name) || "..".equals(name));
		    }
		};
		System.out.println("listing plugin download dir for "+publicFileRoot.getAbsolutePath());
		File[] files = publicFileRoot.listFiles(filter);
		// listFiles returns null when the path is not a directory or cannot be read, and that
		// becomes a RemoteException. Subdirectory names pass the filter and are listed too.
		if (files == null) {
			throw new RemoteException("Unable to list public directory: " + publicFileRoot.getAbsolutePath());
		}
		for (File file : files) {
			pfn.addFilename(file.getName());
		}
		return pfn;
	}	
}
