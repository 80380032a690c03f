/*
 * Shows the container lines through a LinesTableModel that asks the attached document for its CTN
 * list on every call, so the table is empty until a document is attached. Deletion does not touch
 * the list here. It fires EVT_DEL_CTN for R_DelCtn, which D_asysad registers, and then refreshes
 * the table.
 */
package un.broker.asysad.client;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import so.kernel.client.KVisualPage;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.swing.KButton;

import un.broker.asysad.C_asysad;

/**
 * The containers page: the container lines of the declaration and the button deleting the
 * selected one.
 */
public class VP_Ctn extends KVisualPage {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared before table, which is built over this model when the page is constructed.
	 */
	private final LinesTableModel lines = new LinesTableModel(() -> getDocument() == null ? null : (KNumberedSubDataSet) getDocument().ds("CTN"), "ITM.NBR", "IDT", "TYP");
	private final JTable table = new JTable(lines);
	private final KButton delete = new KButton("Delete") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed() {
			int row = table.getSelectedRow();
			if (row < 0) {
				return;
			}
			KNumberedSubDocument line = ((KNumberedSubDataSet) getDocument().ds("CTN")).at(row + 1);
			Object[] lineRef = { Integer.valueOf(line.ds("ITM").de("NBR").getInt(0)), line.de("IDT").getString("") };
			getDocument().fire(new KernelEvent(lineRef, C_asysad.EVT_DEL_CTN));
			lines.fireTableDataChanged();
		}
	};

	public VP_Ctn() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(delete, BorderLayout.SOUTH);
	}

	/** Enables the container template of the document and this panel. */
	public void enableContainersPanel(boolean b) {
		// Assumes an attached document, since getDocument() is dereferenced directly.
		getDocument().ds("TEM").ds("CTN").setEnabled(b);
		table.setEnabled(b);
		delete.setEnabled(b);
		lines.fireTableDataChanged();
	}

	public JTable getTable() {
		return table;
	}
}
