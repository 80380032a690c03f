/*
 * Decides, for new declarations only, whether the signed-in user may use the chosen declaration
 * type and whether an examiner's name is needed. The user id is sent in server transaction 5376,
 * whose result gives a numeric SSAD permit and an owner declarant. Those two values, together with
 * whether the type is SD or one of the non-commercial types read from client configuration, choose
 * the outcome. A refusal puts the error on the declarant code field and ends the rule.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;


public class R_ChkSSADPermission extends Rule implements C_asysad {

	private transient D_asysad doc;

	public R_ChkSSADPermission(D_asysad doc) {
		super();
		this.doc = doc;
	}

	public void apply(KernelEvent e) {
		
		// The error target comes from the document given to the constructor, while the checks
		// below read the document that raised the event.
		DataField d = doc.ds("DEC").de("COD");

		D_asysad doc = (D_asysad) e.getSource();
		


		if (doc.getOperationClassName().equals("New")) {
			String baggage = Document.getClientProperty(".config.NonCommercial.BAGGAGE");
			String nonTrade = Document.getClientProperty(".config.NonCommercial.typSAD");

		    String sD = Document.getClientProperty(".config.NonCommercial.SD");
			
			DataSet user = new DataSet();
			user.tryToSetContent(DesktopMain.getUserId());

			
			boolean allowSsad = false;
			boolean bNonCommercial=baggage
				.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim())
				|| nonTrade
				.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim());

			boolean sd=sD.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim());
			String ssadpermit="";
			String owner ="";
			int permit = 0;
			TransactionEvent te = doc.applyMiddleEvent(5376,
					user);
			DataSet result = te.getResult();
			// permit stays 0 unless the parse succeeds, so an empty or non-numeric PERMIT_SSAD
			// counts as no permit. A failed lookup, or a result without these fields, refuses the
			// type.
			try{
			ssadpermit = result.de("PERMIT_SSAD").getString("").trim();
			owner = result.de("Owner declarant").getString("").trim();
				permit = Integer.parseInt(ssadpermit);
			}catch(NumberFormatException ex){
			}catch(Exception ex){
				setError(d,
					lng("System error: You are not authorized to use this type of declaration."),
					e);
				return;
			}
			// Without an owner, any type but SD is allowed, and SD needs permit 1. With an owner
			// and permit 1, SD is allowed and so is any type that is not non-commercial. With an
			// owner and any other permit, only non-SD types pass. For example, owner set, permit 1
			// and the baggage type give a refusal.
			if ("".equals(owner))
			{
			   if(!sd)
			   {
				   allowSsad=true;	
			   }else
			   {
			   if(permit==1){
				   allowSsad=true;
				   }
				   else{
					allowSsad=false;
				   }	
			   }
			}else
			{ 
			 if (permit==1)
				{
					if(sd)
					{
						allowSsad = true;
						}
				   else if(!bNonCommercial)
					{
						allowSsad=true;
						}
				   else{
				  	  allowSsad=false;
				   }	
				} else {
					if(!sd)
					{
						allowSsad = true;
						}
				   else{
				  	  allowSsad=false;
				   }	
				}
				
			}
			if (!allowSsad) {
				setError(d,
					lng("System error: You are not authorized to use this type of declaration."),
					e);
				return;
			}
	
			// Only the non-trade type reaches this check; when its examiner field TRS.COF is
			// enabled and blank, the name is required.
			if (!baggage
					.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("")
							.trim())
					&& bNonCommercial
					&& "".equals(doc.ds("TRS").de("COF").getString("").trim())&& doc.ds("TRS").de("COF").isEnabled()
							) {
				setError(doc.ds("TRS").de("COF"),
						lng("Examiner's name is required."), e);
				return;
			}
		}
	}

	

	public static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
