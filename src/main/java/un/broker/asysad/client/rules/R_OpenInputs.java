/*
 * Opens the processing program inputs in place of the attached finder when the write-off
 * configuration asks for them. checkInputsNeeded decides this from the declaration's extended
 * procedure and program code. When it returns true, openInputs asks the server through middle
 * event 7097 for the inputs instance of the program code. It then starts a Select operation on the
 * inputs binder with that instance id and hands the declaration data set over through the
 * shortcut.
 */
package un.broker.asysad.client.rules;

import java.util.ArrayList;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareAttachedFinderEvent;
import so.kernel.core.events.StartOperationEvent;
import so.swing.KOptionPane;
import so.util.DebugOutput;

import un.broker.sharedUtils.WritingOffConfig;

/**
 * This class is to display the processing program inputs when the attached finder is prepared.
 */
public class R_OpenInputs extends Rule {
	private DataSet set;

	public R_OpenInputs(DataSet set) {
		this.set=set;
	}

	public void apply(KernelEvent e) {
		PrepareAttachedFinderEvent ev = (PrepareAttachedFinderEvent)e;
		// The event is consumed whenever inputs are needed, whatever openInputs returns.
		if (checkInputsNeeded()==true){
			openInputs(ev.getDocument());
			e.consume();
		}
	}

	private boolean openInputs(Document doc){
		String prgCode=set.ds("TXT").de("RSV").getString("");

		// Without a program code there is nothing to look up, so the user is asked to select one.
		if (prgCode.equals("")){
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng("You have to select a processing program"));
			return false;
		}
		DataSet source = new DataSet();
		source.add("COD");
		source.de("COD").tryToSetContent(prgCode);
		TransactionEvent te = doc.applyMiddleEvent(7097,source);

		// The server answer passes four checks in turn: no exception and a result, ERR equal to 0,
		// an INSTANCE_ID element present, and a non-zero instance id. The first check that fails
		// shows a message and stops the method.
		if ((te.getException() != null) || (te.getResult()==null)){
			DebugOutput.print("System error: Problem in checking processing program inputs");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng("Unexpected error occured while searching processing program inputs. Please contact your system administrator"));
			return false;
		}
		else if ((te.getResult()).de("ERR").getInt(0)!=0){
			DebugOutput.print("Error in checking processing program inputs");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng("No inputs found for the processing program")+" "+prgCode);
			return false;
		}
		else if ((te.getResult()).de("INSTANCE_ID")==null){
			DebugOutput.print("Processing Program Inputs not available");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng("No inputs found for the processing program")+" "+prgCode);
			return false;
		}
		else if ((te.getResult()).de("INSTANCE_ID").getInt(0)==0){
			DebugOutput.print("Processing Program Inputs not available");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),lng("No inputs found for the processing program")+" "+prgCode);
			return false;
		}
		DataSet result =te.getResult();
		int instanceId = result.de("INSTANCE_ID").getInt(0);

		String binderName = "un.asyint B_ProcessingProgramInputs";
		String operationToPerform = "Select";
		DataSet inkeys = new DataSet("keys");
		inkeys.add("INSTANCE_ID").tryToSetContent(instanceId);
		StartOperationEvent ev = new StartOperationEvent(binderName, doc, operationToPerform,inkeys);
		BinderShortcut bs = ev.getShortcut();
		// The list stored under hiddenSad is how this rule's data set is passed to the started
		// Select operation.
		ArrayList<DataSet> hiddenData = new ArrayList<DataSet>();
		bs.tmp("hiddenSad", hiddenData);
		hiddenData.add(set);
		doc.fire(ev);
		return true;
	}

	/**
	 * Method to check if the S.A.D needs the processing program
	 * @return boolean
	 */
	private boolean checkInputsNeeded(){
		boolean woSupUnt=false;
		//check if the config is activated
		if (WritingOffConfig.getInstance().isListAttAuto()){
			String extProc=set.ds("normal").ds("TAR").ds("PRC").de("EXT").getString("");
			String rqtProc=WritingOffConfig.getRequestedProcedure(extProc);
			if (WritingOffConfig.isValidProc(rqtProc)){
				WritingOffConfig config = WritingOffConfig.getInstance();
				//check if the requested procedure is in normal s.a.d requested
				if (config.isInListATTOut(rqtProc)){
					//check if it is in the case of automatic returns
					if (config.isInListProcWofUnt(rqtProc)){
						woSupUnt=true;
					}else{
						// This path reads the program code under normal, whereas openInputs reads
						// TXT directly from the set.
						String prgCode=set.ds("normal").ds("TXT").de("RSV").getString("");
						woSupUnt=WritingOffConfig.isPrgTypeProductDataSheet(set.getDocument(), prgCode);
					}
				}
			}
		}
		return woSupUnt;
	}

	public static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
