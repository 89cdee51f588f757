package alt.dev.sztext;

/**
 * Creates simple phonetic checksums from word fragments.
 * 
 * This class is immutable and thread safe [once instantiated].
 */
public final class SZSoundex implements SZPhoneticEncoder {

private final boolean full;
private final int length;

/**
 * Uses 4 as the key length.
 */
public SZSoundex() {
	this(false, 4);
}

public SZSoundex(boolean full) {
	this(full, 4);
}

public SZSoundex(int length) {
	this(false, length);
}

public SZSoundex(boolean full, int length) {
	this.full = full;
	this.length = length;
}

public String generateKey(String word) {
	// A non-positive length returns early, before the buffer is sized with it.
	if (this.length <= 0 || word == null || word.length() == 0) {
		return "";
	}
	char[] chars = word.toCharArray();
	StringBuffer key = new StringBuffer(this.length);
	int lastIndex;
	int index;
	char last;

	if (this.full) {
		// every character is encoded, including the first
		lastIndex = 0;
		index = 0;
		// '*' never equals a real code, so the first coded letter is always kept.
		last = '*';
	}
	else {
		// keep the first letter as is
		key.append(Character.toUpperCase(chars[0]));
		lastIndex = 1;
		index = 1;
		// Seeding with the first letter's code drops a following letter with the same code, so
		// "Pfister" gives P236.
		last = getCode(chars[0]);
	}

	while (index < chars.length && lastIndex < this.length) {
		char current = getCode(chars[index]);

		if (current != '*' && current != last) {
			key.append(current);
			++lastIndex;
		}
		// Updated even for uncoded characters, so a vowel between two equal codes lets both be
		// kept.
		last = current;
		++index;
	}

	// Short words are padded with zeros to the full length, so "Lee" gives L000.
	while (lastIndex < this.length) {
		key.append('0');
		++lastIndex;
	}
	return key.toString();
}

public String[] generateKeys(String word) {
	if (word == null || word.length() <= 0) {
		return EMPTY_KEYS;
	}
	return new String[] { generateKey(word) };
}

/**
 * <ul>
 * <li>1 = BFPV</li>
 * <li>2 = CGJKQSXZ</li>
 * <li>3 = DT</li>
 * <li>4 = L</li>
 * <li>5 = MN</li>
 * <li>6 = R</li>
 * </ul>
 * 
 * @param ch
 * @return '*' for any unrecognized input
 */
private static char getCode(char ch) {
	switch (Character.toLowerCase(ch)) {
		case 'b' :
		case 'f' :
		case 'p' :
		case 'v' :
			return '1';
		case 'c' :
		case 'g' :
		case 'j' :
		case 'k' :
		case 'q' :
		case 's' :
		case 'x' :
		case 'z' :
			return '2';
		case 'd' :
		case 't' :
			return '3';
		case 'l' :
			return '4';
		case 'm' :
		case 'n' :
			return '5';
		case 'r' :
			return '6';
	}
	return '*';
}

public static void main(String[] args) {
	SZSoundex enc = new SZSoundex();

	for (int i = 0; i < args.length; ++i) {
		System.out.println(enc.generateKey(args[i]));
	}
}

public String toString() {
	return new StringBuffer("Soundex_").append(this.full).append("_").append(
			this.length).toString();
}

}
