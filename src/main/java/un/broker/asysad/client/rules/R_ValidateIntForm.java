/*
 * Decides, when the INT form is validated, whether the list of previous documents may stay or must
 * be cleared. It reads the declarant code from DEC. If WritingOffConfig excludes that declarant,
 * it fires event 2053 at once. Otherwise it scans the items for one whose previous procedure is
 * listed for previous-document or ATT handling; if one is found the rule stops there, firing 2053
 * only when that item's transport link is STP and the declarant uses STP. If none is found and INT
 * holds entries, the user must confirm before deletePrvDocs empties INT and 2053 is fired; a
 * cancel consumes the event.
 */
package un.broker.asysad.client.rules;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.sharedUtils.WritingOffConfig;

/* TRANSLATOR so.ant.Messages:extract */

/**
 * Rule validating the INT form of the SAD.
 * Basically, check if a document has to be added to the previous document part. 
 */
public class R_ValidateIntForm extends Rule {
  public void apply(KernelEvent e) {
    //Retrieve root
    final DataField d = e.getDataField();
    final D_asysad sad = (D_asysad) d.getDocument();
    
    //Check if the current declarant is out of the write-off process.
    String decCode = 
        sad.ds("DEC").de("COD").getString("");
    
    if(WritingOffConfig.getInstance().isInExcludedDeclarants(decCode)){
      sad.fire(new KernelEvent(2053));
    }else{
      final KNumberedSubDataSet itm_sds =
        (KNumberedSubDataSet) sad.ds("ITM");
      
      boolean visible = false;
      boolean stp     = false;
      boolean bContinue = true;
      
      /* 
       * Check if at least one item is cleared by using a previous 
       * document. 
       */
      for(int i = 0; i < itm_sds.countDocuments() && bContinue; i++){
        // Numbered sub-documents are addressed from 1, hence i+1 for the zero-based loop index.
        KNumberedSubDocument itm = itm_sds.at(i+1);
        String procExt = 
          itm.ds("normal").ds("TAR")
             .ds("PRC").de("EXT").getString("");
        
        //Get the previous procedure from the write-off configuration
        String procPrv = WritingOffConfig.getPreviousProcedure(procExt);
        
        // An item whose previous procedure is not valid is skipped and cannot make the list
        // visible.
        if(WritingOffConfig.isValidProc(procPrv)) {
          WritingOffConfig config = WritingOffConfig.getInstance();
          
          if (config.isInListPrvDocOut(procPrv) ||
              config.isInListATTOut(procPrv)) {
            visible   = true;
            bContinue = false;
          }
          
          if(visible){
            String tpt = 
              itm.ds("normal").ds("LNK")
                 .de("TPT").getString("");
            
            if( "STP".equals(tpt) && config.isInDeclarantsUsedSTP(decCode) ){
              stp = true;
            }
          }
        }
      }
      
      if(stp){
        sad.fire(new KernelEvent(2053));
        return;
      }else if(visible){
        return;
      }
      
      final KNumberedSubDataSet prvDocWO = (KNumberedSubDataSet) sad.ds("INT");

      // With no INT entries nothing is asked and the event passes on untouched, with no 2053
      // fired.
      if(prvDocWO != null && prvDocWO.countDocuments() != 0){
        final String message = lng("Are you sure to update this field, previous documents will be removed from the list");
        final int answer =
          KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(), message,
                                        lng("Confirmation"), JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null);
        if(answer == JOptionPane.OK_OPTION){
          deletePrvDocs(sad);
          sad.fire(new KernelEvent(2053));
        }else{
          // Cancel consumes the event, so the INT entries stay and 2053 is not fired.
          e.consume();
        }
      }
    }
  }

  //This method delete previous documents object;
  private void deletePrvDocs(D_asysad doc){
    final KNumberedSubDataSet prvDocWO =
      (KNumberedSubDataSet) doc.ds("INT");

    int nbrPrvDocs = prvDocWO.countDocuments();

    // The count is read once before the loop, and entry 1 is deleted that many times; e.g. 3
    // entries give three deletions of entry 1.
    for(int i = 0; i < nbrPrvDocs; i++){
      prvDocWO.deleteDocument(1);
    }
  }

  /**
   * Looks the text up in the un.asybrk message bundle through IntlObj.
   */
  public static String lng(String property){
    return IntlObj.createMessage("un.asybrk",property);
  }

}
