// Stand-in for the host client: a text field bound to a data field; Enter or focus loss enters
// its text into the data field, and it has a facet and a caption label.
package so.kernel.client.elf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import so.kernel.core.DataField;

public class ElfField extends JTextField {
	private static final long serialVersionUID = 1L;

	private final DataField dataField;
	private final JLabel captionLabel = new JLabel();
	private ElfFacet facet;

	public ElfField(DataField d) {
		super(d.getString(""));
		dataField = d;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// The content may have changed since it was shown.
				setText(dataField.getString(""));
				if (dataField.getDocument() != null) {
					dataField.getDocument().setFocusedField(dataField);
				}
			}

			public void focusLost(FocusEvent e) {
				commit();
			}
		});
	}

	/** Enters the text into the data field when it differs from the content. */
	void commit() {
		if (!getText().equals(dataField.getString(""))) {
			dataField.input(getText());
		}
	}

	public DataField getDataField() {
		return dataField;
	}

	public ElfFacet getFacetObj() {
		return facet;
	}

	public void setFacetObj(ElfFacet facet) {
		this.facet = facet;
	}

	/** The label the page places beside the field. */
	public JLabel getCaptionLabel() {
		return captionLabel;
	}

	public void setCaption(String caption) {
		captionLabel.setText(caption);
	}

	public String getCaption() {
		return captionLabel.getText();
	}
}
