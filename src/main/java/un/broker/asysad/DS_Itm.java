/*
 * Builds one item of the declaration from three parts: its fields from FIELDS, three nested
 * numbered lists (supplementary units, ATD document lines and tax lines) and two rules on its own
 * fields. D_asysad creates one per ITM line through DS_Itm::new. VP_Itm later binds its per-item
 * agreement rules to fields of the same item.
 */
package un.broker.asysad;

import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEventConstants;

import un.broker.asysad.client.rules.R_OpenInputs;
import un.broker.asysad.client.rules.R_ValidateIntForm;

/**
 * An item of the S.A.D.
 */
public class DS_Itm extends KNumberedSubDocument {
	private static final long serialVersionUID = 1L;

	private static final String[] FIELDS = {
		"FLP1", "GDS.DS3", "GDS.ORG.CTY",
		"LBL.ADJ", "LBL.PRI", "LBL.VMC", "LBL.VTM",
		"LNK.TPT", "LNK.PRV.WHS", "LNK.PRV.DOC",
		"PCK.NBR", "PCK.NBRI", "PCK.TYP.COD",
		"TAR.HSC.NB1", "TAR.HSC.NB2", "TAR.HSC.NB5", "TAR.HSC.TSC.SEL", "TAR.HSC.TSC.MRG",
		"TAR.PRC.EXT", "TAR.PRC.NAT", "TXT.RSV",
		"VIT.CIFU", "VIT.WGT.GRS", "VIT.WGT.NET", "VIT.WGT.NETI",
		"WRI.SUP.COD", "WRI.SUP.QTY", "WRI.SUP.QTYI"
	};

	public DS_Itm() {
		D_asysad.fields(ds("normal"), FIELDS);
		ds("TAR").addData(new KNumberedSubDataSet("SUP", DS_Sup::new));
		ds("normal").seg("ATD").addData(new KNumberedSubDataSet("DOC", D_asysad.lines("AUT", "REF", "COD", "NAM", "DAT")));
		ds("normal").seg("TAX").addData(new KNumberedSubDataSet("LIN", DS_Tax::new));

		// The rules come after the fields because de() must reach fields the calls above have
		// built. The finder rule is the one the Previous document button of VP_Itm fires.
		ds("TAR").ds("PRC").de("EXT").addRule(KernelEventConstants.DATA_CHANGED, new R_ValidateIntForm());
		ds("LNK").ds("PRV").de("DOC").addRule(KernelEventConstants.PREPARE_ATTACHED_FINDER, new R_OpenInputs(this));
	}

	/** Items shown on one item page when the three-items layout is on. */
	public static int getNbrOfItemsInPage() {
		return 3;
	}

	/** True once the commodity code and the extended procedure are both filled. */
	public boolean areConfigFieldsChecked() {
		// Each value is trimmed first, so a whitespace-only code or procedure counts as empty.
		return !"".equals(ds("TAR").ds("HSC").de("NB1").getString("").trim())
				&& !"".equals(ds("TAR").ds("PRC").de("EXT").getString("").trim());
	}
}
