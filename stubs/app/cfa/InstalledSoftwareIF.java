package app.cfa;

import java.util.Collection;

/**
 * Stand-in for the device platform's list of installed software modules.
 */
public interface InstalledSoftwareIF {
	public Collection getInstalledSoftware();
}
