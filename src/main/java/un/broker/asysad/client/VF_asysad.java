/*
 * Splits the items over pages. Item 1 goes on the General page, and the rest go in runs of perPage
 * from rank 2, each page titled by the rank of its first item.
 */
package un.broker.asysad.client;

import so.kernel.client.VisualForm;
import so.kernel.core.KNumberedSubDataSet;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * The S.A.D. form: the general page with item 1, the item pages (one item each, or three when
 * .AW.DecStd.3ItemsPerPage is Y), then the admitted items page.
 */
public class VF_asysad extends VisualForm {
	private static final long serialVersionUID = 1L;

	public VF_asysad(D_asysad doc, VD_asysad vd) {
		super("S.A.D.");
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		int perPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage")) ? DS_Itm.getNbrOfItemsInPage() : 1;
		addPage(new VP_Gsg(doc, vd, (DS_Itm) itm_sds.at(1)), "General");
		int rank = 2;
		do {
			// Example with five items and three per page: rank 2 shows items 2 to 4, rank 5 shows
			// item 5, and rank 8 ends the loop. With only item 1, the do-while still adds one Item
			// 2 page with no items.
			int count = Math.max(0, Math.min(perPage, itm_sds.countDocuments() - rank + 1));
			DS_Itm[] items = new DS_Itm[count];
			for (int i = 0; i < count; i++) {
				items[i] = (DS_Itm) itm_sds.at(rank + i);
			}
			addPage(new VP_Itm(doc, vd, items), "Item " + rank);
			rank += perPage;
		} while (rank <= itm_sds.countDocuments());
		addPage(new VP_SadAdmItmSel(doc), "Admitted items");
	}
}
