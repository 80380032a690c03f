/*
 * Fills the TEM working fields of the document from one item of a previous declaration. It clears
 * the computed TEM fields, stops when the first item has no PRC/EXT code, and clears the detail
 * fields when any of the keys SER, RNB, COD, DAT or ART is empty. Otherwise it builds a criteria
 * DataSet from those keys plus a company code, sends it through middle event 2049, and copies
 * tariff codes, origin, packages, weights, value, extension prefix and quantities of the chosen
 * item into TEM. Every failure path shows a localized message and clears the same detail fields.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;

public class R_FillFieldATT extends Rule {
	
    /**
     * The document this rule both reads its keys from and writes its results into.
     */
    D_asysad doc ;
    
    public R_FillFieldATT(D_asysad doc) {
	
 	this.doc=  doc;
    }

    public void apply(KernelEvent e) {
	
	// Cleared on every call; NET, QTY, NBR and ARC are not refilled below, so they stay empty
	// after each run.
	doc.ds("TEM").de("NET").tryToSetContent(null);
	doc.ds("TEM").de("QTY").tryToSetContent(null);
	doc.ds("TEM").de("NBR").tryToSetContent(null);
	doc.ds("TEM").de("ARC").tryToSetContent(null);
	doc.ds("TEM").de("EXT").tryToSetContent(null);

	// Only the document's own first item decides whether the lookup runs; without its PRC/EXT code
	// the rule stops here and the other TEM fields keep their values.
	KNumberedSubDataSet items = (KNumberedSubDataSet) doc.ds("ITM");
	DataSet article = items.at(1);
            	
	if (article.ds("TAR").ds("PRC").de("EXT").getString("").equals("")) return;

	String ser = doc.ds("TEM").de("SER").getString("");
	String rnb = doc.ds("TEM").de("RNB").getString("");
	String cod = doc.ds("TEM").de("COD").getString("");
	String dat = doc.ds("TEM").de("DAT").getString("");
	String art = doc.ds("TEM").de("ART").getString("");
	
	// ART goes into no criterion but is still required, because it selects which item of the
	// result is copied.
	if ("".equals(ser) || "".equals(rnb) || "".equals(cod)|| 
		"".equals(dat)|| "".equals(art) ) {
 	    
	    doc.ds("TEM").de("NB1").tryToSetContent(null);
	    doc.ds("TEM").de("NB2").tryToSetContent(null);
	    doc.ds("TEM").de("CTY").tryToSetContent(null);
	    doc.ds("TEM").de("NBRR").tryToSetContent(null);
	    doc.ds("TEM").de("NBRI").tryToSetContent(null);
	    doc.ds("TEM").de("NETR").tryToSetContent(null);
	    doc.ds("TEM").de("NETI").tryToSetContent(null);
	    doc.ds("TEM").de("QTYI").tryToSetContent(null);
	    doc.ds("TEM").de("QTYR").tryToSetContent(null);
	    doc.ds("TEM").de("VLU").tryToSetContent(null);
	    return;
	
	    }
 
	// The segments and elements are declared first so that the ds/de lookups below find them when
	// filling the criteria.
	DataSet criteria = new DataSet();
		
	// Identification
	
	DataSet ide = criteria.seg("IDE");
			
	DataSet cuo = ide.seg("CUO");
	cuo.add("COD");
	
	DataSet reg = ide.seg("REG");
	reg.add("SER"); 
	reg.add("NBR");
	
	// Identification of regime
	
	DataSet dec =  criteria.seg("DEC");
	DataSet ref = dec.seg("REF");
		ref.add("YER");
	dec.add("COD");
	
	// Company

	DataSet cmp = criteria.seg("CMP");
	DataSet con = cmp.seg("CON");
	con.add("COD");

	// TEM/SER fills IDE/REG/SER, TEM/RNB fills IDE/REG/NBR, TEM/COD fills IDE/CUO/COD and TEM/DAT
	// fills DEC/REF/YER.
	criteria.ds("IDE").ds("REG").de("SER").tryToSetContent(doc.ds("TEM").de("SER").getContent());
	criteria.ds("IDE").ds("REG").de("NBR").tryToSetContent(doc.ds("TEM").de("RNB").getContent());
	criteria.ds("IDE").ds("CUO").de("COD").tryToSetContent(doc.ds("TEM").de("COD").getContent());
	criteria.ds("DEC").ds("REF").de("YER").tryToSetContent(doc.ds("TEM").de("DAT").getContent());
		
        int sadFlow = sadUtil.getSADFlow(doc);
	
	// Flow 1 sends a CMP/CON/COD code and flow 0 a CMP/EXP/COD code; in both, a non-empty
	// LNK/PRV/OWN takes precedence over the document's own code. Any other flow sends no company
	// code.
	if (sadFlow == 1) {
	    
	    if (!doc.ds("LNK").ds("PRV").de("OWN").getString("").equals(""))

	    criteria.seg("CMP").seg("CON").add("COD").tryToSetContent(
		    doc.ds("LNK").ds("PRV").de("OWN").getContent());

	    else

	    criteria.seg("CMP").seg("CON").add("COD").tryToSetContent(
	     doc.ds("CMP").ds("CON").de("COD").getContent());
	     }
	    
	else if (sadFlow == 0) {
		      
	  	if (!doc.ds("LNK").ds("PRV").de("OWN").getString("").equals(""))

	criteria.seg("CMP").seg("EXP").add("COD").tryToSetContent(
	        doc.ds("LNK").ds("PRV").de("OWN").getContent());

	else

	criteria.seg("CMP").seg("EXP").add("COD").tryToSetContent(
	        doc.ds("CMP").ds("EXP").de("COD").getContent());
	    
	 } 

	// The result is read below as a DataSet whose "normal" segment holds a declaration with an ITM
	// list.
	TransactionEvent te = doc.applyMiddleEvent(2049, criteria);
	    
	    DataSet dest = te.getResult();
	    // The two not-found cases also clear ART, unlike the item-number errors further down,
	    // which keep it so the user can correct it.
	    if (dest == null) {
		KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Previous document does not exist or release order has not be delivered"));
		doc.ds("TEM").de("ART").tryToSetContent(null);
		doc.ds("TEM").de("NB1").tryToSetContent(null);
		doc.ds("TEM").de("NB2").tryToSetContent(null);
		doc.ds("TEM").de("CTY").tryToSetContent(null);
		doc.ds("TEM").de("NBRR").tryToSetContent(null);
		doc.ds("TEM").de("NBRI").tryToSetContent(null);
		doc.ds("TEM").de("NETR").tryToSetContent(null);
		doc.ds("TEM").de("NETI").tryToSetContent(null);
		doc.ds("TEM").de("QTYI").tryToSetContent(null);
		doc.ds("TEM").de("QTYR").tryToSetContent(null);
		doc.ds("TEM").de("VLU").tryToSetContent(null);
		return;
		}
	    
	    DataSet item = dest.ds("normal");
	    if (item == null) {
		KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("This declaration does not exist"));
		doc.ds("TEM").de("ART").tryToSetContent(null);
		doc.ds("TEM").de("NB1").tryToSetContent(null);
		doc.ds("TEM").de("NB2").tryToSetContent(null);
		doc.ds("TEM").de("CTY").tryToSetContent(null);
		doc.ds("TEM").de("NBRR").tryToSetContent(null);
		doc.ds("TEM").de("NBRI").tryToSetContent(null);
		doc.ds("TEM").de("NETR").tryToSetContent(null);
		doc.ds("TEM").de("NETI").tryToSetContent(null);
		doc.ds("TEM").de("QTYI").tryToSetContent(null);
		doc.ds("TEM").de("QTYR").tryToSetContent(null);
		doc.ds("TEM").de("VLU").tryToSetContent(null);
		return;
		}
	    
	    // Items of the found declaration; nbart is used as a 1-based position in this list.
	    KNumberedSubDataSet itm = (KNumberedSubDataSet) dest.ds("normal").ds("ITM");
	int nbart;
	try {
		
	    // An empty or non-numeric ART throws here and is reported as a format error.
	    nbart = Integer.parseInt(doc.ds("TEM").de("ART").getContentString());
	    } catch (Exception ex) 
		{ 
		KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Incorrect item number format"));
 		doc.ds("TEM").de("NB1").tryToSetContent(null);
		doc.ds("TEM").de("NB2").tryToSetContent(null);
		doc.ds("TEM").de("CTY").tryToSetContent(null);
		doc.ds("TEM").de("NBRR").tryToSetContent(null);
		doc.ds("TEM").de("NBRI").tryToSetContent(null);
		doc.ds("TEM").de("NETR").tryToSetContent(null);
		doc.ds("TEM").de("NETI").tryToSetContent(null);
		doc.ds("TEM").de("QTYI").tryToSetContent(null);
		doc.ds("TEM").de("QTYR").tryToSetContent(null);
		doc.ds("TEM").de("VLU").tryToSetContent(null);
 		return; 
		}
	    
	// Only the upper bound is checked: with 3 items, 4 is rejected and 3 is accepted.
	if (nbart > itm.countAll()) {
	    KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Item number does not exist"));
		doc.ds("TEM").de("NB1").tryToSetContent(null);
		doc.ds("TEM").de("NB2").tryToSetContent(null);
		doc.ds("TEM").de("CTY").tryToSetContent(null);
		doc.ds("TEM").de("NBRR").tryToSetContent(null);
		doc.ds("TEM").de("NBRI").tryToSetContent(null);
		doc.ds("TEM").de("NETR").tryToSetContent(null);
		doc.ds("TEM").de("NETI").tryToSetContent(null);
		doc.ds("TEM").de("QTYI").tryToSetContent(null);
		doc.ds("TEM").de("QTYR").tryToSetContent(null);
		doc.ds("TEM").de("VLU").tryToSetContent(null);
 		return; 
		}
	    
 	    KNumberedSubDocument sub_itm = itm.at(nbart);
	    
	    // NB1, NB2 and CTY are copied as strings, empty when absent; the other fields copy raw
	    // content, which may be null.
	    doc.ds("TEM").de("NB1").tryToSetContent(sub_itm.ds("TAR").ds("HSC").de("NB1").getString(""));
	    doc.ds("TEM").de("NB2").tryToSetContent(sub_itm.ds("TAR").ds("HSC").de("NB2").getString(""));
	    doc.ds("TEM").de("CTY").tryToSetContent(sub_itm.ds("GDS").ds("ORG").de("CTY").getString(""));
	    doc.ds("TEM").de("NBRR").tryToSetContent(sub_itm.ds("PCK").de("NBR").getContent());
	    doc.ds("TEM").de("NBRI").tryToSetContent(sub_itm.ds("PCK").de("NBRI").getContent());
	    doc.ds("TEM").de("NETR").tryToSetContent(sub_itm.ds("VIT").ds("WGT").de("NET").getContent());
	    doc.ds("TEM").de("NETI").tryToSetContent(sub_itm.ds("VIT").ds("WGT").de("NETI").getContent());
	    doc.ds("TEM").de("VLU").tryToSetContent(sub_itm.ds("VIT").de("CIFU").getContent());
	    // Only the first two characters of the item's PRC/EXT code are kept, so a code 4000 is
	    // stored as 40.
	    doc.ds("TEM").de("EXT").tryToSetContent(sub_itm.ds("TAR").ds("PRC").de("EXT").getContentString().substring(0,2));
	    
	    KNumberedSubDataSet sup =(KNumberedSubDataSet) sub_itm.ds("TAR").ds("SUP");
 	    
	    // Quantities come from WRI/SUP when its code is set, otherwise from the first TAR/SUP
	    // entry, otherwise both are cleared.
	    if (!"".equals(sub_itm.ds("WRI").ds("SUP").de("COD").getString("")))
	    {
		doc.ds("TEM").de("QTYI").tryToSetContent(sub_itm.ds("WRI").ds("SUP").de("QTYI").getContent());
		doc.ds("TEM").de("QTYR").tryToSetContent(sub_itm.ds("WRI").ds("SUP").de("QTY").getContent());
	    }
	    else
	    if (sup.countDocuments() != 0) {
		    
		// Only the first supplementary-unit entry is used, even when the item has several.
		DataSet sup_itm = sup.at(1);
		doc.ds("TEM").de("QTYI").tryToSetContent(sup_itm.de("QTYI").getContent());
		doc.ds("TEM").de("QTYR").tryToSetContent(sup_itm.de("QTY").getContent());
	    }
	    else {
		doc.ds("TEM").de("QTYI").tryToSetContent(null);
		doc.ds("TEM").de("QTYR").tryToSetContent(null);
	    }
    }
   	    
    /**
     * Looks up the localized text for the given key in the un.asybrk message set; used for all
     * dialog messages of this rule.
     */
    public static String lng(String property) {
	return IntlObj.createMessage("un.asybrk", property);
    }
  }
