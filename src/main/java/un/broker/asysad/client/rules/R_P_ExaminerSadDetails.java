/*
 * Fetches a PDF of the declaration's details from the server and opens it in the system browser.
 * perform runs asynchronously: it copies the normal and keys data of the declaration from the
 * event, trims their numbered sub data sets, and sends both through middle event 11037. A PDF in
 * the answer is written to a temporary file and shown while a non-modal wait dialog is open.
 * StartPrint and EndPrint share the dlg field that holds that dialog.
 */
package un.broker.asysad.client.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.client.KEndOfTransactionDialog;
import so.kernel.client.OSBrowser;
import so.kernel.core.AsynchronousRule;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.broker.asysad.client.VD_asysad;

/**
 * This rule print details about this SAD.
 * By sending a PDF file, if any.
 */
public class R_P_ExaminerSadDetails extends AsynchronousRule implements C_asysad {

    private VD_asysad vd;
    private boolean bPreview;
    private D_asysad doc;

    /**
     * Created by StartPrint, then hidden and disposed by EndPrint; it stays null until the first
     * print.
     */
    private KEndOfTransactionDialog dlg = null;

    public R_P_ExaminerSadDetails(VD_asysad vd, D_asysad doc) {
        this.vd = vd;
        this.doc = doc;
        // Allows this rule to run on several threads and registers the document close event as one
        // to wait for.
        supportMultiThread(true);
        addWaitEvent(doc, KernelEventConstants.DO_CLOSE_DOCUMENT);

    }

    public R_P_ExaminerSadDetails(boolean bPreview, VD_asysad vd, D_asysad doc) {
        this.vd = vd;
        this.doc = doc;
        this.bPreview = bPreview;

        supportMultiThread(true);
        addWaitEvent(doc, KernelEventConstants.DO_CLOSE_DOCUMENT);

    }

    public void perform(KernelEvent e) {
        D_asysad sad = (D_asysad)e.getSource();

        // The data is taken from the event's source declaration, while the request is sent through
        // the doc given to the constructor.
        DataSet sadNormal = (DataSet) sad.ds("normal").clone();
        tryToTrim(sadNormal);
        DataSet sadAll = new DataSet();
        sadAll.addData(sadNormal);

        DataSet sadKeys = (DataSet) sad.ds("keys").clone();
        sadAll.addData(sadKeys);

        // Normal and keys data are sent together as one data set.
        TransactionEvent te = doc.applyMiddleEvent(11037, sadAll);

        // A failed or empty answer ends the rule without a message.
        if (te.getException() != null || te.getResult() == null)
            return;

        if (te.getResult().de("PDF") != null) {
            // A NOT_REGISTERED error is reported before the wait dialog opens, so no dialog is
            // left to close.
            if ("NOT_REGISTERED".equals(te.getResult().de("ERR").getContentString())) {
                KOptionPane.showMessageDialog(
                        DesktopMain.sharedInstance(),
                        lng("Declaration not registered"),
                        lng("Empty report"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            File temp = null;
            boolean onePdf = false;
            StartPrint();
            try {
                byte[] result = (byte[]) te.getResult().de("PDF").getContent();
                // A temp file is written only for non-empty content. On a write failure it is
                // deleted and the user is told.
                if (result != null && result.length > 0) {
                    temp = File.createTempFile("PDF", ".pdf");
                    onePdf = true;
                    OutputStream out = new FileOutputStream(temp);
                    out.write(result);
                    out.close();
                }

            } catch (IOException io_exp) {
                // Clearing onePdf keeps the display step from opening the deleted file.
                onePdf = false;
                if (temp != null) {
                    temp.delete();
                    temp = null;
                }
                KOptionPane.showMessageDialog(
                        DesktopMain.sharedInstance(),
                        lng("The PDF file cannot be written") + " " + io_exp.getMessage());
            }

            try {
                if (onePdf) {
                    OSBrowser.displayURL(temp.toURL().toString());
                }
            } catch (Exception ex) {
                EndPrint();
            }
        }
        // The wait dialog is also closed when the answer has no PDF element; EndPrint does nothing
        // while dlg is still null.
        EndPrint();
    }

    private void tryToTrim(DataSet set) {
        // doDownwards walks the tree, and check selects only KNumberedSubDataSet nodes, which are
        // trimmed before their children are visited.
        set.doDownwards(new DataSet.RunnableOnData() {
            public boolean check(Data data)
            {
                return (data instanceof KNumberedSubDataSet);
            }

            public void applyBeforeTree(Data data)
            {
                ((KNumberedSubDataSet) data).trim();
            }

            public void applyAfterTree(Data data) {}
        });
    }

    protected void StartPrint() {
        //we show the end of transaction dialog
        dlg = new KEndOfTransactionDialog(DesktopMain.sharedInstance(), lng("Printing ..."), 0, null);

        dlg.setTitle(lng("Please wait"));
        dlg.setModal(false);
        dlg.setVisible(true);

    }

    protected void EndPrint() {
        if (dlg != null) {
            dlg.setVisible(false);
            dlg.dispose();
        }
    }

    /**
     * Any parse failure gives false. For example, "42" and "-7" are valid, while "4.2", "", null
     * and a value past Integer.MAX_VALUE such as "2147483648" are not.
     */
    public static boolean isValidInteger(String nbr) {
        boolean isValid = true;
        try {
            Integer.parseInt(nbr);
        } catch (Exception ex) {
            isValid = false;
        }
        return isValid;
    }

    private static String lng(String property) {
        return IntlObj.createMessage("un.asybrk", property);
    }

}
