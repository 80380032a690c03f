/*
 * Lays out the assessment notice as one page in a two-column grid. Captions are paired with live
 * labels, and the last row holds two tables over the AST.ITX and GTX.GLT lines. The labels read
 * their field, and the tables their list, each time Swing asks for text or cells, so nothing is
 * copied out of the document.
 */
package un.broker.asysad.client;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import so.kernel.client.KVisualPage;
import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;

import un.broker.asysad.D_asysad;

/**
 * The assessment notice: the company, the payment situation, the assessment label and the
 * header and global tax lines with their descriptions.
 */
public class VF_Asn extends VisualForm {
	private static final long serialVersionUID = 1L;

	public VF_Asn(final D_asysad doc) {
		super("Assessment notice");
		KVisualPage page = new KVisualPage();
		page.setLayout(new GridLayout(0, 2));
		page.add(new JLabel("Company"));
		page.add(label(doc.ds("AST").de("CMP")));
		page.add(new JLabel("Name"));
		page.add(label(doc.ds("AST").de("NAM")));
		// Every row fills two cells: SIT and TBP share a row, and the empty label completes the
		// row of LBL.AST so the two tables start a row of their own.
		page.add(label(doc.ds("AST").de("SIT")));
		page.add(label(doc.ds("FIN").ds("AMT").de("TBP")));
		page.add(label(doc.ds("LBL").de("AST")));
		page.add(new JLabel());
		page.add(new JScrollPane(new JTable(new LinesTableModel(() -> (KNumberedSubDataSet) doc.ds("AST").ds("ITX"), "COD", "DSC"))));
		page.add(new JScrollPane(new JTable(new LinesTableModel(() -> (KNumberedSubDataSet) doc.ds("GTX").ds("GLT"), "COD", "DSC"))));
		addPage(page, "Assessment notice");
	}

	/** A label showing the field's content as it is now. */
	private static JLabel label(final DataField field) {
		return new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getText() {
				return field == null ? "" : field.getString("");
			}
		};
	}
}
