/*
 * Opens the bill of lading linked to the item on the page currently shown in the SAD view. It
 * requires both the manifest reference (IDE/MAN) and the item's transport reference (LNK/TPT).
 * AWUtil.decodeManifest turns the manifest reference and the customs office into search criteria,
 * the transport reference is added as IDE/REF, and middle event 3045 is asked for the matching
 * keys. When a document item comes back, a View operation on the un.asyman B_Bol binder is fired
 * with its data set. Each failure shows an error dialog and consumes the event.
 */
package un.broker.asysad.client.rules;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.client.VisualForm;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.kernel.util.AWUtil;

public class R_ViewBol extends Rule {

    /**
     * Both are set by the constructor: vd locates the selected page and its item, doc supplies the
     * SAD fields and runs the middle event.
     */
    private transient VD_asysad vd;
    private transient D_asysad doc = null;

    public R_ViewBol(D_asysad doc, VD_asysad vd) {
        this.doc = doc;
        this.vd = vd;
    }



    public void apply(KernelEvent e) {
        VisualForm vf = vd.getSelectedForm();
        KVisualPage vp = (KVisualPage) vf.getSelectedPage();
        // The selected page must be attached to an item data set, as this cast requires.
        DS_Itm itm = (DS_Itm) vp.getAttachedDataSet();


        //Check if a Manifest reference and a B/L Reference have been registered
        if ("".equals(doc.ds("IDE").de("MAN").getString("").trim()) ||
            "".equals(itm.ds("LNK").de("TPT").getString("").trim()) ||
            doc.ds("IDE").de("MAN").getString("") == null ||
            itm.ds("LNK").de("TPT").getString("") == null) {
            String msg =
                lng("Manifest and/or bill of lading references not captured");
            KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                                          lng(msg), lng("Error"),
                                          JOptionPane.ERROR_MESSAGE);
            e.consume();
            return;
        }

        //Decode the manifest reference into search criteria
            DataSet criteria = AWUtil.decodeManifest(doc.ds("IDE").de("MAN").getString("").trim(),doc.ds("IDE").ds("CUO").de("COD").getString(""));

            // A null criteria set, or one without an IDE part, means the manifest reference could
            // not be decoded.
            if ((criteria == null) || (criteria.ds("IDE") == null)) {
                String msg = lng("Invalid manifest reference");
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(msg), lng("Error"),
                                              JOptionPane.ERROR_MESSAGE);
                e.consume();
                return;
            }

            String reference = itm.ds("LNK").de("TPT").getString("").trim();
            // REF is added under the decoded IDE part, so the search combines the manifest parts
            // with the B/L reference of this item.
            criteria.ds("IDE").add("REF").tryToSetContent(reference);


            //call middle event that returns the keys of the B/L
            TransactionEvent te = doc.applyMiddleEvent(3045,criteria);
            DataSet manifestKeys = te.getResult();
			if (manifestKeys != null) {
				DocumentRead_Item item =
					(DocumentRead_Item)manifestKeys.getContent();
				// A result with no DocumentRead_Item content, or with an item holding no data set,
				// is reported like a null result: the B/L is not found.
				if (item == null || item.getDataSet() == null) {
					String msg = lng("Cannot find the B/L");
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
												  lng(msg), lng("Error"),
                                              JOptionPane.ERROR_MESSAGE);
					e.consume();
					return;
				}
				// The found item's data set is passed as the keys of the View operation.
				KernelEvent evt = new StartOperationEvent("un.asyman B_Bol", doc, "View", item.getDataSet());
				doc.fire(evt);
			} else {
				String msg = lng("Cannot find the B/L");
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(msg), lng("Error"),
											  JOptionPane.ERROR_MESSAGE);
				e.consume();
				return;
			}
	}

    /**
     * Looks the text up in the un.asybrk message bundle through IntlObj.
     */
    private static String lng(String property){
      return IntlObj.createMessage("un.asybrk", property);
    }
}
