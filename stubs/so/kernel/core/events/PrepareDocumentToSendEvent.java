// Stand-in for the host kernel: the event fired when a document is sent for an operation; its
// result is what is sent.
package so.kernel.core.events;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Operation;

public class PrepareDocumentToSendEvent extends KernelEvent {
	private final Document document;
	private final Operation operation;
	private DataSet result;
	private DataSet finderSelectedDocument;

	public PrepareDocumentToSendEvent(Document document, Operation operation) {
		super(document, KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, document);
		this.document = document;
		this.operation = operation;
	}

	public Operation getOperation() {
		return operation;
	}

	public Document getDocument() {
		return document;
	}

	/** A copy of the document's normal and keys, made when first asked for. */
	public DataSet getResult() {
		if (result == null) {
			result = new DataSet("result");
			result.addData((DataSet) document.ds("normal").clone());
			result.addData((DataSet) document.ds("keys").clone());
		}
		return result;
	}

	public DataSet getFinderSelectedDocument() {
		return finderSelectedDocument;
	}

	/** Host: the declaration selected in the finder. */
	public void setFinderSelectedDocument(DataSet d) {
		finderSelectedDocument = d;
	}
}
