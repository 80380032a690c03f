/*
 * Static helpers for the rules. getItems walks every item and asks isWhsActCodeServer whether its
 * extended procedure moves goods out of or into a warehouse. It then sums the quantities per
 * product. isWhsActCodeServer makes two reference-table lookups through getName. getSADFlow turns
 * PTY.FLW into the number that isExport and isImport of D_asysad compare.
 */
package un.broker.asysad;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;

import un.kernel.core.ArefHTCompatible;
import un.kernel.core.VerifierDelegator;

/**
 * Helpers shared by the S.A.D. rules: the flow, the warehouse activity of a procedure, the
 * quantities of the items and reference-table names.
 */
public class sadUtil {

	private static final String WHS_ACTIVITY = "07";

	/** 0 for an export (PTY.FLW "E"), 1 for an import ("I"), -1 otherwise. */
	public static int getSADFlow(DataSet doc) {
		// The value is trimmed but compared case-sensitively, so "e" gives -1.
		String flw = doc.ds("PTY").de("FLW").getString("").trim();
		if ("E".equals(flw)) {
			return 0;
		}
		if ("I".equals(flw)) {
			return 1;
		}
		return -1;
	}

	/**
	 * {out, in}: out when the previous procedure (characters 3-4 of the extended procedure) has
	 * the warehouse activity, in when the requested one (characters 1-2) has it.
	 */
	public static Object[] isWhsActCodeServer(String ext, Document doc) {
		boolean out = false;
		boolean in = false;
		// Null, or any length other than 4, leaves both flags false with no lookup. For "ABCD", AB
		// is looked up in UN_CPR_TAB and CD in UN_CPP_TAB.
		if (ext != null && ext.length() == 4) {
			out = WHS_ACTIVITY.equals(getName(doc, "UN_CPP_TAB", "CPP_COD", "ACT_COD", ext.substring(2, 4)));
			in = WHS_ACTIVITY.equals(getName(doc, "UN_CPR_TAB", "CPR_COD", "ACT_COD", ext.substring(0, 2)));
		}
		return new Object[] { Boolean.valueOf(out), Boolean.valueOf(in) };
	}

	/**
	 * Product (NB1 + NB2) to the summed quantity of the items going into the warehouse (in) or
	 * out of it; with transfer, of the items doing both. The quantity is the first
	 * supplementary unit's when it has a code, else the net weight.
	 */
	public static HashMap<String, Double> getItems(KNumberedSubDataSet sds, Document doc, boolean in, boolean transfer) {
		HashMap<String, Double> items = new HashMap<String, Double>();
		for (int i = 1; i <= sds.countDocuments(); i++) {
			KNumberedSubDocument itm = sds.at(i);
			Object[] flags = isWhsActCodeServer(itm.ds("TAR").ds("PRC").de("EXT").getString(""), doc);
			boolean out = ((Boolean) flags[0]).booleanValue();
			boolean inWhs = ((Boolean) flags[1]).booleanValue();
			// Without transfer, in=true picks items entering the warehouse and in=false picks
			// items leaving it. With transfer, in is ignored.
			if (transfer ? !(out && inWhs) : !(in ? inWhs : out)) {
				continue;
			}
			String product = itm.ds("TAR").ds("HSC").de("NB1").getString("") + itm.ds("TAR").ds("HSC").de("NB2").getString("");
			KNumberedSubDocument sup = ((KNumberedSubDataSet) itm.ds("TAR").ds("SUP")).at(1);
			// Example: one item whose first unit has a code and QTY 5, and another with no units
			// and net weight 12.5, same NB1 and NB2, give that product 17.5.
			double qty = sup != null && !"".equals(sup.de("COD").getString(""))
					? sup.de("QTY").getDouble(0)
					: itm.ds("VIT").ds("WGT").de("NET").getDouble(0);
			Double sum = items.get(product);
			items.put(product, Double.valueOf(sum == null ? qty : sum.doubleValue() + qty));
		}
		return items;
	}

	/** The first valCol of the table's rows whose keyCol is key, at PTY.WDE; "" when none. */
	public static String getName(Document doc, String table, String keyCol, String valCol, String key) {
		ArefHTCompatible verifier = VerifierDelegator.getVerifier(doc);
		Iterator<String> it = verifier.find(table, (Date) doc.ds("PTY").de("WDE").getContent(), valCol, keyCol, key);
		String name = it.hasNext() ? it.next() : "";
		// The iterator is closed after reading at most one value, and a null value also becomes
		// "".
		verifier.closeIterator(it);
		return name == null ? "" : name;
	}
}
