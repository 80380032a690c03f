/*
 * Adapts a numbered list to a Swing table. The supplier is asked for the list on every call, and
 * each column's dotted path is walked inside a line's normal set.
 */
package un.broker.asysad.client;

import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;

/**
 * A read-only table over the lines of a numbered list, one column a field path, read afresh on
 * each call so the table always shows the document's data.
 */
class LinesTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final transient Supplier<KNumberedSubDataSet> lines;
	private final String[] paths;

	LinesTableModel(Supplier<KNumberedSubDataSet> lines, String... paths) {
		this.lines = lines;
		this.paths = paths;
	}

	public int getRowCount() {
		KNumberedSubDataSet sds = lines.get();
		// A null list, which VP_Ctn's supplier gives while no document is attached, shows as no
		// rows.
		return sds == null ? 0 : sds.countDocuments();
	}

	public int getColumnCount() {
		return paths.length;
	}

	@Override
	public String getColumnName(int col) {
		return paths[col];
	}

	public Object getValueAt(int row, int col) {
		DataSet set = lines.get().at(row + 1).ds("normal");
		String[] names = paths[col].split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			set = set.ds(names[i]);
		}
		DataField f = set.de(names[names.length - 1]);
		return f == null ? null : f.getContent();
	}
}
