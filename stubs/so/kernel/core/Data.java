// Stand-in for the host kernel: a node of the document's data tree, with content, original
// content, an enabled flag and the rules it runs for each event id.
package so.kernel.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Data implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final String name;
	DataSet parent;
	Object content;
	Object originalContent;
	boolean enabled = true;
	private transient Map<Integer, List<RuleInterface>> rules;

	protected Data(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DataSet getParent() {
		return parent;
	}

	public Object getContent() {
		return content;
	}

	public boolean tryToSetContent(Object value) {
		content = value;
		return true;
	}

	public void changeOriginalContent() {
		originalContent = content;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The nearest Document up the parent chain. */
	public Document getDocument() {
		for (Data d = this; d != null; d = d.parent) {
			if (d instanceof Document) {
				return (Document) d;
			}
		}
		return null;
	}

	public void addRule(int eventId, RuleInterface rule) {
		if (rules == null) {
			rules = new HashMap<Integer, List<RuleInterface>>();
		}
		List<RuleInterface> list = rules.get(eventId);
		if (list == null) {
			list = new ArrayList<RuleInterface>();
			rules.put(eventId, list);
		}
		list.add(rule);
	}

	/** Runs this node's rules for the event's id, in order, until one consumes the event. */
	public void fire(KernelEvent e) {
		if (rules == null || rules.get(e.getID()) == null) {
			return;
		}
		for (RuleInterface r : new ArrayList<RuleInterface>(rules.get(e.getID()))) {
			if (e.isConsumed()) {
				return;
			}
			r.execute(e);
		}
	}

	/** A deep copy, detached from any parent, holding no rules. */
	@Override
	public Object clone() {
		try {
			Data copy = (Data) super.clone();
			copy.parent = null;
			copy.rules = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name + "=" + content;
	}
}
