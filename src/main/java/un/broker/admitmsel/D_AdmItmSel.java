/*
 * A Document subclass adding nothing beyond its serialization version.
 */
package un.broker.admitmsel;

import so.kernel.core.Document;

/**
 * An admitted-items selection document; its binder is found by this class's name.
 */
public class D_AdmItmSel extends Document {
	private static final long serialVersionUID = 1L;
}
