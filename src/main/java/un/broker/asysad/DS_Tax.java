/*
 * Builds a numbered line with the fields COD, BSE, RAT, AMT and MOP in its normal set.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/**
 * A tax line of an item.
 */
public class DS_Tax extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_Tax() {
		D_asysad.fields(ds("normal"), "COD", "BSE", "RAT", "AMT", "MOP");
	}
}
