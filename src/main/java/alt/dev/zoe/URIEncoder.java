package alt.dev.zoe;

import java.net.URLEncoder;

// Percent-encodes one path segment in UTF-8 (a space as %20).
public final class URIEncoder {

	private URIEncoder() {
	}

	public static String encode(String segment) {
		if (segment == null) {
			throw new IllegalArgumentException("URIEncoder.encode: null value.");
		}
		// URLEncoder writes a space as "+" and a literal "+" as "%2B", so "a b+c" becomes
		// "a%20b%2Bc".
		return URLEncoder.encode(segment, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
	}
}
