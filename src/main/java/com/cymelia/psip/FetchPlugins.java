/*
 * Downloads a plugin jar from a remote server, checks it by byte count and CRC32, and extracts its
 * top-level .properties files into a per-version plugin directory. retrieveRemotePlugins drives
 * the work in a fixed order. setupPluginDir asks the server over RMI for a version string and
 * creates the matching subdirectory. doGetFilenames logs the server's file list. doDownloadPlugin
 * gets the expected size, CRC and a socket port over RMI, then reads the raw socket on a worker
 * thread limited to 30 seconds. On a match, unpackPlugins extracts the jar. myPluginDir is shared
 * state that the later steps all depend on, so setupPluginDir must run first.
 */
package com.cymelia.psip;

import TormeBex.FetchPluginIF;

import com.cymelia.psip.rmi.fetchServer.DownloadFileInfo;
import com.cymelia.psip.rmi.fetchServer.FetchPluginPSIPIF;
import com.cymelia.psip.rmi.fetchServer.PublicFilenames;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FetchPlugins implements FetchPluginIF {
	private static final int RMI_PORT = 1099;
	/**
	 * Stays null until retrieveRemotePlugins runs. It is then read by the download worker thread,
	 * by unpacking and by getPluginDirectory.
	 */
	private File myPluginDir = null;
	private static final long MS_PER_SEC = 1000L;
	private static final float ONE_K = 1024.0f;
	private static final int ONE_KBYTE = 1024;
	private static final String REMOTE_PSIP_JAR = "remotePSIP.jar";

	/**
	 * Returns true only when the downloaded jar matches the server's announced size and CRC and
	 * the unpacking finished without an IOException. Every failure is logged and turns into false,
	 * not a thrown exception.
	 */
	public boolean retrieveRemotePlugins(final String remoteServer, final File pluginDir) {
		boolean retOK = false;
		// Must come before the download, because ReadFileStream writes the jar into myPluginDir.
		setupPluginDir(remoteServer, pluginDir);

		System.out.println("FetchPlugins.retrieveRemotePlugins: remoteServer=[" + remoteServer + "], pluginDir=[" + pluginDir.getName() + ']');
		doGetFilenames(remoteServer);
		System.out.println("retrieveRemotePlugins started doDownloadPlugin");
		// If unpacking throws after a good download, the jar stays on disk but false is still
		// returned.
		try
		{
			if (doDownloadPlugin(remoteServer, REMOTE_PSIP_JAR))
			{
				unpackPlugins(REMOTE_PSIP_JAR);
				retOK = true;
			}
			System.out.println("retrieveRemotePlugins finished doDownloadPlugin");
		} catch(NotBoundException nbe) {
			System.err.println("FetchPlugins.retrieveRemotePlugins caught NotBoundException: " + nbe.getMessage());
		} catch(java.net.MalformedURLException ex) {
			System.err.println("FetchPlugins.retrieveRemotePlugins caught MalformedURLException: " + ex.getMessage());
		} catch(java.rmi.RemoteException ex) {
			System.err.println("FetchPlugins.retrieveRemotePlugins caught RemoteException: " + ex.getMessage());
		} catch(java.net.UnknownHostException ex) {
			System.err.println("FetchPlugins.retrieveRemotePlugins caught UnknownHostException: " + ex.getMessage());
		} catch(java.io.IOException ex) {
			System.err.println("FetchPlugins.retrieveRemotePlugins caught IOException: " + ex.getMessage());
		}
		System.out.println("retrieveRemotePlugins returning: " + retOK);
		return retOK;
	}

	/**
	 * Only entries at the jar's root whose names end in .properties are extracted. For example,
	 * "a.properties" is written, while "conf/a.properties" and "a.class" are skipped. The finally
	 * block closes the jar even when an extraction throws.
	 */
	private void unpackPlugins(final String remotePsipJar) throws IOException {
		File remotePSIPFile = new File(myPluginDir, remotePsipJar);
		JarFile jarFile = new JarFile(remotePSIPFile);
		try {
			Enumeration<JarEntry> entryEnum = jarFile.entries();
			while (entryEnum.hasMoreElements()) {
				JarEntry entry = entryEnum.nextElement();
				String entryName = entry.getName();
				if (entryName.endsWith(".properties") && !entryName.contains("/")) {
					System.out.println("extracting plug-in property file: " + entry.getName());
					unpackEntry(jarFile, entry, entryName);
				}
			}
		}
		finally {
			jarFile.close();
		}
	}

	/**
	 * Existing files are never overwritten. A name that resolves outside myPluginDir, for example
	 * through a symlink, is skipped. Either way the entry's stream is read only in the copy
	 * branch.
	 */
	private void unpackEntry(JarFile jarFile, JarEntry entry, String entryName) throws IOException {

		InputStream is = jarFile.getInputStream(entry);
		File entryFile = new File(myPluginDir, entryName);
		if (!isInsideDir(myPluginDir, entryFile)) {
			System.out.println("skipping entry outside plugin dir: " + entryName);
		} else if (entryFile.exists()) {
			System.out.println("file already exists: " + entryFile.getPath());
		} else {

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(entryFile);

				// read 1K chunks
				byte[] buffer = new byte[ONE_KBYTE];
				int bytesRead;
				// Copies until read returns -1. Only the bytesRead count from each chunk is
				// written, so a short final chunk writes no stale buffer bytes.
				while ((bytesRead = is.read(buffer)) != -1 ) {
					fos.write(buffer, 0, bytesRead);
				}
			}
			finally {
				// Closing in finally releases the file handle even when a write fails partway.
				if (fos != null)
					fos.close();
			}

		}
		is.close();
	}

	/**
	 * The server's version string names the subdirectory, so version "2.1" gives pluginDir/2.1.
	 * The directory falls back to "error_getting_version" when the version would resolve outside
	 * pluginDir, for example "../x". If mkdirs fails, this is only logged, and the later file
	 * writes then fail with IOException.
	 */
	private void setupPluginDir(String remoteServer, File pluginDir) {

		String psipVersion = doGetPSIPVersion(remoteServer);
		System.out.println("FetchPlugins.setupPluginDir: psipVersion: " + psipVersion);
		myPluginDir = new File(pluginDir, psipVersion);
		if (!isInsideDir(pluginDir, myPluginDir)) {
			System.out.println("setupPluginDir: psipVersion does not name a directory inside plugin dir");
			myPluginDir = new File(pluginDir, "error_getting_version");
		}
		if (pluginDir.exists()) {
			System.out.println("setupPluginDir: plugin dir exists");
		} else {
			System.out.println("setupPluginDir: plugin dir does not exist");
		}
		if (myPluginDir.exists()) {
			System.out.println("setupPluginDir: myPluginDir dir exists");					
		} else {
			System.out.println("setupPluginDir: myPluginDir dir does not exist");					
			if (myPluginDir.mkdirs()) {
				System.out.println("setupPluginDir: myPluginDir dir created");					
			} else {
				System.out.println("setupPluginDir: myPluginDir dir create failed");					
			}
		}
	}
		
	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. Appending the separator
	 * stops "/plugins2" from counting as inside "/plugins". A child equal to baseDir is not
	 * inside. Any IOException while resolving gives false.
	 */
	private static boolean isInsideDir(File baseDir, File child) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return childPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds an RMI name such as "//srv:1099/fetchPSIPDownload" for host "srv". When the lookup or
	 * the call fails, the result is "error_getting_version". That is the same fallback name
	 * setupPluginDir uses, so both failure paths end up in one directory.
	 */
	private static String doGetPSIPVersion(final String remoteServer)
	{
		String retVersion = "error_getting_version";
		final StringBuilder rmiServerName = new StringBuilder();
		rmiServerName.append("//").append(remoteServer).append(':').append(RMI_PORT).append("/fetchPSIPDownload");
		try {
			System.out.println("looking up rmi server: " + rmiServerName);
			FetchPluginPSIPIF psipDownload = (FetchPluginPSIPIF) Naming.lookup(rmiServerName.toString());
			retVersion = psipDownload.getPSIPVersion();
		} catch(NotBoundException nbex) {
			System.out.println("FetchPlugins.doGetPSIPVersion caught NotBoundException: " + nbex.getMessage());
		} catch(java.net.MalformedURLException ex) {
			System.out.println("FetchPlugins.doGetPSIPVersion caught MalformedURLException: " + ex.getMessage());
		} catch(java.rmi.RemoteException ex) {
			System.out.println("FetchPlugins.doGetPSIPVersion caught RemoteException: " + ex.getMessage());
		} catch(java.io.IOException ex) {
			System.out.println("FetchPlugins.doGetPSIPVersion caught IOException: " + ex.getMessage());
		}
		return retVersion;
	}
	
	private static final long MAX_DOWNLOAD_SECS = 30L;
	/**
	 * 1000 * 30 = 30000 ms, the total time readTimedFileStream waits for the socket read.
	 */
	private static final long MAX_DOWNLOAD_MS   = MS_PER_SEC * MAX_DOWNLOAD_SECS;

    /**
     * The RMI download call returns the expected byte count, the CRC value and a listener port.
     * The file bytes then arrive over a plain socket to that port. startMS is taken before the RMI
     * lookup, so the printed rate includes RMI overhead as well as the transfer.
     */
    private boolean doDownloadPlugin(final String remoteServer, final String filename) throws java.io.IOException, NotBoundException, java.rmi.RemoteException
	{
		boolean retOK = false;
		long startMS = System.currentTimeMillis();
		final StringBuilder rmiServerName = new StringBuilder();
		rmiServerName.append("//").append(remoteServer).append(':').append(RMI_PORT).append("/fetchPSIPDownload");
		System.out.println("looking up rmi server: " + rmiServerName);
		FetchPluginPSIPIF downloadServer = (FetchPluginPSIPIF) Naming.lookup(rmiServerName.toString());
		DownloadFileInfo dlInfo = downloadServer.download(filename);

		Integer socketPort = dlInfo.getListenerPort();
		System.out.println("  received socketPort: " + socketPort + ", CRC value: " + dlInfo.getCrcValue());
		Socket socket = new Socket(remoteServer, socketPort);
		StreamStats strmStats = readTimedFileStream(socket, filename);
		long stopMS = System.currentTimeMillis();
		System.out.println("Read file " + filename + ", bytes read: " + strmStats.getBytesRead() + ", CRC value: " + strmStats.getCrc().getValue());
		printRate(startMS, stopMS, strmStats.getBytesRead());

		// Both the CRC and the byte count must match. A timed-out read reports 0 bytes with a
		// fresh CRC32, which normally fails this test.
		if(((dlInfo.getCrcValue().longValue() == strmStats.getCrc().getValue()))
				&& (strmStats.getBytesRead() == dlInfo.getBytes().longValue()))
			retOK = true;

		if (dlInfo.getCrcValue().longValue() == strmStats.getCrc().getValue())
			System.out.println("CRC values match");
		else
			System.out.println("ERROR: CRC values do not match");

		if (strmStats.getBytesRead() == dlInfo.getBytes().longValue())
			System.out.println("Read expected number of bytes: " + strmStats.getBytesRead());
		else {
			System.out.println("Error: Did NOT Read expected number of bytes");
			System.out.println("   bytes expected: " + dlInfo.getBytes());
			System.out.println("   bytes read    : " + strmStats.getBytesRead());
		}

		return retOK;
	}

    /**
     * For example, 2048 bytes in 500 ms gives 4.096 bytes/ms, 4096 bytes/s, 0.004 KB/ms and 4.0
     * KB/s. elapsedSec uses integer division, so it prints 0 here.
     */
    private static void printRate(long startMS, long stopMS, int bytesRead) {
		long elapsedMS = stopMS - startMS;
		long elapsedSec = elapsedMS / MS_PER_SEC;
		// compute data rate: bytes read / elapsedMillisec * 1000 = bytes / second
		float bytesPerMSec = (float) bytesRead / elapsedMS;
		float bytesPerSec = bytesPerMSec * MS_PER_SEC;
		float kBytesPerMSec = bytesPerMSec / ONE_K;
		float kBytesPerSec = kBytesPerMSec * MS_PER_SEC;
		System.out.println("  Elapsed time: " + elapsedMS + " mseconds");
		System.out.println("  Elapsed time: " + elapsedSec + " seconds");
		System.out.println("  Bytes read: " + bytesRead);
		System.out.println("  Bytes per ms: " + bytesPerMSec);
		System.out.println("  KBytes per ms: " + kBytesPerMSec);
		System.out.println("  Bytes per second: " + bytesPerSec);
		System.out.println("  KBytes per second: " + kBytesPerSec);
	}

	/**
	 * Runs the reader on its own thread and waits no longer than MAX_DOWNLOAD_MS in total. join
	 * returns early when the thread ends. The loop re-checks the elapsed time because an interrupt
	 * can also end join early.
	 */
	private StreamStats readTimedFileStream(Socket socket, String filename) {
		ReadFileStream readFS = new ReadFileStream(socket, filename);
		Thread readFSThread = new Thread(readFS);
		long startTime = System.currentTimeMillis();

		readFSThread.start();
		while (((System.currentTimeMillis() - startTime) < MAX_DOWNLOAD_MS)
				&& readFSThread.isAlive())
		{
			try
			{
				readFSThread.join(MAX_DOWNLOAD_MS);
			} catch (InterruptedException e) {
				System.err.println("FetchPlugins.readTimedFileStream caught InterruptedException: " + e.getMessage());
			}
		}

		StreamStats retStats;
		// Still alive means the deadline passed. Zero stats are returned, and closing the socket
		// through terminateRequest unblocks the worker. The worker's own result is then never
		// read.
		if (readFSThread.isAlive()) {
			System.out.println("FetchPlugins.readTimedFileStream detected slow ReadFileStream");
			retStats = new StreamStats(0, new CRC32());
			readFS.terminateRequest();
		} else {
			retStats = readFS.getStreamStats();
		}
		return retStats;
	}

	/**
	 * An inner, non-static class, so read() writes into the outer instance's current myPluginDir.
	 * streamStats is assigned on the worker thread and read by the caller only after the thread
	 * has ended, and join makes that write visible.
	 */
	private class ReadFileStream implements Runnable {
		private Socket socket;
		private String filename;
		private StreamStats streamStats = new StreamStats(0, new CRC32());
		private boolean terminate;
		private final Object lock = new Object();

		ReadFileStream(Socket pSocket, String pFilename)
		{
			socket = pSocket;
			filename = pFilename;
			synchronized(lock) {
				terminate = false;
			}
		}

		StreamStats getStreamStats() {
			return streamStats;
		}

		private boolean terminateRequested() {
			boolean retTR;
			// terminate is shared between threads, guard it with the lock
			synchronized(lock) {
				retTR = terminate;
			}
			return retTR;
		}

		/**
		 * Setting the flag alone would not stop a read blocked on the network. Closing the socket
		 * makes that read fail, so the loop in read() ends.
		 */
		void terminateRequest() {
			// terminate is shared between threads, guard it with the lock
			synchronized(lock) {
				terminate = true;
			}
			try {
				socket.close();
			} catch (IOException e) {
				System.out.println("FetchPlugins.ReadFileStream.terminateRequest caught IOException: " + e.getMessage());
			}
		}


		/**
		 * The CheckedInputStream sits below the buffer, so the CRC covers every byte taken from
		 * the socket. The output goes to myPluginDir/filename and replaces any existing file. If
		 * an IOException breaks the stream midway, the partial count and CRC are returned as
		 * normal stats, and the size check in doDownloadPlugin rejects them.
		 */
		private StreamStats read() {
			CRC32 crc = new CRC32();
			int byteCount = 0;
			int nextByte;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			BufferedInputStream bis = null;
			CheckedInputStream cis = null;
		    String pathSep = System.getProperty("file.separator");
			try {
				InputStream is = socket.getInputStream();
				cis = new CheckedInputStream(is, crc);
				bis = new BufferedInputStream(cis);
				fos = new FileOutputStream(myPluginDir.getPath() + pathSep + filename);
				bos = new BufferedOutputStream(fos);

				// The flag is checked after every byte, so a termination request stops writing
				// even while data is still arriving.
				while (((nextByte = bis.read()) != -1) && (!terminateRequested()))
				{
					bos.write(nextByte);
					byteCount++;
				}
			} catch (IOException e) {
				System.err.println("FetchPlugins.readFileStream caught IOException: " + e.getMessage());
			} finally {
				// bos is closed before fos so its buffered bytes are flushed into a stream that is
				// still open. Closing fos afterwards repeats a close that has already happened.
				try {
					if (cis != null) cis.close();
					if (bis != null) bis.close();
					if (bos != null) bos.close();
					if (fos != null) fos.close();
				} catch (IOException e) {
					System.err.println("FetchPlugins.readFileStream caught IOException while closing: " + e.getMessage());
				}
			}

			StreamStats retStreamStats;
			// Once termination was requested, partial data is never reported. The zero stats make
			// the caller's comparison fail.
			if (terminateRequested()) {
				retStreamStats = new StreamStats(0, new CRC32());
				System.err.println("FetchPlugins.readFileStream terminated abnormally");
			} else {
				retStreamStats = new StreamStats(byteCount, crc);
				System.out.println("FetchPlugins.readFileStream ending normally");
			}
			return retStreamStats;
		}

		public void run() {
			streamStats = read();
		}
	}

	/**
	 * An immutable pair of byte count and CRC. The count is an int, so it holds sizes up to
	 * Integer.MAX_VALUE.
	 */
	private static class StreamStats {
		private int bytesRead;
		private CRC32 crc32;

		StreamStats(int pBytesRead, CRC32 pCRC)
		{
			bytesRead = pBytesRead;
			crc32 = pCRC;
		}

		public int getBytesRead() {
			return bytesRead;
		}

		public CRC32 getCrc() {
			return crc32;
		}
	}

	/**
	 * Valid only after retrieveRemotePlugins has run. Before that myPluginDir is null and getPath
	 * throws a NullPointerException.
	 */
	public File getPluginDirectory() {
		System.out.println("FetchPlugins.getPluginDirectory: pluginDIr=[" + myPluginDir.getPath() + ']');
		return myPluginDir;
	}

	/**
	 * Looks up the same RMI name as the other calls and logs the names numbered from 1. On any
	 * lookup or remote failure, it returns the freshly constructed PublicFilenames instead.
	 */
	private static PublicFilenames doGetFilenames(String remoteHost)
    {
		PublicFilenames retPFN = new PublicFilenames();
		final StringBuilder rmiServerName = new StringBuilder();
		rmiServerName.append("//").append(remoteHost).append(':').append(RMI_PORT).append("/fetchPSIPDownload");
		try {
			System.out.println("looking up rmi server: " + rmiServerName);
			FetchPluginPSIPIF fetchPluginsDownload = (FetchPluginPSIPIF) Naming.lookup(rmiServerName.toString());
			retPFN = fetchPluginsDownload.getPublicFilenames();
			List<String> fileNames = retPFN.getFilenames();
			System.out.println("  received PublicFilenames: " + fileNames.size() + " names received");
			int fileCount = 1;
			for (String oneName : fileNames) {
				System.out.println("    " + fileCount + ") " + oneName);
				++fileCount;
			}
		} catch(NotBoundException nbex) {
			System.out.println("FetchPlugins.doGetFileNames caught NotBoundException: " + nbex.getMessage());
		} catch(java.net.MalformedURLException ex) {
			System.out.println("FetchPlugins.doGetFileNames caught MalformedURLException: " + ex.getMessage());
		} catch(java.rmi.RemoteException ex) {
			System.out.println("FetchPlugins.doGetFileNames caught RemoteException: " + ex.getMessage());
		} catch(java.io.IOException ex) {
			System.out.println("FetchPlugins.doGetFileNames caught IOException: " + ex.getMessage());
		}
		return retPFN;
	}
}
