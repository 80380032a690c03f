// Stand-in for the host's Swing library: a panel listing files by code in a table.
package so.swing.filelist;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class KFileList extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The files' table model: one column "Code". */
	public static class Model extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public Model() {
			super(new Object[] { "Code" }, 0);
		}

		public Object getValue(int row, int col) {
			return getValueAt(row, col);
		}
	}

	private final Model model = new Model();

	public KFileList() {
		super(new BorderLayout());
		add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
	}

	public Model getModel() {
		return model;
	}
}
