package alt.dev.sztext;

/**
 * A base class for metaphone algorithm encoders.
 * 
 * Provides shared vowel and fragment matching helpers for subclasses.
 */
public abstract class SZMetaphoneEncoder implements SZPhoneticEncoder {

	/**
	 * The cutoff length for generated keys.
	 */
	protected final int maxLength;

/**
 * Calls super, and initializes members according to the arguments provided.
 * 
 * @param maxLength the maximum length of generated keys.
 */
public SZMetaphoneEncoder(int maxLength) {
	super();
	this.maxLength = maxLength;
}

/**
 * Returns a metaphone-based key for the word provided.
 * 
 * For convience, you might want to split the word on non-alphabetic characters,
 * and call this method on each fragment, joining the results from each.
 * Otherwise, you will have to choose the best of the results (excluding and
 * maybe ignoring bad results).
 * 
 * @param word
 * @return an empty string if the word is null or empty.
 */
public abstract String generateKey(String word);

/**
 * Returns an array of metaphone-based keys for the word provided.
 * 
 * @param word
 * @return an empty array if the word is null or empty.
 */
public abstract String[] generateKeys(String word);

// helpers shared by subclasses

protected static boolean isVowel(String word, int index) {
	// Out-of-range indexes give false, so callers may probe neighbours such as index - 1 without
	// bounds checks. Only upper-case A, E, I, O and U count.
	if (index >= 0 && word.length() > index) {
		char c = word.charAt(index);
		if (c == 'A' || c == 'E' || c == 'I' || c == 'O' || c == 'U')
			return true;
	}

	return false;
}

/**
 * Exact, case-sensitive comparison. An index outside the word gives false.
 */
protected static boolean match(String word, int index, char character) {
	return index >= 0 && index < word.length()
			&& word.charAt(index) == character;
}

protected static boolean match(String word, int index, String[] fragments) {
	if (index < 0 || index >= word.length())
		return false;

	// Any one match returns true, so fragment order does not change the result. An empty fragment
	// matches at every valid index.
	for (int i = fragments.length - 1; i >= 0; --i) {
		if (word.regionMatches(index, fragments[i], 0, fragments[i].length()))
			return true;
	}

	return false;
}

}
