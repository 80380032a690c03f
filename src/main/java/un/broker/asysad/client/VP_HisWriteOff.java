/*
 * Shows the HIS result items of the attached document in a table whose model re-reads HIS on every
 * call. Each column is a path into a result item's document. Both ways of viewing fire
 * EVT_VIEW_PRV_DOC with the table row and a version number, leaving the lookup to the rule bound
 * to that event.
 */
package un.broker.asysad.client;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import so.kernel.client.KVisualPage;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.search.ResultItem;
import so.swing.KButton;

import un.broker.asysad.C_asysad;

/**
 * The write-off history of the declaration (HIS): type, reference and version of each document.
 * A double-click views a document's latest version, the button the version of its row.
 */
public class VP_HisWriteOff extends KVisualPage {
	private static final long serialVersionUID = 1L;

	/**
	 * One name reads a field of the result's document, and two names read a field inside a set.
	 * The header is the last name, so the columns read TYP, REF and VER.
	 */
	private static final String[][] COLUMNS = { { "TYP" }, { "IDE", "REF" }, { "VER" } };

	private final JTable table = new JTable(new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		private ResultItem[] items() {
			Document doc = getDocument();
			ResultItem[] items = doc == null ? null : (ResultItem[]) doc.de("HIS").getContent();
			// No document, or no HIS content, gives an empty array rather than null, so the table
			// shows no rows.
			return items == null ? new ResultItem[0] : items;
		}

		public int getRowCount() {
			return items().length;
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col][COLUMNS[col].length - 1];
		}

		public Object getValueAt(int row, int col) {
			Document doc = items()[row].getDocument();
			return COLUMNS[col].length == 1 ? doc.de(COLUMNS[col][0]).getContent() : doc.ds(COLUMNS[col][0]).de(COLUMNS[col][1]).getContent();
		}
	});

	public VP_HisWriteOff() {
		setLayout(new BorderLayout());
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// rowAtPoint gives the row under the pointer, which need not be the selected
					// row.
					view(table.rowAtPoint(e.getPoint()), 0);
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(new KButton("View this version") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
				view(table.getSelectedRow(), 1);
			}
		}, BorderLayout.SOUTH);
	}

	private void view(int row, int version) {
		getDocument().fire(new KernelEvent(new Object[] { Integer.valueOf(row), Integer.valueOf(version) }, C_asysad.EVT_VIEW_PRV_DOC));
	}

	public JTable getTable() {
		return table;
	}
}
