/*
 * Serializable, ordered list of file names sent to RMI clients. Names are added one at a time and
 * read back as a copy.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PublicFilenames implements Serializable {

	private static final long serialVersionUID = -5081614346497218926L;
	private List<String> filenames = new ArrayList<String>();
	
	public void addFilename(String pFilename) { filenames.add(pFilename); }
	/**
	 * Returns a copy, so a caller that changes the list leaves this object unchanged.
	 */
	public List<String> getFilenames() { return new ArrayList<String>(filenames); }

	/**
	 * For names a and b the result is a header line saying 2 names, then the lines "  1) a" and "
	 * 2) b", each ending in a line separator. When the list is empty, only the header is returned.
	 */
	public String toString() {
		String lineSep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("PublicFileNames contains ").append(filenames.size()).append(" names");
		if (filenames.size() > 0) {
			sb.append(lineSep);
		}
		int fileNumber = 1;
		for (String name : filenames) {
			sb.append("  ").append(fileNumber).append(") ").append(name).append(lineSep);
			fileNumber++;
		}
		return sb.toString();
	}

}
