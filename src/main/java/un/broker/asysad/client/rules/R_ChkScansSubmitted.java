/*
 * Stops a new, retrieved or query-response declaration when its attached documents fail server
 * checks. For a new declaration, every attached document of every item is first sent to
 * transaction 5386, and any reported as not valid are listed in an error dialog. Then, if the
 * scan-document form exists, only attached documents whose code appears in the first scan page's
 * file list are sent to transaction 5385, and any already submitted are listed. Either list, when
 * non-empty, shows a dialog, consumes the event and ends the rule.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;
import so.swing.filelist.KFileList;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_ScanDoc;
import un.broker.asysad.client.VP_ScanDoc;
import un.kernel.core.Rule;

public class R_ChkScansSubmitted extends Rule {
	
	VD_asysad vd;

	public R_ChkScansSubmitted(VD_asysad vd) {
		this.vd = vd;
	}

	protected void apply(KernelEvent e) {
		D_asysad doc = (D_asysad) vd.getDocument();

		if (!doc.getStartedOperation().getName().equals("New") && !doc.getStartedOperation().getName().equals("Retrieve")
				&& !doc.getStartedOperation().getName().equals("Query response")) {
			return;
		}
		StringBuffer messages = new StringBuffer();
		// The validity check runs only when the operation class is New, while the
		// started-operation test above also lets Retrieve and Query response through to the scan
		// check.
		if (doc.getOperationClassName().equals("New")) {
			List<DataSet> attachedDocs = getAttachedDocuments();
			for (DataSet atd : attachedDocs) {
				TransactionEvent te = doc.applyMiddleEvent(5386, atd);
				// A call that throws or returns no result leaves the document unreported rather
				// than blocking.
				if (te.getException() != null || te.getResult() == null) {
					continue;
				}
				// A missing IS_VALID reads as false, so that document is reported as not found.
				if (!te.getResult().de("IS_VALID").getBoolean(false)) {
					messages.append("Item:" + atd.de("ITM").getString("") + ", Authority: " + atd.de("AUT").getString("")
							+ ", Code: " + atd.de("COD").getString("") + ", Ref: " + atd.de("REF").getString("") + "\n");
				}
			}
			if (!messages.toString().trim().equals("")) {
				String message = "The attached document(s) below are not found:\n" + messages.toString();
				KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(message), lng("ERROR"), JOptionPane.ERROR_MESSAGE);
				e.consume();
				return;
			}
		}

		VF_ScanDoc vf = null;
		try {
			// Any lookup failure counts as no scan form, and the scan check is skipped.
			vf = (VF_ScanDoc) vd.getForm(lng("Scan. Doc."));
		} catch (Exception ex) {

		}
		if (vf == null) {
			return;
		}
		List<DataSet> attachedDocs = getAttachedDocuments(vf);
		if (attachedDocs.size() < 1) {
			return;
		}
		// A fresh buffer, so the scan check reports only its own findings.
		messages = new StringBuffer();
		for (DataSet atd : attachedDocs) {
			TransactionEvent te = doc.applyMiddleEvent(5385, atd);
			if (te.getException() != null || te.getResult() == null) {
				continue;
			}
			// A missing IS_SUBMITTED reads as false and lets the document pass.
			if (te.getResult().de("IS_SUBMITTED").getBoolean(false)) {
				messages.append("Item:" + atd.de("ITM").getString("") + ", Code: " + atd.de("COD").getString("")
						+ ", Authority: " + atd.de("AUT").getString("") + ", Name: " + atd.de("NAM").getString("")
						+ ", Ref: " + atd.de("REF").getString("") + "\n");
			}
		}
		if (!messages.toString().trim().equals("")) {
			String message = "The scan document(s) below have been submitted:\n" + messages.toString();
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(message), lng("ERROR"), JOptionPane.ERROR_MESSAGE);
			e.consume();
			return;
		}
	}

	/**
	 * Reads the first column of every row on page 0 only; String.valueOf turns a null cell into
	 * the text null.
	 */
	private List<String> getScanCodes(VF_ScanDoc vf) {
		List<String> codes = new ArrayList<String>();
		VP_ScanDoc vp = (VP_ScanDoc) vf.getPage(0);
		KFileList fileList = vp.getScanDocMedia();
		for (int i = 0; i < fileList.getModel().getRowCount(); i++) {
			Object value = fileList.getModel().getValue(i, 0);
			codes.add(String.valueOf(value));
		}
		return codes;
	}

	/**
	 * Builds one criteria set per attached document, holding its authority, code, name, reference
	 * and date, the 1-based item number in ITM, and the item's TAR.PRC.NAT as CP3. With two items
	 * holding 2 and 1 documents, the list has three entries in item order.
	 */
	private List<DataSet> getAttachedDocuments() {
		D_asysad doc = (D_asysad) vd.getDocument();

		List<DataSet> attachedDocuments = new ArrayList<DataSet>();
		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		int totalItems = itm_sds.countDocuments();
		for (int idx = 1; idx <= totalItems; idx++) {
			DataSet itm_normal = itm_sds.getDocument(idx).ds("normal");
			KNumberedSubDataSet atd_sds = (KNumberedSubDataSet) itm_normal.ds("ATD").ds("DOC");
			// Items without an ATD.DOC subset contribute nothing.
			if (atd_sds != null) {
				int totalAtd = atd_sds.countDocuments();
				for (int x = 1; x <= totalAtd; x++) {
					DataSet atd_normal = atd_sds.getDocument(x).ds("normal");
					DataSet atd_criteria = new DataSet();
					atd_criteria.add("AUT").copyFrom(atd_normal.de("AUT"));
					atd_criteria.add("ITM").tryToSetContent(idx);
					atd_criteria.add("COD").copyFrom(atd_normal.de("COD"));
					atd_criteria.add("NAM").copyFrom(atd_normal.de("NAM"));
					atd_criteria.add("REF").copyFrom(atd_normal.de("REF"));
					atd_criteria.add("DAT").copyFrom(atd_normal.de("DAT"));

					String cp3 = itm_normal.ds("TAR").ds("PRC").de("NAT").getString("");
					atd_criteria.add("CP3").tryToSetContent(cp3);

					attachedDocuments.add(atd_criteria);
				}
			}
		}

		return attachedDocuments;
	}

	/**
	 * Builds the same criteria as the unfiltered version, kept only for documents whose trimmed
	 * code equals one of the scan codes. An empty scan list returns an empty list at once.
	 */
	private List<DataSet> getAttachedDocuments(VF_ScanDoc vf) {
		D_asysad doc = (D_asysad) vd.getDocument();

		List<DataSet> attachedDocuments = new ArrayList<DataSet>();

		List<String> scanCodes = getScanCodes(vf);
		if (scanCodes.size() < 1) {
			return attachedDocuments;
		}

		KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
		int totalItems = itm_sds.countDocuments();
		for (int idx = 1; idx <= totalItems; idx++) {
			DataSet itm_normal = itm_sds.getDocument(idx).ds("normal");
			KNumberedSubDataSet atd_sds = (KNumberedSubDataSet) itm_normal.ds("ATD").ds("DOC");
			if (atd_sds != null) {
				int totalAtd = atd_sds.countDocuments();
				for (int x = 1; x <= totalAtd; x++) {
					DataSet atd_normal = atd_sds.getDocument(x).ds("normal");
					// Scan codes are compared as read, untrimmed, so a code with surrounding
					// spaces in the file list never matches.
					if (!scanCodes.contains(atd_normal.de("COD").getString("").trim())) {
						continue;
					}
					DataSet atd_criteria = new DataSet();
					atd_criteria.add("AUT").copyFrom(atd_normal.de("AUT"));
					atd_criteria.add("ITM").tryToSetContent(idx);
					atd_criteria.add("COD").copyFrom(atd_normal.de("COD"));
					atd_criteria.add("NAM").copyFrom(atd_normal.de("NAM"));
					atd_criteria.add("REF").copyFrom(atd_normal.de("REF"));
					atd_criteria.add("DAT").copyFrom(atd_normal.de("DAT"));

					String cp3 = itm_normal.ds("TAR").ds("PRC").de("NAT").getString("");
					atd_criteria.add("CP3").tryToSetContent(cp3);

					attachedDocuments.add(atd_criteria);
				}
			}
		}

		return attachedDocuments;
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
