/*
 * Shows a read-only table of the tax lines for the item currently shown in the declaration's
 * visual form. apply acts only when the selected page is a VP_Gsg or VP_Itm. It turns the selected
 * tab and the pressed button number into an item position, takes that item's TAX.LIN lines and
 * passes them to openTaxList. openTaxList keeps the lines with a non-empty COD, fills a
 * five-column array and opens a FinderDialog placed relative to the visual definition and the
 * desktop. Whenever doc is set, the event is consumed, whatever page is shown.
 */
package un.broker.asysad.client.rules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KVisualPage;
import so.kernel.client.VisualForm;
import so.kernel.client.VisualPage;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.IconResourcer;
import so.swing.KButton;
import so.swing.KDialog;

import un.adtcommons.client.swing.KTable;
import un.broker.asysad.DS_Itm;
import un.broker.asysad.DS_Tax;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;
import un.broker.asysad.client.VP_Gsg;
import un.broker.asysad.client.VP_Itm;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_TaxesList extends Rule 
{
	
	/*** Navigation elements***/

	FinderDialog finder;
	//fin des elements de navigation		
	
	
	protected static final int[] table_columns =  {   100, 70 , 100,  100,  50 };
	/**
	 * Shared by the selection panel and the dialog panel.
	 */
	protected static final Border border = BorderFactory.createLoweredBevelBorder();
	protected static final Border insetBorder = BorderFactory.createEmptyBorder(5, 15, 5, 5);

	/**
	 * Computed once, when the class loads: any value other than "Y" (case ignored), including a
	 * missing property, means one item per page, and apply then uses a page size of 1.
	 */
	private static final boolean isOneItemPage = !"Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty(".AW.DecStd.3ItemsPerPage"));
	
	
	private final D_asysad doc;
	protected final VD_asysad vd; 

	public R_TaxesList(D_asysad document, VD_asysad visualDef) {
		doc=document;
		vd = visualDef;
	}
	
	/**
	 * Counts the lines whose COD is non-empty. openTaxList sizes its row array with this count, so
	 * both must use the same filter.
	 */
	private int countTax (KNumberedSubDataSet res_tax_sds)
	{
		int count =0;
		for(int j=1; j<=res_tax_sds.countDocuments();j++)
		{
			DS_Tax res_tax = (DS_Tax) res_tax_sds.getDocument(j);
			if(!"".equals(res_tax.de("COD").getString(""))) count++;
		}
		return count;
	}

	public void apply(KernelEvent e)
	{
		// max is the number of items on each item tab.
		int max = isOneItemPage?1:DS_Itm.getNbrOfItemsInPage();
		int buttNumber = 1 ;
		int pos ;
		if(doc==null)
		{
			return;
		}
		
		Object obj = e.getSource();
		if (obj instanceof Integer)
		{
			// A source that is not an Integer keeps button 1.
			buttNumber = ((Integer)obj).intValue() ;
		}
//		 obtenir la selectedForm ...
		VisualForm vf = vd.getSelectedForm();
		VisualPage vp = vf.getSelectedPage();
		if ( (vp instanceof VP_Gsg)  || (vp instanceof VP_Itm) )
		{
			// Example: with max 3, tab 2 and button 1 give ((2-1)*3+1)+1 = 5; tab 0 always maps to
			// item 1, whatever button was pressed.
			pos = vf.getSelectedIndexAtTabbedPane();
			if (pos == 0)
			{
				pos=1;
			}
			else 
			{
				pos = (((pos - 1) * max) + 1) + buttNumber;
			}
			
			DS_Itm itm =  ((DS_Itm)((KNumberedSubDataSet)doc.ds("ITM")).at(pos));
			// TAX.LIN holds one DS_Tax per line, read from index 1 upward.
			KNumberedSubDataSet res_tax_sds = (KNumberedSubDataSet) itm.ds("TAX").ds("LIN");
			openTaxList(res_tax_sds,pos);
		}	
		e.consume();		
	}
	
	/**
	 * Returns false without showing anything when no line has a COD; otherwise it opens the dialog
	 * and returns true. j advances only on kept lines, so rows follow line order with blank lines
	 * skipped.
	 */
	private boolean openTaxList(KNumberedSubDataSet res_tax_sds, int itmNumber)	{ 
		int count = countTax(res_tax_sds);
		if (count ==0)
		{
			return false;
		}
		
		int j = 0;
		Object[][] objectResult = new Object[count][5];
		for(int i=1; i<=res_tax_sds.countDocuments();i++) 
		{
			DS_Tax res_tax = (DS_Tax) res_tax_sds.getDocument(i);
			if("".equals(res_tax.de("COD").getString("")) ) continue;
				objectResult[j][0]=res_tax.de("COD").getString("");
				objectResult[j][1]=res_tax.de("BSE").getString("");
				objectResult[j][2]=res_tax.de("RAT").getString("");
				objectResult[j][3]=res_tax.de("AMT").getString("");
				objectResult[j][4]=res_tax.de("MOP").getString("");
				
				j++;
			}
		//Calculation of the displacement  
		int xDesktop = 0;
		int yDesktop = 0;
		// Without a desktop instance the origin stays 0,0, and the fixed 125 and 335 offsets apply
		// to the visual definition's bounds alone.
		if (DesktopMain.sharedInstance()!=null)
		{
			xDesktop = DesktopMain.sharedInstance().getBounds().x;
			yDesktop = DesktopMain.sharedInstance().getBounds().y;
		}
		int posX=  vd.getBounds().x+125 +xDesktop ;
		int posY = vd.getBounds().y+335 +yDesktop ;

		// Each call replaces the finder field with a new dialog; the 100 by 100 size given here is
		// then changed by pack() to fit the table.
		finder = new FinderDialog(objectResult,posX, posY ,100,100,itmNumber);
		finder.pack();
		finder.setVisible(true);
		DesktopMain.sharedInstance().requestFocus();
		return true;
	}
	
	
	/**
	 * Dialog that hosts the tax table in its center and a single close button at the bottom.
	 */
	public class FinderDialog extends KDialog {
		private static final long serialVersionUID = 1L;

		private transient JPanel selectionPanel;
		
		private JScrollPane initTable (Object[][] objectResult) {
			JScrollPane sp = null;
			KTable table = null;
			String[] titreColonnes = { lng("Type"),lng("Tax base"),lng("Rate"),
					lng("Amount"),lng("MP")};
			// Every cell reports itself as not editable, so the table only displays the tax lines.
			DefaultTableModel dtm = new DefaultTableModel(objectResult,titreColonnes) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int iRowIndex, int iColumnIndex) {
					return false;
				}
			};
			// The font comes from the selected page, which must be a KVisualPage for this cast to
			// succeed.
			table = new KTable(((KVisualPage)vd.getSelectedForm().getSelectedPage()).getDefaultJLabelFont(), 
					 20, true,  new Color(255, 255, 255), 
					 new Color(204, 255, 204), 
					 new Color(204, 255, 204), 
					 new Color( 92, 142,  92 	)
					);
			table.setModel(dtm);
			table.setBackground(new Color(244,244,244));
			table.customizeTable(table_columns,null);
			sp = new JScrollPane(table);
			sp.setPreferredSize(new Dimension(504,400));
			sp.setBackground(new Color(244,244,244));
			JViewport view = sp.getViewport();
			if (view != null)
			{
				view.setBackground(new Color(244,244,244));
			}
			// This replaces the 504 by 400 preferred size set above, leaving the scroll pane at
			// 400 by 400.
			sp.setSize(400,400);
			sp.setPreferredSize(new Dimension(400, 400));
			return sp;
		}
    public FinderDialog(Object[][] objectResult, int x, int y, int width, int height, int itmNumber) {
        // The whole title text, including the item number, is passed to lng as one key.
        super(DesktopMain.sharedInstance(),lng("Taxes detail for item "+itmNumber),true);
        
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(getParent().getParent());
    	
        JScrollPane sp = initTable(objectResult);
        
        
        
        
        
        JComponent mainPanel = (JComponent) getContentPane();
        mainPanel.setBackground(new Color(244,244,244));
        mainPanel.setBorder(insetBorder);
        mainPanel.setLayout(new BorderLayout(5,5));
        // "Last", "Before" and "After" are BorderLayout's relative positions: the button panel
        // goes at the bottom, and addSelectionComponent puts the table in the center.
        mainPanel.add("Last", createButtonPanel());
        addSelectionComponent(sp);
        setBounds(x,y,width,height);
        this.setBackground(new Color(244,244,244));
    }
    
    /**
     * Wraps a component that is not a JPanel in a BorderLayout panel and creates the one-column
     * selection panel on first use. Each call adds one grid row and repacks the dialog.
     */
    public void addSelectionComponent(JComponent selection) {
        JComponent component = selection;
        if (!(component instanceof JPanel)) {
            JPanel panel = new JPanel();
            panel.setBackground(new Color(244,244,244));
            panel.setLayout(new BorderLayout());
            panel.add("Before",component);
            component = panel;
        }
        component.setBorder(insetBorder);
        if (selectionPanel == null) {
            selectionPanel = createSelectionPanel();
            getContentPane().add("Center",selectionPanel);
        }
        GridLayout layout = (GridLayout) selectionPanel.getLayout();
        layout.setRows(layout.getRows() + 1);
        selectionPanel.add(component);
        pack();
    }
    
    protected JPanel createSelectionPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(new Color(244,244,244));
        panel.setLayout(new GridLayout(0,1));
        panel.setBorder(border);
        return panel;
    }
    
    /**
     * Builds a panel with an information icon beside a word-wrapped, read-only, transparent
     * message text.
     */
    protected JPanel createDialogPanel(String message) {
        JTextArea wizardMessage = new JTextArea() {
			private static final long serialVersionUID = 1L;

			public boolean isOpaque() {
                return false;
            }
        };


        wizardMessage.setText(message);
        
        JPanel dialogPanel = new JPanel();
        dialogPanel.setBackground(new Color(244,244,244));
        dialogPanel.setLayout(new BorderLayout(5,5));
        dialogPanel.setBorder(border);

        ImageIcon wizardImage = IconResourcer.getIcon("img/Icon_Information.gif");
        
        
       
        JLabel imageLabel = new JLabel(wizardImage);
            imageLabel.setOpaque(false);
            imageLabel.setBorder(insetBorder);
            dialogPanel.add("Before",imageLabel);

        wizardMessage.setSize(450,20);
        wizardMessage.setLineWrap(true);
        wizardMessage.setWrapStyleWord(true);
        wizardMessage.setEditable(false);
        wizardMessage.setOpaque(false);
        wizardMessage.setBorder(insetBorder);
        dialogPanel.add("Center",wizardMessage);
        
        return dialogPanel;
    }
    
    protected JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(new Color(244,244,244));
        buttonPanel.setLayout(new BorderLayout());
        
        JPanel westPanel = new JPanel();
        westPanel.setBackground(new Color(244,244,244));
        westPanel.setLayout(new FlowLayout());
        buttonPanel.add("Before",westPanel);
        
        JPanel eastPanel = new JPanel();
        eastPanel.setBackground(new Color(244,244,244));
        eastPanel.setLayout(new FlowLayout());
        buttonPanel.add("After",eastPanel);
        
        // The button's label is the literal "Yes"; only its tooltip is translated, and its
        // actionPerformed disposes the enclosing dialog.
        KButton close= new  KButton("Yes") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed() {
                FinderDialog.this.dispose();                
            }};
            
        close.setToolTipText(R_TaxesList.lng("Close"));
         
        eastPanel.add(close);
        return buttonPanel;
    }
	}

	/**
	 * Public so that FinderDialog and other callers share the same un.asybrk lookup.
	 */
	public static String lng(String property) {
		return IntlObj.createMessage("un.asybrk",property);			
	}
}
