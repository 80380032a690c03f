// Stand-in for the platform library: parses lists of commodity code intervals ("0101..0105;0201").
package un.kernel.util.intervalparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import un.kernel.util.intervalparser.TariffSyntaxClasses.Interval;
import un.kernel.util.intervalparser.TariffSyntaxClasses.ParserError;

/**
 * Static state, as the callers use it: an input set by the constructor or ReInit, read by
 * Start(). Grammar: intervals separated by ';' or blanks, each "code" or "code..code", a code
 * being digits and ':'.
 */
public class TariffManagementParser {
	public static TariffManagementParser tariffManagementParser;

	private static Reader input;
	private static Vector<Interval> intervals;
	private static ParserError error;

	public TariffManagementParser(Reader reader) {
		ReInit(reader);
	}

	/** The stream is only read by Start(). */
	public static void ReInit(InputStream stream) {
		ReInit(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}

	public static void ReInit(Reader reader) {
		input = reader;
		intervals = null;
		error = null;
	}

	/** Reads the whole input and parses it; on bad input sets the error and throws. */
	public static void Start() throws ParseException {
		intervals = null;
		error = null;
		String text;
		try {
			text = readAll();
		} catch (IOException e) {
			throw fail("cannot read the input: " + e.getMessage());
		}
		Vector<Interval> list = new Vector<Interval>();
		int pos = 0;
		int n = text.length();
		while (true) {
			while (pos < n && isSeparator(text.charAt(pos))) {
				pos++;
			}
			if (pos >= n) {
				break;
			}
			int start = pos;
			pos = scanCode(text, pos);
			String lo = text.substring(start, pos);
			if (lo.isEmpty()) {
				throw fail("code expected at position " + (pos + 1) + " of \"" + text + "\"");
			}
			String hi = lo;
			if (text.startsWith("..", pos)) {
				pos += 2;
				start = pos;
				pos = scanCode(text, pos);
				hi = text.substring(start, pos);
				if (hi.isEmpty()) {
					throw fail("code expected after \"..\" at position " + (pos + 1) + " of \"" + text + "\"");
				}
			}
			if (pos < n && !isSeparator(text.charAt(pos))) {
				throw fail("unexpected '" + text.charAt(pos) + "' at position " + (pos + 1) + " of \"" + text + "\"");
			}
			list.add(new Interval(lo, hi));
		}
		intervals = list;
	}

	/** The intervals of the last successful Start(), else null. */
	public static Vector<Interval> getIntervalList() {
		return intervals;
	}

	/** The error of the last failed Start(), else null. */
	public static ParserError getError() {
		return error;
	}

	private static String readAll() throws IOException {
		StringBuilder text = new StringBuilder();
		if (input != null) {
			char[] buffer = new char[1024];
			int count;
			while ((count = input.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
		}
		return text.toString();
	}

	private static int scanCode(String text, int pos) {
		while (pos < text.length() && isCodeChar(text.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	private static boolean isCodeChar(char c) {
		return (c >= '0' && c <= '9') || c == ':';
	}

	private static boolean isSeparator(char c) {
		return c == ';' || c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private static ParseException fail(String message) {
		error = new ParserError(message);
		return new ParseException(message);
	}
}
