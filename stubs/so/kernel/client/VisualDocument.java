// Stand-in for the host client: the view of a document, a tabbed pane of forms that may be
// hidden and shown again, and the host's form selection firing FORM_GAIN_FOCUS.
package so.kernel.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import so.kernel.core.Document;
import so.kernel.core.events.client.GUIFormGainFocusEvent;

public class VisualDocument extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Document document;
	private final JTabbedPane tabs = new JTabbedPane();
	private final List<VisualForm> forms = new ArrayList<VisualForm>();

	public VisualDocument(Document document) {
		super(new BorderLayout());
		this.document = document;
		add(tabs, BorderLayout.CENTER);
	}

	public Document getDocument() {
		return document;
	}

	public void addForm(VisualForm form) {
		forms.add(form);
		form.setVisualDocument(this);
		tabs.addTab(form.getTitle(), form);
	}

	/** The form with that title, shown or hidden; null when absent. */
	public VisualForm getForm(String title) {
		for (VisualForm f : forms) {
			if (f.getTitle() == null ? title == null : f.getTitle().equals(title)) {
				return f;
			}
		}
		return null;
	}

	/** The form at tab i; null when out of range. */
	public VisualForm getFormAtTabbedPane(int i) {
		return i < 0 || i >= tabs.getTabCount() ? null : (VisualForm) tabs.getComponentAt(i);
	}

	public VisualForm getSelectedForm() {
		return (VisualForm) tabs.getSelectedComponent();
	}

	/** Hides a form (its tab is removed, the form kept) or shows it again at its place. */
	public void setFormVisible(String title, boolean b) {
		VisualForm form = getForm(title);
		if (form == null) {
			return;
		}
		int tab = tabs.indexOfComponent(form);
		if (!b && tab >= 0) {
			tabs.removeTabAt(tab);
		} else if (b && tab < 0) {
			int at = 0;
			for (VisualForm f : forms) {
				if (f == form) {
					break;
				}
				if (tabs.indexOfComponent(f) >= 0) {
					at++;
				}
			}
			tabs.insertTab(form.getTitle(), null, form, null, at);
		}
	}

	/** Host: the user selects a shown form; FORM_GAIN_FOCUS is fired on the document. */
	public void selectForm(String title) {
		VisualForm form = getForm(title);
		if (form == null || tabs.indexOfComponent(form) < 0) {
			return;
		}
		tabs.setSelectedComponent(form);
		if (getDocument() != null) {
			getDocument().fire(new GUIFormGainFocusEvent(form, getDocument().getFocusedField()));
		}
	}
}
