package app.cfa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the device platform's installed-software list. On each call it reads the file named
 * by the system property INSTALLED_SOFTWARE_FILE, one moduleType=moduleVersion a line, in file order.
 */
public class InstalledSoftware implements InstalledSoftwareIF {
	private static final String INSTALLED_SOFTWARE_PROP = "INSTALLED_SOFTWARE_FILE";

	public Collection getInstalledSoftware() {
		List<InstalledSoftwareItem> retItems = new ArrayList<InstalledSoftwareItem>();
		String fileName = System.getProperty(INSTALLED_SOFTWARE_PROP);
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				int sep = line.indexOf('=');
				if (sep > 0) {
					retItems.add(new InstalledSoftwareItem(line.substring(0, sep).trim(), line.substring(sep + 1).trim()));
				}
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("InstalledSoftware.getInstalledSoftware cannot read [" + fileName + "]: " + e);
		}
		return retItems;
	}
}
