// Stand-in for the host kernel: a request to open an operation of another binder; the host opens
// it after the document's rules.
package so.kernel.core.events;

import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;

public class StartOperationEvent extends KernelEvent {
	private final String binderName;
	private final String documentClassName;
	private final DataSet document;
	private final String operation;
	private final DataSet keys;
	private BinderShortcut shortcut;

	public StartOperationEvent(String binderName, DataSet document, String operation, DataSet keys) {
		this(binderName, null, document, operation, keys);
	}

	public StartOperationEvent(Document document, String documentClassName, String operation, DataSet keys) {
		this(null, documentClassName, document, operation, keys);
	}

	private StartOperationEvent(String binderName, String documentClassName, DataSet document, String operation, DataSet keys) {
		super(document, KernelEventConstants.START_OPERATION, document);
		this.binderName = binderName;
		this.documentClassName = documentClassName;
		this.document = document;
		this.operation = operation;
		this.keys = keys;
	}

	public String getBinderName() {
		return binderName;
	}

	public String getDocumentClassName() {
		return documentClassName;
	}

	public DataSet getDocument() {
		return document;
	}

	public String getOperation() {
		return operation;
	}

	public DataSet getKeys() {
		return keys;
	}

	public BinderShortcut getShortcut() {
		if (shortcut == null) {
			shortcut = new BinderShortcut(0, binderName);
		}
		return shortcut;
	}
}
