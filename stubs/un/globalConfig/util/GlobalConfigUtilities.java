// Stand-in for the platform library: the global configuration, read from the system properties.
package un.globalConfig.util;

import so.kernel.core.Document;

public class GlobalConfigUtilities {
	private GlobalConfigUtilities() {
	}

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	/** The same for every document: the system property. */
	public static String getProperty(Document doc, String key) {
		return System.getProperty(key);
	}
}
