/*
 * Static helpers that split, join, trim, test and rewrite strings, plus a small matcher for
 * patterns with '*' wildcards. No state is shared between calls, and each method returns a new
 * value or its input unchanged. Most methods reject a null string with IllegalArgumentException,
 * but removePrefix, removeSuffix, removeWhitespace, replaceStringWithString, trimPrefix and
 * trimSuffix return a null unchanged. Several helpers build on others: breakString uses
 * hasUpperCase, hasLowerCase and trimWhitespace, componentsSeparatedByString uses removeSuffix,
 * trimPrefix loops over removePrefix, and expressionMatchesPattern compiles a RegularExpression on
 * each call.
 */
package alt.dev.szfoundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class SZString {

  // Constants

  private static final char  MultipleWildCard = '*';
  private static final char  OneWildCard      = '?';

  // Constructors

  private SZString() {}

  // Methods

  public static String breakString(String string) {
    // Splits run-together words by putting a space before every uppercase character and then
    // trimming, which drops only the space added before an initial capital. Example: "URLPath"
    // becomes " U R L Path" and then "U R L Path".
    if (string != null) {
      // Strings that are all one case, or that have no letters, come back unchanged, so "ABC" is
      // not spread into "A B C".
      if (hasUpperCase(string) == true && hasLowerCase(string) == true) {
        StringBuffer  buffer = new StringBuffer();
        char          c;
        char []       chars = string.toCharArray();

        for (int i = 0; i < chars.length; i++) {
          c = chars[i];
          if (Character.isUpperCase(c) == true) {
            buffer.append(' ');
          }
          buffer.append(c);
        }

        return(trimWhitespace(buffer.toString()));
      }

      return(string);
    }

    throw new IllegalArgumentException("SZString.breakString: null string.");
  }

  public static String capitalizeString(String string) {
    if (string != null) {
      // An empty string, or one whose first character is already uppercase, is returned as the
      // same object. Otherwise the method builds a copy with the first character passed through
      // Character.toUpperCase, which leaves a leading digit or symbol as it was.
      if (string.length() > 0) {
        char  c = string.charAt(0);

        if (Character.isUpperCase(c) == false) {
          char [] chars = string.toCharArray();

          chars[0] = Character.toUpperCase(c);
          return(new String(chars));
        }
      }

      return(string);
    }

    throw new IllegalArgumentException("SZString.capitalizeString: null string.");
  }

  public static String commonPrefix(Collection collection) {
    if (collection != null) {
      // Copies the collection, so sorting does not reorder the caller's data. Elements are sorted
      // by natural order and cast to String, so every element must be a String.
      List                  sortedStrings = new ArrayList(collection);
      String                s;
      String []             strings;
      int                   stringsCount;
      String                string;
      int                   stringIndex = 0;
      int                   stringLength;
      String                prefix = null;
      boolean               isPrefix;

      Collections.sort(sortedStrings);
      // The lexicographically smallest string supplies the candidate prefixes. It is removed from
      // the list so it is not checked against itself, which means a one-element collection returns
      // that whole element.
      string = (String)sortedStrings.get(0);
      stringLength = string.length();
      sortedStrings.remove(0);

      strings = (String [])sortedStrings.toArray(new String[sortedStrings.size()]);
      stringsCount = strings.length;

      // try ever shorter prefixes of the first string, down to the empty one
      while (stringLength-- >= 0) {
        // Because the loop test post-decrements, the first pass takes the whole string and the
        // last pass takes the empty prefix, which matches everything and ends the loop. Example:
        // {"apricot", "apple"} sorts "apple" first; "apple", "appl" and "app" fail against
        // "apricot", and "ap" is returned.
        prefix = string.substring(0, stringLength + 1);
        isPrefix = true;
        for (stringIndex = 0; stringIndex < stringsCount; stringIndex++) {
          s = strings[stringIndex];
          if (s.startsWith(prefix) == false) {
            isPrefix = false;
            break;
          }
        }

        if (isPrefix == true) {
          break;
        }
      }

      // Returns null rather than an empty string when the strings do not share a first character.
      if (prefix != null && prefix.length() == 0) {
        prefix = null;
      }

      return(prefix);
    }

    throw new IllegalArgumentException("SZString.commonPrefix: null collection.");
  }

  public static String componentsJoinedByString(Collection collection, String separator) {
    if (collection != null) {
      // Appends each element's toString() and puts the separator only between neighbours, so
      // {"a","b","c"} with ", " gives "a, b, c". A null separator concatenates the elements, and
      // an empty collection gives an empty string.
      StringBuffer  buffer = new StringBuffer();
      Object        object;

      for (Iterator iterator = collection.iterator(); iterator.hasNext() == true;) {
        object = iterator.next();

        buffer.append(object.toString());
        if (separator != null && iterator.hasNext() == true) {
          buffer.append(separator);
        }
      }

      return(buffer.toString());
    }

    throw new IllegalArgumentException("SZString.componentsJoinedByString: null collection.");
  }

  public static List componentsSeparatedByNonLetterOrDigit(String string) {
    if (string != null) {
      char                  c;
      // Any character that is not a letter or digit ends the current token. Runs of such
      // characters, and leading or trailing ones, add no empty entries, so "a--b." gives ["a",
      // "b"] and an empty string gives an empty list.
      List                  list = new ArrayList();
      StringBuffer          buffer = new StringBuffer();
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];
        if (Character.isLetterOrDigit(c) == false) {
          if (buffer.length() > 0) {
            list.add(buffer.toString());
          }
          buffer.setLength(0);
        } else {
          buffer.append(c);
        }
      }

      if (buffer.length() > 0) {
        list.add(buffer.toString());
      }

      return(list);
    }

    throw new IllegalArgumentException("SZString.componentsSeparatedByNonLetterOrDigit: null string.");
  }

  public static List componentsSeparatedBySpace(String string) {
    if (string != null) {
      char                  c;
      List                  list = new ArrayList();
      StringBuffer          buffer = new StringBuffer();
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];
        // Only the space character splits here, so tabs and newlines stay inside tokens, unlike in
        // componentsSeparatedByWhitespace. Repeated spaces add no empty entries.
        if (c != ' ') {
          buffer.append(c);
        } else {
          if (buffer.length() > 0) {
            list.add(buffer.toString());
          }
          buffer.setLength(0);
        }
      }

      if (buffer.length() > 0) {
        list.add(buffer.toString());
      }

      return(list);
    }

    throw new IllegalArgumentException("SZString.componentsSeparatedBySpace: null string.");
  }

  public static List componentsSeparatedByString(String string, String separator) {
    if (string != null) {
      if (separator != null) {
        char                  c;
        List                  list = new ArrayList();
        StringBuffer          buffer = new StringBuffer();
        char []               chars = string.toCharArray();

        // Characters are gathered until the buffer ends with the whole separator, and then the
        // part before the separator is emitted. Unlike the single-character splitters, this method
        // emits empty strings for adjacent or leading separators: "a,,b" with "," gives ["a", "",
        // "b"]. A trailing separator adds nothing, so "a," gives ["a"].
        for (int i = 0; i < chars.length; i++) {
          c = chars[i];
          buffer.append(c);
          if (buffer.toString().endsWith(separator) == true) {
            if (buffer.length() > 0) {
              list.add(removeSuffix(buffer.toString(), separator));
            }
            buffer.setLength(0);
          }
        }

        // Text left after the last separator cannot end with the separator, because any such
        // ending would already have been flushed, so removeSuffix returns it as is.
        if (buffer.length() > 0) {
          list.add(removeSuffix(buffer.toString(), separator));
        }

        return(list);
      }

      throw new IllegalArgumentException("SZString.componentsSeparatedByString: null separator.");
    }

    throw new IllegalArgumentException("SZString.componentsSeparatedByString: null string.");
  }

  public static List componentsSeparatedByWhitespace(String string) {
    if (string != null) {
      char                  c;
      List                  list = new ArrayList();
      StringBuffer          buffer = new StringBuffer();
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];
        // Uses Character.isWhitespace, so tabs, newlines and Unicode spaces all split, and no
        // empty entries are produced.
        if (Character.isWhitespace(c) == true) {
          if (buffer.length() > 0) {
            list.add(buffer.toString());
          }
          buffer.setLength(0);
        } else {
          buffer.append(c);
        }
      }

      if (buffer.length() > 0) {
        list.add(buffer.toString());
      }

      return(list);
    }

    throw new IllegalArgumentException("SZString.componentsSeparatedByWhitespace: null string.");
  }

  public static boolean expressionMatchesPattern(String expression, String pattern) {
    if (expression != null) {
      if (pattern != null) {
        // Compiles a matcher from the pattern on each call. A '*' stands for any run of
        // characters, including none, and literal characters must match with case respected. The
        // whole expression must be covered by the pattern.
        return(new RegularExpression(pattern).matches(expression));
      }

      throw new IllegalArgumentException("SZString.expressionMatchesPattern: null pattern.");
    }

    throw new IllegalArgumentException("SZString.expressionMatchesPattern: null expression.");
  }

  public static boolean hasLetterOrDigit(String string) {
    if (string != null) {
      char                  c;
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];

        if (Character.isLetterOrDigit(c) == true) {
          return(true);
        }
      }

      return(false);
    }

    throw new IllegalArgumentException("SZString.hasLetterOrDigit: null string.");
  }

  public static boolean hasLowerCase(String string) {
    if (string != null) {
      char                  c;
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];

        if (Character.isLowerCase(c) == true) {
          return(true);
        }
      }

      return(false);
    }

    throw new IllegalArgumentException("SZString.hasLowerCase: null string.");
  }

  public static boolean hasUpperCase(String string) {
    if (string != null) {
      char                  c;
      char []               chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
        c = chars[i];

        if (Character.isUpperCase(c) == true) {
          return(true);
        }
      }

      return(false);
    }

    throw new IllegalArgumentException("SZString.hasUpperCase: null string.");
  }

  public static boolean isAllUpperCase(String string) {
    // Every character must be uppercase, so a digit, space or punctuation mark makes the result
    // false, while an empty string gives true.
    if (string != null) {
      char	c;
      char []	chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
	c = chars[i];

	if (Character.isUpperCase(c) == false) {
	  return(false);
	}
      }

      return(true);
    }

    throw new IllegalArgumentException("SZString.isAllUpperCase: null string.");
  }

  public static boolean isJava(String string) {
    // Accepts strings made only of Java identifier characters and dots, such as a qualified class
    // name. An empty string gives true.
    if (string != null) {
      char	c;
      char []	chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
	c = chars[i];

	if (c != '.' && Character.isJavaIdentifierPart(c) == false) {
	  return(false);
	}
      }

      return(true);
    }

    throw new IllegalArgumentException("SZString.isJava: null string.");
  }

  public static boolean isLetter(String string) {
    // An empty string counts as all letters and gives true.
    if (string != null) {
      char	c;
      char []	chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
	c = chars[i];

	if (Character.isLetter(c) == false) {
	  return(false);
	}
      }

      return(true);
    }

    throw new IllegalArgumentException("SZString.isLetter: null string.");
  }

  public static boolean isNotLetterOrDigit(String string) {
    // Gives true when no character is a letter or digit, and also for an empty string.
    if (string != null) {
      char	c;
      char []	chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
	c = chars[i];

	if (Character.isLetterOrDigit(c) == true) {
	  return(false);
	}
      }

      return(true);
    }

    throw new IllegalArgumentException("SZString.isNotLetterOrDigit: null string.");
  }

  public static Comparator lengthComparator() {
    // Returns the single shared LengthComparator instance rather than a new one on each call.
    return(LengthComparator.defaultComparator());
  }

  public static String removePrefix(String string, String prefix) {
    // Removes one leading copy of prefix. A null argument, or a string that does not start with
    // prefix, returns string unchanged.
    if (string != null && prefix != null) {
      if (string.startsWith(prefix) == true) {
        int len = string.length();

        return(string.substring(prefix.length(), len));
      }
    }

    return(string);
  }

  public static String removeSuffix(String string, String suffix) {
    // Removes one trailing copy only, so "file.txt.txt" with ".txt" gives "file.txt". A null
    // argument returns string unchanged.
    if (string != null && suffix != null) {
      if (string.endsWith(suffix) == true) {
        return(string.substring(0, string.length() - suffix.length()));
      }
    }

    return(string);
  }

  public static String removeWhitespace(String string) {
    // Drops every Character.isWhitespace character from anywhere in the string. Null and empty
    // input are returned as given.
    if (string != null && string.length() > 0) {
      char              c;
      StringBuffer      buffer = new StringBuffer();
      char []           chars = string.toCharArray();

      for (int i = 0; i < chars.length; i++) {
	c = chars[i];
	if (Character.isWhitespace(c) == false) {
	  buffer.append(c);
	}
      }

      return(buffer.toString());
    }

    return(string);
  }

  public static String replaceStringWithString(String string, String oldString, String newString) {
    // Replaces every non-overlapping occurrence, scanning left to right. A null string or null
    // oldString is returned as given.
    if (string != null) {
      // an empty oldString would match at the same position forever
      if (oldString != null && oldString.length() > 0) {
	char [] chars = string.toCharArray();
	StringBuffer buffer = new StringBuffer(string.length());
	int start = 0;
	int position = 0;
	int oldLength = oldString.length();
	int newLength = 0;
	if (newString != null) {
	  newLength = newString.length();
	}
	// Each pass copies the text between the end of the previous match and this match, then appends
	// the replacement. Searching resumes after the matched text, so matches never overlap.
	// Example: "aaa" with "aa" replaced by "b" matches at 0, resumes at 2, finds nothing more and
	// appends the last "a", giving "ba".
	while ((position = string.indexOf(oldString, start)) != -1) {
	  if (position > start) {
	    buffer.append(chars, start, position - start);
	  }
	  // A null or empty newString appends nothing, so each occurrence is deleted.
	  if (newLength > 0) {
	    buffer.append(newString);
	  }
	  start = position + oldLength;
	}
	if (chars.length > start) {
	  buffer.append(chars, start, chars.length - start);
	}
	return(buffer.toString());
      }
    }
    return(string);
  }
  
  public static String trimNonLetter(String string) {
    if (string != null) {
      if (string.length() > 0) {
	// Removes characters that are not letters one at a time, first from the front and then from
	// the back. Digits count as non-letters here, so "(42 abc!)" gives "abc", and a string with no
	// letters gives an empty string.
	StringBuffer buffer = new StringBuffer(string);
	// trim front
	while (buffer.length() > 0 && Character.isLetter(buffer.charAt(0)) == false) {
	  buffer.deleteCharAt(0);
	}
	// trim back
	int size;
	while ((size = buffer.length()) > 0 && Character.isLetter(buffer.charAt(size - 1)) == false) {
	  buffer.deleteCharAt(size - 1);
	}
	return(buffer.toString());
      }
      return(string);
    }
    throw new IllegalArgumentException("SZString.trimNonLetter: null string.");
  }
  
  public static String trimNonLetterOrDigit(String string) {
    if (string != null) {
      if (string.length() > 0) {
	// Works like trimNonLetter but keeps digits, so "(42 abc!)" gives "42 abc".
	StringBuffer buffer = new StringBuffer(string);
	// trim front
	while (buffer.length() > 0 && Character.isLetterOrDigit(buffer.charAt(0)) == false) {
	  buffer.deleteCharAt(0);
	}
	// trim back
	int size;
	while ((size = buffer.length()) > 0 && Character.isLetterOrDigit(buffer.charAt(size - 1)) == false) {
	  buffer.deleteCharAt(size - 1);
	}
	return(buffer.toString());
      }
      return(string);
    }
    throw new IllegalArgumentException("SZString.trimNonLetterOrDigit: null string.");
  }
  
  public static String trimPrefix(String string, String prefix) {
    if (string != null && prefix != null) {
      String result = string;
      // Removes repeated copies, so "xxxa" with prefix "x" gives "a", where removePrefix would
      // give "xxa".
      while (result.startsWith(prefix) == true) {
        result = removePrefix(result, prefix);
      }
      return(result);
    }
    return(string);
  }
  
  public static String trimSuffix(String string, String suffix) {
    if (string != null && suffix != null) {
      String result = string;
      // Strips trailing copies until the string no longer ends with suffix, so "a.." with "."
      // gives "a".
      while (result.endsWith(suffix) == true) {
        result = removeSuffix(result, suffix);
      }
      return(result);
    }
    return(string);
  }
  
  public static String trimWhitespace(String string) {
    if (string != null) {
      if (string.length() > 0) {
        // String.trim() removes characters up to and including ' ' from both ends. The two loops
        // then remove Unicode whitespace above that range, such as an em space, which trim()
        // keeps.
        StringBuffer  buffer = new StringBuffer(string.trim());

        while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0)) == true) {
          buffer.deleteCharAt(0);
        }

        int size;

        while ((size = buffer.length()) > 0 && Character.isWhitespace(buffer.charAt(size - 1)) == true) {
          buffer.deleteCharAt(size - 1);
        }

        return(buffer.toString().trim());  // trim() also drops control characters that isWhitespace keeps
      }
      return(string);
    }
    throw new IllegalArgumentException("SZString.trimWhitespace: null string.");
  }
  
  public static String uncapitalizeString(String string) {
    if (string != null) {
      if (string.length() > 0) {
	// Always builds a copy with the first character passed through Character.toLowerCase. An empty
	// string is returned as given.
	StringBuffer buffer = new StringBuffer();
	char [] chars = string.toCharArray();
	chars[0] = Character.toLowerCase(chars[0]);
	buffer.append(chars);
	return(buffer.toString());
      }
      return(string);
    }
    throw new IllegalArgumentException("SZString.uncapitalizeString: null string.");
  }
  
  // Private
  private static final class LengthComparator implements Comparator {

    // Variables

    private static final Comparator _defaultComparator = new LengthComparator();

    // Methods

    public int compare(Object objectA, Object objectB) {
      // Orders nulls before non-null values, then shorter toString() text before longer text, and
      // breaks ties in length with String.compareTo. Example: "b" sorts before "aa" because 1 < 2,
      // and "ab" sorts before "ba" on the tie-break.
      if (objectA != null && objectB == null) {
        return(1);
      }
      if (objectA == null && objectB != null) {
        return(-1);
      }
      if (objectA == null && objectB == null) {
        return(0);
      }
      
      String    stringA = objectA.toString();
      String    stringB = objectB.toString();
      int       lengthA = stringA.length();
      int       lengthB = stringB.length();

      if (lengthA > lengthB) {
        return(1);
      }
      if (lengthA < lengthB) {
        return(-1);
      }
      // Returning 0 only for equal text keeps distinct strings of the same length apart, so a
      // sorted set built with this comparator keeps both.
      return(stringA.compareTo(stringB));
    }

    // Private

    private static Comparator defaultComparator() {
      return(_defaultComparator);
    }

  }

  /**
   * Compiles a '*' pattern into literal pieces: the text before the first '*', the text after the
   * last '*', and the pieces between consecutive '*'s, which must appear in order in between.
   */
  private static final class RegularExpression {
    /**
     * Passed to every regionMatches call. It stays false here, so matching is case-sensitive.
     */
    private boolean ignoreCase = false;
    /**
     * The minimum text length a match needs, which is the number of literal characters in the
     * pattern, or the exact length when the pattern has no '*'.
     */
    private int totalLen;
    private int prefixLen;
    private int suffixLen;
    private String exp;
    /**
     * The literal pieces between consecutive '*'s. A piece is empty for "**", and the array is
     * null when the pattern has at most one '*'.
     */
    private String[] mids;
    private String prefix;
    private String suffix;
    /**
     * True when the pattern has no '*' and must equal the text exactly.
     */
    private boolean exact;

    private RegularExpression(String pattern) {
      exp = pattern;
      int i1 = pattern.indexOf('*');
      int i2 = pattern.lastIndexOf('*');

      if (i1 < 0) {   // no wildcards
	exact = true;
	totalLen = pattern.length();
      } else {
	prefixLen = i1;
	prefix = (i1 == 0) ? null : pattern.substring(0, i1);
	suffixLen = pattern.length() - i2 - 1;
	suffix = (suffixLen == 0) ? null : pattern.substring(i2 + 1);
	int count = 0;
	// Counts the '*'s from the first one up to, but not including, the last one, which equals the
	// number of gaps between consecutive '*'s. Example: "a*bc*d" has '*' at 1 and 4, which gives
	// one gap, prefix "a", suffix "d", and totalLen 4 once the mid "bc" is added.
	for (int i = i1; i < i2 && i >= 0; i = pattern.indexOf('*', i + 1)) {
	  count += 1;
	}
	totalLen = prefixLen + suffixLen;
	if (count > 0) {
	  mids = new String[count];
	  for (int i = 0; i < count; i++) {
	    // Steps past the current '*' and takes the text up to the next '*'. Then i1 moves to that
	    // '*' for the next gap.
	    i1 += 1;
	    i2 = pattern.indexOf('*', i1);
	    if (i1 < i2) {
	      mids[i] = pattern.substring(i1, i2);
	      totalLen += mids[i].length();
	    } else {
	      mids[i] = "";
	    }
	    i1 = i2;
	  }
	}
      }
    }

    private final boolean matches(String text) {
      return(matches(text, 0, text.length()));
    }

    /**
     * The third argument is the length of the region of text, starting at startOffset, that must
     * match the whole pattern.
     */
    private boolean matches(String text, int startOffset, int multiWildCardLength) {
      if (exact == true) {
        return(multiWildCardLength == totalLen ? exp.regionMatches(ignoreCase, 0, text, startOffset, multiWildCardLength) : false);
      } else {
        // Rejecting regions shorter than the literal total also keeps the prefix and suffix from
        // overlapping: "ab*ba" needs 4 characters, so "aba" fails here.
        if (multiWildCardLength < totalLen) {
	  return false;
        }
        // The prefix is checked at the start of the region and the suffix at its end. A piece that
        // is absent has length 0 and is skipped.
        if (prefixLen > 0 && !prefix.regionMatches(ignoreCase, 0, text, startOffset, prefixLen)
            || suffixLen > 0 && !suffix.regionMatches(ignoreCase, 0, text, startOffset + (multiWildCardLength - suffixLen), suffixLen)) {
	  return false;
        }
        if (mids == null) {
          return true;
        } else {
          int mcnt = mids.length;
          // The mid pieces must fit between the end of the prefix and the start of the suffix.
          int endOffset = startOffset + (multiWildCardLength - suffixLen);
          startOffset += prefixLen;
          for (int m = 0; m < mcnt; m++) {
            String mid = mids[m];
            int midLen = mid.length();
            // Each mid is placed at its earliest position, which leaves the most room for later
            // pieces. Example: "a*bc*d" on "axbcyd" starts at 1, fails on "xb", matches "bc" at 2
            // and continues from 4. An empty mid matches at once.
            while (startOffset + midLen <= endOffset && !mid.regionMatches(ignoreCase, 0, text, startOffset, midLen)) {
              startOffset += 1;
            }
            // No position is left for this piece, so the pattern cannot match.
            if (startOffset + midLen > endOffset) {
              return false;
            }
            startOffset += midLen;
          }
          return true;
        }
      }
    }

  }

}
