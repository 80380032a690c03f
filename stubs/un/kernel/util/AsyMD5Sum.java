// Stand-in for the platform library: the MD5 sum of a string, in lowercase hex.
package un.kernel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AsyMD5Sum {
	private AsyMD5Sum() {
	}

	/** Lowercase hex MD5 of the UTF-8 bytes of s. */
	public static String computeMd5Sum(String s) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
