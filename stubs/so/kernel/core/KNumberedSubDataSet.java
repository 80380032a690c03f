// Stand-in for the host kernel: a 1-based numbered list of sub-documents made by a factory.
package so.kernel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Supplier;

public class KNumberedSubDataSet extends DataSet {
	private static final long serialVersionUID = 1L;

	private final transient Supplier<? extends KNumberedSubDocument> factory;

	public KNumberedSubDataSet(String name, Supplier<? extends KNumberedSubDocument> factory) {
		super(name);
		this.factory = factory;
	}

	public int countDocuments() {
		return children.size();
	}

	public int countAll() {
		return countDocuments();
	}

	public KNumberedSubDocument at(int i) {
		return i < 1 || i > children.size() ? null : (KNumberedSubDocument) children.get(i - 1);
	}

	public KNumberedSubDocument getDocument(int i) {
		return at(i);
	}

	/** Host: a new document at the end, ranked by its position. */
	public KNumberedSubDocument addDocument() {
		KNumberedSubDocument d = factory.get();
		addData(d);
		renumber();
		return d;
	}

	public void deleteDocument(int i) {
		if (at(i) != null) {
			children.remove(i - 1);
			renumber();
		}
	}

	/** Drops the documents whose data holds no content. */
	public void trim() {
		for (Data d : new ArrayList<Data>(children)) {
			if (isEmpty(((DataSet) d).ds("normal"))) {
				children.remove(d);
			}
		}
		renumber();
	}

	private static boolean isEmpty(Data d) {
		if (d instanceof DataSet) {
			for (Data c : ((DataSet) d).children) {
				if (!isEmpty(c)) {
					return false;
				}
			}
			return true;
		}
		return d.getContent() == null || "".equals(d.getContent());
	}

	private void renumber() {
		for (int i = 0; i < children.size(); i++) {
			((DataSet) children.get(i)).ds("keys").de("RNK").tryToSetContent(Integer.valueOf(i + 1));
		}
	}

	public Enumeration<Data> getAllElements() {
		return Collections.enumeration(new ArrayList<Data>(children));
	}

	@Override
	public DataSet getDataSet(String name) {
		if (!"all".equals(name)) {
			return super.getDataSet(name);
		}
		DataSet all = new DataSet("all");
		all.children.addAll(children);
		return all;
	}
}
