/*
 * A form holding a single VP_HisWriteOff page, titled Write off like the form itself.
 */
package un.broker.asysad.client;

import so.kernel.client.VisualForm;

/**
 * The write-off history form.
 */
public class VF_HisWriteOff extends VisualForm {
	private static final long serialVersionUID = 1L;

	public VF_HisWriteOff() {
		super("Write off");
		addPage(new VP_HisWriteOff(), "Write off");
	}
}
