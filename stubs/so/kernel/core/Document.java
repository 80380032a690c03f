// Stand-in for the host kernel: a binder's document, with its data under "normal" and its keys
// under "keys", the started operation, the error list, the server's middle events and the host's
// send and close.
package so.kernel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.StartOperationEvent;

public class Document extends DataSet {
	private static final long serialVersionUID = 1L;

	private static final List<StartOperationEvent> opened = new ArrayList<StartOperationEvent>();

	private Operation startedOperation;
	private Object transaction;
	private String documentStatus;
	private boolean commited;
	private final Map<Integer, Boolean> operationEvents = new HashMap<Integer, Boolean>();
	private final List<String> errors = new ArrayList<String>();
	private DataField focusedField;
	private final Map<Integer, List<AsynchronousRule>> waited = new HashMap<Integer, List<AsynchronousRule>>();

	public Document() {
		seg("normal");
		seg("keys").add("instanceId");
	}

	@Override
	public DataSet ds(String name) {
		return dsThroughNormal(name);
	}

	@Override
	public DataField de(String name) {
		return deThroughNormal(name);
	}

	public DataSet getKeys() {
		return ds("keys");
	}

	public static String getClientProperty(String key) {
		return System.getProperty(key);
	}

	/** Sends a copy of source to the server and gives its answer. */
	public TransactionEvent applyMiddleEvent(int id, DataSet source) {
		return StandInServer.apply(id, (DataSet) source.clone());
	}

	/** Host: starts an operation on this document and fires OPERATION_STARTED. */
	public void startOperation(Operation op) {
		startedOperation = op;
		transaction = "transaction " + op.getName();
		fire(new KernelEvent(this, KernelEventConstants.OPERATION_STARTED, this));
	}

	public Operation getStartedOperation() {
		return startedOperation;
	}

	public String getOperationClassName() {
		return startedOperation == null ? null : startedOperation.getName();
	}

	public Object getTransaction() {
		return transaction;
	}

	public String getDocumentStatus() {
		return documentStatus;
	}

	public void setDocumentStatus(String s) {
		documentStatus = s;
	}

	public boolean isDocumentCommited() {
		return commited;
	}

	public void setDocumentCommited(boolean b) {
		commited = b;
	}

	public void setEnabledOperationEvent(int id, boolean b) {
		operationEvents.put(id, b);
	}

	public boolean isEnabledOperationEvent(int id) {
		Boolean b = operationEvents.get(id);
		return b == null || b.booleanValue();
	}

	public void setErrorWindowVisible(boolean b) {
		if (b) {
			System.out.println("Errors: " + errors);
		}
	}

	/** The messages set on this document's fields since the last send. */
	public List<String> getErrors() {
		return errors;
	}

	/** The field the user last entered a value in. */
	public DataField getFocusedField() {
		return focusedField;
	}

	public void setFocusedField(DataField d) {
		focusedField = d;
	}

	/** Host: the user sends the document for an operation. */
	public PrepareDocumentToSendEvent send(Operation op) {
		return send(op, null);
	}

	/** Host: the user sends an operation from the binder's finder, a declaration selected in it. */
	public PrepareDocumentToSendEvent send(Operation op, DataSet selected) {
		errors.clear();
		PrepareDocumentToSendEvent e = new PrepareDocumentToSendEvent(this, op);
		e.setFinderSelectedDocument(selected);
		fire(e);
		return e;
	}

	/** Host: closes the document, waiting for the asynchronous rules that asked for it. */
	public void close() {
		fire(new KernelEvent(this, KernelEventConstants.DO_CLOSE_DOCUMENT, this));
		List<AsynchronousRule> rules = waited.get(KernelEventConstants.DO_CLOSE_DOCUMENT);
		if (rules != null) {
			for (AsynchronousRule r : rules) {
				r.waitForThreads();
			}
		}
	}

	void addWaitedRule(int eventId, AsynchronousRule rule) {
		List<AsynchronousRule> list = waited.get(eventId);
		if (list == null) {
			list = new ArrayList<AsynchronousRule>();
			waited.put(eventId, list);
		}
		list.add(rule);
	}

	/** After the document's rules, the host opens the operation a StartOperationEvent asks for. */
	@Override
	public void fire(KernelEvent e) {
		super.fire(e);
		if (e instanceof StartOperationEvent && !e.isConsumed()) {
			StartOperationEvent s = (StartOperationEvent) e;
			System.out.println("Open " + s.getBinderName() + " " + s.getDocumentClassName() + " " + s.getOperation() + " keys " + s.getKeys());
			synchronized (opened) {
				opened.add(s);
			}
		}
	}

	/** The operations the host opened, in order. */
	public static List<StartOperationEvent> getOpenedOperations() {
		return opened;
	}
}
