// Stand-in for the host client: the view of a document, a tabbed pane of forms that may be
// hidden and shown again, and a form selected (clicked or by the host) firing FORM_GAIN_FOCUS,
// then PAGE_GAIN_FOCUS of the page it shows.
package so.kernel.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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
		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				formGainsFocus();
			}
		});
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

	/** Host: the user selects a shown form, as a click on its tab does. */
	public void selectForm(String title) {
		VisualForm form = getForm(title);
		if (form == null || tabs.indexOfComponent(form) < 0) {
			return;
		}
		if (form == getSelectedForm()) {
			formGainsFocus();
		} else {
			tabs.setSelectedComponent(form);
		}
	}

	/** FORM_GAIN_FOCUS of the selected form, then PAGE_GAIN_FOCUS of its page, on the document. */
	private void formGainsFocus() {
		VisualForm form = getSelectedForm();
		if (form != null && getDocument() != null) {
			getDocument().fire(new GUIFormGainFocusEvent(form, getDocument().getFocusedField()));
			form.pageGainsFocus();
		}
	}
}
