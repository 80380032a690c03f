/*
 * Requires every row of every scan-document page to have a value in its first column, unless the
 * global configuration switches to a detached scan page. Page index ind is matched to item ind +
 * 1, so a blank row on the third tab puts the input-required error on FLP1 of item 3.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.filelist.KFileList;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_ScanDoc;
import un.broker.asysad.client.VP_ScanDoc;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ChkScanDoc extends Rule{

	private transient VD_asysad vd;

	private transient D_asysad doc = null;
	
	public R_ChkScanDoc(D_asysad doc,VD_asysad vd) {
		this.doc = doc;
		this.vd = vd;
	}

	public void apply(KernelEvent e) {
		if ("Y".equals(GlobalConfigUtilities.getProperty("Client.un.asybrk.usesOfDetachedScanPage"))) {
			return;
		}

		VF_ScanDoc vf=null;
		
		// A lookup failure is treated the same as having no scan form, and the rule then does
		// nothing.
		try{
		vf=(VF_ScanDoc)vd.getForm(lng("Scan. Doc."));
		}catch(Exception ex){
			
		}
		
      if(vf==null) return;
        int count=vf.countPagesAtTabbedPane();
        
		for(int ind=0;ind<count;ind++){
            boolean isOk=true;
            VP_ScanDoc vp=(VP_ScanDoc)vf.getPageAtTabbedPane(ind);
            KFileList list= vp.getScanDocMedia();
            for(int i=0;i< list.getModel().getRowCount();i++ ){
            	Object value=list.getModel().getValue(i,0);
            	// One empty row is enough to flag the page, so the row scan stops there.
            	if(value==null || value.equals("")){
                   isOk=false;
                   break;	
            	} 
            }
            
            if(!isOk){
              D_asysad doc=(D_asysad)e.getDataSet();
              KNumberedSubDataSet itmSds = (KNumberedSubDataSet)doc.ds("ITM");
              setError(itmSds.at(ind+1).de("FLP1"), lng(
                  "Attached document code, input required"), e);
           }
        }
	}

	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
