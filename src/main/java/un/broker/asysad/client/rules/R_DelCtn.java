/*
 * Deletes one container line named by the event source, an array of an item number (Integer) and a
 * container identifier (String). It scans the container lines for that item number and identifier
 * and deletes the match by its key rank.
 */
package un.broker.asysad.client.rules;

import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;

import un.broker.asysad.D_asysad;

public class R_DelCtn extends Rule {
	
	D_asysad doc;

    public R_DelCtn(D_asysad doc) {
        this.doc = doc;
    }
    
    @Override
    public void apply(KernelEvent e) {
     
    	Object[] lineRef = (Object[]) e.getSource();
    	  	
    	Integer itmNbr = (Integer) lineRef[0];
    	String ctnIdt = (String) lineRef[1];

    	int rnk = 0;
    	KNumberedSubDataSet ctn_sds = (KNumberedSubDataSet)doc.ds("CTN");   	
    	// The scan does not stop at a match, so if several lines match, the last one's rank is
    	// used.
    	for( int i = 0; i < ctn_sds.countDocuments(); i++ ) {
    		DataSet ctn_sds_i = ctn_sds.at(i+1).ds("normal");
    		int itmNbr_i = ctn_sds_i.ds("ITM").de("NBR").getInt(0);
    		String ctnIdt_i = ctn_sds_i.de("IDT").getString("");
    		if( itmNbr_i == itmNbr.intValue() && ctnIdt_i.equals(ctnIdt) ) {
    			rnk = ctn_sds.at(i+1).ds("keys").de("RNK").getInt(0);
    		}
    	}
    	ctn_sds.deleteDocument(rnk);
    }
}
