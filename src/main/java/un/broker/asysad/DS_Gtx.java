/*
 * Builds a numbered line holding COD and DSC in its normal set, through D_asysad.fields.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/**
 * A global tax line of the declaration.
 */
public class DS_Gtx extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_Gtx() {
		D_asysad.fields(ds("normal"), "COD", "DSC");
	}
}
