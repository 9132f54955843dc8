package app.cfa;

/**
 * Stand-in for the device platform's entry of one installed software module.
 */
public class InstalledSoftwareItem {
	private String moduleType;
	private String moduleVersion;

	public InstalledSoftwareItem(String pModuleType, String pModuleVersion) {
		moduleType = pModuleType;
		moduleVersion = pModuleVersion;
	}

	public String getModuleType() { return moduleType; }
	public String getModuleVersion() { return moduleVersion; }
}
