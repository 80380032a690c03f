// Stand-in for the host's Swing library: the option pane; its static dialogs are JOptionPane's.
package so.swing;

import javax.swing.JOptionPane;

public class KOptionPane extends JOptionPane {
	private static final long serialVersionUID = 1L;
}
