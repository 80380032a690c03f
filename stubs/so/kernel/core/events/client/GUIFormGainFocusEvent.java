// Stand-in for the host kernel: fired on a document when one of its forms gains the focus.
package so.kernel.core.events.client;

import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;

public class GUIFormGainFocusEvent extends KernelEvent {
	private final VisualForm form;

	public GUIFormGainFocusEvent(VisualForm form, DataField focused) {
		super(form.getDocument(), KernelEventConstants.FORM_GAIN_FOCUS, focused);
		this.form = form;
	}

	public VisualForm getForm() {
		return form;
	}
}
