/*
 * Blocks a declaration when an item carrying an exemption additional code has no attached
 * document, or when exemption codes are mixed with "000" or excluded codes. It runs only when the
 * declaration's assessment date (or now, if unset) is not before a fixed start date and the
 * property Client.asysad.UseOfExemptionDocument is "Y". Two passes over the items run in order:
 * the first lists items whose exemption code lacks an attached document. The second runs only if
 * the first found none, and lists items with "000" or excluded codes when at least one exemption
 * code is present. Either failure shows an error dialog and consumes the event.
 */
package un.broker.asysad.client.rules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.Rule;
import so.swing.KOptionPane;

import un.broker.asysad.C_asysad;
import un.broker.asysad.D_asysad;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_CheckExemptionDocs extends Rule implements C_asysad {
	/**
	 * Declaration set once by the constructor; apply reads items from this field, not from the
	 * event source.
	 */
	D_asysad doc;

	public R_CheckExemptionDocs(final D_asysad doc) {
		this.doc = doc;
	}

	public void apply(final KernelEvent e) {

		Date exemptionStartDate = null;
		try {
			exemptionStartDate = new SimpleDateFormat("dd/MM/yyyy").parse("01/10/2024");
		} catch (ParseException e1) {
		}
		// An empty assessment date falls back to the current time, so an unsaved declaration is
		// checked against today.
		Date checkDate = (doc.ds("IDE").ds("AST").de("DAT").getContent() == null) ? new Date()
				: (Date) doc.ds("IDE").ds("AST").de("DAT").getContent();
		// Declarations dated before the start date skip every check.
		if (checkDate.before(exemptionStartDate)) {
			return;
		}

		String useOfExemptionDoc = GlobalConfigUtilities.getProperty("Client.asysad.UseOfExemptionDocument");
		if (!"Y".equals(useOfExemptionDoc))
			return;

		// Default list holds only the empty string; it stays in use when reading or splitting the
		// property throws NullPointerException. Entries are not trimmed, so "A, B" yields " B",
		// which never equals a trimmed code.
		List<String> excludeList = Arrays.asList("");
		try {
			excludeList = Arrays.asList(GlobalConfigUtilities.getProperty("Client.asysad.ListExcludedExemptionCodes").split(","));//Only these additional codes exempted from additional doc validation
		} catch (NullPointerException e1) {

		}

		KNumberedSubDataSet sds_itm = (KNumberedSubDataSet) doc.ds("ITM");
		KNumberedSubDocument itm = null;
		String additionalCode;
		StringBuffer messages = new StringBuffer();
		// Item subdocuments are numbered from 1, so i also serves as the item number in messages.
		for (int i = 1; i <= sds_itm.countDocuments(); i++) {
			itm = sds_itm.at(i);
			additionalCode = itm.ds("TAR").ds("PRC").de("NAT").getString("").trim();
			// Only codes other than empty, "000" and excluded ones count as exemption codes
			// needing an attached document.
			if (additionalCode.equals("") || additionalCode.equals("000") || excludeList.contains(additionalCode))
				continue;
			DataSet attDocs = itm.ds("normal").ds("ATD").ds("DOC").getDataSet("all");
			int totalAttDocs = attDocs.sizePos();
			if (totalAttDocs < 1) {
				// The HS code shown is NB1 followed by NB2, e.g. "1234" and "5678" give
				// "12345678".
				String hscode = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim()
						+ itm.ds("TAR").ds("HSC").de("NB2").getString("").trim();
				messages.append("   Item:" + i + "  Hscode:" + hscode + "  Additional Code:" + additionalCode + "\n");
			}
		}
		if (!messages.toString().trim().equals("")) {
			String message = "Please add exemption document reference for item(s) below:\n" + messages.toString();
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(message), lng("Exemption Declaration"),
					JOptionPane.ERROR_MESSAGE);
			// Consuming the event stops the action that fired the rule, and the second pass is not
			// reached.
			e.consume();
			return;
		}

		Set<String> exemptionCodes = new HashSet<String>();
		Set<String> nonExemptionCodes = new HashSet<String>();

		messages = new StringBuffer();
		// Second pass: every non-empty code is sorted into exemption or non-exemption, and only
		// items with non-exemption codes are listed.
		for (int i = 1; i <= sds_itm.countDocuments(); i++) {
			itm = sds_itm.at(i);
			additionalCode = itm.ds("TAR").ds("PRC").de("NAT").getString("").trim();
			if (additionalCode.equals(""))
				continue;
			if (!additionalCode.equals("000") && !excludeList.contains(additionalCode)) {
				exemptionCodes.add(additionalCode);
				continue;
			}
			nonExemptionCodes.add(additionalCode);
			String hscode = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim()
					+ itm.ds("TAR").ds("HSC").de("NB2").getString("").trim();
			messages.append("   Item:" + i + "  Hscode:" + hscode + "  Additional Code:" + additionalCode + "\n");
		}

		// Mixing is an error only when some exemption code is present; a declaration with only
		// "000" or excluded codes passes.
		if (!messages.toString().trim().equals("") && exemptionCodes.size() > 0) {
			String message = "Use of additional codes below is not permitted on an exemption declaration\n"
					+ messages.toString();
			KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng(message), lng("Exemption Declaration"),
					JOptionPane.ERROR_MESSAGE);
			e.consume();
			return;
		}

	}

	/**
	 * Resolves the text through the "un.asybrk" message bundle.
	 */
	public static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
