/*
 * Sets up a new non-commercial declaration. When the operation is New and the declaration type
 * matches one of the configured non-commercial types, it toggles operation event 5378, fills in
 * the declaration code and the national invoice currency, and raises an error when the declaration
 * code differs from the configured one. The type values and the declaration code come from client
 * properties, and the currency comes from the global configuration.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.VisualForm;
import so.kernel.core.DataField;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.events.client.GUIFormGainFocusEvent;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_NonCommercialConfig extends Rule implements C_asysad{

	private transient D_asysad doc;
	private transient VD_asysad vd;

	public R_NonCommercialConfig (D_asysad doc, VD_asysad visDoc){
		this.doc = doc;
		vd = visDoc;
	}

	public void apply(KernelEvent e){
		// Only the New operation is handled; any other operation leaves the document untouched.
		if (doc.getOperationClassName().equals("New")){
			DataField d = e.getDataField();
			if (d == null) return;
			D_asysad sad = (D_asysad)d.getDocument();
			// Event 5378 starts disabled here and is re-enabled below only when a non-commercial
			// type gains focus on a VF_asysad form.
			sad.setEnabledOperationEvent (5378 , false);

			DataField typSad = doc.ds("IDE").ds("TYP").de("SAD");
			String baggage   = Document.getClientProperty(".config.NonCommercial.BAGGAGE");
			String nonTrade  = Document.getClientProperty(".config.NonCommercial.typSAD");
			String ncDec     = Document.getClientProperty(".config.NonCommercial.DEC");
			String sD        = Document.getClientProperty(".config.NonCommercial.SD");

			String natCUR  = GlobalConfigUtilities.getProperty("Client.AW.CurrencyCode");
			try{
				// The trimmed type is compared with three configured values, and a match with any
				// one of them applies the non-commercial setup. Any exception in this block is
				// caught below and discarded.
				if (baggage.equals     (doc.ds("IDE").ds("TYP").de("SAD").getString("").trim()) ||
						nonTrade.equals(doc.ds("IDE").ds("TYP").de("SAD").getString("").trim()) ||
						sD.equals      (doc.ds("IDE").ds("TYP").de("SAD").getString("").trim()))
				{
					if (e instanceof GUIFormGainFocusEvent){
						GUIFormGainFocusEvent ev = (GUIFormGainFocusEvent)e;
						sad = (D_asysad)ev.getSource();
						VisualForm vf = ev.getForm();
						if ( ( vf instanceof VF_asysad)){
							sad.setEnabledOperationEvent (5378, true);
						}
						else{
							sad.setEnabledOperationEvent (5378, false);
						}
					}
					else{
						sad.setEnabledOperationEvent (5378, false);
					}
					//send the DEC and the CurrencyCode to document
					if (isEmpty(doc.ds("DEC").de("COD").getContentString())){
						doc.ds("DEC").de("COD").tryToSetContent(ncDec.trim());
						doc.ds("DEC").changeOriginalContent();
					}
					// The invoice currency is overwritten every time, unlike the declaration code.
					doc.ds("VGS").ds("INV").ds("CUR").de("COD").tryToSetContent(natCUR.trim());
					doc.ds("VGS").ds("INV").ds("CUR").de("COD").changeOriginalContent();

					// Because a pre-existing declaration code is kept, a code other than the
					// configured one ends here with an error on the type field.
					if (!ncDec.equals(doc.ds("DEC").de("COD").getContentString())){
						setError( typSad, lng("System error: You are not authorised to create this type of declaration. R_NonCommercialConfig"), e);
					}
				}
			}catch(Exception e1){
				//nothing
			}
		}
	}

	/**
	 * Whitespace-only strings are not treated as empty, so " " returns false.
	 */
	public boolean isEmpty(String s){
		return s==null || s.length()==0;
	}

	private static String lng(String property){
		return IntlObj.createMessage("un.asybrk", property);
	}
}
