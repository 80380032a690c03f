/*
 * Item-level counterpart of the scan check. The reference and date in SCNITMTMP are looked up
 * through server transaction 11117, together with the declaration's SCAN.COD and target instance.
 * A match fills SCNITMTMP with instance id, document code, name and owner. Nothing happens in View
 * mode or until both reference and date hold content.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.D_asysad;

public class R_ChkScanItm extends Rule {

	private D_asysad sad;

	public R_ChkScanItm(D_asysad sad) {
		this.sad = sad;
	}

	protected void apply(KernelEvent e) {
		DataField d = e.getDataField();
		if ("View".equals(d.getDocument().getStartedOperation().getName()))
			return;
		if (sad.ds("SCNITMTMP").de("DAT").getContent() == null
				|| sad.ds("SCNITMTMP").de("REF").getContent() == null)
			return;

		DataSet source = new DataSet();
		source.seg("SCN").add("REF");
		source.ds("SCN").add("DAT");
		source.ds("SCN").add("COD");

		source.ds("SCN").de("REF").tryToSetContent(
				sad.ds("SCNITMTMP").de("REF").getContent());
		source.ds("SCN").de("DAT").tryToSetContent(
				sad.ds("SCNITMTMP").de("DAT").getContent());
		source.ds("SCN").de("COD").tryToSetContent(
				sad.ds("SCAN").de("COD").getContent());

		if (sad.getStartedOperation().getName().equals("New")) {
			// New declarations send -1 as the target instance because they have no stored key yet.
			source.add("TARGET_INSTANCE_ID").tryToSetContent(-1);
		} else {
			source.add("TARGET_INSTANCE_ID").tryToSetContent(
					sad.getKeys().de("instanceId").getContent());
		}

		MessageDestination md = getList(new MessageDestination[] { sad.ds("SCNITMTMP").de("DAT"),
						sad.ds("SCNITMTMP").de("REF") });

		// Reset before the call so that a failed or refused lookup leaves the id at -1.
		sad.ds("SCNITMTMP").de("instanceId").tryToSetContent(-1);

		TransactionEvent te = sad.applyMiddleEvent(
				11117, source);

		if (te.getException() != null || te.getResult() == null) {
			setError(md, lng("System error: Server exception in rule un.broker.asysad.client.rules.R_ChkScan"), e);
			return;
		}
		// A result without instanceId content means the code itself was rejected.
		if (te.getResult().de("instanceId") == null
				|| te.getResult().de("instanceId").getContent() == null) {
			setError(md, lng("Scan document code incorrect"), e);
			return;
		}

		DataSet result = te.getResult();
		// Flow continues after this error, so the owner comparison below still runs.
		if (result.de("instanceId").getInt(-1) == -1)
			setError(md, lng("Scanned document not found"), e);
		// A result owner that is set and differs from this declarant is denied; an empty owner
		// lets the found data be copied.
		if (!result.de("DEC").getString("").equals("")
				&& !result.de("DEC").getString("").equals(
						sad.ds("DEC").de("COD").getString("")))
			setError(md, lng("Access denied "), e);
		else {
			sad.ds("SCNITMTMP").de("instanceId").tryToSetContent(
					result.de("instanceId").getInt(-1));
			sad.ds("SCNITMTMP").ds("DOC").de("COD").tryToSetContent(
					result.ds("DOC").de("COD").getString(""));
			sad.ds("SCNITMTMP").ds("DOC").de("NAM").tryToSetContent(
					result.ds("DOC").de("NAM").getString(""));
			sad.ds("SCNITMTMP").de("OWN").tryToSetContent(
					result.de("DEC").getString(""));
		}
	}
	
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

}
