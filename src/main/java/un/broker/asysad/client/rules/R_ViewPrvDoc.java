/*
 * Opens a document listed in the write-off history table of the SAD view, either as it now stands
 * or at a recorded version. apply takes the row and version from an Object array in the event
 * source. It reads the row's type (ExitNote or T1) from column 0 and the matching ResultItem from
 * the document's HIS element, then splits that item's IDE/REF into year, serial and number. From
 * these it builds SearchCriteria for the target document class and sends them through
 * ClientTransactionManager.find. The inner Loader, registered for the returned handle, reads the
 * results over a socket, and apply waits on it and keeps the first result. Version 0 starts a View
 * operation with that result's keys; any other version opens a view of the version stored in the
 * history item.
 */
package un.broker.asysad.client.rules;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTable;

import so.i18n.IntlObj;
import so.kernel.client.ClientTransactionManager;
import so.kernel.client.DesktopMain;
import so.kernel.client.PleaseWait;
import so.kernel.client.VisualBinderManager;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.DataSet;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderInfo;
import so.kernel.core.KTLHandler;
import so.kernel.core.KernelEvent;
import so.kernel.core.events.StartOperationEvent;
import so.kernel.core.search.DetailInfo;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;
import so.kernel.core.search.SearchCriterion;
import so.kernel.core.search.SearchResultInputStream;
import so.kernel.core.search.SearchResultOutputStream;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_HisWriteOff;
import un.broker.detailexitnote.D_DetailExitNote;
import un.kernel.core.Rule;

public class R_ViewPrvDoc extends Rule {
    /**
     * doc supplies the HIS history array and fires the view operation; vd gives the page holding
     * the history table.
     */
    private D_asysad doc;
    private VD_asysad vd;

    public R_ViewPrvDoc(VD_asysad vd, D_asysad doc) {
        this.doc = doc;
        this.vd = vd;
    }

    public void apply(KernelEvent e) {
        // The event source must be an Object array holding the row index first and the version
        // second, both as Integer.
        Object[] param = (Object[]) (e.getSource());
        Integer rowI = (Integer) param[0];
        Integer version = (Integer) param[1];

        if (rowI == null ||version == null) {
            return;
        }
        int row = rowI.intValue();

        // -1 means no row, as JTable reports when nothing is selected.
        if (row == -1) {
            return;
        }
        // Version 0 means the latest document, opened by its keys; any other value means the
        // history item's VER is shown.
        boolean lastVersion = ( version.intValue()==0);

        VP_HisWriteOff vp =
                (VP_HisWriteOff) vd.getSelectedForm().getSelectedPage();
        JTable table = vp.getTable();
        String type = (String) table.getValueAt(row, 0);
        boolean isT1 = false;
        boolean isExitNote = false;
        // A type other than ExitNote or T1 leaves docClass empty and both flags false, so no
        // criteria are added.
        String docClass = "";
        if (type.equals("ExitNote")) {
            docClass = D_DetailExitNote.class.getName();
            isExitNote = true;
        } else if (type.equals("T1")) {
            docClass = "un.nattrs.t1.D_T1";
            isT1 = true;
        }

        ResultItem[] resultItems =
                (ResultItem[]) (doc.de("HIS").getContent());

        // The history array must hold the row; e.g. row 3 needs at least four items.
        if (resultItems == null || resultItems.length == 0 ||
            resultItems.length <= row) {
            return;
        }
        ResultItem resItem = resultItems[row];

        if (resItem == null) {
            return;
        }
        // Without a transaction on the document nothing is searched or opened.
        if (doc.getTransaction() != null) {
            StringTokenizer st =
                    new StringTokenizer(resItem.getDocument().ds("IDE").de("REF").getString("").trim(),
                                        " ");
            Integer yer = new Integer(0);
            String serial = "";
            String numbering = "";
            // An exit note reference must hold at least three space-separated tokens, read in
            // order as year, serial and number.
            if (isExitNote) {
                yer = new Integer(st.nextToken().trim());
                serial = st.nextToken().trim();
                numbering = st.nextToken().trim();
            }
            String t1Key = "";
            // Worked example for a key such as "K_1234AB56/7": pos is 1, so the year is the four
            // characters "1234"; numbering then starts at "_", its "/" sits at index 9, and the
            // two characters before it give "56".
            if (isT1) {
                t1Key = st.nextToken().trim();
                int pos = t1Key.indexOf("_");
                yer = Integer.parseInt(t1Key.substring(pos + 1, pos + 5));
                numbering = t1Key.substring(pos, t1Key.length());
                int pos1 = numbering.indexOf("/");
                numbering = numbering.substring(pos1 - 2, pos1);
            }

            int id =0;

            // The first shortcut id registered for docClass is used; with none, id stays 0.
            Enumeration enume =
            ClientBinderInfo.getAllShortcutIdsForClass(docClass);
            if (enume.hasMoreElements()) {
                id = ((Integer) enume.nextElement()).intValue();
            }

            BinderShortcut shortcut =
                    ClientBinderInfo.createBinderShortcut(id);

            SearchCriteria sc = new SearchCriteria();

            // Exit notes are searched by serial, number, year and office, with the office taken
            // from the history item's CUO/COD.
            if (isExitNote) {
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").de("SER"),
                                                      "so.kernel.core.types.String",
                                                      3,
                                                      serial));
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").de("NBR"),
                                                      "so.kernel.core.types.String",
                                                      3,
                                                      numbering));
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").de("YEA"),
                                                      "so.kernel.core.types.Date",
                                                      5,
                                                      yer));
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").ds("CUO").de("COD"),
                                                      "so.kernel.core.types.String",
                                                      3,
                                                      resItem.getDocument().ds("CUO").de("COD").getString("")));
            }
            // T1 documents are searched by registration number, departure office and declaration
            // year, with the serial added only when one is present.
            if (isT1) {
                if (!serial.equals("")) {
                    sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").ds("REG").de("SER"),
                                                          "so.kernel.core.types.String",
                                                          3,
                                                          serial));
                }
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").ds("REG").de("NBR"),
                                                      "so.kernel.core.types.String",
                                                      3,
                                                      numbering));
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("IDE").ds("CUO").ds("DPA").de("COD"),
                                                      "so.kernel.core.types.String",
                                                      3,
                                                      resItem.getDocument().ds("CUO").de("COD").getString("")));
                sc.addCriterion(createSearchCriterion(FinderInfo.ds("DEC").ds("REF").de("YER"),
                                                      "so.kernel.core.types.Date",
                                                      5,
                                                      yer));
            }
            // A null shortcut is reported as no authorisation, and no search is sent.
            if (shortcut == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                                              lng("You are not authorised to view this document"));
                return;
            }
            // Loader is registered against the handle returned by find, and its implRun reads the
            // results for that search.
            Object wildCard = ClientTransactionManager.find(shortcut.getBinderName(), id,
                                    sc, null);
            Loader loader = new Loader();
            DesktopMain.registerWildCard(wildCard,loader);
            // getItems blocks until the loader has finished, then returns the first result, null
            // when none arrived.
            ResultItem item = loader.getItems();
            // No result from the search is reported as a missing document.
            if (item == null) {
                KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),
                                              lng("This document does not exist"));
                return;
            }

            if (!lastVersion) {
                try {
                    DetailInfo detail = new DetailInfo();
                    // The version comes from the history item's VER; a missing value reads as -1
                    // and ends the rule silently.
                    int detVersion = resItem.getDocument().de("VER").getInt( -1);
                    if (detVersion == -1)return;

                    // A DetailInfo carrying that version number is attached to the found item, so
                    // createView can open the item at that version.
                    detail.addVersion(detVersion,new Date(),new Object(),new Object(),"",
                                      "",null, null,shortcut.getBinderName().toString());
                    item.setInfo(detail);
                    VisualBinderManager.createView(shortcut, item,
                                                   detVersion);
                } catch (Exception ex) {
                    // Any failure while opening the versioned view is only printed, with no
                    // message to the user.
                    ex.printStackTrace();
                }
            } else {
                // Latest version: a View operation on docClass with the keys of the found item.
                DataSet keys = item.getKeys();
                doc.fire(new StartOperationEvent(doc, docClass,
                                                 "View",
                                                 keys));
            }
        }
    }

    /**
     * Builds one criterion for a finder field: a FindItemStructure with the type name and
     * operation code, holding value as its first value, is wrapped under the same field name.
     */
    private SearchCriterion createSearchCriterion(String name,
                                                  String type,
                                                  int operation,
                                                  Object value) {
        FindItemStructure fis = new FindItemStructure(name, "", type, operation);
        fis.setFirstValue(value);

        return new SearchCriterion(name, fis);
    }

    private static String lng(String property){
      return IntlObj.createMessage("un.asybrk",property);
    }

/**
 * Reads search results from a socket into items, while apply waits for them through getItems.
 */
private class Loader extends KTLHandler {
  /**
   * Results are kept in arrival order, and getItems returns only the first.
   */
  List<ResultItem> items = new ArrayList<ResultItem>();



  public Loader() {
    super();
  }

  @Override
  protected void implReject() {
    // just ignore that
  }

  @Override
  protected void implRun(Socket socket) {
    try {
      // The PleaseWait section is entered here and left in finally, so it is left even when the
      // exchange fails.
      PleaseWait.enterSection();
      SearchResultOutputStream out = new SearchResultOutputStream(socket.getOutputStream());
      // The client opens with 273 and reads items only if the reply is 4369; any other reply skips
      // the loop and items stay empty.
      out.writeInt(273);
      out.flush();

      /**
       * Now get the results as prepared by the middle event.
       */
      SearchResultInputStream in = new SearchResultInputStream(socket.getInputStream());
      int iStartCommand = in.readInt();
      boolean stopped = false;

      if (iStartCommand == 4369) {
        // Each pass asks for the next entry by sending 1, then reads a command: 17 carries a
        // result, 18 and 2 end the exchange with a 4369 reply, and any other code ends it without
        // a reply.
        while (!stopped) {
          out.writeInt(1);
          out.flush();
          int iCmd = in.readInt();
          switch (iCmd) {
            case 18: {
              out.writeInt(4369);
              out.flush();
              stopped = true;
            }
            break;
            case 2: // Should finish
              stopped = true;
              out.writeInt(4369);
              out.flush();

              break;
            case 17: {
              ResultItem item = in.readResult();
              // A null result is skipped and the loop asks for the next entry.
              if (item==null) continue;
              items.add(item);
            }
            break;
            default:
              stopped = true;
              break;
          }
        }
      }
    }
    catch (Exception e) {
      // Exceptions are printed, and items keep whatever had been read before the failure.
      e.printStackTrace();
    }
    finally {
      PleaseWait.leaveSection();
    }
  }

  public ResultItem getItems(){
    // Polls every 100 ms, and an interrupt is printed while polling continues. Null if no result
    // arrived.
    while (!isFinished()){
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
    // Only the first result counts; e.g. with three matches the one received first is opened.
    return items.isEmpty() ? null : items.get(0);
  }

}}
