/*
 * Guards and confirms the release-order operation of a declaration before the document is prepared
 * for sending. apply reacts only to operation 354. It first runs middle event 330 to refresh two
 * selectivity flags on the document. It then stops the operation with a message if the lane
 * indicator check or the payment check fails. Otherwise it builds a two-column summary panel of
 * office, type, declarant, references, counts and server date, and asks the user to confirm. OK
 * writes the next release-order number into the event's result and fires event 1123; any other
 * answer keeps the current number and consumes the event.
 */
package un.broker.asysad.client.rules;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.PrepareDocumentToSendEvent;
import so.swing.KOptionPane;

import un.broker.asysad.D_asysad;
import un.broker.sharedUtils.ServerDate;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_PrintReleaseOrder extends Rule 
{
	
	public void apply(KernelEvent e)
	{
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent) e;
		// Any operation other than 354 returns here, before the document is read or changed.
		if((ev.getOperation().getID() != 354))
			return;

		D_asysad doc = (D_asysad) ev.getDocument();
		DataSet source = (DataSet) e.getSource();
		
		// The flags are copied only when the middle event ends without an exception and returns a
		// result; otherwise FLGSELAFTASS and FLGGSEL on the document keep their previous contents.
		TransactionEvent te = doc.applyMiddleEvent(330,source);
		boolean flgSelectivityAfterAssessment=false;
		if (te.getException()==null && te.getResult()!=null)
		{
			flgSelectivityAfterAssessment = te.getResult().de("FLGSELAFTASS").getBoolean();
			doc.de("FLGSELAFTASS").tryToSetContent(flgSelectivityAfterAssessment);
			doc.de("FLGGSEL").tryToSetContent(te.getResult().de("FLGGSEL").getBoolean());
		}
		
//		Debut Bloc Controle de la couleur pour la tourniere
		if ((!doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("0")) &&
			(!doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("1"))&&
			(!doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("9"))&&
			(!doc.ds("PTY").ds("COL").de("IND").getString("").trim().equals("")))
		{
			// Reached only when the trimmed COL.IND is none of "0", "1", "9" or empty; consuming
			// the event stops the operation before any summary is shown.
			String message=lng("You are not allowed to perform this operation!")+"\n"+lng("The declaration needs to be in Green or Blue lane.");
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),message);
			e.consume();
			return;
		}
//		Fin Bloc Controle couleur de la tourniere
//		Debut Bloc Paiement	
		if (("true").equals(GlobalConfigUtilities.getProperty(doc,"Client.Rel"))&&
			(doc.ds("IDE").ds("RCP").de("NBR").getString("").trim().equals(""))&&
			(!doc.ds("FIN").ds("AMT").de("TBP").getString("").startsWith("-"))&&
     	(doc.ds("FIN").ds("AMT").de("TBP").getDouble(0)!=0)&&
			(doc.ds("FIN").de("ACC").getString("").trim().equals("")))
		{
			// Applies only when Client.Rel is "true". It blocks when there is no receipt number,
			// TBP is positive (neither negative, zero nor empty) and ACC is blank.
			String message=lng("You are not allowed to perform this operation!")+"\n"+lng("The declaration has to be paid.");  
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(),message);
			e.consume();
			return;
		}
//		Fin Bloc Paiement
		GridBagLayout gridbag=new GridBagLayout();
		JPanel addPanel = new JPanel(gridbag);
		addPanel.setSize(600,500);   
		GridBagConstraints c = new GridBagConstraints();
		// One constraints object is reused for every cell: gridx 0 holds the caption, gridx 1 the
		// value, and gridy grows by one per row. GridBagLayout.setConstraints stores a copy, so
		// later changes to c do not move labels already placed.
		c.insets = new Insets(10,10,10,10);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;
		JLabel label0a = new JLabel(lng("Office"),SwingConstants.LEFT);
		gridbag.setConstraints(label0a, c);
		c.gridx = 1;
		String offKeys = doc.ds("IDE").ds("CUO").de("COD").getString("").trim() + 
		                 "    " +
		                 doc.ds("IDE").ds("CUO").de("NAM").getString("").trim();
		JLabel label0b = new JLabel(offKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label0b, c);
		addPanel.add(label0a);
		addPanel.add(label0b);
		c.gridy++;
		c.gridx = 0;
		JLabel label0c= new JLabel(lng("Declaration Type"),SwingConstants.LEFT);
		gridbag.setConstraints(label0c, c);
		c.gridx = 1;
		String sadKeys = doc.ds("IDE").ds("TYP").de("SAD").getString("").trim() + 
		                 "  " +
		                 doc.ds("IDE").ds("TYP").de("PRC").getString("").trim();
		JLabel label0d = new JLabel(sadKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label0d, c);
		addPanel.add(label0c);
		addPanel.add(label0d);
		c.gridy++;
		c.gridx = 0;		
		JLabel label1a = new JLabel(lng("Declarant"),SwingConstants.LEFT);
		gridbag.setConstraints(label1a, c);
		c.gridx = 1;
		String dec_name=doc.ds("DEC").de("NAM").getString("").trim();
		int index_n=dec_name.indexOf("\n");
		String declaKeys ;
		if( (dec_name==null) || dec_name.equals("") )
		{
				declaKeys=doc.ds("DEC").de("COD").getString("").trim();
		}		
		else
		{
			 declaKeys = doc.ds("DEC").de("COD").getString("").trim();
			  if (index_n!=-1) declaKeys +="    " +dec_name.substring(0,index_n) ;
		};
		JLabel label1b = new JLabel(declaKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label1b, c);
		addPanel.add(label1a);
		addPanel.add(label1b);
		c.gridy++;
		c.gridx = 0;
		JLabel label1c = new JLabel(lng("Declarant reference"), SwingConstants.LEFT);
		gridbag.setConstraints(label1c, c);
		c.gridx = 1;
		String decKeys = doc.ds("DEC").ds("REF").de("YER").getString("").trim() + 
		                 "  " +
		                 doc.ds("DEC").ds("REF").de("NBR").getString("").trim();
		JLabel label1d = new JLabel(decKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label1d, c);
		addPanel.add(label1c);
		addPanel.add(label1d);
		c.gridy++;
		c.gridx = 0;
		JLabel label2a = new JLabel(lng("Customs reference"), SwingConstants.LEFT);
		gridbag.setConstraints(label2a, c);
		c.gridx = 1;
	//	Le numero de sequence
		String cusKeys  = formatDate((Date)doc.ds("IDE").ds("REG").de("DAT").getContent()) +
	                       "  " +
		                   doc.ds("IDE").ds("REG").de("SER").getString("").trim() + 
		                   "  " +
		                   doc.ds("IDE").ds("REG").de("NBR").getString("").trim();
		// The customs reference reads as registration year, serial and number, separated by two
		// spaces each; formatDate yields an empty year when DAT is null.
		JLabel label2b = new JLabel(cusKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label2b, c);
		addPanel.add(label2a);
		addPanel.add(label2b);
		c.gridy++;
		c.gridx = 0;
		JLabel label3a = new JLabel(lng("Assessment reference"), SwingConstants.LEFT);
		gridbag.setConstraints(label3a, c);
		c.gridx = 1;
//		Le numero de sequence	
		String astKeys  = formatDate((Date)doc.ds("IDE").ds("AST").de("DAT").getContent()) +
                      "  " +
		                  doc.ds("IDE").ds("AST").de("SER").getString("").trim() + 
		                  "  " +
		                  doc.ds("IDE").ds("AST").de("NBR").getString("").trim();
		// The assessment reference is built the same way from the AST year, serial and number.
		JLabel label3b = new JLabel(astKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label3b, c);
		addPanel.add(label3a);
		addPanel.add(label3b);
		c.gridy++;
		c.gridx = 0;
		JLabel label4a = new JLabel(lng("Total number of Items"), SwingConstants.LEFT);
		gridbag.setConstraints(label4a, c);
		c.gridx = 1;
		String itmKeys  = doc.ds("PTY").ds("NBR").de("ITM").getString("").trim();
		JLabel label4b = new JLabel(itmKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label4b, c);
		addPanel.add(label4a);
		addPanel.add(label4b);
		c.gridy++;
		c.gridx = 0;
		JLabel label5a = new JLabel(lng("Total number of Packages"),SwingConstants.LEFT);
		gridbag.setConstraints(label5a, c);
		c.gridx = 1;             
		String pckKeys=doc.ds("PTY").ds("NBR").de("PCK").getString("").trim();
		JLabel label5b = new JLabel(pckKeys,SwingConstants.LEFT);
		gridbag.setConstraints(label5b, c); 
		addPanel.add(label5a);
		addPanel.add(label5b);
		c.gridy++;
		c.gridx = 0;
		JLabel label6a = new JLabel(lng("Release Order date"), SwingConstants.LEFT);
		gridbag.setConstraints(label6a, c);    
		c.gridx = 1;
		DateFormat formatter=new SimpleDateFormat("dd/MM/yyyy   HH:mm");
		
	
		// The release-order date comes from a ServerDate filled by initServerDate from this
		// document and event, and is shown as day/month/year, then hour:minute.
		ServerDate s_date= new ServerDate();
		s_date.initServerDate(doc,e);
		String datKeys = formatter.format(s_date);
		
		JLabel label6b = new JLabel(datKeys, SwingConstants.LEFT);
		gridbag.setConstraints(label6b, c);
		addPanel.add(label6a);
		addPanel.add(label6b);
		c.gridy++;
		c.gridx = 0;                                                                     
		
		// Two wide blank labels form a last row, so both columns get at least this width; they
		// carry no data.
		String blank = "                                                                      ";
		JLabel label00a = new JLabel(blank , SwingConstants.LEFT);
		gridbag.setConstraints(label00a, c);
		c.gridx = 1;                                                                     
		JLabel label00b = new JLabel(blank , SwingConstants.LEFT);
		gridbag.setConstraints(label00b, c);                           
		addPanel.add(label00a);
		addPanel.add(label00b);
		// The result data set takes the release-order number, and both branches of the switch
		// write to it.
		DataSet set = ev.getResult();
		int chosenOption = KOptionPane.showConfirmDialog(DesktopMain.sharedInstance(),addPanel,lng("Release Order general information"),JOptionPane.OK_CANCEL_OPTION); 
      

		switch(chosenOption) 
		{
			// OK accepts the summary.
			case JOptionPane.OK_OPTION:
				// Example: with RLO.NBR 2 on the document, the result gets 3; an empty number
				// reads as 0 and gives 1. Event 1123 is fired on the document only after this
				// write.
				set.ds("normal").ds("RLO").de("NBR").tryToSetContent(doc.ds("RLO").de("NBR").getInt(0)+1);
				doc.fire(new KernelEvent(doc, 1123));
			break;
			default:
				// Cancel or closing the dialog writes the current number unchanged, then consumes
				// the event so the operation does not go on.
				set.ds("normal").ds("RLO").de("NBR").tryToSetContent(doc.ds("RLO").de("NBR").getInt(0)+0);
		      e.consume();
		}
	 }
	 /**
	  * Returns only the four-digit year of d, or an empty string when d is null; a new
	  * SimpleDateFormat is built on each call.
	  */
	 public static String formatDate(Date d) 
	 { 
		DateFormat formatter = new SimpleDateFormat("yyyy");
		if (d!=null)
		{
			return formatter.format(d);
		}
	 	return "";		
	 }

   /**
    * Resolves the given key through IntlObj under the un.asybrk domain; captions and messages here
    * all pass through it.
    */
   private static String lng(String property)
	{
		return IntlObj.createMessage("un.asybrk",property);			
	}

}
