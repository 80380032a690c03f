// Stand-in for the host kernel: fired on a document when one of its pages gains the focus.
package so.kernel.core.events.client;

import so.kernel.client.VisualPage;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;

public class GUIPageGainFocusEvent extends KernelEvent {
	private final VisualPage page;

	public GUIPageGainFocusEvent(VisualPage page) {
		super(page.getDocument(), KernelEventConstants.PAGE_GAIN_FOCUS);
		this.page = page;
	}

	public VisualPage getPage() {
		return page;
	}
}
