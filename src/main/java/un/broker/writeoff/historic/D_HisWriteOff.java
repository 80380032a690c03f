/*
 * A plain document type for write-off history entries, adding nothing to its base type.
 */
package un.broker.writeoff.historic;

import so.kernel.core.Document;

/**
 * A write-off history document; its binder is found by this class's name.
 */
public class D_HisWriteOff extends Document {
	private static final long serialVersionUID = 1L;
}
