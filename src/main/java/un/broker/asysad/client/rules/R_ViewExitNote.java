package un.broker.asysad.client.rules;

import java.util.ArrayList;

import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.rules.DocumentRead_Item;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

public class R_ViewExitNote extends Rule {
  private transient VD_asysad vd;
  private transient D_asysad doc = null;

  public R_ViewExitNote(D_asysad doc, VD_asysad vd) {
    this.doc = doc;
    this.vd = vd;
  }



  /**
   * Three lookups are tried in order, and the first that yields keys opens its own binder: 3097,
   * then 3047, then 3046. If all fail, nothing is shown.
   */
  public void apply(KernelEvent e) {

    /**
     * Create keys DataSet for middle event
     */
    DataSet source = new DataSet();
    // IDE/YEA and IDE/NBR are created but not filled here. Only the office code and the AST
    // serial, number and date are copied.
    DataSet ide = source.seg("IDE");
    ide.add("YEA");
    ide.add("NBR");
    DataSet cuo =  ide.seg("CUO");
    cuo.add("COD");
    source.ds("IDE").ds("CUO").de("COD").copyFrom(doc.ds("IDE").ds("CUO").de("COD"));
      source.ds("IDE").seg("AST").add("NBR").copyFrom(doc.ds("IDE").ds("AST").de("NBR"));
      source.ds("IDE").ds("AST").add("SER").copyFrom(doc.ds("IDE").ds("AST").de("SER"));
      source.ds("IDE").ds("AST").add("DAT").copyFrom(doc.ds("IDE").ds("AST").de("DAT"));

    /**
     * Get the Exit Note info from the first middle event : this app only
     */
    TransactionEvent te =
        doc.applyMiddleEvent(3097, source);
    DataSet dest = te.getResult();
    boolean found = false;
    if (dest != null) {
      ArrayList<?> keysList = (ArrayList<?>) dest.de("LST").getContent();
      // Every non-null key set opens its own detail view, so several exit notes can open at once.
      for (int i = 0; i < keysList.size(); i++) {
         DataSet keys = (DataSet) keysList.get(i);
        if (keys != null) {

          KernelEvent evt =
              new StartOperationEvent("un.asybrk B_Exit_Note_Detail", doc,
                                      "View", keys);
          doc.fire(evt);
          found = true;
        }
      }
    }

    if(found){
      return;
    }

    /**
     * Get the Exit Note info from the next middle event : originating from
     * another office
     */

    te =
        doc.applyMiddleEvent(3047, source);
    // Reached when 3097 gave no result or no usable keys.
    dest = te.getResult();
    DocumentRead_Item item = dest == null ? null : (DocumentRead_Item)dest.getContent();
    DataSet keys = item == null ? null : item.getDataSet();

    if (keys != null) {
      KernelEvent evt =
          new StartOperationEvent("un.asybrk B_Exit_Note", doc, "View",
                                  keys);
      doc.fire(evt);
      return;
    }


    /**
     * Get exit note details from middle event 3 : this app and details not
     * available
     */
    te =
        doc.applyMiddleEvent(3046,
                             source);
    // 3046 is tried when 3047 gave no result, no item or an item whose dataset is null.
    dest = te.getResult();
    if (dest == null) {
      return;
    }

    item = (DocumentRead_Item)dest.getContent();
    if (item == null) {
      return;
    }
    keys = item.getDataSet();

    if (keys != null) {
      KernelEvent evt =
          new StartOperationEvent("un.asybrk B_Item_Exit_Note", doc,
                                  "View", keys);
      doc.fire(evt);
      return;
    }

  }

}
