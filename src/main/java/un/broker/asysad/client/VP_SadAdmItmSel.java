/*
 * Lists the document's ADM result items, re-reading the field on every call and showing each
 * item's SADDSC viewable data. A null ADM shows an empty list.
 */
package un.broker.asysad.client;

import java.awt.BorderLayout;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import so.kernel.client.KVisualPage;
import so.kernel.core.search.ResultItem;

import un.broker.asysad.D_asysad;

/**
 * The admitted items of the declaration, as found by the admitted-items search (ADM).
 */
public class VP_SadAdmItmSel extends KVisualPage {
	private static final long serialVersionUID = 1L;

	public VP_SadAdmItmSel(final D_asysad doc) {
		setLayout(new BorderLayout());
		add(new JScrollPane(new JList<Object>(new AbstractListModel<Object>() {
			private static final long serialVersionUID = 1L;

			private ResultItem[] items() {
				// The content is cast to ResultItem[], so ADM must hold such an array or be null.
				ResultItem[] items = (ResultItem[]) doc.de("ADM").getContent();
				return items == null ? new ResultItem[0] : items;
			}

			public int getSize() {
				return items().length;
			}

			public Object getElementAt(int i) {
				return items()[i].getViewableData("SADDSC");
			}
		})), BorderLayout.CENTER);
	}
}
