/*
 * Clears the previous consignee of a declaration unless a warehouse transfer justifies keeping it.
 * The field is cleared at once when previous write-off is not enabled. Otherwise each considered
 * item's extended procedure is checked on the server, and the field is kept only if one item
 * reports both flags true.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;

import un.broker.asysad.DS_Itm;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_asysad;
import un.broker.asysad.client.VP_Gsg;
import un.broker.asysad.sadUtil;
import un.broker.sharedUtils.BrokerSharedUtil;
import un.globalConfig.util.GlobalConfigUtilities;
import un.kernel.core.Rule;

public class R_PreviousConsigneField extends Rule {

    VD_asysad vd;
    public R_PreviousConsigneField(VD_asysad vd) {
        this.vd = vd;
    }

    protected void apply(KernelEvent e) {
        D_asysad sad = (D_asysad)e.getSource();

        VF_asysad vf = (VF_asysad)vd.getForm(lng("S.A.D."));
        VP_Gsg vp = (VP_Gsg)vf.getVisualPageAt(0);

        if (!BrokerSharedUtil.isWriteOffPreviousEnabled(sad)){ //be sure that the previous consignee is empty
            sad.ds("LNK").ds("PRV").de("OWN").tryToSetOriginalContentNull();
            return;
        }
        KNumberedSubDataSet sds_itm = (KNumberedSubDataSet)sad.ds("ITM");
        boolean whsTransfert = false;

        // With the three-items-per-page setting at Y in any case, only items whose config fields
        // are checked count; otherwise every item counts.
        boolean is3ItemsPage = "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
        for (int i=0;i<sds_itm.countDocuments();i++){
            // Items are numbered from 1, so index i maps to at(i+1): three items are at(1) to
            // at(3).
            KNumberedSubDocument itm = sds_itm.at(i+1);
            if (!is3ItemsPage || ( (DS_Itm)itm ).areConfigFieldsChecked()){
                String extPrc = itm.ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");

                Object rtn[] = sadUtil.isWhsActCodeServer( extPrc, sad);
                // Both returned flags must be true, and the first item that meets this ends the
                // search.
                if (((Boolean) rtn[0]).booleanValue() == true && ((Boolean) rtn[1]).booleanValue() == true){
                    whsTransfert = true;
                    break;
                }
            }

        }
        if (!whsTransfert){
            sad.ds("LNK").ds("PRV").de("OWN").tryToSetOriginalContentNull();
        }
    }

    private static String lng(String property){
        return IntlObj.createMessage("un.asybrk",property);
    }

}
