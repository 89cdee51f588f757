package alt.dev.sztext;

import alt.dev.szfoundation.SZString;

import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.Token;

/**
 * A collection of convenience methods for text processing.
 */
public final class SZText {

private SZText() {
	super();
}

/**
 * Words that should only be capitalized as the first word.
 */
private static final String[] LowerCaseWords = {"a", "an", "as", "at", "by",
		"in", "my", "of", "on", "or", "to", "vs", "vs.", "and", "but", "for",
		"the", "from", "onto", "with"};
static {
	// Sorted because shouldCapitalizeWord uses binarySearch. Entries must be lower case, because
	// lookups are lower-cased.
	Arrays.sort(LowerCaseWords);
}

/**
 * Current implementation uses the English definition, only.
 */
private static final char[] Vowels = {'a', 'e', 'i', 'o', 'u', 'y'};
static {
	// Sorted for binarySearch in syllableCount. 'y' always counts as a vowel.
	Arrays.sort(Vowels);
}

/**
 * Capitalize the words in the arbitrary text provided, excluding some small
 * words (like "an", "to" and "the").
 * 
 * @param text
 */
public static String capitalizeText(String text) {
	// "the end of an era" gives "The End of an Era". The first segment is always capitalized.
	// Spaces and punctuation are segments too and go through the same case change.
	if (text == null)
		throw new IllegalArgumentException("SZText.capitalizeText: null text.");
	StringBuffer newText = new StringBuffer(SZString.capitalizeString(text));
	BreakIterator words = BreakIterator.getWordInstance();
	words.setText(text);
	int begin = words.first();
	int end = words.next();

	while (end != BreakIterator.DONE) {
		String word = text.substring(begin, end);
		String newWord;

		if (begin == 0 || shouldCapitalizeWord(word))
			newWord = SZString.capitalizeString(word);
		else
			newWord = word.toLowerCase();
		// Offsets found in text are reused in newText, so each replacement must keep the segment's
		// length.
		newText.delete(begin, end);
		newText.insert(begin, newWord);
		begin = end;
		end = words.next();
	}

	return newText.toString();
}

/**
 * Clean the text provided. This method trims leading and trailing
 * whitespace, and collapses any run of two or more successive whitespace
 * characters, be they spaces, tabs or line breaks, to its first character.
 * 
 * @param text
 */
public static String cleanText(String text) {
	if (text == null)
		throw new IllegalArgumentException("SZText.cleanText: null text.");
	StringBuffer buffer = new StringBuffer(text.length());
	char[] chars = text.toCharArray();

	for (char newChar : chars) {
		// For the first character lastChar is the character itself, so leading whitespace is never
		// appended.
		char lastChar = newChar;
		int length = buffer.length();

		if (length > 0) {
			lastChar = buffer.charAt(length - 1);
		}

		// A whitespace character is kept only after a non-whitespace one. "a \t\nb" gives "a b",
		// and "a\n\tb" gives "a\nb".
		if (!Character.isWhitespace(newChar) || !Character.isWhitespace(lastChar)) {
			buffer.append(newChar);
		}
	}

	return buffer.toString().trim();
}

/**
 * Splits the text at each boundary of the iterator.
 * @param iterator
 * @param text
 * @return null if there are no segments
 */
private static Collection collectionWithIteratorAndText(
		BreakIterator iterator, String text) {
	// The segments cover the whole text in order. Returns null rather than an empty collection,
	// for example for "".
	if (iterator == null)
		throw new IllegalArgumentException(
				"SZText.collectionWithIteratorAndText: null iterator.");
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.collectionWithIteratorAndText: null text.");
	Collection list = new ArrayList();
	int begin = iterator.first();
	int end = iterator.next();

	while (end != BreakIterator.DONE) {
		list.add(text.substring(begin, end));
		begin = end;
		end = iterator.next();
	}

	if (list.isEmpty())
		list = null;
	return list;
}

private static int countWithIterator(BreakIterator iterator) {
	if (iterator == null)
		throw new IllegalArgumentException(
				"SZText.countWithIterator: null iterator.");
	int count = 0;
	// Restarts from the first boundary, so the iterator's prior position does not matter. An empty
	// text gives 0.
	iterator.first();
	int end = iterator.next();

	while (end != BreakIterator.DONE) {
		++count;
		end = iterator.next();
	}

	return count;
}

public static int lineCountInText(String text) {
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.lineCountInText: null text.");
	// Counts line-break opportunities, not newline-separated lines: "one two" gives 2.
	BreakIterator lineIterator = BreakIterator.getLineInstance();
	lineIterator.setText(text);
	return countWithIterator(lineIterator);
}

public static Collection linesInText(String text) {
	if (text == null)
		throw new IllegalArgumentException("SZText.linesInText: null text.");
	BreakIterator lineIterator = BreakIterator.getLineInstance();
	lineIterator.setText(text);
	return collectionWithIteratorAndText(lineIterator, text);
}

/**
 * Calculates a Flesch Reading Ease readability score.
 * @param text
 * @return the score, or -1 if the text has no sentences of two or more words
 */
public static double readability(String text) {
	if (text == null)
		throw new IllegalArgumentException("SZText.readability: null text.");
	// A null here means there are no sentences of two or more words. Otherwise wordCount is at
	// least 2, so the division below is never by zero.
	Collection sentences = simpleSentencesInText(text);
	if (sentences == null)
		return -1;
	double sentenceCount = sentences.size();
	double wordCount = 0;
	double syllableCount = 0;

	for (Iterator i = sentences.iterator(); i.hasNext();) {
		String sentence = (String) i.next();
		Collection words = simpleWordsInText(sentence);

		if (words != null) {
			wordCount += words.size();
			for (Iterator j = words.iterator(); j.hasNext();) {
				String word = (String) j.next();
				syllableCount += syllableCount(word);
			}
		}
	}

	// With 2 sentences, 10 words and 15 syllables the score is 206.835 − 1.015 × 5 − 84.6 × 1.5 =
	// 74.86. Scores can fall outside 0 to 100.
	return 206.835 - (1.015 * (wordCount / sentenceCount))
			- (84.6 * (syllableCount / wordCount));
}

public static String readabilityDescription(double score) {
	// Any score outside 0 to 100, including -1 from readability, stays "puzzling". 30 still counts
	// as complex, and 65 as average.
	String result = "puzzling";
	if ((score >= 0) && (score <= 100)) {
		if ((score >= 0) && (score <= 30))
			result = "complex";
		else if ((score > 30) && (score <= 65))
			result = "average";
		else if (score > 65)
			result = "simple";
	}
	return result;
}

public static int sentenceCountInText(String text) {
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.sentenceCountInText: null text.");
	BreakIterator sentenceIterator = BreakIterator.getSentenceInstance();
	sentenceIterator.setText(text);
	return countWithIterator(sentenceIterator);
}

public static Collection sentencesInText(String text) {
	if (text == null)
		throw new IllegalArgumentException("SZText.sentencesInText: null text.");
	BreakIterator sentenceIterator = BreakIterator.getSentenceInstance();
	sentenceIterator.setText(text);
	return collectionWithIteratorAndText(sentenceIterator, text);
}

private static boolean shouldCapitalizeWord(String word) {
	if (word == null)
		throw new IllegalArgumentException(
				"SZText.shouldCapitalizeWord: null word.");
	if (Arrays.binarySearch(LowerCaseWords, word.toLowerCase()) >= 0)
		return false;
	return true;
}

/**
 * @param text
 * @return sentences at least two words long, or null if there are none
 */
public static Collection simpleSentencesInText(String text) {
	// Single-word sentences are dropped, so a heading like "Introduction." is not counted.
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.simpleSentencesInText: null text.");
	Collection sentences = sentencesInText(text);
	if (sentences == null)
		return null;
	Collection sentencesOut = new ArrayList();

	for (Iterator i = sentences.iterator(); i.hasNext();) {
		String sentence = (String) i.next();
		if (simpleWordCountInText(sentence) > 1) {
			sentencesOut.add(sentence);
		}
	}

	if (sentencesOut.isEmpty())
		sentencesOut = null;

	return sentencesOut;
}

public static int simpleWordCountInText(String text) {
	Collection words = simpleWordsInText(text);
	if (words != null)
		return words.size();
	return 0;
}

/**
 * Splits the text into words with the Lucene standard tokenizer.
 * @param text
 * @return null if there are no words
 */
public static Collection simpleWordsInText(String text) {
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.simpleWordsInText: null text.");
	Collection words = new ArrayList();
	StringReader reader = new StringReader(text);
	StandardTokenizer tokenizer = new StandardTokenizer(reader);
	Token token = null;

	// A token of kind 0 also ends the loop, as well as a null token.
	while ((token = tokenizer.getNextToken()) != null && token.kind != 0) {
		String word = token.toString();

		if (word != null && word.length() > 0) {
			words.add(word);
		}
	}

	if (words.isEmpty())
		words = null;
	return words;
}

/**
 * Estimates the syllables in a word by counting groups of vowels.
 * @param word
 */
public static int syllableCount(String word) {
	// Only one suffix is stripped. "hares" becomes "har" and counts as 1. "table" keeps its -le
	// and counts as 2. A word left empty, such as "es", counts as 0.
	if (word == null)
		throw new IllegalArgumentException("SZText.syllableCount: null text.");
	int syllableCount = 0;
	boolean previousIsVowel = false;
	String newWord = word.toLowerCase();

	if (newWord.endsWith("es")) {
		// drop a final -es: bees, hares, tries, sees
		newWord = SZString.removeSuffix(newWord, "es");
	}
	else if (newWord.endsWith("ed")) {
		// like -es, drop a final -ed
		newWord = SZString.removeSuffix(newWord, "ed");
	}
	else if (!newWord.endsWith("le")) {
		// otherwise, omit final -e, unless it's a consonant-le combination
		newWord = SZString.removeSuffix(newWord, "e");
	}

	// Short words count as one syllable.
	if (newWord.length() > 0 && newWord.length() < 4)
		return 1;

	char[] letters = newWord.toCharArray();
	int length = letters.length;

	// Each run of consecutive vowels is one syllable: "reading" has runs "ea" and "i", so 2.
	for (int i = 0; i < length; i++) {
		if (Arrays.binarySearch(Vowels, letters[i]) >= 0) {
			if (!previousIsVowel)
				syllableCount++;
			previousIsVowel = true;
		}
		else
			previousIsVowel = false;
	}

	return syllableCount;
}

/**
 * Cleaned first, so a null text throws from cleanText. The result may exceed length, up to length
 * + 13 characters.
 */
public static String trimTextToLength(String text, int length) {
	text = cleanText(text);
	return trimTextToLength(text, length, 0);
}

private static String trimTextToLength(String text, int length, int tries) {
	// Beyond three retries the text is returned as it stands. This check runs before the null and
	// length checks.
	if (tries > 3)
		return text;
	tries++;
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.trimTextToLength: null text.");
	if (length <= 0)
		throw new IllegalArgumentException(
				"SZText.trimTextToLength: invalid length (" + length + ").");

	if (text.length() > 0) {
		BreakIterator wordIterator = BreakIterator.getWordInstance();
		text = SZString.trimWhitespace(text);
		wordIterator.setText(text);
		wordIterator.first();
		int end = wordIterator.next();

		while (end != BreakIterator.DONE) {
			// Cuts at the first word boundary at or past length − 3. With length 10, "The quick
			// brown fox" becomes "The quick...", which is 12 characters.
			if (end >= (length - 3)) {
				// cut at the first word boundary near the limit
				int textLength = text.length();
				text = SZString.trimWhitespace(text.substring(0, end));
				if (end < textLength)
					text = text + "...";
				break;
			}
			end = wordIterator.next();
		}
	}

	// Still too long: try again on the shortened text.
	if (text.length() > length + 10) {
		text = SZText.trimTextToLength(SZString.trimSuffix(text, "..."), length, tries);
		// if it's still too long, cut it off hard
		if (text.length() > length + 10) {
			// The hard cut keeps at most length + 10 characters before the added "...".
			int newLength = length + 10;
			String truncatedString = SZString.trimSuffix(text, "...");
			if (newLength >= truncatedString.length()) {
				newLength = truncatedString.length() - 1;
			}
			text = new StringBuffer(
					truncatedString.substring(0, newLength)).append("...").toString();
		}
	}

	return text;
}

/**
 * Spaces and punctuation count as segments: "Hi, you" gives 4.
 */
public static int wordCountInText(String text) {
	if (text == null)
		throw new IllegalArgumentException(
				"SZText.wordCountInText: null text.");
	// This iterator returns both the words and non-words ("," and "\n", at
	// least)
	BreakIterator wordIterator = BreakIterator.getWordInstance();
	wordIterator.setText(text);
	return countWithIterator(wordIterator);
}

public static Collection wordsInText(String text) {
	if (text == null)
		throw new IllegalArgumentException("SZText.wordsInText: null text.");
	BreakIterator wordIterator = BreakIterator.getWordInstance();
	wordIterator.setText(text);
	return collectionWithIteratorAndText(wordIterator, text);
}

}
