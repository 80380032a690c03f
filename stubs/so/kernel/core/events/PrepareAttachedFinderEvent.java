// Stand-in for the host kernel: fired on a field before its attached finder opens.
package so.kernel.core.events;

import so.kernel.core.DataField;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;

public class PrepareAttachedFinderEvent extends KernelEvent {
	private final Document document;

	public PrepareAttachedFinderEvent(DataField field, Object finder, Document document, Object info) {
		super(field, KernelEventConstants.PREPARE_ATTACHED_FINDER, field);
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
