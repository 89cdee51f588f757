package alt.dev.sztext;

/**
 * An interface reflecting the commonality between phonetic methods. Any
 * relevant differences must be documented by each implementation.
 */
public interface SZPhoneticEncoder {

	/**
	 * A zero-length array has no elements to change, so this single instance can be returned for
	 * every null or empty word.
	 */
	public static final String[] EMPTY_KEYS = new String[0];

/**
 * Returns a string-based key for the word provided. Different implementations
 * will follow differing rules.
 * 
 * For convience, you might want to split the word on non-alphabetic characters,
 * and call this method on each fragment, joining the results from each.
 * Otherwise, you will have to choose the best of the results (excluding and
 * maybe ignoring bad results).
 * 
 * @param word
 * @return an empty string if the word is null or empty, or cannot be mapped to
 *         a key, but this in not enforced in the interface.
 */
public String generateKey(String word);

/**
 * Returns an array of string-based keys for the word provided.
 * 
 * @param word
 * @return an empty array if the word is null or empty.
 */
public String[] generateKeys(String word);

}
