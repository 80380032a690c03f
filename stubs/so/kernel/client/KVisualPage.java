// Stand-in for the host client: a page attached to a data set, whose fields get facets.
package so.kernel.client;

import java.awt.Font;

import javax.swing.UIManager;

import so.kernel.client.elf.ElfFacet;
import so.kernel.client.elf.ElfField;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;

public class KVisualPage extends VisualPage {
	private static final long serialVersionUID = 1L;

	private DataSet attachedDataSet;

	public DataSet getAttachedDataSet() {
		return attachedDataSet;
	}

	public void setAttachedDataSet(DataSet ds) {
		attachedDataSet = ds;
	}

	public Font getDefaultJLabelFont() {
		Font f = UIManager.getFont("Label.font");
		return f != null ? f : new Font("Dialog", Font.PLAIN, 12);
	}

	/** Gives the field a facet looking its values up in the model. */
	public void addFacetHistorize(ElfField f, DataField d, KLookupModel model, String name) {
		f.setFacetObj(new ElfFacet(model, name));
	}

	/** Gives the field a plain text facet. */
	public void addFacetText(ElfField f, DataField d, String name) {
		f.setFacetObj(new ElfFacet(name));
	}
}
