// Stand-in for the platform library: message translation, which here gives back the key itself.
package so.i18n;

public class IntlObj {
	private IntlObj() {
	}

	public static String createMessage(String bundle, String key) {
		return key;
	}
}
