// Stand-in for the host kernel: one document read by the server, as its data set.
package so.kernel.core.rules;

import java.io.Serializable;

import so.kernel.core.DataSet;

public class DocumentRead_Item implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DataSet dataSet;

	public DocumentRead_Item(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
}
