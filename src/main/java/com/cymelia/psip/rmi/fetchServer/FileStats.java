/*
 * Reads a file from start to end through a CheckedInputStream, so the CRC32 is updated with every
 * byte while the byte count is summed. All work happens in the constructor, and the getters report
 * the file as it was at construction. An empty file gives 0 bytes and a CRC value of 0. Open and
 * read errors are logged and rethrown to the caller.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileStats {
	private CRC32 crc;
	private Long bytes;
	private File file = null;
	private static final int ONE_K_BLOCK = 1024;
	public FileStats(File pFile) throws IOException {
		file = pFile;
		crc = new CRC32();
		bytes = 0L;
		FileInputStream fis = null;
		CheckedInputStream cis = null;
		try {
			fis = new FileInputStream(file);
			cis = new CheckedInputStream(fis,crc);
			byte buffer[] = new byte[ONE_K_BLOCK];
			int bytesRead;
			// Each read adds its count, so a 2500-byte file gives 1024 + 1024 + 452 = 2500.
			while ((bytesRead = cis.read(buffer))!= -1) {
				bytes += bytesRead;
			}
		} catch (FileNotFoundException e) {
			System.err.println("FileStats caught FileNotFoundException: "+e.getMessage());
			throw e;
		} catch (IOException e) {
			System.err.println("FileStats caught IOException: "+e.getMessage());
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					System.err.println("FileStats caught IOException during closing FileInputStream: "+e.getMessage());
				}
			}
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException e) {
					System.err.println("FileStats caught IOException during closing CheckedInputStream: "+e.getMessage());
				}
			}
		}
	}
	public File getFile() { return file; }
	public CRC32 getCrc() { return crc; }
	public Long getBytes() { return bytes; }
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FileStats for file: ").append(file.getName());
		sb.append(", length: ").append(bytes);
		sb.append(", CRC: ").append(crc.getValue());
		return sb.toString();
	}
}
