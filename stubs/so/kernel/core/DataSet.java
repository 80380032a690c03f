// Stand-in for the host kernel: a data node holding ordered, named children.
package so.kernel.core;

import java.util.ArrayList;
import java.util.List;

public class DataSet extends Data {
	private static final long serialVersionUID = 1L;

	List<Data> children = new ArrayList<Data>();

	/** What doDownwards runs on the nodes of a tree. */
	public interface RunnableOnData {
		boolean check(Data data);

		void applyBeforeTree(Data data);

		void applyAfterTree(Data data);
	}

	public DataSet() {
		this("");
	}

	public DataSet(String name) {
		super(name);
	}

	Data child(String name) {
		for (Data d : children) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	/** The child set, or null when absent. */
	public DataSet ds(String name) {
		Data d = child(name);
		return d instanceof DataSet ? (DataSet) d : null;
	}

	/** The child field, or null when absent. */
	public DataField de(String name) {
		Data d = child(name);
		return d instanceof DataField ? (DataField) d : null;
	}

	/** For documents and sub-documents: "normal" and "keys" themselves, else inside "normal". */
	DataSet dsThroughNormal(String name) {
		DataSet own = (DataSet) child("normal");
		return name.equals("normal") || name.equals("keys") ? (DataSet) child(name) : own.ds(name);
	}

	/** For documents and sub-documents: a field inside "normal", else inside "keys". */
	DataField deThroughNormal(String name) {
		DataField d = ((DataSet) child("normal")).de(name);
		return d != null ? d : ((DataSet) child("keys")).de(name);
	}

	/** The child set, created when absent. */
	public DataSet seg(String name) {
		DataSet d = ds(name);
		if (d == null) {
			d = new DataSet(name);
			addData(d);
		}
		return d;
	}

	/** The child field, created when absent. */
	public DataField add(String name) {
		DataField d = de(name);
		if (d == null) {
			d = new DataField(name);
			addData(d);
		}
		return d;
	}

	public void addData(Data d) {
		d.parent = this;
		children.add(d);
	}

	public DataSet getDataSet(String name) {
		return ds(name);
	}

	public int sizePos() {
		return children.size();
	}

	public void doDownwards(RunnableOnData r) {
		if (r.check(this)) {
			r.applyBeforeTree(this);
		}
		for (Data d : new ArrayList<Data>(children)) {
			if (d instanceof DataSet) {
				((DataSet) d).doDownwards(r);
			} else if (r.check(d)) {
				r.applyBeforeTree(d);
				r.applyAfterTree(d);
			}
		}
		if (r.check(this)) {
			r.applyAfterTree(this);
		}
	}

	@Override
	public void changeOriginalContent() {
		super.changeOriginalContent();
		for (Data d : children) {
			d.changeOriginalContent();
		}
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		for (Data d : children) {
			d.setEnabled(b);
		}
	}

	@Override
	public Object clone() {
		DataSet copy = (DataSet) super.clone();
		copy.children = new ArrayList<Data>();
		for (Data d : children) {
			copy.addData((Data) d.clone());
		}
		return copy;
	}

	@Override
	public String toString() {
		return getName() + children;
	}
}
