/*
 * Builds the declaration's data tree and registers the rules that work on data alone. The
 * constructor first fills the normal set from FIELDS. It then hangs the numbered lists under it:
 * assessment taxes, containers, INT references, items and global taxes. Next it adds the first
 * item and then registers the rules. The static helpers fields and lines are also used by the item
 * and line classes to build their own sets, and VD_asysad uses onChange to bind its rules.
 * isExport and isImport read PTY.FLW through sadUtil.
 */
package un.broker.asysad;

import java.util.function.Supplier;

import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.RuleInterface;

import un.broker.asysad.client.rules.R_CheckExemptionDocs;
import un.broker.asysad.client.rules.R_CheckImpLic;
import un.broker.asysad.client.rules.R_ChkAllTsc;
import un.broker.asysad.client.rules.R_ChkKeys;
import un.broker.asysad.client.rules.R_ChkPreviousDocCompatibility;
import un.broker.asysad.client.rules.R_ChkSSADPermission;
import un.broker.asysad.client.rules.R_ChkScan;
import un.broker.asysad.client.rules.R_ChkScanItm;
import un.broker.asysad.client.rules.R_ChkUsrAccessRights;
import un.broker.asysad.client.rules.R_ChkWhsData;
import un.broker.asysad.client.rules.R_DelCtn;
import un.broker.asysad.client.rules.R_DynamicLabels;
import un.broker.asysad.client.rules.R_FillFieldATT;
import un.broker.asysad.client.rules.R_Putdata;

/**
 * The S.A.D. document: its data tree and the rules that need no visual document. A new
 * declaration holds its first item.
 */
public class D_asysad extends Document implements C_asysad {
	private static final long serialVersionUID = 1L;

	private static final String[] FIELDS = {
		"ADM", "HIS", "LNG", "FLGGSEL", "FLGSELAFTASS",
		"AST.CMP", "AST.NAM", "AST.SIT",
		"CMP.CON.COD", "CMP.CON.NAM", "CMP.EXP.COD", "CMP.EXP.NAM",
		"DEC.COD", "DEC.NAM", "DEC.REP", "DEC.REF.YER", "DEC.REF.NBR",
		"FIN.ACC", "FIN.AMT.TBP", "FIN.PIN.TMP", "FIN.PIN.PIN",
		"GEN.CTY.EPT.COD", "GEN.CTY.DES.COD",
		"IDE.AST.DAT", "IDE.AST.NBR", "IDE.AST.SER",
		"IDE.CUO.COD", "IDE.CUO.NAM", "IDE.MAN", "IDE.RCP.NBR",
		"IDE.REG.DAT", "IDE.REG.NBR", "IDE.REG.SER", "IDE.TYP.PRC", "IDE.TYP.SAD",
		"LBL.AST", "LBL.CUO.BRD", "LBL.CUO.CLR", "LBL.DPA", "LBL.FLT.FL1", "LBL.FLT.FL2", "LBL.LOP", "LBL.VDT",
		"LNK.PRV.OWN",
		"PTY.CLN", "PTY.COL.DSC", "PTY.COL.IND", "PTY.FLW", "PTY.NBR.ITM", "PTY.NBR.PCK", "PTY.WDE",
		"RLO.NBR", "SCAN.COD",
		"SCNTMP.DAT", "SCNTMP.REF", "SCNTMP.OWN", "SCNTMP.instanceId", "SCNTMP.DOC.COD", "SCNTMP.DOC.NAM",
		"SCNITMTMP.DAT", "SCNITMTMP.REF", "SCNITMTMP.OWN", "SCNITMTMP.instanceId", "SCNITMTMP.DOC.COD", "SCNITMTMP.DOC.NAM",
		"TEM.ARC", "TEM.ART", "TEM.COD", "TEM.CTY", "TEM.DAT", "TEM.EXT", "TEM.NB1", "TEM.NB2", "TEM.NBR", "TEM.NBRI", "TEM.NBRR",
		"TEM.NET", "TEM.NETI", "TEM.NETR", "TEM.QTY", "TEM.QTYI", "TEM.QTYR", "TEM.RNB", "TEM.SER", "TEM.VLU",
		"TEM.CTN.ITN", "TEM.CTN.IDT", "TEM.CTN.TYP", "TEM.CTN.GDS", "TEM.CTN.PKG.NBR", "TEM.CTN.PKG.TYP", "TEM.CTN.PKG.WGT",
		"TPT.CTF", "TRS.COF", "USR.CUO", "USR.DEC", "USR.NAM", "USR.OWN",
		"VGS.INV.CUR.COD", "WHS.COD"
	};

	public D_asysad() {
		DataSet normal = ds("normal");
		fields(normal, FIELDS);
		normal.seg("AST").addData(new KNumberedSubDataSet("ITX", DS_AstTax::new));
		// Container and INT lines have no class of their own. lines() makes a factory that builds
		// each line's fields, here ITM.NBR, IDT and TYP.
		normal.addData(new KNumberedSubDataSet("CTN", lines("ITM.NBR", "IDT", "TYP")));
		normal.addData(new KNumberedSubDataSet("INT", lines("REF")));
		normal.addData(new KNumberedSubDataSet("ITM", DS_Itm::new));
		normal.seg("GTX").addData(new KNumberedSubDataSet("GLT", DS_Gtx::new));
		((KNumberedSubDataSet) ds("ITM")).addDocument();
		registerRules();
	}

	private void registerRules() {
		addRule(KernelEventConstants.OPERATION_STARTED, new R_ChkUsrAccessRights());
		addRule(KernelEventConstants.OPERATION_STARTED, new R_DynamicLabels());

		// One R_ChkKeys instance serves both the send check and the changes of DEC.COD,
		// DEC.REF.NBR and IDE.CUO.COD, so whatever state it holds is shared by both.
		R_ChkKeys chkKeys = new R_ChkKeys();
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, chkKeys);
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkSSADPermission(this));
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_CheckExemptionDocs(this));
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_CheckImpLic(this));
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkAllTsc());
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkPreviousDocCompatibility(this));
		addRule(KernelEventConstants.PREPARE_DOCUMENT_TO_SEND, new R_ChkWhsData(this));

		onChange(chkKeys, "DEC.COD", "DEC.REF.NBR", "IDE.CUO.COD");
		onChange(new R_ChkScan(this), "SCNTMP.DAT", "SCNTMP.REF");
		onChange(new R_ChkScanItm(this), "SCNITMTMP.DAT", "SCNITMTMP.REF");
		// One R_FillFieldATT instance is bound to all five TEM fields, so a change to any of them
		// runs it.
		onChange(new R_FillFieldATT(this), "TEM.SER", "TEM.RNB", "TEM.COD", "TEM.DAT", "TEM.ART");
		onChange(new R_Putdata(), "TEM.CTN.ITN");

		// The binder's own event: VP_Ctn fires it with the item number and container id of the
		// selected container line.
		addRule(EVT_DEL_CTN, new R_DelCtn(this));
	}

	/** Registers the rule on DATA_CHANGED of each field, given by its dotted path. */
	public void onChange(RuleInterface rule, String... paths) {
		for (String path : paths) {
			// For "DEC.REF.NBR" this walks seg("DEC"), then seg("REF"), then add("NBR"), and binds
			// the rule to the field that call returns.
			fields(ds("normal"), path).addRule(KernelEventConstants.DATA_CHANGED, rule);
		}
	}

	/**
	 * isExport and isImport are both false when PTY.FLW is neither E nor I, because getSADFlow
	 * then gives -1.
	 */
	public boolean isExport() {
		return sadUtil.getSADFlow(this) == 0;
	}

	public boolean isImport() {
		return sadUtil.getSADFlow(this) == 1;
	}

	/**
	 * Makes each field given by its dotted path inside the set, with the sets above it, and
	 * returns the last one. Names are interned: rules compare them with ==.
	 */
	static DataField fields(DataSet set, String... paths) {
		// Stays null when no path is given; otherwise it ends as the field of the last path.
		DataField last = null;
		for (String path : paths) {
			// A path without dots gives one name, so the loop below adds no segment and the field
			// goes straight into the set.
			String[] names = path.split("\\.");
			DataSet parent = set;
			for (int i = 0; i < names.length - 1; i++) {
				parent = parent.seg(names[i].intern());
			}
			last = parent.add(names[names.length - 1].intern());
		}
		return last;
	}

	/** A factory of list lines holding the given fields. */
	static Supplier<KNumberedSubDocument> lines(final String... paths) {
		// Each call of the factory makes a fresh line and builds all the given fields in it, so no
		// two lines share a field.
		return () -> {
			KNumberedSubDocument line = new KNumberedSubDocument();
			fields(line.ds("normal"), paths);
			return line;
		};
	}
}
