/*
 * Answers write-off questions from client properties: whether a declarant or procedure code is in
 * one of several comma-separated lists, and whether attached documents are automatic. It also
 * splits an extended procedure code into its requested and previous parts. The lists are read
 * again on every call, so a changed property takes effect at once. One shared instance serves the
 * instance methods, while the string helpers are static.
 */
package un.broker.sharedUtils;

import java.util.Arrays;
import java.util.List;

import so.kernel.core.Document;

import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

/**
 * The write-off configuration: comma-separated lists read from the client properties each time
 * they are asked for.
 */
public class WritingOffConfig {

	private static final WritingOffConfig instance = new WritingOffConfig();

	public static WritingOffConfig getInstance() {
		return instance;
	}

	/**
	 * Splits the property on commas and compares trimmed entries, so "51, 40" matches "40". A
	 * missing property or a null value gives false, and blank entries never match, so a blank
	 * value finds nothing.
	 */
	private static boolean isInList(String property, String value) {
		String list = GlobalConfigUtilities.getProperty(property);
		if (list == null || value == null) {
			return false;
		}
		List<String> values = Arrays.asList(list.split(","));
		for (String v : values) {
			if (v.trim().equals(value.trim()) && !"".equals(v.trim())) {
				return true;
			}
		}
		return false;
	}

	public boolean isInExcludedDeclarants(String dec) {
		return isInList("Client.WriteOff.ExcludedDeclarants", dec);
	}

	public boolean isInListPrvDocOut(String proc) {
		return isInList("Client.WriteOff.ListPrvDocOut", proc);
	}

	public boolean isInListATTOut(String proc) {
		return isInList("Client.WriteOff.ListATTOut", proc);
	}

	public boolean isListAttAuto() {
		return "Y".equalsIgnoreCase(GlobalConfigUtilities.getProperty("Client.WriteOff.ListAttAuto"));
	}

	public boolean isInListProcOutPrvDoc(String extProc) {
		return isInList("Client.WriteOff.ListProcOutPrvDoc", extProc);
	}

	public boolean isInListProcWofUnt(String proc) {
		return isInList("Client.WriteOff.ListProcWofUnt", proc);
	}

	public boolean isInDeclarantsUsedSTP(String dec) {
		return isInList("Client.WriteOff.DeclarantsUsedSTP", dec);
	}

	/** Characters 3-4 of the extended procedure, "" when it is shorter. */
	public static String getPreviousProcedure(String ext) {
		// For "5100" this gives "00"; a three-character code gives "" rather than throwing.
		return ext != null && ext.length() >= 4 ? ext.substring(2, 4) : "";
	}

	/** Characters 1-2 of the extended procedure, "" when it is shorter. */
	public static String getRequestedProcedure(String ext) {
		// For "5100" this gives "51"; a single character gives "".
		return ext != null && ext.length() >= 2 ? ext.substring(0, 2) : "";
	}

	/** Two digits other than "00". */
	public static boolean isValidProc(String proc) {
		return proc != null && proc.matches("\\d\\d") && !"00".equals(proc);
	}

	/** True when the programme's type (PRG_TYP of UN_PRG_TAB) is a product data sheet. */
	public static boolean isPrgTypeProductDataSheet(Document doc, String prgCode) {
		return "PDS".equals(sadUtil.getName(doc, "UN_PRG_TAB", "PRG_COD", "PRG_TYP", prgCode));
	}
}
