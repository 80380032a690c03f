// Stand-in for the host's Swing library: a dialog owned by a frame.
package so.swing;

import java.awt.Frame;

import javax.swing.JDialog;

public class KDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public KDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}
}
