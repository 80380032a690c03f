/*
 * Fills the HIS element of an assessed declaration with the write-off history records that refer
 * to it. execute adds the write-off form to the view if it is missing and ignores page-focus
 * events for any page other than the write-off history page. When the assessment number, date,
 * series and office code are all filled, it builds one criterion on the SAD instance id and starts
 * a find on a D_HisWriteOff binder shortcut. The returned wild card is handed to a Loader, which
 * reads results from a socket, while execute waits in getItems until the Loader is finished and
 * then copies the items into HIS.
 */
package un.broker.asysad.client.rules;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import so.i18n.IntlObj;
import so.kernel.client.ClientTransactionManager;
import so.kernel.client.DesktopMain;
import so.kernel.client.PleaseWait;
import so.kernel.core.BinderShortcut;
import so.kernel.core.ClientBinderInfo;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.FindItemStructure;
import so.kernel.core.FindOperation;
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
import so.util.DebugOutput;

import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VF_HisWriteOff;
import un.broker.asysad.client.VP_HisWriteOff;
import un.broker.writeoff.historic.D_HisWriteOff;
import un.broker.writeoff.historic.F_HisWriteOff;

/**
 * This rule loads the write-off history documents linked to this SAD.
 */
public class R_Load_HisWriteOff implements RuleInterface {
	
	/**
	 * View whose forms are checked and extended on each execute call; set once by the constructor.
	 */
	VD_asysad vd;
	
	public R_Load_HisWriteOff(VD_asysad vd) {
		this.vd = vd;
	}
	
	/**
	 * Collects one search result set from the socket given to implRun, for the caller blocked in
	 * getItems.
	 */
	private class Loader extends KTLHandler {
		List<ResultItem> items = new ArrayList();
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
				// The loop runs only when the server answers the opening 0x111 with the same value
				// (4369 equals 0x111); any other first reply leaves items empty.
				if (iStartCommand == 4369) {
					// request results one by one until the server signals the end
					while (!stopped) {
						out.writeInt(1);
						out.flush();
						int iCmd = in.readInt();
						// Replies 18 and 2 are both acknowledged with 4369 before stopping, 17
						// carries one result, and any other reply stops the loop without an
						// acknowledgement.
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
								ResultItem item = in.readResult();
								// A null result is skipped without stopping; the next round asks
								// again.
								if (item == null) break;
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
				// Failures are only printed, so getItems returns whatever was read before the
				// error.
				e.printStackTrace();
			} finally {
				// Runs on every exit path, so the wait section entered above is always left.
				PleaseWait.leaveSection();
			}
		}
		
		public List<ResultItem> getItems() {
			// Polls every 100 ms until the handler reports it is finished; an interrupt is printed
			// and the wait goes on, so this returns only once isFinished is true.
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
		// The form is looked up by the localized title 'Write off'; a lookup that finds nothing or
		// throws counts as missing, and a new VF_HisWriteOff is added.
		if (!isFormAdded(vd, "Write off")) {
			VF_HisWriteOff form = new VF_HisWriteOff();
			vd.addForm(form);
		}
		if(kernelevent instanceof GUIPageGainFocusEvent && !(((GUIPageGainFocusEvent)kernelevent).getPage() instanceof VP_HisWriteOff)) {
		
			return;
		} 
		DataSet ast = doc.ds("IDE").ds("AST");

		// All four identifiers must be present; otherwise no search runs and HIS keeps its
		// content.
		if(ast.de("NBR").getString("").length() > 0 && ast.de("DAT").getContent() != null &&
				doc.ds("IDE").ds("CUO").de("COD").getString("").length() > 0 && ast.de("SER").getString("").length() > 0) { 
			// retrieve all write-off documents
			int id = 0;
			// Only the last id in the enumeration is kept; with no shortcuts, id stays 0.
			Enumeration enume = ClientBinderInfo.getAllShortcutIdsForClass(D_HisWriteOff.class.getName());
			while (enume.hasMoreElements()) {
				id = ((Integer) enume.nextElement()).intValue();
			}

			BinderShortcut  shortcut = ClientBinderInfo.createBinderShortcut(id);
			Object binder = null;
			try {
				// If the binder name cannot be read, the rule logs a message and returns without
				// searching.
				binder = shortcut.getBinderName();
			} catch (Exception ex) {
				DebugOutput.print("Error during loading of history document");
				return;
			}
					
			FindOperation findOperation = (FindOperation) shortcut.getOperations().getOperation(1048);

			// prepare the criteria
			SearchCriteria criteria = new SearchCriteria(findOperation);
			F_HisWriteOff finderModel = new F_HisWriteOff();
			
			// get the single criterion as an object
	        FindItemStructure fis = finderModel.getSearchFldInfo(FinderInfo.ds("SAD").de("INS")).getFindItemStructure();
	        fis.setOperation(5);
	        // An empty instanceId yields 0 here, which then becomes the criterion value.
	        Integer sadId = doc.ds("keys").de("instanceId").getInt(0);
	        fis.setFirstValue(sadId);
            criteria.addCriterion(new SearchCriterion(fis.getNickName(), fis));
            
            System.out.println("Binder name is: " + binder);
            System.out.println("Binder ID is: " + id);
            System.out.println("sadId is: " + sadId);
            
			try {
				Object wildCard = ClientTransactionManager.find( binder, id, criteria , null);
				Loader loader = new Loader();
				DesktopMain.registerWildCard(wildCard, loader);
				// Blocks here until the Loader has read all results.
				List<ResultItem> items = loader.getItems();
				//copy the items to setContent
				ResultItem[] allItems = items.toArray(new ResultItem[items.size()]);
				// The items are stored as an array in the order they were read; an empty result
				// gives an empty array.
				doc.de("HIS").tryToSetContent(allItems);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false both when no form has the localized title and when getForm throws.
	 */
	private boolean isFormAdded(VD_asysad vd, String formTitle) {
		boolean isFormAdded = false;
		try{
			isFormAdded = (vd.getForm(lng(formTitle))!= null);
		} catch(Exception ex) {
		   //ignore
		}
		return isFormAdded;
}
	
/**
 * Localizes a text through IntlObj under the un.asybrk group.
 */
private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
	
}
