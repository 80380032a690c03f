/*
 * Sets the declaration's labels for its flow: flow 0 gets export wording and flow 1 import
 * wording, on the header and on each item. Each label set is saved as original content. On New it
 * only fills the customs office name and returns, so locale and labels are left unset for that
 * operation.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;

public class R_DynamicLabels extends Rule {

	public void apply(KernelEvent e) {
		D_asysad doc = (D_asysad) e.getSource();
		if( doc == null ) {
		  return;
		}
		
		// The office name is looked up in table UN_CUO_TAB by matching the office code in CUO_COD
		// and reading CUO_NAM.
		if (doc.getOperationClassName().equals("New")) {
			doc.ds("IDE").ds("CUO").de("NAM").setString(
					sadUtil.getName(
							doc, 
							"UN_CUO_TAB", 
							"CUO_COD", 
							"CUO_NAM", 
							doc.ds("IDE").ds("CUO").de("COD").getContentString()));
			doc.ds("IDE").ds("CUO").changeOriginalContent();
			return;
		}
		
		// The current desktop locale is stored in LNG before the labels are built.
		doc.de("LNG").tryToSetContent(DesktopMain.currentLocale());
		
		
		// A flow other than 0 or 1 leaves all labels unchanged.
		int typ = sadUtil.getSADFlow(doc);
		
		// Flow 0: export labels
		if( typ == 0 ) {
			
			doc.ds("LBL").ds("FLT").de("FL1").setString( lng( "10 Cty. first" ) );
			doc.ds("LBL").ds("FLT").de("FL2").setString( lng( "dest." ) );
			doc.ds("LBL").de("DPA").setString(lng("18 Identity and nationality of means of transport at departure"));
			// VDT, and VTM, VMC and ADJ on each item, are set to empty strings for export, which
			// clears any import text they held.
			doc.ds("LBL").de("VDT").setString("");
			doc.ds("LBL").de("LOP").setString(lng("27 Place of loading"));
			doc.ds("LBL").ds("CUO").de("BRD").setString(lng("29 Office of exit"));
			doc.ds("LBL").ds("CUO").de("CLR").setString(lng("A OFFICE OF DISPATCH/EXPORT"));
			doc.ds("LBL").changeOriginalContent();
			
			KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
			// Items are numbered from 1, so the loop runs from 1 to countDocuments inclusive.
			for (int j = 1; j <= itm_sds.countDocuments(); j++) {
				DataSet itm = itm_sds.getDocument(j);
				itm.ds("LBL").de("PRI").setString(lng("42 Item Price"));
				itm.ds("LBL").de("VTM").setString("");
				itm.ds("LBL").de("VMC").setString("");
				itm.ds("LBL").de("ADJ").setString("");
				itm.ds("LBL").changeOriginalContent();
			}			
			
		}
		// Flow 1: import labels
		else if( typ == 1 ) {
	
			doc.ds("LBL").ds("FLT").de("FL1").setString( lng( "Cty.s last" ) );
			doc.ds("LBL").ds("FLT").de("FL2").setString( lng( "con." ) );
			doc.ds("LBL").de("DPA").setString(lng("18 Identity and nationality of means of transport at arrival"));
			doc.ds("LBL").de("VDT").setString(lng("12 Value details"));
			doc.ds("LBL").de("LOP").setString(lng("27 Place of discharge"));
			doc.ds("LBL").ds("CUO").de("BRD").setString(lng("29 Office of entry"));
			doc.ds("LBL").ds("CUO").de("CLR").setString(lng("A OFFICE OF DESTINATION"));
			doc.ds("LBL").changeOriginalContent();
	
			KNumberedSubDataSet itm_sds = (KNumberedSubDataSet)doc.ds("ITM");
			for( int j = 1; j <= itm_sds.countDocuments(); j++ ) {
				DataSet itm = itm_sds.getDocument(j);
				itm.ds("LBL").de("PRI").setString(lng("42 Item Price"));
				itm.ds("LBL").de("VTM").setString(lng("43 V.M."));
				itm.ds("LBL").de("VMC").setString(lng("code."));
				itm.ds("LBL").de("ADJ").setString(lng("45 Adjustment"));
				itm.ds("LBL").changeOriginalContent();
			}
		}
	}
	
	private static String lng(String property ) {
		return IntlObj.createMessage( "un.asybrk", property );
	}	
}
