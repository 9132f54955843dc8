/*
 * Sends one file from the fetch server's public directory to a single client. run blocks on the
 * server socket given to the constructor until one connection arrives, copies the file to it in
 * chunks, and logs either the byte count or the IOException. It then closes the server socket, so
 * no second client can connect.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Default download worker, built by PluginDownloadThreadFactory: sends one file of the public
 * directory to the first client that connects to its server socket, then closes everything.
 */
public class PluginDownloadThread implements PluginDownloadThreadIF {
	/**
	 * Once passed in, this socket belongs to this thread: run's finally block closes it whether or
	 * not a client ever connected.
	 */
	private ServerSocket serverSocket;
	private String filename;

	public PluginDownloadThread(ServerSocket pServerSocket, String pFilename) {
		serverSocket = pServerSocket;
		filename = pFilename;
	}

	public void run() {
		String pathSep = System.getProperty("file.separator");
		File file = new File(FetchPluginServer.getInstance().getPublicDir() + pathSep + filename);
		byte[] buffer = new byte[FetchPluginServer.getOneKBlock()];
		int bytesRead;
		long bytesSent = 0L;
		try (Socket socket = serverSocket.accept();
				OutputStream os = socket.getOutputStream();
				FileInputStream fis = new FileInputStream(file)) {
			// read returns -1 at end of file, and a short read writes only bytesRead bytes, so the
			// client gets exactly the file's length.
			while ((bytesRead = fis.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
				bytesSent += bytesRead;
			}
			System.out.println("PluginDownloadThread sent " + bytesSent + " bytes of " + filename);
		} catch (IOException e) {
			System.err.println("PluginDownloadThread.run caught IOException: " + e.getMessage());
		} finally {
			try {
				serverSocket.close();
			} catch (IOException e) {
				System.err.println("PluginDownloadThread.run caught IOException while closing: " + e.getMessage());
			}
		}
	}
}
