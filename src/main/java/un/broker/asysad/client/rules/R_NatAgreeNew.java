/*
 * Runs as a rule on a declaration: it reads CP3_AGR for an item's additional code (TAR/PRC/NAT)
 * from UN_CP3_TAB, then adapts that item's WHS field (enabled state, facet, company finder) to the
 * value found. When the case asks for it, the rule goes on to match agreements. First it collects
 * the agreements listed in UN_AGR_TAB for the code. It narrows them to those linked in UN_AGR_CMP
 * to the company code. Then it tests the commodity code NB1 against the SEL_HSC intervals of each
 * remaining agreement, and reports errors for whichever check fails. A rule bound to one item
 * checks only that item; when no field or the COD field fires the event, every item of the ITM
 * subset is scanned instead. Every lookup goes through the document's verifier, dated by PTY/WDE,
 * and the flags, company code, page and iterator live in fields that are reset before each check.
 */
package un.broker.asysad.client.rules;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.JPanel;

import so.i18n.IntlObj;
import so.kernel.client.KLookupModel;
import so.kernel.client.VisualBinderManager;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.client.elf.ElfFacet;
import so.kernel.client.elf.ElfField;
import so.kernel.client.elf.ElfSystem;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.LinkedFieldKeyInfo;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareAttachedFinderEvent;
import so.util.DebugOutput;

import un.adtcommons.client.visual.DHMMapManager;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_asysad;
import un.broker.asysad.client.VP_Gsg;
import un.broker.asysad.client.VP_Itm;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.core.ArefHTCompatible;
import un.kernel.core.VerifierDelegator;
import un.kernel.util.intervalparser.ParseException;
import un.kernel.util.intervalparser.TariffManagementParser;
import un.kernel.util.intervalparser.TariffSyntaxClasses;

/**
 * Checks the agreement linked to an item's additional national code
 * against the company code and the commodity code.
 */

public class R_NatAgreeNew extends Rule implements TariffSyntaxClasses{
	/**
	 * The field that fired the current event, read again in the catch-all error at the end of
	 * apply.
	 */
	DataField d;
	D_asysad sad;
	/**
	 * Null when built with the two-argument constructor; the all-items scan uses a local of the
	 * same name instead of this field.
	 */
	DataSet itm=null;
	VD_asysad vd= null;
	JPanel addPanel;
	/**
	 * Raw CP3_AGR string from the first UN_CP3_TAB row; cp3AgrValue below holds its parsed value
	 * and selects the switch case.
	 */
	String cp3Agr;
	/**
	 * The bTest flags record which checks the CP3_AGR case asked for, and the bOK flags record
	 * whether each one passed; both sets are reset before each single-item check and for each item
	 * in the scan.
	 */
	boolean bTestAgrCode =false;
	boolean bTestCmpCode =false;
	boolean bTestTariff =false;
	boolean bAgrCodeOK=false, bCmpCodeOK=false,bTariffOK=false;
	/**
	 * Because it is a field, a CP3_AGR that fails to parse in the single-item path leaves the
	 * value from the previous run in place, and the switch runs on that value.
	 */
	int cp3AgrValue = 0;
	/**
	 * Holds the UN_CP3_TAB result; it is closed through the verifier, as every iterator from
	 * verifier.find is in this class.
	 */
	Iterator<?> it1 = null;
	VisualPage vp;
	/**
	 * Company code that agreements are matched against in UN_AGR_CMP. It is set from WHS when WHS
	 * fires, from the exporter or consignee in case 1, and from WHS in case 3; case 2 leaves
	 * whatever value it already held.
	 */
	String cmpCode ="";

	/**
	 * A rule with no bound item; apply can still scan all items when the firing field is null or
	 * COD.
	 */
	public R_NatAgreeNew(D_asysad doc, VD_asysad vd) {
		this.sad = doc;
		this.vd=vd;
	}
	
	
/**
 * Binds the rule to one item, whose additional code, rank and WHS field the single-item path
 * reads.
 */
public R_NatAgreeNew(D_asysad doc, VD_asysad vd, DataSet itm ){
		this.sad = doc;
		this.vd=vd;
		this.itm = itm;
	}
	
	
	/**
	 * Either checks the bound item or scans every item, depending on which field fired. Errors go
	 * through setError with the fields they concern as destinations, and apply returns nothing.
	 */
	public void apply(KernelEvent e) {
		VisualForm vf;
		
		// Any exception inside is caught here: it ends the rule and sets a system error on the
		// field that fired it, or on the declarant code when there is none.
		try{
			// Only the form in the first tab is examined; any other form type makes the rule do
			// nothing.
			vf = vd.getFormAtTabbedPane(0);
			if(vf instanceof VF_asysad) {
				
				// a rule bound to one item runs only when its additional code is filled
				if(itm==null || !"".equals(itm.ds("TAR").ds("PRC").de("NAT").getString(""))){
				
					// Get the field which fired the event
					d=e.getDataField();
					
					// A firing NB1 whose text is not 8 characters long stops the rule before any
					// lookup is made.
					if(d!=null &&d.getName()=="NB1" && d.getString("").length()!=8 ) return;
					
					// no field or the company code field: check all items
					boolean iterate=(d==null) || (d.getName()=="COD");
					
					// Every table lookup below goes through this verifier and passes the PTY/WDE
					// date as its validity date.
					ArefHTCompatible verifier = VerifierDelegator.getVerifier(sad);
					
					// Single-item path: the bound item is checked, and the flags are cleared first
					// because they keep the values of the previous run.
					if (!iterate){
						bTestAgrCode =false;
						bTestCmpCode =false;
						bTestTariff =false;
						bAgrCodeOK=false; bCmpCodeOK=false; bTariffOK=false;
						// When WHS fired, its text becomes the company code; case 1 and case 3
						// overwrite it later.
						if((d.getName()=="WHS")){
							cmpCode = d.getString("");		
						}
						
						// get the list of CP3_AGR values
						it1 = verifier.find("UN_CP3_TAB", (Date) sad.ds("PTY").de("WDE").getContent(), "CP3_AGR","CP3_COD",itm.ds("TAR").ds("PRC").de("NAT").getString(""));
		
						// Check if there is a valid Code and load the values
						if (it1.hasNext()) {
							// Only the first row is used, even if the additional code has several
							// CP3_AGR rows.
							cp3Agr= (String) it1.next();
							if(cp3Agr!=null) {
								try
								{
									// A non-numeric value is swallowed here, so cp3AgrValue keeps
									// its earlier value.
									cp3AgrValue = Integer.parseInt(cp3Agr);
								}catch(Exception err){
									
								}
	
								//get the VP
								if("Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
									// With three items per page, the page index is (RNK+1)/3. Rank
									// 1 gives page 0, ranks 2 to 4 give page 1, and ranks 5 to 7
									// give page 2.
									vp = vf.getPageAtTabbedPane((itm.de("RNK").getContentInteger().intValue()+1)/3);
								}else{
									// With one item per page, rank 1 is on page 0, rank 2 on page
									// 1, and so on.
									vp = vf.getPageAtTabbedPane(itm.de("RNK").getContentInteger().intValue()-1);
								}
								
								//store the existing value in component "WHS"
								String prvWhsCode = itm.ds("LNK").ds("PRV").de("WHS").getString("");
								
								//true when both parts of the extended procedure map to activity 07
								boolean isChecked = check(verifier, itm.ds("TAR").ds("PRC").de("EXT").getString(""));					
								
								//switch to check and follow the AREF of CP3_AGR.
								switch (cp3AgrValue) {
								
								//CP3_AGR 0: warehouse code lookup
									case 0:
										// WHS stays editable only when check finds activity 07 for
										// both halves of the extended procedure; otherwise it is
										// disabled and its content cleared.
										if(isChecked)itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										else {
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(false);
											itm.ds("LNK").ds("PRV").de("WHS").tryToSetContentNull();
										}
										
										//Add the plus button for warehouse and allow history to find warehouse code
										if(vp instanceof VP_Gsg) {
											// The islookup guard keeps the historize facet from
											// being added again each time the rule runs on this
											// page.
											if(!islookup(((VP_Gsg)vp).getfieldori_())){
												((VP_Gsg)vp).addFacetHistorize(((VP_Gsg)vp).getfieldori(lng("Additional warehouse code")),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
												// Puts back the WHS value saved before the facet was
												// added, but only when the field is enabled.
												if(isChecked)itm.ds("LNK").ds("PRV").de("WHS").setString(prvWhsCode);
											}
										}else if("Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
											// The slot on a three-item page is (RNK-2)%3: rank 2
											// gives slot 0, rank 3 gives 1, rank 4 gives 2 and
											// rank 5 gives 0 again.
											if(!islookup(((VP_Itm)vp).getfieldori_((( itm.de("RNK").getContentInteger().intValue()-2)%3)))){
												
												((VP_Itm)vp).addFacetHistorize(((VP_Itm)vp).getfieldori(lng("Additional warehouse code"),(( itm.de("RNK").getContentInteger().intValue()-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
											}
										
										}else if(!islookup(((VP_Itm)vp).getfieldori_(0))) {
											((VP_Itm)vp).addFacetHistorize(((VP_Itm)vp).getfieldori(lng("Additional warehouse code"),0),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
											
										}
										
										
										// Case 0 sets no test flag, so none of the agreement,
										// company or tariff checks below run for it.
										break;
										//CP3_AGR 1: agreement checked against the exporter or consignee company code
									case 1:	
										// WHS is enabled or cleared exactly as in case 0.
										if(isChecked)itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										else {
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(false);
											itm.ds("LNK").ds("PRV").de("WHS").tryToSetContentNull();
										}
										// For a declaration that is neither export nor import,
										// cmpCode keeps its previous value.
										if(sad.isExport()) {
											cmpCode = sad.ds("CMP").ds("EXP").de("COD").getString("");
										}else if(sad.isImport()) {
												cmpCode = sad.ds("CMP").ds("CON").de("COD").getString("");
										}
									
										// The iterator is closed here, and again after the switch.
										if(it1!=null)  verifier.closeIterator(it1);
										// Case 1 asks for both the agreement check and the company
										// check.
										bTestAgrCode =true;
										bTestCmpCode =true;
										
										
										break;
										//CP3_AGR 2: company code entered in the warehouse field, with company finder
									case 2: 
										
										// In case 2, WHS is editable whatever the extended
										// procedure holds.
										itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										
										if(vp instanceof VP_Gsg) {
											// On a VP_Gsg page the text facet is added only when
											// islookup is true; the VP_Itm branches below add it
											// only when islookup is false.
											if(islookup(((VP_Gsg)vp).getfieldori_())) ((VP_Gsg)vp).addFacetText(((VP_Gsg)vp).getfieldori(lng("Company code")),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
										}else if("Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
											if(!islookup(((VP_Itm)vp).getfieldori_(((itm.de("RNK").getContentInteger().intValue()-2)%3)))) {
												((VP_Itm)vp).addFacetText(((VP_Itm)vp).getfieldori(lng("Company code"),(( itm.de("RNK").getContentInteger().intValue()-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"),  "CmpCod");
											}
										}else if(!islookup(((VP_Itm)vp).getfieldori_(0))) {
											((VP_Itm)vp).addFacetText(((VP_Itm)vp).getfieldori(lng("Company code"),0),itm.ds("LNK").ds("PRV").de("WHS"),  "CmpCod");
											
										}
										
										itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										
										// Attaches a "Cmp" finder to WHS so that a company can be
										// looked up by code and name.
										itm.ds("LNK").ds("PRV").de("WHS").setAttachedFinder("Cmp", "code", "Company name");

										// Case 2 does not set cmpCode, so the company check uses
										// the code already held in the field.
										bTestAgrCode =true;
										bTestCmpCode =true;
										
										
										
										break;
									//CP3_AGR 3: agreement checked against the company code entered in the warehouse field
									case 3: 
										itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										if(vp instanceof VP_Gsg) {
											if(islookup(((VP_Gsg)vp).getfieldori_()))((VP_Gsg)vp).addFacetText(((VP_Gsg)vp).getfieldori(lng("Company code")),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
										}else if("Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
											if(!islookup(((VP_Itm)vp).getfieldori_(((itm.de("RNK").getContentInteger().intValue()-2)%3)))) {
												
												((VP_Itm)vp).addFacetText(((VP_Itm)vp).getfieldori(lng("Company code"),(( itm.de("RNK").getContentInteger().intValue()-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"),  "CmpCod");
											}
										}
										else if(!islookup(((VP_Itm)vp).getfieldori_(0))) {
											
											((VP_Itm)vp).addFacetText(((VP_Itm)vp).getfieldori(lng("Company code"),0),itm.ds("LNK").ds("PRV").de("WHS"),  "CmpCod");
										}
										
										itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
										
										itm.ds("LNK").ds("PRV").de("WHS").setAttachedFinder("Cmp", "code", "Company name");
										
										// The company code is read from WHS after the facet and
										// finder are set up.
										cmpCode = itm.ds("LNK").ds("PRV").de("WHS").getString("");
										
										bTestAgrCode =true;
										bTestCmpCode =true;
										
										break;
									default: 
											// Any other CP3_AGR value only logs a message and sets
											// no flags, so no checks follow.
											System.out.println("WARNING: No value ");
											
											if(it1!=null)  verifier.closeIterator(it1);
								
								}
							}
						}
						// Closes the result once the CP3_AGR row has been handled or not found.
						if(it1!=null)  verifier.closeIterator(it1);
		
						// The two flags are always set together by cases 1 to 3, so this block
						// runs the agreement check and the company check as a pair.
						if (bTestAgrCode ||  bTestCmpCode) {
							
							ArrayList<String> allAgrCodesLinkedToCp3Cod = null, goodAgrCodesThatBelongToCmp= null;
							if (bTestAgrCode) {
								// Collects every AGR_COD row for the additional code; the list
								// returned is empty, not null, when nothing matches.
								allAgrCodesLinkedToCp3Cod = getAgreementCode(verifier, itm.ds("TAR").ds("PRC").de("NAT").getString(""));
								if (allAgrCodesLinkedToCp3Cod != null && allAgrCodesLinkedToCp3Cod.size() > 0) {
									bAgrCodeOK = true;
								}
								if (bTestCmpCode) {
									if (allAgrCodesLinkedToCp3Cod != null && allAgrCodesLinkedToCp3Cod.size() > 0) {
										// Keeps only the agreements linked to cmpCode. A blank
										// company code yields an empty list, which makes the
										// company check fail.
										goodAgrCodesThatBelongToCmp = isValidCmp(verifier, cmpCode, allAgrCodesLinkedToCp3Cod);
									} else {
										// An empty agreement list passes through unchanged, so
										// bCmpCodeOK below is false and both the agreement error
										// and the company error are raised.
										goodAgrCodesThatBelongToCmp = allAgrCodesLinkedToCp3Cod;
									}
								} else {
									goodAgrCodesThatBelongToCmp = allAgrCodesLinkedToCp3Cod;
								}
								
							}
							// The company check passes when at least one agreement remains after
							// filtering.
							bCmpCodeOK = (goodAgrCodesThatBelongToCmp != null && goodAgrCodesThatBelongToCmp.size() > 0);
							if (bCmpCodeOK) {
								String appliedAgr, hsCode = null;
								
								// Tries each remaining agreement in turn; the first commodity
								// interval that matches ends the rule.
								for (int index = 0; index < goodAgrCodesThatBelongToCmp.size(); index++) {
									hsCode = null;
									appliedAgr = goodAgrCodesThatBelongToCmp.get(index);
									
									System.out.println("#########  APPLIED AGR  ######## " + appliedAgr);
									// Reads the SEL_HSC interval text for the pair of additional
									// code and agreement code.
									Iterator<String> itAgrTab = verifier.find("UN_AGR_TAB", (Date) sad.ds("PTY").de("WDE").getContent(), "SEL_HSC",new String[] { "CP3_COD","AGR_COD" },new String[] { (String) itm.ds("TAR").ds("PRC").de("NAT").getContent(),appliedAgr });
									if (itAgrTab.hasNext()) {
										hsCode = itAgrTab.next();
										if (hsCode != null && !"".equals(hsCode)) {
											// Once any agreement has a non-empty SEL_HSC,
											// bTestTariff stays true for the rest of the loop, so
											// a final mismatch produces the tariff error.
											bTestTariff = true;
										}
									}
									if(itAgrTab!=null)  verifier.closeIterator(itAgrTab);
									if (bTestTariff && hsCode != null && !"".equals(hsCode)) {
										// Commas become ".." before parsing; for example
										// "0101,0203" becomes "0101..0203". The parser returns a
										// list of Interval objects, or null when parsing fails.
										Vector v = parseCode(convertString(hsCode,","));
										if (v == null || v.size() <= 0) {
											// A parse failure is reported on NB1 and NAT, and the
											// loop moves on to the next agreement.
											setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT")}), lng("Parsing error. Agrement cannot be check, kindly contact your administrator"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT")}), KernelEventConstants.DATA_VERIFY);
										} else {
											for (int i = 0; i < v.size(); i++) {
												TariffSyntaxClasses.Interval o = ((TariffSyntaxClasses.Interval)v.get(i));
												
												System.out.println("######  LOW: " + o.lo);
												System.out.println("######  HIGH: " + o.hi);
												
												// NB1 is trimmed on this path, but the scan below
												// compares it untrimmed.
												String ctrHsCodeSt = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim();
												
												System.out.println("######  Value HS to be compared: " + ctrHsCodeSt);
												
												if (ctrHsCodeSt!=null && !"".equals(ctrHsCodeSt)) {
													try {
														// isInRange throws a NumberFormatException when a
														// code or bound is not numeric; the exception is
														// logged, and bTariffOK keeps its last value.
														bTariffOK = isInRange(ctrHsCodeSt,o.lo, o.hi);	
													}catch (Exception ex) {
														DebugOutput.print("Conversion PB : "+ex.getMessage());
													}
	
												}
												
												// A matching interval returns from apply, which
												// skips every error check below, including the
												// empty-WHS check for case 2.
												if(bTariffOK) return;
												else{
													System.out.println(	"        ******************      ");
													continue;
												}
											}
										}
	
									}
								}
							}
						}
						// Reached when no interval matched or no tariff test took place; each
						// failed check adds its own error.
						if (bTestAgrCode && !bAgrCodeOK){
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT")}), lng("Additional Code and Agreement flag are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT")}));
						}
						
						// Case 3 points the company error at NAT and WHS; the other cases point it
						// at the exporter or consignee code.
						if (bTestCmpCode && !bCmpCodeOK){
							if(cp3AgrValue==3) {
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Agreement does not match with company"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}), KernelEventConstants.DATA_VERIFY);
							}else if(sad.isExport())
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("EXP").de("COD")}), lng("Agreement does not match with exporter"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("EXP").de("COD")}), KernelEventConstants.DATA_VERIFY);
							else if(sad.isImport()){
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("CON").de("COD"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Agreement does not match with consignee"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("CON").de("COD"), itm.ds("LNK").ds("PRV").de("WHS")}), KernelEventConstants.DATA_VERIFY);
							}
						}
						
						// Raised when at least one agreement had intervals and none of them
						// contained NB1.
						if (bTestTariff && !bTariffOK) {
							if(cp3AgrValue==3)
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Additional Code and Commodity code are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}));
							else
								setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT")}), lng("Additional Code and Commodity code are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"),itm.ds("TAR").ds("PRC").de("NAT")}));
						}
						
						// Case 2 requires a company code in WHS.
						if(itm.ds("LNK").ds("PRV").de("WHS").getString("").equals("") && cp3AgrValue==2)
						setError(getList(new MessageDestination[]{itm.ds("LNK").ds("PRV").de("WHS"), itm.ds("TAR").ds("PRC").de("NAT")}), lng("Company - Code, input required"), getList(new MessageDestination[]{itm.ds("LNK").ds("PRV").de("WHS"), itm.ds("TAR").ds("PRC").de("NAT")}), KernelEventConstants.DATA_VERIFY);
						// Keeps the single-item path from falling into the all-items scan.
						return;
					}
					else{			
						// All-items path: each element of ITM is checked the same way, with its
						// own reset flags.
						KNumberedSubDataSet itm_sds1 = (KNumberedSubDataSet)sad.ds("ITM");
						items: for(Enumeration<?> allItems=itm_sds1.getAllElements();allItems.hasMoreElements();){
							DataSet ds=(DataSet)allItems.nextElement();
							// The item data is read from the "normal" subset, while its rank is
							// read from "keys" below.
							DataSet itm=ds.ds("normal");
							bTestAgrCode =false;
							bTestCmpCode =false;
							bTestTariff =false;
							bAgrCodeOK=false; bCmpCodeOK=false; bTariffOK=false;
							// An item with a blank additional code is skipped.
							if ("".equals(itm.ds("TAR").ds("PRC").de("NAT").getString("").trim())) continue;
						
							// Each item gets its own UN_CP3_TAB lookup for its own additional
							// code.
							it1 = verifier.find("UN_CP3_TAB", (Date) sad.ds("PTY").de("WDE").getContent(), "CP3_AGR","CP3_COD",itm.ds("TAR").ds("PRC").de("NAT").getString(""));
								if (it1.hasNext()) {
								cp3Agr= (String) it1.next();
								if(cp3Agr!=null) {
									// Unlike the single-item path, a non-numeric CP3_AGR is not
									// caught here and ends the rule with the outer catch's error.
									cp3AgrValue = Integer.parseInt(cp3Agr);
									// Rank from the item's "keys" subset; the page and slot
									// formulas are the same as in the single-item path.
									int rnk = ds.ds("keys").de("RNK").getContentInteger();
										//get the VP
										if("Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
											// Ranks 2 to 4 map to page 1 and ranks 5 to 7 to page
											// 2, as above.
											vp = vf.getPageAtTabbedPane((rnk+1)/3);
										}else{
											vp = vf.getPageAtTabbedPane(rnk-1);
										}
										
										//store the existing value in component "WHS"
										String prvWhsCode = itm.ds("LNK").ds("PRV").de("WHS").getString("");
										//true when both parts of the extended procedure map to activity 07
										boolean isChecked = check(verifier, itm.ds("TAR").ds("PRC").de("EXT").getString(""));
										
										//switch to check and follow the AREF of CP3_AGR.
										switch (cp3AgrValue) {
								
										//CP3_AGR 0: warehouse code lookup
										case 0:	
											// Case 0 closes the iterator before it touches the
											// page.
											if(it1 !=null) verifier.closeIterator(it1);
											
											if(isChecked)itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
											else {
												// The content is cleared before WHS is disabled, the
												// reverse of the order used in the single-item path.
												itm.ds("LNK").ds("PRV").de("WHS").tryToSetContentNull();
												itm.ds("LNK").ds("PRV").de("WHS").setEnabled(false);
											}
											
											//Add the plus button for warehouse and allow history to find warehouse code
											if(vp instanceof VP_Gsg) {
												if(!islookup(((VP_Gsg) vp).getfieldori_()))((VP_Gsg) vp).addFacetHistorize(((VP_Gsg) vp).getfieldori(lng("Additional warehouse code")),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
											}else if(!"Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
												if(!islookup(((VP_Itm) vp).getfieldori_(0)))((VP_Itm) vp).addFacetHistorize(((VP_Itm) vp).getfieldori(lng("Additional warehouse code"),0),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
											}else if(!islookup(((VP_Itm) vp).getfieldori_(((rnk-2)%3)))) {
												
												((VP_Itm) vp).addFacetHistorize(((VP_Itm) vp).getfieldori(lng("Additional warehouse code"),(( rnk-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"), DHMMapManager.getModel(sad, "UN_WHS_TAB",0),"WHS_CODNAM");
											}
											// Puts back the saved WHS value once the facet is in
											// place, but only when WHS is enabled.
											if(isChecked)itm.ds("LNK").ds("PRV").de("WHS").setString(prvWhsCode);
											
											break;
											
											//CP3_AGR 1: agreement checked against the exporter or consignee company code
										case 1:	 
											
											// Unlike the single-item path, case 1 here leaves the
											// enabled state of WHS untouched.
											if(sad.isExport()) {
												cmpCode = sad.ds("CMP").ds("EXP").de("COD").getString("");
											}else if(sad.isImport()) {
													cmpCode = sad.ds("CMP").ds("CON").de("COD").getString("");
											}
										
											if(it1!=null)  verifier.closeIterator(it1);
											bTestAgrCode =true;
											bTestCmpCode =true;
											
											
											break;
											//CP3_AGR 2: company code entered in the warehouse field, with company finder
										case 2: 
											
											// WHS is enabled whatever the extended procedure
											// holds, as in the single-item path.
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
											
											if(vp instanceof VP_Gsg) {
												if(islookup(((VP_Gsg) vp).getfieldori_()))((VP_Gsg) vp).addFacetText( ((VP_Gsg) vp).getfieldori(lng("Company code")),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
											}else if(!"Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
												if(!islookup(((VP_Itm) vp).getfieldori_(0)))((VP_Itm) vp).addFacetText(((VP_Itm) vp).getfieldori(lng("Company code"),0),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
											}else if(!islookup(((VP_Itm) vp).getfieldori_(((rnk-2)%3)))) {
												((VP_Itm) vp).addFacetText(((VP_Itm) vp).getfieldori(lng("Company code"),(( rnk-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
											}
											
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
											
											itm.ds("LNK").ds("PRV").de("WHS").setAttachedFinder("Cmp", "code", "Company name");
											// Case 2 here sets no test flags, so only the
											// empty-WHS check below applies to this item.
											if(it1!=null)  verifier.closeIterator(it1);
											
											break;
										//CP3_AGR 3: agreement checked against the company code entered in the warehouse field
										case 3: 
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
											if(vp instanceof VP_Gsg) {
												if(islookup(((VP_Gsg) vp).getfieldori_()))((VP_Gsg) vp).addFacetText( ((VP_Gsg) vp).getfieldori(lng("Company code")),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
												
											}else if(!"Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"))){
												if(!islookup(((VP_Itm) vp).getfieldori_(0)))((VP_Itm) vp).addFacetText(((VP_Itm) vp).getfieldori(lng("Company code"),0),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
											}else if(!islookup(((VP_Itm) vp).getfieldori_(((rnk-2)%3)))) {
												((VP_Itm) vp).addFacetText(((VP_Itm) vp).getfieldori(lng("Company code"),(( rnk-2)%3)),itm.ds("LNK").ds("PRV").de("WHS"), "CmpCod");
											}
											
											itm.ds("LNK").ds("PRV").de("WHS").setEnabled(true);
											
											itm.ds("LNK").ds("PRV").de("WHS").setAttachedFinder("Cmp", "code", "Company name");
											
											// The company code for this item is read from WHS
											// after the facet and finder are set up.
											cmpCode = itm.ds("LNK").ds("PRV").de("WHS").getString("");
											
											if(it1!=null)  verifier.closeIterator(it1);
											// Case 3 asks for both the agreement check and the
											// company check.
											bTestAgrCode =true;
											bTestCmpCode =true;
											
											break;
										default: 
												System.out.println("WARNING: No value ");
												
												if(it1!=null)  verifier.closeIterator(it1);
							
										}
									}
								}
								// The same agreement, company and tariff checks as in the
								// single-item path, run for this item.
								if (bTestAgrCode ||  bTestCmpCode) {
									ArrayList<String> allAgrCodesLinkedToCp3Cod = null, goodAgrCodesThatBelongToCmp= null;
									if (bTestAgrCode) {
										allAgrCodesLinkedToCp3Cod = getAgreementCode(verifier, itm.ds("TAR").ds("PRC").de("NAT").getString(""));
										if (allAgrCodesLinkedToCp3Cod != null && allAgrCodesLinkedToCp3Cod.size() > 0) {
											bAgrCodeOK = true;
										}
										if (bTestCmpCode) {
											if (allAgrCodesLinkedToCp3Cod != null && allAgrCodesLinkedToCp3Cod.size() > 0) {
												// Agreements are filtered by the company code taken
												// from this item's case.
												goodAgrCodesThatBelongToCmp = isValidCmp(verifier, cmpCode, allAgrCodesLinkedToCp3Cod);
											} else {
												goodAgrCodesThatBelongToCmp = allAgrCodesLinkedToCp3Cod;
											}
										} else {
											goodAgrCodesThatBelongToCmp = allAgrCodesLinkedToCp3Cod;
										}
										
									}
									bCmpCodeOK = (goodAgrCodesThatBelongToCmp != null && goodAgrCodesThatBelongToCmp.size() > 0);
									if (bCmpCodeOK) {
										String appliedAgr, hsCode = null;
										
										for (int index = 0; index < goodAgrCodesThatBelongToCmp.size(); index++) {
											hsCode = null;
											appliedAgr = goodAgrCodesThatBelongToCmp.get(index);
											// Reads SEL_HSC for the pair of this item's additional
											// code and the agreement code.
											Iterator<String> itAgrTab = verifier.find("UN_AGR_TAB", (Date) sad.ds("PTY").de("WDE").getContent(), "SEL_HSC",new String[] { "CP3_COD","AGR_COD" },new String[] { (String) itm.ds("TAR").ds("PRC").de("NAT").getContent(),appliedAgr });
											if (itAgrTab.hasNext()) {
												hsCode = itAgrTab.next();
												if (hsCode != null && !"".equals(hsCode)) {
													bTestTariff = true;
												}
											}
											if(itAgrTab!=null)  verifier.closeIterator(itAgrTab);
											if (bTestTariff && hsCode != null && !"".equals(hsCode)) {
												// As above, commas become ".." before the text is
												// parsed into intervals.
												Vector v = parseCode(convertString(hsCode,","));
												if (v == null || v.size() <= 0) {
													setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT")}), lng("Parsing error. Agrement cannot be checked, kindly contact your administrator"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT")}), KernelEventConstants.DATA_VERIFY);
												} else {
													for (int i = 0; i < v.size(); i++) {
														TariffSyntaxClasses.Interval o = ((TariffSyntaxClasses.Interval)v.get(i));
														// Compared untrimmed here, unlike in the single-item
														// path.
														String ctrHsCodeSt = itm.ds("TAR").ds("HSC").de("NB1").getString("");
														
														if (ctrHsCodeSt!=null && !"".equals(ctrHsCodeSt)) {
															try {
																bTariffOK = isInRange(ctrHsCodeSt,o.lo, o.hi);	
															}catch (Exception ex) {
																DebugOutput.print("Conversion PB : "+ex.getMessage());
															}
			
														}
														
														// A matching interval ends this item's checks; the
														// scan goes on with the next item.
														if(bTariffOK) continue items;
														else{
															continue;
														}
													}
												}
			
											}
										}
									}
								}
								// Errors are raised per item and point at that item's own fields.
								if (bTestAgrCode && !bAgrCodeOK) {
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT")}), lng("Additional Code and Agreement flag are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT")}));
								}
								
								if (bTestCmpCode && !bCmpCodeOK){
									if(cp3AgrValue==3) {
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Agreement does not match with company"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}));
									}else if(sad.isExport())
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("EXP").de("COD"),itm.ds("LNK").ds("PRV").de("WHS")}), lng("Agreement does not match with exporter"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("EXP").de("COD"),itm.ds("LNK").ds("PRV").de("WHS")}), KernelEventConstants.DATA_VERIFY);
									else if(sad.isImport()){
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("CON").de("COD"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Agreement does not match with consignee"), getList(new MessageDestination[]{itm.ds("TAR").ds("PRC").de("NAT"), sad.ds("CMP").ds("CON").de("COD"), itm.ds("LNK").ds("PRV").de("WHS")}), KernelEventConstants.DATA_VERIFY);
									}
								}
								
								if (bTestTariff && !bTariffOK) {
									if(cp3AgrValue==3)
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}), lng("Additional Code and Commodity code are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT"), itm.ds("LNK").ds("PRV").de("WHS")}));
									else
										setError(getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"), itm.ds("TAR").ds("PRC").de("NAT"), d}), lng("Additional Code and Commodity code are incompatible"), getList(new MessageDestination[]{itm.ds("TAR").ds("HSC").de("NB1"),itm.ds("TAR").ds("PRC").de("NAT"), d}));
								}
								
								// Case 2 requires a company code in WHS for each item scanned.
								if(itm.ds("LNK").ds("PRV").de("WHS").getString("").equals("") && cp3AgrValue==2)
								setError(getList(new MessageDestination[]{itm.ds("LNK").ds("PRV").de("WHS"), itm.ds("TAR").ds("PRC").de("NAT")}), lng("Company - Code, input required"), getList(new MessageDestination[]{itm.ds("LNK").ds("PRV").de("WHS"), itm.ds("TAR").ds("PRC").de("NAT")}), KernelEventConstants.DATA_VERIFY);
								
								// Closes this item's UN_CP3_TAB result before the scan moves to
								// the next item.
								if(it1!=null) verifier.closeIterator(it1);
								
							}	
						}
					}
				}
		}catch(Exception err){
			// Any exception ends the rule with a system error on the firing field, or on the
			// declarant code when no field fired.
			setError(d != null ? d : sad.ds("DEC").de("COD"), lng("System error: Exception in rule un.broker.asysad.client.rules.R_NatAgreeNew"), e);
		}
				

	}
	
	// Check if the field's facet has a lookup model
	private boolean islookup(ElfField field) {
		// True as soon as any parameter of the field's facet is a KLookupModel; a field with no
		// facet, or with no such parameter, gives false.
		ElfFacet facet= field.getFacetObj();
		
		if(facet !=null){
			Object[] params = facet.getParam();
			if(params != null && params.length>0){
				for(int k=0;k<params.length;k++){
					if (params[k] instanceof KLookupModel) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	//Return the agreement codes linked to an additional code
	private ArrayList<String> getAgreementCode(ArefHTCompatible verifier, String natCode){
		// A null or blank code skips the lookup and returns an empty list.
		ArrayList<String> agrCode = new ArrayList<String>();
		if (natCode!=null && natCode.trim().length()>0) {
		Iterator<String> it = verifier.find("UN_AGR_TAB", (Date) sad.ds("PTY").de("WDE").getContent(), "AGR_COD", "CP3_COD", natCode);
			while(it.hasNext()){
				agrCode.add(it.next());
			}
			// The iterator is closed only after all of its AGR_COD rows have been read.
			if(it!=null)  verifier.closeIterator(it);
		}
		
		return agrCode;
	}
	
	//check if a code is in a given range
	
	 public boolean isInRange(String code, String lo, String hi) {
		 // Example: code "01012100" with lo "0101" and hi "0101::". lo is padded with zeros to
		 // "01010000"; the colons in hi become 9s and hi is padded with 9s to "01019999". The code
		 // lies within those bounds, so the method returns true.
		 long codeValue = Long.parseLong(code);
		  
		 String concat = "0";
		 
		 int lo_length = lo.length();
		 int hi_length = hi.length();

		  // lo is padded with "0" up to the code's length, and a bound that is already longer is
		  // left as it is.
		  for(int j = code.length(); j > lo_length; j--){
			  lo = lo + concat;   
		  }
		  
		  // The padding digit for hi is chosen before its colons are replaced: "9" when hi
		  // contains a colon, otherwise "0".
		  concat = (hi.indexOf(":") != -1)?"9":"0";
		  
		  hi = hi.replaceAll(":","9");
		  
		  System.out.println("##############  LOW AFTER PARSING " + lo);

		  // Each bound is padded to the commodity code's length.
		  for(int h = code.length(); h > hi_length; h--) {
			  hi = hi + concat; 
		  }
		  
		  System.out.println("##############  HIGH AFTER PARSING " + hi);
		  
		  // Non-numeric bounds throw here, and apply catches the exception.
		  long loValue = Long.parseLong(lo);
		  long hiValue = Long.parseLong(hi);
		  
		  System.out.println("##############  lo_ " + loValue);
		  System.out.println("##############  ho_ " + hiValue);
		  
		  System.out.println("##############  FINAL CHECK  " + (loValue <= codeValue && codeValue <= hiValue));
		  if(loValue <= codeValue && codeValue <= hiValue) return true;
		  
		  return false; 
	}
	 
	 /**
	  * Feeds one line to the parser's static instance and returns its interval list, or null when
	  * parsing fails.
	  */
	 private Vector parseCode(String line) {
			Vector v = null;

			// The static parser is created on first use and re-initialised on every later call.
			if(TariffManagementParser.tariffManagementParser==null) {
				TariffManagementParser.tariffManagementParser = new TariffManagementParser(new StringReader(""));
			}else {
				TariffManagementParser.ReInit(System.in);
			}
		
			// The line to parse replaces any earlier input before Start runs.
			TariffManagementParser.ReInit(new StringReader(line));		
			
			try {
				TariffManagementParser.Start();
				v = TariffManagementParser.getIntervalList();
			} 
			catch(ParseException pe) {
				// Logs the parser's own error detail when one is available; the method then
				// returns null.
				ParserError pError = TariffManagementParser.getError();
				if (pError != null) {
					DebugOutput.print(pError.toString());
				}
			}	

			return v;
		}
	 
	 /**
	  * Looks up the text in the "un.asybrk" message set by using it as the key.
	  */
	 private static String lng(String property) {
			return IntlObj.createMessage("un.asybrk", property);
		}
	 
	 
	 /**
	  * Opens the finder for a linked field: when none is attached, it fires a
	  * PrepareAttachedFinderEvent, and otherwise it starts the attached finder with the field's
	  * key info.
	  */
	 public void executeFinder(DataField d){
		 VisualPage vp=vd.getSelectedForm().getSelectedPage();
	    	// Does nothing when the selected form has no selected page.
	    	if(vp==null) return;
			if(d.isLinkedField()){
				
				if(d.getAttachedFinder()==null){
					ElfSystem.saveFocusedFieldInData();
					d.fire(new PrepareAttachedFinderEvent(d,null,d.getDocument(),null));
				}else{
					LinkedFieldKeyInfo keyInfo=new LinkedFieldKeyInfo(d);
					VisualBinderManager.startAttachedFinder(vd,keyInfo);
				}
			}
	 }
	
	 // true when both the previous and the requested procedure map to activity 07
	 public boolean check(ArefHTCompatible verifier, String extPrc) {
			// An empty or null code gives false; "".equals(null) is false, so the null test that
			// follows still catches null.
			if("".equals(extPrc) || extPrc==null) return false;
			String x="";
			// Only 4-character codes are examined. For "4007", "07" is looked up in UN_CPP_TAB and
			// "40" in UN_CPR_TAB, and the method returns true only when both ACT_COD values are
			// "07".
			if(extPrc.length()==4){
				x=extPrc.substring(2, 4);
				String cppTab ="UN_CPP_TAB";
				String cprTab ="UN_CPR_TAB";
				String prvAct ="";
				String reqAct="";
				
				// This local iterator shadows the field it1, so the UN_CP3_TAB iterator held by
				// apply is not affected.
				Iterator<?> it1 = verifier.find(cppTab, (Date) sad.ds("PTY").de("WDE").getContent(), "ACT_COD","CPP_COD",x );
							
				if (it1.hasNext()) {
					String actCod= (String) it1.next();
					if(actCod!=null) {
						prvAct=actCod;
					}
				}
				if(it1 !=null) verifier.closeIterator(it1);
				
				
				x=extPrc.substring(0, 2);
				it1 = verifier.find(cprTab, (Date) sad.ds("PTY").de("WDE").getContent(), "ACT_COD","CPR_COD",x );
				
				if (it1.hasNext()) {
					String actCod= (String) it1.next();
					if(actCod!=null) {
						reqAct=actCod;
					}
				}
				
				if(it1 !=null) verifier.closeIterator(it1);
				// A missing row leaves that activity empty, which makes the result false.
				if("07".equals(prvAct) && "07".equals(reqAct)) return true;
				
			}
			return false;
			
		}
		
		/**
		 * Returns the agreements that have a UN_AGR_CMP row for the pair of agreement code and
		 * company code, keeping their order. For example, [A1, A2] with only A2 linked gives [A2],
		 * and a blank company code gives an empty list.
		 */
		private ArrayList<String> isValidCmp(ArefHTCompatible verifier, String cmpCode, ArrayList<String> agrCode){
			ArrayList<String> cmpAgrCodes = new ArrayList<String>();
			for(int i=0; i < agrCode.size(); i++){ 
				if (cmpCode!=null && agrCode!=null && cmpCode.trim().length()>0 && agrCode.size()>0) {
					Iterator<String> it = verifier.find("UN_AGR_CMP", (Date) sad.ds("PTY").de("WDE").getContent(), "CMP_COD", new String[]{"AGR_COD","CMP_COD"}, new String[]{agrCode.get(i),cmpCode});
					if(it.hasNext()){
						cmpAgrCodes.add(agrCode.get(i));
					}
					if(it!=null)  verifier.closeIterator(it);
				}
			}
			return cmpAgrCodes;
		}
		
		/**
		 * Wraps an Enumeration as an ordered, sequential stream that pulls each element from the
		 * enumeration only when the stream asks for it.
		 */
		private <T> Stream<T> enumerationAsStream(Enumeration<T> e) {
		    return StreamSupport.stream(
		    		Spliterators.spliteratorUnknownSize(
		            new Iterator<T>() {
		                public T next() {
		                    return e.nextElement();
		                }
		                public boolean hasNext() {
		                    return e.hasMoreElements();
		                }
		            },
		            Spliterator.ORDERED), false);
		}
		
		/**
		 * The pattern is used as a regular expression, and each match is replaced by "..".
		 */
		private String convertString(String chIn, String pattern) {
			return chIn.replaceAll(pattern, "..");
		}
	
}
