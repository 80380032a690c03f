// Stand-in for the platform library: the lookup model of a reference table, known by its name.
package so.kernel.client;

public class KLookupModel {
	private final String table;

	public KLookupModel(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}
}
