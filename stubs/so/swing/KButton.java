// Stand-in for the host's Swing library: a button whose click calls its actionPerformed().
package so.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class KButton extends JButton {
	private static final long serialVersionUID = 1L;

	public KButton(String text) {
		super(text);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KButton.this.actionPerformed();
			}
		});
	}

	/** What a click does; subclasses override it. */
	public void actionPerformed() {
	}
}
