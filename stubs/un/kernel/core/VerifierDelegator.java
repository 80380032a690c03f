// Stand-in for the platform library: gives the reference tables, one in-memory set the host fills.
package un.kernel.core;

import java.util.Map;

import so.kernel.core.Document;

public class VerifierDelegator {
	private static final ArefHTCompatible VERIFIER = new ArefHTCompatible();

	private VerifierDelegator() {
	}

	/** The same in-memory tables for every document. */
	public static ArefHTCompatible getVerifier(Document doc) {
		return VERIFIER;
	}

	/** Host: adds a row (column name to value) at the end of the table. */
	public static void addRow(String table, Map<String, String> row) {
		VERIFIER.addRow(table, row);
	}

	/** Host: empties every table. */
	public static void clear() {
		VERIFIER.clear();
	}
}
