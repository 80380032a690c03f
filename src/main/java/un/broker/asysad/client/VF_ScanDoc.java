/*
 * Builds one VP_ScanDoc page per item, attached to that item and titled by its number. The item
 * count is read once here, so items added later get no page.
 */
package un.broker.asysad.client;

import so.kernel.client.VisualForm;
import so.kernel.core.KNumberedSubDataSet;

import un.broker.asysad.D_asysad;

/**
 * The scanned documents form: one page per item.
 */
public class VF_ScanDoc extends VisualForm {
	private static final long serialVersionUID = 1L;

	public VF_ScanDoc(D_asysad doc) {
		super("Scan. Doc.");
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		for (int i = 1; i <= itm_sds.countDocuments(); i++) {
			VP_ScanDoc page = new VP_ScanDoc();
			page.setAttachedDataSet(itm_sds.at(i));
			addPage(page, "Item " + i);
		}
	}
}
