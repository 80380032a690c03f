/*
 * Wraps one VP_Ctn in a form titled Containers, as its single page.
 */
package un.broker.asysad.client;

import so.kernel.client.VisualForm;

/**
 * The containers form.
 */
public class VF_Ctn extends VisualForm {
	private static final long serialVersionUID = 1L;

	public VF_Ctn() {
		super("Containers");
		addPage(new VP_Ctn(), "Containers");
	}
}
