/*
 * Checks warehouse data before a declaration is sent, for a fixed list of operations. It
 * classifies items by extended procedure code as leaving a warehouse, entering one, or both, which
 * makes a transfer. It then checks the previous warehouse and owner of a transfer, sends items and
 * declaration keys to server event 2056, and maps any returned error back onto item or header
 * fields. A failure sets a field error or shows a dialog, then consumes the event. Operations 281
 * and 297 show the dialog. For operations 276 and 259 the server year is first written into the
 * declaration reference.
 */
package un.broker.asysad.client.rules;

import java.util.Calendar;
import java.util.HashMap;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.broker.sharedUtils.ServerDate;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ChkWhsData extends Rule {

	/**
	 * Declaration under check; the rule reads it from this field, not from the event source.
	 */
	private D_asysad sad;

	private static String lng( String property ) {
		return IntlObj.createMessage( "un.asybrk", property );
	}

	public R_ChkWhsData( D_asysad sad ) {
		this.sad = sad;
	}
	
	@Override
	public void apply(KernelEvent e) {
		KNumberedSubDataSet sds_itm = (KNumberedSubDataSet) sad.ds("ITM");

		// The cast needs the rule to be fired only with prepare-to-send events.
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		int op = ev.getOperation().getID();

		// Any operation not listed passes with no check.
		if (
				op == 276 	|| 
				op == 273 	|| 
				op == 259 	|| 
				op == 297 	|| 
				op == 280 	|| 
				op == 281 	|| 
				op == 278 	|| 
				op == 324 	|| 
				op == 271
		) {								
			// For these operations the checks only apply to export declarations (flow 0)
			if (op == 276 || op == 273 || op == 271 ) {

				int flow = sadUtil.getSADFlow(sad);

				if (flow != 0) {
					return;
				}
			}

			if( op == 276 || op == 259 ) {
				
				// The reference year comes from the server date set up for this document and
				// event; only its year part is kept.
				ServerDate s_date = new ServerDate();
				s_date.initServerDate(sad,e);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(s_date);
				
				int curYear = cal.get(Calendar.YEAR);


				sad.ds("DEC").ds("REF").de("YER").tryToSetContent( curYear );
				sad.ds("DEC").ds("REF").de("YER").changeOriginalContent();

			}


			boolean whsTransfert = false;
			boolean whsOut = false;
			boolean whsIn = false;
			// When items are laid out three per page, items whose configuration fields are not
			// checked are left out of the classification.
			boolean is3ItemsPage = "Y".equalsIgnoreCase( GlobalConfigUtilities.getProperty( ".AW.DecStd.3ItemsPerPage") );
			for (int i = 0; i < sds_itm.countDocuments(); i++) {
				KNumberedSubDocument itm = sds_itm.at(i + 1);
				if( is3ItemsPage && !((DS_Itm) itm).areConfigFieldsChecked() ) {
					continue;
				}
				String extPrc = itm.ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");
				// whsFlags[0] sets the warehouse-exit flag and whsFlags[1] the entry flag; an item
				// with both makes the declaration a transfer. Flags accumulate over items, so one
				// matching item is enough.
				Object[] whsFlags = sadUtil.isWhsActCodeServer(extPrc, sad);
				if ((Boolean) whsFlags[0] && (Boolean) whsFlags[1]) {
					whsTransfert = true;
				}
				if ((Boolean) whsFlags[0]) {
					whsOut = true;
				}
				if ((Boolean) whsFlags[1]) {
					whsIn = true;
				}
			}
			// Nothing to check unless goods leave a warehouse or the declaration is a post entry
			boolean postEntry = !sad.ds("IDE").ds("AST").de("NBR").getString("").equals("");
			if (!whsOut && !postEntry ) {
				return;
			}
			// Operations 281 and 297 report each failure below with a dialog.
			boolean directAsst = false;
			if( op == 281 || op == 297 ) {
				directAsst = true;
			}

			String prvWhs = "";
			if (whsTransfert) {
				// The previous warehouse is read from item 1 only and stands for the whole
				// transfer.
				prvWhs = sds_itm.at(1).ds("normal").ds("LNK").ds("PRV").de("WHS").getString("");
			}
			String whsCode = sad.ds("WHS").de("COD").getString("");
			if (whsTransfert) {
				String previousOwner = sad.ds("LNK").ds("PRV").de("OWN").getString("").trim();
				// A missing previous warehouse, or one equal to the destination, always fails for
				// operations 281 and 297. Otherwise it fails only when no previous owner is given,
				// and the owner check below then applies.
				if ("".equals(prvWhs)) {
					if( directAsst ) {
						
						printDirectError();
						
						e.consume();
						return;								
					}
					
					if( previousOwner.equals("") ) {
						setError(sds_itm.at(1).ds("normal").ds("LNK").ds("PRV").de("WHS"),lng("Previous warehouse is mandatory during warehouse transfer"),KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
						e.consume();
						return;						
					}
					
				}
				if (whsCode.equals(prvWhs)) {
					if( directAsst ) {
						
						printDirectError();
						
						e.consume();
						return;								
					}
					
					if( previousOwner.equals("") ) {
						setError(sds_itm.at(1).ds("normal").ds("LNK").ds("PRV").de("WHS"),lng("Previous warehouse and destination warehouse must be different"),KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
						e.consume();
						return;						
					}
				}
				//Transfer of goods between Consignee, keyword -> WHS transfer because a Consignee is indicated								
				
				int sadFlow = sadUtil.getSADFlow(sad);
				
				DataField df = null;
				
				String currentOwner = "";
				if( sadFlow == 1 ) {
					currentOwner = sad.ds("CMP").ds("CON").de("COD").getString("").trim(); 
					df = sad.ds("CMP").ds("CON").de("COD");
				}
				else {
					currentOwner = sad.ds("CMP").ds("EXP").de("COD").getString("").trim();
					df = sad.ds("CMP").ds("EXP").de("COD");					
				}
							
				// Owners must differ: with previous owner C1 and consignee C1 on flow 1, the send
				// is stopped. An empty previous owner skips this check.
				if (!previousOwner.equals("") && currentOwner.equals(previousOwner)) {																
					setError( df, lng("Previous Consignee and destination Consignee must be different"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY );
					e.consume();
					return;	
				}	

			}
			
			

			
			// Items are gathered twice, with the third argument true and then false, and packed in
			// that order into the two-element array sent as WHS_LIST.
			HashMap itemsIn = sadUtil.getItems(sds_itm, sad, true,whsTransfert);
			HashMap itemsOut = sadUtil.getItems(sds_itm, sad, false,whsTransfert);
			Object[] items = new Object[2];
			items[0] = itemsIn;
			items[1] = itemsOut;
			String fld_cod = sad.ds("IDE").ds("TYP").de("SAD").getString("");
			String fld_gpc = sad.ds("IDE").ds("TYP").de("PRC").getString("");
			DataSet criteria = new DataSet();
			criteria.add("WHS_LIST").tryToSetContent(items);
			// PST tells the server whether the declaration is a post entry, "1" for yes and "0"
			// otherwise.
			criteria.add("PST").tryToSetContent(postEntry ? "1" : "0");
			criteria.seg("IDE").seg("TYP").add("SAD").tryToSetContent(fld_cod);
			criteria.ds("IDE").ds("TYP").add("PRC").tryToSetContent(fld_gpc);
			criteria.ds("IDE").seg("PST").add("DAT");
			criteria.ds("IDE").seg("AST").add("DAT").tryToSetContent(sad.ds("IDE").ds("AST").de("DAT").getContent());
			criteria.seg("CMP").seg("CON").add("COD").tryToSetContent(sad.ds("CMP").ds("CON").de("COD").getString(""));
			criteria.ds("CMP").seg("EXP").add("COD").tryToSetContent(sad.ds("CMP").ds("EXP").de("COD").getString(""));
			criteria.seg("DEC").seg("REF").add("NBR").tryToSetContent(sad.ds("DEC").ds("REF").de("NBR").getString(""));
			// Year, registration number and registration date are copied as whole fields, while
			// the other keys are sent as strings.
			criteria.ds("DEC").ds("REF").add("YER").copyFrom(sad.ds("DEC").ds("REF").de("YER"));
			criteria.ds("IDE").seg("CUO").add("COD").tryToSetContent(sad.ds("IDE").ds("CUO").de("COD").getString(""));
			criteria.ds("DEC").add("COD").tryToSetContent(sad.ds("DEC").de("COD").getString(""));
			criteria.ds("IDE").seg("REG").add("SER").tryToSetContent(sad.ds("IDE").ds("REG").de("SER").getString(""));
			criteria.ds("IDE").ds("REG").add("NBR").copyFrom( sad.ds("IDE").ds("REG").de("NBR") );
			criteria.ds("IDE").ds("REG").add("DAT").copyFrom( sad.ds("IDE").ds("REG").de("DAT") );

			//** Apply the server event
			TransactionEvent te = sad.applyMiddleEvent(2056, criteria);
			DataSet whsError = te.getResult();
			
			// A null result counts as a failed check, not as a pass.
			if (whsError == null) {
				if( directAsst ) {
					
					printDirectError();
					
					e.consume();
					return;								
				}
				
				setError(sad.ds("WHS").de("COD"), lng("Error during warehouse checks"), KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);										
				e.consume();										
				return;
			}
			
			DataField cmp = null;
			
			// The same flow rule as for transfers picks the consignee or exporter code that is
			// marked together with each item error.
			int sadFlow = sadUtil.getSADFlow(sad);
			
			if( sadFlow == 1 ) {
				cmp = sad.ds("CMP").ds("CON").de("COD");
			}
			else {
				cmp = sad.ds("CMP").ds("EXP").de("COD");
			}			
			
			// error[0] indexes C_asysad.WHS_ERROR, with -1 meaning no error; error[1] may name a
			// product that locates the items at fault.
			Object[] error = (Object[]) (whsError.de("ERR").getContent());

			boolean errorSet = false;
			// With -1 the rule ends and the send goes ahead.
			if (((Integer) error[0]).intValue() != -1) {
				KNumberedSubDocument itm = null;
				String errMessage = lng(C_asysad.WHS_ERROR[((Integer) error[0]).intValue()]);
				System.out.println("ERR " + errMessage);
				// An empty or null product means the error concerns the declaration as a whole.
				boolean item = (error[1] != null &&  !"".equals(error[1]));
				// The error refers to a product: find the items concerned
				if (item) {
					errMessage = errMessage + " " + (String) error[1];
					for (int i = 0; i < sds_itm.countDocuments(); i++) {
						itm = sds_itm.at(i + 1);
						// The item's product is NB1 followed by NB2, compared as text with
						// error[1].
						String itemProduct = itm.ds("normal").ds("TAR").ds("HSC").de("NB1").getString("") 
								+ (itm.ds("normal").ds("TAR").ds("HSC").de("NB2").getString(""));

						boolean supUnit = false;
						// If the first supplementary-unit line has a code, the quantity error goes
						// on its QTY field; otherwise it goes on the net weight.
						KNumberedSubDataSet sds_usp_dec = (KNumberedSubDataSet)itm.ds("TAR").ds("SUP");							
						KNumberedSubDocument itm_sds_usp_dec = sds_usp_dec.at(1);
						if( itm_sds_usp_dec != null ) {
							if( itm_sds_usp_dec.de("COD") != null && !"".equals(itm_sds_usp_dec.de("COD").getString("")) ) {
								supUnit = true;
							}
						}

						String product = "";
						// Previous document reference: the tariff code is the second '&'-separated part
						String[] value = itm.ds("LNK").ds("PRV").de("DOC").getString("").trim().split("&");
						// Only a three-part reference is parsed. Part 1 needs at least 8
						// characters, and 10 or 11 when NP is not "0". With NP "2", "12345678AB"
						// gives "12345678AB"; with NP "0", only "12345678" is kept. A shorter part 1
						// gives no product.
						if( value != null && value.length == 3 ) {
							try {
								String hs6_cod = value[1].trim().substring(0,6);
								String tar_pr1 = value[1].trim().substring(6,8);
								String np = GlobalConfigUtilities.getProperty("Client.tar.config.NP");
								String tar_pr2 = "";
								if( !"0".equals(np)  )  {
									tar_pr2 = "2".equals(np) ? value[1].trim().substring(8,10) : value[1].trim().substring(8,11);
								}
								
								product = hs6_cod+tar_pr1+tar_pr2;
							} catch (StringIndexOutOfBoundsException ex) {
								product = "";
							}
						}
						//Check item due to quantity unit 
						if (itemProduct.equals(error[1])) {
							
							// The error is attached through getList to three fields: quantity or
							// net weight, origin country, and the consignee or exporter code.
							MessageDestination md = getList(
									new MessageDestination[]{
											supUnit ? itm_sds_usp_dec.de("QTY") :
												itm.ds("VIT").ds("WGT").de("NET"),
												itm.ds("GDS").ds("ORG").de("CTY"), 
												cmp
									}								
							);								

							setError(md, errMessage, KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
							errorSet = true;
							
						}
						//Check item due to previous document product
						if (product.equals(error[1])) {
														
							MessageDestination md = getList(
									new MessageDestination[]{
											itm.ds("LNK").ds("PRV").de("DOC"),
											itm.ds("GDS").ds("ORG").de("CTY"), 
											cmp
									}								
							);															
							setError(md, errMessage, KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
							errorSet = true;
						}
					}
					
					// For operations 281 and 297 the dialog follows any item errors already set.
					if( directAsst ) {
						
						printDirectError();
						
						e.consume();
						return;								
					}
					
					//If the error has not been set previously, it is as the whs code
					if( !errorSet ) {
						setError(sad.ds("WHS").de("COD"), errMessage,KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);											
					}												
					e.consume();
					// Open the error window
					sad.setErrorWindowVisible(true);										
					return;
				}
				else {
					// An error without a product goes on the warehouse code.
					if( directAsst ) {
						
						printDirectError();
						
						e.consume();
						return;								
					}	
										
					setError(sad.ds("WHS").de("COD"), errMessage,KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);						
					e.consume();
					// Open the error window
					sad.setErrorWindowVisible(true);
					return;
				}
			}
		}
	}

	/**
	 * Shows the dialog for operations 281 and 297 on the desktop frame; the caller consumes the
	 * event.
	 */
	private void printDirectError() {
		
		KOptionPane.showMessageDialog( 
				DesktopMain.sharedInstance(),	
                lng( "Impossible to assess this declaration!" ) 
                        + "\n" + lng("Please retrieve this declaration and check it.")
		);			
	}

	
}
