/*
 * Reacts to a change of the container flag TPT.CTF. When it is "false", it clears the container
 * template fields and, after the user confirms, deletes every container line and hides the
 * Containers form. Any other value shows the Containers form, adding it to the view on first use,
 * and enables its container panel. The form is found by its localized title, so every lookup and
 * visibility change must use the same lng("Containers") text.
 */
package un.broker.asysad.client.rules;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_Ctn;
import un.broker.asysad.client.VP_Ctn;

public class R_CtnrClient extends Rule {
	
	/**
	 * View that holds the Containers form.
	 */
	VD_asysad vd;

	public R_CtnrClient(VD_asysad vd) {
		this.vd = vd;
	}
	
	public void apply (KernelEvent e) {
		
		DataField d = e.getDataField();		
		// Changes to a disabled field are ignored.
		if( !d.isEnabled() ) {
			return;
		}

		
		boolean isFormAdded = false;
		// A getForm failure is swallowed and counts as the form not being added.
		try {
			isFormAdded = vd.getForm( lng( "Containers" ) ) != null;
		}
		catch( Exception e1 ) {
		}		
		
		D_asysad sad = (D_asysad)d.getDocument();
		// Only the exact text "false", after trimming, removes containers; an empty value or any
		// other text takes the branch that shows the form.
		if( "false".equals( sad.ds("TPT").de("CTF").getString("").trim() ) ) {
			//deactivate form of containers
			
			KNumberedSubDataSet ctn_sds = (KNumberedSubDataSet) sad.ds("CTN");
			
			int tot_ctn = ctn_sds.countAll();
			
			if( tot_ctn > 0 ) {
				
				int answer = KOptionPane.showConfirmDialog( 
						DesktopMain.sharedInstance(),
						lng("All the containers filled previously will be erased with this operation. Do you really want to continue?"), 
						lng( "Confirmation" ), 
						JOptionPane.OK_CANCEL_OPTION, 
						JOptionPane.QUESTION_MESSAGE, null);
				
				// Only OK goes ahead. Any other answer, including closing the dialog, sets
				// the flag back to true and keeps the containers.
				if (answer != JOptionPane.OK_OPTION) {
					sad.ds("TPT").de("CTF").tryToSetContent(true);
				}
				else {
					sad.ds("TEM").ds("CTN").de("ITN").tryToSetContentNull();
					sad.ds("TEM").ds("CTN").de("IDT").tryToSetContentNull();
					sad.ds("TEM").ds("CTN").de("TYP").tryToSetContentNull();
					sad.ds("TEM").ds("CTN").setEnabled(false);										
					
					for( int i = tot_ctn; i > 0; i-- ) {
						ctn_sds.deleteDocument(i);
					}	
					
					if( isFormAdded == true ) {
						vd.setFormVisible(lng("Containers"), false);
					}
					
					sad.ds("TEM").ds("CTN").setEnabled(false);
				}
			}
			else {
				// With no containers there is nothing to confirm, so the template fields are
				// cleared at once; unlike the confirmed branch, the template segment is not
				// disabled here.
				sad.ds("TEM").ds("CTN").de("ITN").tryToSetContentNull();
				sad.ds("TEM").ds("CTN").de("IDT").tryToSetContentNull();
				sad.ds("TEM").ds("CTN").de("TYP").tryToSetContentNull();
				if( isFormAdded ) {
					vd.setFormVisible(lng("Containers"), false);
				}			
			}			
		}
		else {
			
			VF_Ctn vf_Ctn = null;
			if( isFormAdded ) {
				vd.setFormVisible(lng("Containers"), true);
				vf_Ctn = (VF_Ctn) vd.getForm( lng( "Containers" ) );
			}
			else { 
				// On first use a new Containers form is created and added before it is shown.
				vf_Ctn = new VF_Ctn();
				vd.addForm(vf_Ctn);
				vd.setFormVisible(lng("Containers"), true);		
			}
			
			if( vf_Ctn != null ) {
				// Page 0 of the form holds the containers panel that is enabled.
				VP_Ctn ctnVP = (VP_Ctn)vf_Ctn.getPage(0);
				ctnVP.enableContainersPanel(true);
			}			
		}
	}
	
	private static String lng(String property ) {
		return IntlObj.createMessage( "un.asybrk", property );
	}		
}
