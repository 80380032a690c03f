// Stand-in for the platform library: decodes a manifest reference into search criteria.
package un.kernel.util;

import so.kernel.core.DataSet;

public class AWUtil {
	private AWUtil() {
	}

	/**
	 * "YEAR NUMBER" (two blank-separated tokens, the year of 4 digits) gives a DataSet whose child
	 * IDE holds CUO.COD = office, YER = the year and NBR = the number; anything else gives null.
	 */
	public static DataSet decodeManifest(String ref, String office) {
		if (ref == null) {
			return null;
		}
		String[] tokens = ref.trim().split("[ \t]+");
		if (tokens.length != 2 || !tokens[0].matches("[0-9]{4}")) {
			return null;
		}
		DataSet criteria = new DataSet();
		DataSet ide = criteria.seg("IDE");
		ide.seg("CUO").add("COD").tryToSetContent(office);
		ide.add("YER").tryToSetContent(tokens[0]);
		ide.add("NBR").tryToSetContent(tokens[1]);
		return criteria;
	}
}
