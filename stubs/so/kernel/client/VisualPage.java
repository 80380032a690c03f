// Stand-in for the host client: a page of a visual form.
package so.kernel.client;

import javax.swing.JPanel;

import so.kernel.core.Document;

public class VisualPage extends JPanel {
	private static final long serialVersionUID = 1L;

	private VisualForm form;

	void setForm(VisualForm form) {
		this.form = form;
	}

	public VisualForm getForm() {
		return form;
	}

	/** The document of the form this page was added to; null before. */
	public Document getDocument() {
		return form == null ? null : form.getDocument();
	}
}
