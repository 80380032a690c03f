/*
 * Builds a numbered line with a code and two quantity fields, QTY and QTYI.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/**
 * A supplementary unit of an item.
 */
public class DS_Sup extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_Sup() {
		D_asysad.fields(ds("normal"), "COD", "QTY", "QTYI");
	}
}
