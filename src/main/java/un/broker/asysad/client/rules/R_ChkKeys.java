/*
 * Checks that the declaration's office, year, number and declarant key does not already belong to
 * another declaration. It runs from a field event, only when that field is enabled, or from a
 * document event, and only for New, Retrieve and Query response operations on uncommitted
 * documents without status once office code and year are filled. For New, the year is first
 * replaced by the year of the server date. The key fields go to middle event 2039; a returned
 * instanceId that differs from the document's own marks a duplicate on all key fields, and a
 * PrepareDocumentToSendEvent is consumed so sending stops.
 */
package un.broker.asysad.client.rules;

import java.util.Calendar;

import so.i18n.IntlObj;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.MessageDestination;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;

import un.broker.asysad.D_asysad;
import un.broker.sharedUtils.ServerDate;

public class R_ChkKeys extends Rule {
public void apply(KernelEvent e)
{
        DataField d = e.getDataField();
        D_asysad doc = null;

        // A field event gives the document through its field; otherwise the event data is taken as
        // the declaration.
        if (d != null) {
                if(!d.isEnabled())
                        return;
                doc = (D_asysad) d.getDocument();
        }
        else
                doc = (D_asysad) e.getData();

        if (doc == null)
                return;
                
        if (!doc.getOperationClassName().equals("New") && !doc.getOperationClassName().equals("Retrieve")  &&
                !doc.getOperationClassName().equals("Query response"))
                return;
                
        if (doc.isDocumentCommited() || (doc.getDocumentStatus() != null))
                return;
                
        // Nothing is checked until office code and year both hold non-blank values.
        if (doc.ds("IDE").ds("CUO").de("COD").getString("").trim().equals("") ||
                doc.ds("DEC").ds("REF").de("YER").getString("").trim().equals(""))
                return;
                
        // Errors are attached to all four key fields at once.
        MessageDestination md = getList(new MessageDestination[] {
                        doc.ds("IDE").ds("CUO").de("COD"),
                        doc.ds("DEC").ds("REF").de("YER"),
                        doc.ds("DEC").ds("REF").de("NBR"),
                        doc.ds("DEC").de("COD")
        });

        DataSet source = new DataSet();
        DataSet cuo = source.seg("IDE").seg("CUO");
        cuo.add("COD");
        DataSet dec = source.seg("DEC");
        dec.add("COD");
        dec.add("NAM");
        DataSet ref = dec.seg("REF");
        ref.add("YER");
        ref.add("NBR");
        
        
        // a new declaration takes the current year from the server date
        if (doc.getOperationClassName().equals("New")) {
            ServerDate s_date = new ServerDate();
            s_date.initServerDate(doc, e);
            Calendar cal = Calendar.getInstance();
            cal.setTime(s_date);
            int curYear = cal.get(Calendar.YEAR);
            // The year is written before the request is copied, so the server sees the server-side
            // year rather than the typed one.
            doc.ds("DEC").ds("REF").de("YER").tryToSetContent(curYear);
            doc.ds("DEC").ds("REF").de("YER").changeOriginalContent();
        }
        
        source.ds("IDE").ds("CUO").de("COD").tryToSetContent(doc.ds("IDE").ds("CUO").de("COD").getContent());
        source.ds("DEC").ds("REF").de("YER").tryToSetContent(doc.ds("DEC").ds("REF").de("YER").getContent());
        source.ds("DEC").ds("REF").de("NBR").tryToSetContent(doc.ds("DEC").ds("REF").de("NBR").getContent());
        source.ds("DEC").de("COD").tryToSetContent(doc.ds("DEC").de("COD").getContent());
        source.ds("DEC").de("NAM").tryToSetContent(doc.ds("DEC").de("NAM").getContent());
        
        
        TransactionEvent te = doc.applyMiddleEvent(2039, source);
        // On failure the error is shown, and execution continues with a null result, which skips
        // the duplicate check.
        if (te.getException() != null || te.getResult() == null) {
                setError(md, lng("Server exception problem"), KernelEventConstants.DATA_VERIFY);
                doc.setErrorWindowVisible(true);
        }
        
        
        DataSet keys = te.getResult();
        
        if (keys != null && keys.de("instanceId") != null)  {//instanceId is present if the declaration already exists
                System.out.println("CLIENT SIDE " + keys.de("instanceId").getInt(0) + "captured " + doc.ds("keys").de("instanceId").getInt(0));
                // A document whose own instanceId reads 0 and a reply of 57 differ, so the key is
                // taken; equal ids mean the server found this same declaration.
                if (keys.de("instanceId").getInt(0) != doc.ds("keys").de("instanceId").getInt(0)) {
                    setError(md, lng("This declaration already exists"), KernelEventConstants.DATA_VERIFY);
                    // Only send preparation is stopped; for other events the error alone is set.
                    if (e instanceof PrepareDocumentToSendEvent)
                        e.consume();
                    return;
                }
        }
        
}


private static String lng(String property)
{
        return IntlObj.createMessage("un.asybrk", property);
}


}

// EOF
