/*
 * Loads the user's access rights from the server when a declaration is created, retrieved or
 * received as a query response, and copies them into the USR segment. It then uses them to fill
 * and lock the declarant code, to fill the representative, and to warn when the declaration's
 * office is not one the user may work in. The later blocks read only the USR fields the first
 * block wrote, so the server fetch must run first.
 */
package un.broker.asysad.client.rules;

import java.util.HashSet;
import java.util.Set;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;

public class R_ChkUsrAccessRights extends Rule {

	public void apply (KernelEvent e) {
		D_asysad doc = (D_asysad) e.getSource();

		// Only these three operations fetch rights, and both later blocks need one of the same
		// operations, so for any other operation the rule changes nothing.
		if (doc.getOperationClassName().equals("New") || doc.getOperationClassName().equals("Retrieve") || doc.getOperationClassName().equals("Query response") ) {
			TransactionEvent te = doc.applyMiddleEvent( 3054, new DataSet() );
			DataSet result = te.getResult();
			// A null result ends the rule before any USR or DEC field is touched.
			if( result == null ) {
				return;
			}
			
			Set<String> declarants = new HashSet<>();
			String declarantProperty = result.de("Declarant broker").getString("").trim();
			// The declarants arrive as one comma-separated string, for example " A, ,B" gives the
			// set {A, B}: blank pieces are skipped and duplicates collapse in the set.
			String[] split = declarantProperty.split(",");
			for( String dec: split ) {
				dec = dec.trim();
				if( "".equals(dec )) {
					continue;
				}
				declarants.add(dec);
			}
			// The set itself is stored, not a string, because the second block reads the content
			// back as a Set.
			doc.ds("USR").de("DEC").tryToSetContent(declarants);
			doc.ds("USR").de("OWN").tryToSetContent(result.de("Owner declarant").getString("").trim());
			doc.ds("USR").de("NAM").tryToSetContent(result.de("Username").getString("").trim());
			
			// Customs offices the user is authorized for
			Set<String> offices = new HashSet<>();
			// Offices are parsed the same way as declarants.
			split = result.de("User authorized customs offices").getString("").trim().split(",");
			for( String office: split ) {
				office = office.trim();
				if( "".equals(office )) {
					continue;
				}
				offices.add(office);
			}					
			doc.ds("USR").de("CUO").tryToSetContent(offices);			
		}

		// Declarant defaults apply to new declarations, and to retrieved ones only when their
		// status is Stored.
		if (doc.getOperationClassName().equals("New") || ( doc.getDocumentStatus() != null && doc.getDocumentStatus().equals("Stored") && (doc.getOperationClassName().equals("Retrieve") || doc.getOperationClassName().equals("Query response") ) ) ) {

			Set<String> declarants = (Set<String>) doc.ds("USR").de("DEC").getContent();
			// With exactly one declarant the code is filled and locked; with none or several the
			// field stays editable so the user can choose.
			if (declarants != null && declarants.size() == 1) {
				doc.ds("DEC").de("COD").setString(declarants.iterator().next());
				doc.ds("DEC").de("COD").changeOriginalContent();
				doc.ds("DEC").de("COD").setEnabled(false);
			}
			else {
				doc.ds("DEC").de("COD").setEnabled(true);
			}
			
			// The username becomes the representative only on New and only when it is non-empty,
			// so a retrieved declaration keeps its representative.
			if (doc.getOperationClassName().equals("New") && !"".equals(doc.ds("USR").de("NAM").getString("")) ) {
				doc.ds("DEC").de("REP").tryToSetContent(doc.ds("USR").de("NAM").getContent());
				doc.ds("DEC").de("REP").changeOriginalContent();
			}
		}
		
		if( (doc.getOperationClassName().equals("Retrieve") || doc.getOperationClassName().equals("Query response") ) && !"".equals(doc.ds("USR").de("CUO").getString(""))) {

			Set<String> offices = (Set<String>) doc.ds("USR").de("CUO").getContent();
			String sadOffice = doc.ds("IDE").ds("CUO").de("COD").getString("").trim();
			// An empty office set means no restriction. Otherwise the office code must be in the
			// set, or a warning is shown; the event is not consumed.
			if (offices != null && !offices.isEmpty() && !offices.contains(sadOffice) ) {
				KOptionPane.showMessageDialog( DesktopMain.sharedInstance(),	
		                lng("Warning - You are not authorized to process declarations in this office ") + doc.ds("IDE").ds("CUO").de("COD").getString("").trim()		                
		        );
				return;
			}
			
		}
		
	}

	private static String lng(String property ) {
		return IntlObj.createMessage( "un.asybrk", property );
	}	
}
