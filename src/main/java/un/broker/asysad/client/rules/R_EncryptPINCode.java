/*
 * Hashes the card PIN typed into FIN/PIN/TMP when the document is prepared for sending, and writes
 * the result into FIN/PIN/PIN of the event's "normal" result. The value TOTP is passed through as
 * typed, a value equal to the original content writes nothing, and an empty value is written as
 * empty. If MD5 is not available, an error is set on FIN/ACC and the event is consumed.
 */
package un.broker.asysad.client.rules;

import java.security.NoSuchAlgorithmException;

import so.i18n.IntlObj;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelEventConstants;
import so.kernel.core.Rule;
import so.kernel.core.events.PrepareDocumentToSendEvent;

import un.broker.asysad.D_asysad;
import un.kernel.util.AsyMD5Sum;

/**
 * This rule hashes Card PIN code
 */

public class R_EncryptPINCode extends Rule {

	D_asysad		sad;

	public R_EncryptPINCode(D_asysad sad) {
		super();
		this.sad = sad;
	}

	public void apply(KernelEvent e) {
		
		
		PrepareDocumentToSendEvent ev = (PrepareDocumentToSendEvent)e;
		
		// calculated in the document
		D_asysad doc = (D_asysad) ev.getDocument();
		
		// value entered by the user 
		String sadPIN = doc.ds("FIN").ds("PIN").de("TMP").getString("").trim();
		
		if (sadPIN.equals("TOTP")) {
			//special case
			ev.getResult().ds("normal").ds("FIN").ds("PIN").de("PIN").setString(sadPIN);
		} else {
			// original calculated value
			String originalSADPin = "";
			if (doc.ds("FIN").ds("PIN").de("TMP").getOriginalContent() != null)
				originalSADPin = doc.ds("FIN").ds("PIN").de("TMP").getOriginalContent().toString();
			
			
			// A value matching the loaded original needs no new hash, so the result field is left
			// untouched.
			if( sadPIN.equals(originalSADPin) ) {
				
				// It is not modified. Do not recalculate.
				return;
				
			} 

			// The user has modified the content
			try {
				// An emptied PIN is sent as an empty string, not as the hash of an empty string.
				sadPIN = sadPIN.length() == 0 ? "" : AsyMD5Sum.computeMd5Sum(sadPIN);			
				ev.getResult().ds("normal").ds("FIN").ds("PIN").de("PIN").setString(sadPIN);			
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				setError(sad.ds("FIN").de("ACC"), lng("Invalid PIN Code"), 
						KernelEventConstants.DOCUMENT_ALWAYS_VERIFY);
				e.consume();
			}		
		}
		
	}

	/**
	 * International message creation
	 * @param property
	 * @return message
	 */
	private static String lng(String property) {
		return IntlObj.createMessage("un.asybrk", property);
	}
}
