/*
 * A plain document type for detailed exit notes, adding nothing to its base type.
 */
package un.broker.detailexitnote;

import so.kernel.core.Document;

/**
 * A detailed exit note document; its binder is found by this class's name.
 */
public class D_DetailExitNote extends Document {
	private static final long serialVersionUID = 1L;
}
