// Stand-in for the platform library: gives the lookup model of a reference table.
package un.adtcommons.client.visual;

import so.kernel.client.KLookupModel;
import so.kernel.core.Document;

public class DHMMapManager {
	private DHMMapManager() {
	}

	public static KLookupModel getModel(Document doc, String table, int i) {
		return new KLookupModel(table);
	}
}
