/*
 * On import-flow declarations, when Client.useAsyvalDataBase is "yes", groups items by tariff
 * specification key and asks the server, through middle event 8681, about each distinct key.
 * Several named operations, such as clearing, release orders and cancel, skip the check. The key
 * is "NB1/NB2/NB5/CTY"; a map keeps the item ranks for each key, and a list keeps the distinct
 * keys in first-seen order to send with the export country code. The reply map, keyed the same
 * way, gives per key a mandatory flag, a not-found flag, selectivity, margin and description,
 * applied to every item of that key: errors for the first two, otherwise SEL, MRG and DS3 are
 * filled, with DS3 locked when a description arrives.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.i18n.IntlObj;
import so.kernel.Util;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;

import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_ChkAllTsc extends Rule
{

public void apply(KernelEvent e)
{
        D_asysad doc = (D_asysad)e.getSource();
        if ((doc != null) && (sadUtil.getSADFlow(doc) == 1)) {

                String activateTsc = GlobalConfigUtilities.getProperty("Client.useAsyvalDataBase");
                // The property must be absent, "yes", "no" or "false"; only "yes" enables the
                // check below.
                Util._assert(((activateTsc == null) || (activateTsc.equalsIgnoreCase("yes")) ||
                 (activateTsc.equalsIgnoreCase("no"))) || (activateTsc.equalsIgnoreCase("false")),
                 "The value of the property Client.useAsyvalDataBase is incorrect "); //$NON-NLS-1$

                //not activated by default, "yes" must be set in the cfg file
                if ((activateTsc == null) || !(activateTsc.equalsIgnoreCase("yes")))
                        return;

                // Operation names for which the check does not run.
                if (("Release Order (selectivity)".equals(doc.getOperationClassName())) ||
                    ("Print Release Order".equals(doc.getOperationClassName())) ||
                    ("Clear".equals(doc.getOperationClassName())) ||
                    ("Clear declaration".equals(doc.getOperationClassName())) ||
                    ("Re-route to query".equals(doc.getOperationClassName())) ||
                    ("Manual Examiner Assignment".equals(doc.getOperationClassName())) ||
                    ("Cancel".equals(doc.getOperationClassName()))  || ("Control Results".equals(doc.getOperationClassName())) 
                    )
                        return;
                
                KNumberedSubDataSet itm_sds = (KNumberedSubDataSet) doc.ds("ITM");
                // The destination built from item 1 is used only by the server error message when
                // the call fails.
                KNumberedSubDocument itm = itm_sds.at(1);
                MessageDestination md = getList(new MessageDestination[] {
                        itm.ds("TAR").ds("HSC").de("NB5"),
                        itm.ds("TAR").ds("HSC").de("NB2"),
                        itm.ds("TAR").ds("HSC").de("NB1"),
                        itm.ds("GDS").ds("ORG").de("CTY"),
                        doc.ds("GEN").ds("CTY").ds("EPT").de("COD")});

                ArrayList<Integer> itmRnkList = null;
                HashMap<String, ArrayList<Integer>> tscMap = new HashMap<String, ArrayList<Integer>>();
                ArrayList<String> tscToSendList = new ArrayList<String>();
                String key = null;
                // Items with an empty NB1, NB2 or origin country are not grouped and receive no
                // result. NB5 may be empty: NB1 "1234", NB2 "56", NB5 "" and country "XX" give
                // "1234/56//XX".
                for(int i=0; i < itm_sds.countDocuments(); i++) {
                    itm = itm_sds.at(i+1);
                    if(!"".equals(itm.ds("TAR").ds("HSC").de("NB1").getString("")) 
                            && ! "".equals(itm.ds("TAR").ds("HSC").de("NB2").getString(""))
                                        && ! "".equals(itm.ds("GDS").ds("ORG").de("CTY").getString(""))) {
                    key = itm.ds("TAR").ds("HSC").de("NB1").getString("") + "/" +
                    itm.ds("TAR").ds("HSC").de("NB2").getString("") + "/" +
                    itm.ds("TAR").ds("HSC").de("NB5").getString("") + "/" +
                    itm.ds("GDS").ds("ORG").de("CTY").getString(""); 
                
                    // Items sharing a key send it once, and the rank list lets one result apply to
                    // each of them, e.g. items 2 and 5 with the same key give one entry mapping to
                    // [2, 5].
                    if(tscMap.containsKey(key)) {
                        itmRnkList = tscMap.get(key);
                        // The item's RNK is used later as its position in itm_sds.
                        itmRnkList.add(itm.ds("keys").de("RNK").getInt(0));
                    } else {
                        itmRnkList = new ArrayList<Integer>();
                        itmRnkList.add(itm.ds("keys").de("RNK").getInt(0));
                        tscMap.put(key, itmRnkList);
                        tscToSendList.add(key);
                    }
                }
                }
                
                DataSet source  = new DataSet();
                source.add("TSC");
                source.add("EPT");
               
                // TSC carries the list of distinct keys in first-seen order.
                source.de("TSC").tryToSetContent(tscToSendList);
                source.de("EPT").tryToSetContent(doc.ds("GEN").ds("CTY").ds("EPT").de("COD").getContent());
               
                // The event goes through the document of the last item read, which belongs to this
                // declaration.
                TransactionEvent te = itm.getDocument().applyMiddleEvent(8681, source);
        
                if(te.getException() == null && te.getResult() != null) {
                    DataSet res  = te.getResult();
                    if(res!= null && res.de("TSC")!=null && res.de("TSC").getContent()!=null) {
                        HashMap<String, Object>  tscResult = (HashMap<String, Object>)res.de("TSC").getContent();
                        Map.Entry<String, Object> me;
                        for (Iterator<?> i = tscResult.entrySet().iterator(); i.hasNext();) {
                               me = (Map.Entry<String, Object>) i.next();
                                key = me.getKey();
                                // Each value holds, in fixed positions, 0 mandatory, 1 not found,
                                // 2 selectivity, 3 margin and 4 description.
                                Object[] values = (Object[]) me.getValue();
                                boolean mandatory = ((Boolean)values[0]).booleanValue();
                                boolean notFound = ((Boolean)values[1]).booleanValue();
                                Object selectivity = values[2];
                                Object marge = values[3];
                                Object desc = values[4];
                                itmRnkList = tscMap.get(key);
                                for(int j=0 ; j < itmRnkList.size() ; j++) {
                                    itm = itm_sds.at(itmRnkList.get(j).intValue());
                                    // The destination is rebuilt per item so each error points at
                                    // that item's own fields.
                                    md = getList(new MessageDestination[] {
                                            itm.ds("TAR").ds("HSC").de("NB5"),
                                            itm.ds("TAR").ds("HSC").de("NB2"),
                                            itm.ds("TAR").ds("HSC").de("NB1"),
                                            itm.ds("GDS").ds("ORG").de("CTY"),
                                            doc.ds("GEN").ds("CTY").ds("EPT").de("COD")});
                                    // Mandatory takes precedence over not-found; both leave DS3
                                    // enabled for manual input.
                                    if(mandatory) {
                                            setError(md, lng("Tariff specification code, input required"),
                                                            md, KernelEventConstants.DATA_VERIFY);
                                            itm.ds("GDS").de("DS3").setEnabled (true);
                                    } else {
                                        if(notFound) {
                                                setError(md, lng("Tariff specification code incorrect"),
                                                                md, KernelEventConstants.DATA_VERIFY);    
                                                itm.ds("GDS").de("DS3").setEnabled (true);
                                        } else {
                                                    itm.ds("TAR").ds("HSC").ds("TSC").de("SEL").
                                                    tryToSetContent(selectivity);
                                            itm.ds("TAR").ds("HSC").ds("TSC").de("MRG").
                                            tryToSetContent(marge);
                                                    // Only a non-empty description replaces DS3 and
                                                    // locks it; otherwise DS3 keeps its current content
                                                    // and state.
                                                    if (desc!=null && ! ((String)desc).equals("")) {
                                                         itm.ds("GDS").de("DS3").tryToSetContent(desc) ;
                                                         itm.ds("GDS").de("DS3").setEnabled (false);
                                                    }
                                        }
                                    }
                                }
                            }
                        }
                 } else {
                        // An exception or a null result gives one error on item 1's fields and the
                        // export country.
                        setError(md, lng("System error: Server exception in rule R_ChkTsc"),
                                                             md, KernelEventConstants.DATA_VERIFY);
                 }
        }
}

/**
 * Resolves the text through the "un.asybrk" message bundle.
 */
private static String lng(String property)
{
        return IntlObj.createMessage("un.asybrk", property);
}

}

// EOF
