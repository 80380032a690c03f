/*
 * Prepares the assessment notice form each time a form gains focus. For VF_Asn it copies the
 * trader code and name according to the flow, sets the not-assessed label and the payment
 * situation text, and fills descriptions for the header and global tax lines. The descriptions
 * come from UN_TAX_TAB through the document's verifier, matched on tax code at the WDE date or at
 * the current time when WDE is empty. The event's source replaces any document passed to the
 * constructor.
 */
package un.broker.asysad.client.rules;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import so.i18n.IntlObj;
import so.kernel.client.VisualForm;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.client.GUIFormGainFocusEvent;

import un.broker.asysad.DS_AstTax;
import un.broker.asysad.DS_Gtx;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_Asn;
import un.kernel.core.ArefHTCompatible;
import un.kernel.core.VerifierDelegator;

public class R_ManageAsnEvent extends Rule {
	
	private transient String toBePaid;
	private transient D_asysad doc;
	private VD_asysad vd;
	/**
	 * Holds the last header tax line visited by apply.
	 */
	private DS_AstTax ast;
	private DS_Gtx gtx;
	
	public R_ManageAsnEvent(){
	}
	
	public R_ManageAsnEvent(D_asysad doc, VD_asysad vd){
		this.doc = doc;
		this.vd = vd;
	}
	
	public void apply(KernelEvent e) {
		
		String taxTab = "UN_TAX_TAB";
		// Only form-focus events are expected; any other event type makes this cast throw
		// ClassCastException.
		GUIFormGainFocusEvent ev = (GUIFormGainFocusEvent) e;
		doc = (D_asysad) ev.getSource();
		
		
		// A document without a transaction is left as it is.
		if (doc == null || doc.getTransaction() == null) {
		   
			return;
		}
		VisualForm vf = ev.getForm();
		
		if(vf instanceof VF_Asn) {
			
			KNumberedSubDataSet astItx = (KNumberedSubDataSet)doc.ds("AST").ds("ITX");
			KNumberedSubDataSet gloSds = (KNumberedSubDataSet)doc.ds("GTX").ds("GLT");
			//copy the exporter or the consignee depending on the flow
			if("E".equals(doc.ds("PTY").de("FLW").getString("").trim())) {
				doc.ds("AST").de("CMP").copyFrom(doc.ds("CMP").ds("EXP").de("COD"));
				doc.ds("AST").de("NAM").copyFrom(doc.ds("CMP").ds("EXP").de("NAM"));
			} else if("I".equals(doc.ds("PTY").de("FLW").getString("").trim())) {
				doc.ds("AST").de("CMP").copyFrom(doc.ds("CMP").ds("CON").de("COD"));
				doc.ds("AST").de("NAM").copyFrom(doc.ds("CMP").ds("CON").de("NAM"));
			} else {
				doc.ds("AST").de("CMP").setString("");
				doc.ds("AST").de("NAM").setString("");
				
			}
			//label the declaration if it is not yet assessed
			if((doc.ds("IDE").ds("AST").de("NBR").getString("").trim()).equals(""))	{
				doc.ds("LBL").de("AST").setString(lng("**** DECLARATION NOT YET ASSESSED ****"));
				doc.ds("LBL").de("AST").changeOriginalContent();
			}
			
			//Print if the amount was paid  or to be paid
			if("".equals(doc.ds("FIN").ds("AMT").de("TBP").getString("").trim())) {
				doc.ds("AST").de("SIT").setString("");
				doc.ds("AST").de("SIT").changeOriginalContent();
				
			}else if(doc.ds("FIN").ds("AMT").de("TBP").getString("").trim().length() >= 1 &&"-".equals(doc.ds("FIN").ds("AMT").de("TBP").getString("").substring(0,1))) {
				
				if("".equals(doc.ds("IDE").ds("RCP").de("NBR").getString(""))) {
					doc.ds("AST").de("SIT").setString(lng("to be refunded:")+" ");
					doc.ds("AST").de("SIT").changeOriginalContent();
					
				}else {	
					doc.ds("AST").de("SIT").setString(lng("refunded:")+" ");
					doc.ds("AST").de("SIT").changeOriginalContent();
				}
			
			}else {
				if((doc.ds("FIN").ds("AMT").de("TBP").getDouble(0) > 0) && "".equals(doc.ds("IDE").ds("RCP").de("NBR").getString(""))) {					
					doc.ds("AST").de("SIT").setString(lng("to be paid:")+" ");
				}else {
					doc.ds("AST").de("SIT").setString(lng("paid:")+" ");
				}
				doc.ds("AST").de("SIT").changeOriginalContent();
			}
		
			//the column index selects which tax description column is read
			
			int index = doc.ds("PTY").de("CLN").getInt(0);
			// CLN 0 reads column TAX_DSC, and any other value n reads TAX_DSC(n+1); for example,
			// CLN 1 reads TAX_DSC2.
			String indexSuffix = index == 0 ? "" : (index + 1) + ""; 
			Date wde = (Date)doc.ds("PTY").de("WDE").getContent();
			if (wde == null) {
				// With no WDE date the lookups use the current time.
				wde = Calendar.getInstance().getTime();
			}
			 
			
			//For the header taxes
			for(int i = 1; i <= astItx.countDocuments(); i++) {  
				ast = (DS_AstTax)astItx.at(i);
				ArefHTCompatible verifier = VerifierDelegator.getVerifier(doc);
				Iterator it = verifier.find(taxTab, wde, "TAX_DSC" + indexSuffix, "TAX_COD",
						ast.de("COD").getString("").trim());
				// Only the first matching description is used; with no match, DSC keeps its value.
				if(it.hasNext()){
					String tax_dsc = (String)it.next();
					ast.de("DSC").setString(tax_dsc);
				}
				if(it != null){
					// The iterator is closed through the same verifier after each lookup.
					verifier.closeIterator(it);
				}
			}
			//For the global taxes
			for(int i = 1; i <= gloSds.countDocuments(); i++) { 
				// After the loop, gtx holds the last global tax line.
				gtx = (DS_Gtx)gloSds.at(i);
				ArefHTCompatible verifier = VerifierDelegator.getVerifier(doc);
				Iterator it = verifier.find(taxTab, wde, "TAX_DSC" + indexSuffix, "TAX_COD",
						gtx.de("COD").getString("").trim());
				if(it.hasNext()){
					String dsc = (String)it.next();
					gtx.de("DSC").setString(dsc);
				}
				if(it != null){
					verifier.closeIterator(it);
				}
			}		
			
		}
		
		return;
		
	}
	
	/**
	 * Localizes a text through IntlObj under the un.asybrk group.
	 */
	private static String lng(String property){
		return IntlObj.createMessage("un.asybrk", property);
		}
}
