/*
 * Fills the ADM element with the administrative item selection records found for this declaration,
 * each given a readable SADDSC label. On any event, or on a page-focus event for the
 * VP_SadAdmItmSel page only, and when PTY/COL/DSC is filled, execute searches the last D_AdmItmSel
 * binder shortcut. It uses four criteria built from the DEC code, office code, reference year and
 * reference number. The wild card that the find returns is connected to a Loader through
 * DesktopMain; execute then blocks in getItems while the Loader reads the socket, and the
 * collected items are written to ADM.
 */
package un.broker.asysad.client.rules;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import so.kernel.client.ClientTransactionManager;
import so.kernel.client.DesktopMain;
import so.kernel.client.PleaseWait;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FinderInfo;
import so.kernel.core.KTLHandler;
import so.kernel.core.KernelEvent;
import so.kernel.core.RuleInterface;
import so.kernel.core.events.client.GUIPageGainFocusEvent;
import so.kernel.core.search.ResultItem;
import so.kernel.core.search.SearchCriteria;
import so.kernel.core.search.SearchCriterion;
import so.kernel.core.search.SearchResultInputStream;
import so.kernel.core.search.SearchResultOutputStream;

import un.broker.admitmsel.C_AdmItmSel;
import un.broker.admitmsel.D_AdmItmSel;
import un.broker.asysad.client.VP_SadAdmItmSel;

public class R_Load_SadItmAdm implements RuleInterface, C_AdmItmSel {
	
	/**
	 * The name serves both as the find item's field and as the criterion nickname; the second
	 * constructor argument is left empty.
	 */
	private SearchCriterion createSearchCriterion(String name, String type, int operation, Object value) {
		FindItemStructure fis = new FindItemStructure(name, "", type, operation);
		fis.setFirstValue(value);
		return new SearchCriterion(name, fis);
	}
	
	/**
	 * Runs the same request/reply loop as in the history rule, but each result gets a SADDSC
	 * viewable value before it is kept.
	 */
	private class Loader extends KTLHandler {
		List items = new ArrayList();
		protected void implReject() {
		}		
		protected void implRun(Socket socket) {
			try {
				PleaseWait.enterSection();
				SearchResultOutputStream out = new SearchResultOutputStream(socket.getOutputStream());
				out.writeInt(0x111);
				out.flush();
				SearchResultInputStream in = new SearchResultInputStream(socket.getInputStream());
				int iStartCommand = in.readInt();
				boolean stopped = false;
				// Continues only when the server echoes 0x111 (4369); any other first reply leaves
				// items empty.
				if (iStartCommand == 4369) {
					// request results one by one until the server signals the end
					while (!stopped) {
						out.writeInt(1);
						out.flush();
						int iCmd = in.readInt();
						// Replies 18 and 2 are acknowledged with 4369 before stopping; an unknown
						// reply stops without an acknowledgement.
						if (iCmd == 18) {
							out.writeInt(4369);
							out.flush();
							stopped = true;
							continue;
						}
						switch (iCmd) {
							case 2: {
								stopped = true;
								out.writeInt(4369);
								out.flush();
								break;
							}
							case 17: {
								// this is the item
								ResultItem item = in.readResult();
								if (item == null) break;
								// get the document from the result item.
								DataSet admItm = item.getDocument().ds("normal");
								// The label joins YEA, DEC and NBR with single spaces, and empty
								// fields become empty strings; for example YEA 7, DEC X1 and NBR
								// 15 give '7 X1 15'.
								admItm.add("SADDSC");
								DataField year = admItm.ds("SAD").de("YEA");
								DataField dec = admItm.ds("SAD").de("DEC");
								DataField nbr = admItm.ds("SAD").de("NBR");
								String newContent = year.getString("")+" "+dec.getString("")+" "+nbr.getString("");
								item.addViewableData("SADDSC", newContent);
								items.add(item);								
								break;
							}
							default: {
								stopped = true;
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors are only printed; items read before the failure are still returned.
				e.printStackTrace();
			} finally {
				PleaseWait.leaveSection();
			}
		}

		public List getItems() {
			// Polls every 100 ms until the handler is finished, so the caller blocks for the whole
			// transfer; interrupts do not end the wait.
			while (!isFinished()) {
				try {
					Thread.sleep(100L);
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			return items;
		}
		
	}
	
	public void execute(KernelEvent kernelevent) { 
		
		Document doc =  (Document)kernelevent.getSource();
		if(kernelevent instanceof GUIPageGainFocusEvent && !(((GUIPageGainFocusEvent)kernelevent).getPage() instanceof VP_SadAdmItmSel)) {
			return;
		} 
		
		// Without a PTY/COL/DSC value no search runs and ADM is left untouched.
		if (doc.ds("PTY").ds("COL").de("DSC").getString("").length() > 0) {
			int id = 0;
			Enumeration enume = ClientBinderInfo.getAllShortcutIdsForClass(D_AdmItmSel.class.getName());

			while (enume.hasMoreElements()) {
				//the last available shortcut id is used
				id = ((Integer) enume.nextElement()).intValue();
			}

			BinderShortcut  shortcut = ClientBinderInfo.createBinderShortcut(id);
			SearchCriteria sc = new SearchCriteria();
			//add search criteria
			sc.addCriterion(createSearchCriterion(FinderInfo.ds("SAD").de("DEC"), "so.kernel.core.types.String", 3, doc.ds("DEC").de("COD").getContent()));
			sc.addCriterion(createSearchCriterion(FinderInfo.ds("SAD").de("CUO"), "so.kernel.core.types.String", 3, doc.ds("IDE").ds("CUO").de("COD").getContent()));
			sc.addCriterion(createSearchCriterion(FinderInfo.ds("SAD").de("YEA"), "so.kernel.core.types.Integer", 5, doc.ds("DEC").ds("REF").de("YER").getContent()));
			sc.addCriterion(createSearchCriterion(FinderInfo.ds("SAD").de("NBR"), "so.kernel.core.types.String", 3, doc.ds("DEC").ds("REF").de("NBR").getContent()));
			//finally get the wild card id.
			try {
				Object wildCard = ClientTransactionManager.find( shortcut.getBinderName(), id, sc , null);
				Loader loader = new Loader();
				DesktopMain.registerWildCard(wildCard, loader);
				// Blocks until the Loader finishes reading.
				List items = loader.getItems();
				//copy the items to setContent
				ResultItem[] allItems = (ResultItem[])items.toArray(new ResultItem[items.size()]);
				// Any failure from find or loading is swallowed, which leaves ADM unchanged.
				doc.de("ADM").tryToSetContent(allItems);
			}
			catch (Exception ex) {
				//ignore
			}
		}
		
	}
}
