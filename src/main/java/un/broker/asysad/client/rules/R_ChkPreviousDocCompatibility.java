/*
 * Blocks sending a declaration when items that draw on a previous document mix incompatible kinds
 * of that draw. Each item's extended procedure is mapped to a previous procedure, and the
 * writing-off configuration classifies it as plain previous document, processing, or automatic
 * processing. The first item with a previous document becomes the reference, and each later such
 * item is compared with it alone. With items 1, 2 and 4 qualifying and only item 4 differing, just
 * the pair 1 and 4 is reported. Any mismatch opens the error window and consumes the send event.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareDocumentToSendEvent;

import un.broker.asysad.D_asysad;
import un.broker.sharedUtils.WritingOffConfig;

public class R_ChkPreviousDocCompatibility extends Rule {

	D_asysad sad;

	public R_ChkPreviousDocCompatibility(D_asysad sad) {
		this.sad = sad;
	}

	public void apply(KernelEvent e) {

		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		D_asysad doc = (D_asysad) ev.getDocument();

		WritingOffConfig config = WritingOffConfig.getInstance();

		String decCode = doc.ds("DEC").de("COD").getString("");

		// Declarants on the excluded list skip the whole check.
		if (config.isInExcludedDeclarants(decCode)) {
			return;
		}

		boolean hasError = false;
		boolean sadHasPrevious = false;
		boolean sadIsProcessing = false;
		boolean sadIsAutomatique= false;
		int itmRef = -1;
		DataField itmRefExtProc = null;
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		for (int i = 1; i <= itm_sds.countDocuments(); i++) {
			KNumberedSubDocument itm = itm_sds.at(i);
			String extProc = itm.ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");
			String prvProc = WritingOffConfig.getPreviousProcedure(extProc);

			// Items whose derived previous procedure is not valid take no part in the comparison.
			if (!WritingOffConfig.isValidProc(prvProc)) {
				continue;
			}

			boolean itmHasPrevious = false;
			boolean itmIsProcessing = false;
			boolean itmIsAutomatique = false;
			if (config.isInListPrvDocOut(prvProc)) {
				itmHasPrevious = true;
			} else if (config.isInListATTOut(prvProc)) {
				itmHasPrevious = true;
				itmIsProcessing = true;
				// With automatic attachment on, a procedure listed for previous-document output
				// counts as plain. Otherwise the item is automatic when its previous procedure
				// writes off units or the programme code in TXT.RSV is of the product data sheet
				// type.
				if (config.isListAttAuto()) {
					if (config.isInListProcOutPrvDoc(extProc)) {
						itmIsProcessing = false;
					} else {
						String prgCode = itm.ds("normal").ds("TXT").de("RSV").getString("");
						itmIsAutomatique = config.isInListProcWofUnt(prvProc) || WritingOffConfig.isPrgTypeProductDataSheet(doc, prgCode);
					}
				}
			}
			// For declarants that use STP, an item whose LNK.TPT is STP counts as having no
			// previous document.
			if (itmHasPrevious && config.isInDeclarantsUsedSTP(decCode)) {
				String tpt = itm.ds("normal").ds("LNK").de("TPT").getString("");
				if ("STP".equals(tpt)) {
					itmHasPrevious = false;
				}
			}

			if (itmHasPrevious) {
				if (sadHasPrevious) {
					// Both flags must match the reference item. Each mismatch sets one error on
					// the two procedure fields, and the loop goes on so every conflicting item is
					// reported.
					if (sadIsProcessing != itmIsProcessing || sadIsAutomatique != itmIsAutomatique) {
						MessageDestination md = getList(new MessageDestination[] { itmRefExtProc, itm.ds("normal").ds("TAR").ds("PRC").de("EXT") });
						String errMsg = lng("The extended procedures of items") + " " + itmRef;
						errMsg += " " + lng("and") + " " + i;
						errMsg += " " + lng("are not compatible");
						setError(md, errMsg, KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
						hasError = true;
					}
				} else {
					sadHasPrevious = itmHasPrevious;
					sadIsProcessing = itmIsProcessing;
					sadIsAutomatique = itmIsAutomatique;
					itmRef = i;
					itmRefExtProc = itm.ds("normal").ds("TAR").ds("PRC").de("EXT");
				}
			}
		}

		if (hasError) {
			doc.setErrorWindowVisible(true);
			e.consume();
		}
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

}
