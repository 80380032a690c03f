// Stand-in for the platform library: a table with a given font and row height.
package un.adtcommons.client.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class KTable extends JTable {
	private static final long serialVersionUID = 1L;

	/** Sets the font and row height; the flag and the colours are not used. */
	public KTable(Font font, int rowHeight, boolean b, Color c1, Color c2, Color c3, Color c4) {
		if (font != null) {
			setFont(font);
		}
		setRowHeight(rowHeight);
	}

	/** Sets the preferred widths of the columns present, in order. */
	public void customizeTable(int[] widths, Object unused) {
		if (widths == null) {
			return;
		}
		TableColumnModel columns = getColumnModel();
		int n = Math.min(widths.length, columns.getColumnCount());
		for (int i = 0; i < n; i++) {
			columns.getColumn(i).setPreferredWidth(widths[i]);
		}
	}
}
