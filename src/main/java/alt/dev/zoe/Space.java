package alt.dev.zoe;

// Spacing shared by the pages.
public final class Space {

	private Space() {
	}

	/**
	 * Both return raw HTML; encoding it again would show the tags as text.
	 */
	public static Object line() {
		return "<hr>";
	}

	public static Object space() {
		return "&nbsp;";
	}
}
