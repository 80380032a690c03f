/*
 * Builds a numbered tax line whose normal set holds a code field and a description field.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDocument;

/**
 * A header tax line of the assessment notice.
 */
public class DS_AstTax extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	public DS_AstTax() {
		D_asysad.fields(ds("normal"), "COD", "DSC");
	}
}
