/*
 * For a new declaration with the property Client.AW.DecStd.LICENCE set to "Y", checks each item's
 * attached licence or permit documents against the server. The trader code is the consignee on
 * import flow (1) and the exporter on export flow (0). Each attachment, up to the first with an
 * empty authority and skipping authority "EXEMPTION", must have a reference of two space-separated
 * tokens, year then number; these, with company, tariff, country and authority, go to middle event
 * 101124. From the reply the rule flags an expired licence and computes the remaining balance,
 * then sums supplementary quantities over all items whose attachments give the same licence key,
 * and sets an error on the item when that sum exceeds the balance.
 */
package un.broker.asysad.client.rules;

import java.util.Date;
import java.util.StringTokenizer;

import so.i18n.IntlObj;
import so.kernel.client.DesktopMain;
import so.kernel.core.DataField;
import so.kernel.core.DataSet;
import so.kernel.core.KNumberedSubDataSet;
import so.kernel.core.KNumberedSubDocument;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.TransactionEvent;
import so.swing.KOptionPane;

import un.broker.asysad.DS_Sup;
import un.broker.asysad.D_asysad;
import un.broker.asysad.sadUtil;
import un.globalConfig.util.GlobalConfigUtilities;

public class R_CheckImpLic extends Rule {
	/**
	 * Declaration set by the constructor; items and trader codes are read from it, while the
	 * operation check uses the event source.
	 */
	D_asysad doc;

	public R_CheckImpLic(final D_asysad doc) {
		this.doc = doc;
	}

	public void apply(final KernelEvent e) {
		final D_asysad sad = (D_asysad) e.getSource();
		final String licence = GlobalConfigUtilities.getProperty("Client.AW.DecStd.LICENCE");
		if (licence == null || !licence.trim().equalsIgnoreCase("Y") || !sad.getStartedOperation().getName().equals("New")) {
			return;
		}
		String company = "";
		final String ctyDest = sad.ds("GEN").ds("CTY").ds("DES").de("COD").getString("");
		// Flow 1 is treated as import and 0 as export; any other value leaves company empty.
		final int sadFlow = sadUtil.getSADFlow(doc);
		// getting importer/exporter
		if (sadFlow == 1) {
			// import flow
			company = doc.ds("CMP").ds("CON").de("COD").getString("").trim();
		}
		if (sadFlow == 0) {
			// export flow
			company = doc.ds("CMP").ds("EXP").de("COD").getString("").trim();
		}
		final KNumberedSubDataSet sds_itm = (KNumberedSubDataSet) doc.ds("ITM");
		KNumberedSubDocument itm = null;
		for (int i = 1; i <= sds_itm.countDocuments(); i++) {
			System.out.println("Item number" + i);
			itm = sds_itm.at(i);
			double balance = 0.0;
			final KNumberedSubDataSet atd_sds = (KNumberedSubDataSet) itm.ds("ATD").ds("DOC");
			for (int j = 1; j <= atd_sds.countDocuments(); j++) {
				final KNumberedSubDocument att = atd_sds.getDocument(j);
				// The first attachment without an authority ends the scan of this item's
				// attachments.
				if (isEmpty(att.de("AUT"))) {
					break;
				}
				final String licRef = att.de("REF").getString("").trim();
				final String authority = att.de("AUT").getString("").trim();
				if (authority.equals("EXEMPTION")) {
					continue;
				}
				final StringTokenizer st = new StringTokenizer(licRef, " ");
				// A reference like "2013 1" splits into year "2013" and number "1"; any other
				// token count sets an error and returns, so later items are not checked.
				if (st.countTokens() != 2) {
					setError(itm.ds("TAR").ds("HSC").de("NB1"),
							lng("Licence/Permit reference number format is incorrect(eg. 2013 1)"),
							KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
					return;
				}

				final String licYear = st.nextToken();
				final String licCod = st.nextToken();
				final String hs1 = itm.ds("TAR").ds("HSC").de("NB1").getString("").trim();
				final String hs2 = itm.ds("TAR").ds("HSC").de("NB2").getString("").trim();
				String itmOrg = "";
				if (sadFlow == 1) {
					// import flow
					itmOrg = itm.ds("GDS").ds("ORG").de("CTY").getString("").trim();
				} else {
					// On export, the destination country takes the place of the item's origin
					// country.
					itmOrg = ctyDest;
				}
				String tariff = hs1.trim() + hs2.trim();
				// The request holds one LIC segment with NBR, YER, CMP_COD, TAR, CTY and TYP.
				final DataSet source = new DataSet();
				final DataSet lic = source.seg("LIC");
				lic.add("NBR");
				lic.add("YER");
				lic.add("CMP_COD");
				source.ds("LIC").de("NBR").tryToSetContent(licCod);
				source.ds("LIC").de("YER").tryToSetContent(licYear);
				source.ds("LIC").de("CMP_COD").tryToSetContent(company);
				lic.add("TAR").tryToSetContent(tariff);
				lic.add("CTY").tryToSetContent(itmOrg);
				lic.add("TYP").tryToSetContent(authority);
				final TransactionEvent te = doc.applyMiddleEvent(101124, source);
				final DataSet reply = te.getResult();
				// A null reply shows a dialog and stops checking this item's remaining
				// attachments.
				if (reply == null) {
					KOptionPane.showMessageDialog(DesktopMain.sharedInstance(), lng("Licence does not exist"));
					break;
				}
				final DataSet result = reply.ds("normal");
				if (result == null) {
					setError(itm.ds("TAR").ds("HSC").de("NB1"),
							lng("License reference for item " + i + " (" + att.de("COD").getString("")
									+ ") not found on database"),
							KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
					break;
				} else {
					// The expiry date is read from the top level of the reply; an expired licence
					// sets an error, but the balance check below still runs.
					final Date expDate = (Date) reply.de("EXT_DAT").getContent();
					final Date currentDate = new Date();
					if (currentDate.after(expDate)) {
						setError(itm.ds("TAR").ds("HSC").de("NB1"), lng("You have entered an expired licence!"),
								KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
					}
					// For example QTY_BEG 100 and QTY_OUT 40 give a balance of 60; missing values
					// count as 0.
					balance = result.ds("LIC").de("QTY_BEG").getDouble(0.0)
							- result.ds("LIC").de("QTY_OUT").getDouble(0.0);
					final KNumberedSubDataSet sds_itm2 = (KNumberedSubDataSet) doc.ds("ITM");
					KNumberedSubDocument itm2 = null;
					double ded_qty = 0.0;
					Double licRef1Total = 0.0;
					// Scans every item, the current one included, for attachments with the same
					// authority and a two-token reference.
					for (int p = 1; p <= sds_itm2.countDocuments(); p++) {
						itm2 = sds_itm2.at(p);
						final KNumberedSubDataSet atd_sds2 = (KNumberedSubDataSet) itm2.ds("ATD").ds("DOC");
						for (int q = 1; q <= atd_sds2.countDocuments(); q++) {
							final KNumberedSubDocument att2 = atd_sds2.getDocument(q);
							final String licAtdRef2 = att2.de("REF").getString("").trim();
							final String authority2 = att2.de("AUT").getString("").trim();
							final StringTokenizer st2 = new StringTokenizer(licAtdRef2, " ");
							if (st2.countTokens() == 2 && authority2.equals(authority)) {
								final String licYear2 = st2.nextToken();
								final String licCod2 = st2.nextToken();

								// Build keys from licence number, year, country, tariff and authority
								// The key is plain concatenation, number before year. For example,
								// number 1, year 2013, country "XX", tariff "12345678" and
								// authority "A" give "12013XX12345678A".
								String licRef1 = licCod + licYear + itmOrg + tariff + authority;
								// The second key is built in the same order from the other item's
								// values, so the two match only when number, year, country, tariff
								// and authority all agree.
								String licRef2 = licCod2 + licYear2;
								if (sadFlow == 0) {
									licRef2 = licRef2 + ctyDest;
								} else {
									licRef2 = licRef2 + itm2.ds("GDS").ds("ORG").de("CTY").getString("").trim();
								}
								licRef2 = licRef2 + itm2.ds("TAR").ds("HSC").de("NB1").getString("").trim()
										+ itm2.ds("TAR").ds("HSC").de("NB2").getString("").trim() + authority2;// Compare with the final string

								if (licRef1.equals(licRef2)) {
									// Get the quantity from the suplementary part
									final KNumberedSubDataSet sup_sds = (KNumberedSubDataSet) itm2.ds("TAR").ds("SUP");
									// The QTY read from the supplementary part, 0 when empty, is
									// added to the running total once per matching attachment.
									for (int m = 1; m <= sup_sds.countDocuments(); m++) {
										final DS_Sup sup = (DS_Sup) sup_sds.at(1);
										ded_qty = sup.de("QTY").getDouble(0.0);
									}
									licRef1Total += ded_qty;
								}
							}
							// With a balance of 60 and matched quantities of 30 and 40, the total
							// 70 exceeds 60 and the item's NB1 field gets the error.
							if (balance < licRef1Total) {
								setError(itm.ds("TAR").ds("HSC").de("NB1"),
										lng("Amount available for " + authority + " licence/permit on item " + i
												+ " is insufficient!!"),
										KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * True for a null field, null content, or content equal to the empty string.
	 */
	public boolean isEmpty(final DataField d) {
		if (d == null || d.getContent() == null || "".equals(d.getContent()))
			return true;
		return false;
	}

	public static String lng(final String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}

}
