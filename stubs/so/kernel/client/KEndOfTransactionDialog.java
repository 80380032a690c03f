// Stand-in for the host client: a dialog showing a message at the end of a transaction.
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import so.swing.KDialog;

public class KEndOfTransactionDialog extends KDialog {
	private static final long serialVersionUID = 1L;

	public KEndOfTransactionDialog(Frame owner, String message, int type, Object unused) {
		super(owner, "", false);
		JLabel label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		getContentPane().add(label, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
	}
}
