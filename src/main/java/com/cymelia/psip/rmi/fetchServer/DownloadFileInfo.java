/*
 * Serializable reply to a download request that tells the client which port to connect to, plus
 * the file's CRC32 value and byte count so it can check what it receives.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.io.Serializable;

public class DownloadFileInfo implements Serializable {
	
	private static final long serialVersionUID = 4660558103957727576L;
	
	private Integer listenerPort;
	private Long crcValue;
	private Long bytes;
	
	public DownloadFileInfo(Integer pListenerPort, Long pCRCValue, Long pBytes) {
		listenerPort = pListenerPort;
		crcValue = pCRCValue;
		bytes = pBytes;
	}
	public Integer getListenerPort() {
		return listenerPort;
	}
	public Long getCrcValue() {
		return crcValue;
	}
	public Long getBytes() {
		return bytes;
	}

}
