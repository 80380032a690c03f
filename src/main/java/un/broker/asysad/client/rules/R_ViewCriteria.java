/*
 * Opens the inspection criteria of a selected declaration in the un.asybrk B_Criteria_nonGCF
 * binder. The SAD comes either from the finder selection of a PrepareDocumentToSendEvent with
 * operation 299, or from the event source when the rule runs on a SAD. A blank or missing colour
 * (PTY/COL/DSC) means no declaration was selected, and the event is consumed. Otherwise middle
 * event 3049 returns the login name, and a keys set is filled from the SAD's year, office,
 * declarant, number, date and colour. The colour then picks which criteria operation is started.
 */
package un.broker.asysad.client.rules;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;

public class R_ViewCriteria extends Rule {

  public void apply(KernelEvent e) {
      // Operation names chosen below from the colour; a colour matching none of them falls back to
      // plain View.
      final String OP_VIEW_RED = "View criteria (red)";
      final String OP_VIEW_YELLOW = "View criteria (yellow)";
      final String OP_VIEW_BLUE = "View criteria (blue)";
      final String OP_VIEW_GREEN = "View criteria (green)";
      final String OP_VIEW_QUERY = "View criteria (Query)";
      DataSet sad = null;

      PrepareDocumentToSendEvent ev = null;

      /**
       * Two options for this rule.
       * 1. We are calling the view criteria rule as the normal rule for the binder.
       * 2. The criteria link has been insert in the SAD view - or the list of SADs and we want to view the associated criteria.
       */
      if (e instanceof PrepareDocumentToSendEvent) {
          ev = (PrepareDocumentToSendEvent) e;
          int op = (ev.getOperation()).getID();
          // Any other operation of the send event ends the rule without consuming the event.
          switch (op) {
              case 299:
                  sad = ev.getFinderSelectedDocument();
                  break;
              default:
                  return;
          }
      }

      else {
          // Outside the send-event path the source must be a D_asysad, as this cast and the later
          // one for the middle event require.
          sad = (D_asysad) e.getSource();
      }


      // Null content and an all-blank string both count as no declaration selected; e.g. "  "
      // trims to "" and is refused.
      if (sad.ds("PTY").ds("COL").de("DSC").getContent() != null) {
          if ("".equals(sad.ds("PTY").ds("COL").de("DSC").getString("").trim())) {
              KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Declaration has not been selected."));
              e.consume();
              return;
          }
      } else {
          KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Declaration has not been selected."));
          e.consume();
          return;
      }



      //Send the key information of the criteria
      TransactionEvent te = null;

      if (e instanceof PrepareDocumentToSendEvent) {
          // On the send-event path the middle event runs on the event's document, while the
          // finder-selected SAD is only read for keys.
          te = ev.getDocument().applyMiddleEvent(3049, new DataSet());
      }

      //else if op is a SAD op
      else {
          te = ((D_asysad) sad).applyMiddleEvent(3049, new DataSet());
      }

      // An exception or a null result aborts with a message, before any keys are built.
      if (te.getException() != null || te.getResult() == null) {
          KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Server exception problem in un.broker.asysad.client.rules.R_ViewCriteria"));
          e.consume();
          return;
      }


      DataSet result = te.getResult();
      // The login name is trimmed and is empty when the result carries none.
      String loginName = result.de("LOGIN_NAME").getString("").trim();


      // Each key is added empty and then filled: year and number from DEC/REF, office from
      // IDE/CUO, declarant from DEC/COD, date from IDE/REG, colour from PTY/COL/DSC.
      DataSet keys = new DataSet("keys");
      keys.add("YER");
      keys.de("YER").copyFrom(sad.ds("DEC").ds("REF").de("YER"));
      keys.add("CUO");
      keys.de("CUO").copyFrom(sad.ds("IDE").ds("CUO").de("COD"));
      keys.add("DEC");
      keys.de("DEC").copyFrom(sad.ds("DEC").de("COD"));
      keys.add("NBR");
      keys.de("NBR").copyFrom(sad.ds("DEC").ds("REF").de("NBR"));
      keys.add("DAT");
      keys.de("DAT").copyFrom(sad.ds("IDE").ds("REG").de("DAT"));
      keys.add("COL");
      keys.de("COL").copyFrom(sad.ds("PTY").ds("COL").de("DSC"));
      keys.add("LOGIN_NAME");
      keys.de("LOGIN_NAME").tryToSetContent(loginName);

      if (e instanceof PrepareDocumentToSendEvent) {
          String oper;
          // A colour matches either its translated word or the English word; e.g. a stored "Red"
          // selects OP_VIEW_RED whatever the interface language.
          if (keys.de("COL").getString("").equals(lng("Red")) || keys.de("COL").getString("").equals("Red")) {
              oper = OP_VIEW_RED;
          } else if (keys.de("COL").getString("").equals(lng("Blue")) || keys.de("COL").getString("").equals("Blue")) {
              oper = OP_VIEW_BLUE;
          } else if (keys.de("COL").getString("").equals(lng("Yellow")) || keys.de("COL").getString("").equals("Yellow")) {
              oper = OP_VIEW_YELLOW;
          } else if (keys.de("COL").getString("").equals(lng("Green")) || keys.de("COL").getString("").equals("Green")) {
              oper = OP_VIEW_GREEN;
          } else if (keys.de("COL").getString("").equals(lng("Query")) || keys.de("COL").getString("").equals("Query")) {
              oper = OP_VIEW_QUERY;
          } else {
              oper = "View";
          }
          // The operation is started from the event's document, not from the finder-selected SAD.
          KernelEvent evt =
                  new StartOperationEvent("un.asybrk B_Criteria_nonGCF", ev.getDocument(), oper, keys);
          ev.getDocument().fire(evt);

      } else {
          String oper;
          // Same colour-to-operation choice as the send-event branch.
          if (keys.de("COL").getString("").equals(lng("Red")) || keys.de("COL").getString("").equals("Red")) {
              oper = OP_VIEW_RED;
          } else if (keys.de("COL").getString("").equals(lng("Blue")) || keys.de("COL").getString("").equals("Blue")) {
              oper = OP_VIEW_BLUE;
          } else if (keys.de("COL").getString("").equals(lng("Yellow")) || keys.de("COL").getString("").equals("Yellow")) {
              oper = OP_VIEW_YELLOW;
          } else if (keys.de("COL").getString("").equals(lng("Green")) || keys.de("COL").getString("").equals("Green")) {
              oper = OP_VIEW_GREEN;
          } else if (keys.de("COL").getString("").equals(lng("Query")) || keys.de("COL").getString("").equals("Query")) {
              oper = OP_VIEW_QUERY;
          } else {
              oper = "View";
          }
          // On the SAD path the operation is started from the SAD itself.
          KernelEvent evt =
                  new StartOperationEvent("un.asybrk B_Criteria_nonGCF", sad, oper, keys);
          sad.fire(evt);

      }

  }

  /**
   * Looks the text up in the un.asybrk message bundle through IntlObj.
   */
  private static String lng(String property){
      return IntlObj.createMessage("un.asybrk", property);
  }

}
