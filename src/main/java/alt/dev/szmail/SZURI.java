package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.InternetAddress;

/**
 * A stored address whose only persistent attribute is its string under ValueKey; the parsed URI is
 * derived from that string on demand, and ordering compares the strings ignoring case.
 */
public final class SZURI extends SZObject implements Comparable {
    /**
     * Key of the single stored attribute, also used by uriWithURI as the lookup key when searching
     * the store.
     */
    static final String ValueKey = "value";

    private static final String[] UniqueKeys = {ValueKey};
    private static final String[] Keys = {ValueKey};
    private static final String HttpProtocol = "http://";
    private static final String MailProtocol = "mailto:";
    /**
     * Upper-case two-letter country codes, used as the accepted country top-level domains;
     * binarySearch needs them sorted, which the static block does.
     */
    private static final String[] ISOCodes = Locale.getISOCountries();
    /**
     * Generic top-level domains accepted by hasValidDomain; they are not listed in alphabetical
     * order, so the static sort is required before binarySearch can find them.
     */
    private static final String[] TLDCodes = {
        "COM", "EDU", "GOV", "INT", "MIL", "NET", "ORG", "BIZ", "INFO", "NAME"
    };
    /**
     * Marks the characters accepted as URI characters. A char above 255 was never set, so
     * BitSet.get returns false for it and any non-ASCII letter makes isURIEncoded fail and splits
     * urlComponent.
     */
    private static final BitSet _bits = new BitSet(256);

    static { // Schnellstmöglich herausfinden, ob String URI-Encoded ist
        // alpha
        for (int i = (int) 'a'; i <= (int) 'z'; i++) {
            _bits.set(i);
        }
        for (int i = (int) 'A'; i <= (int) 'Z'; i++) {
            _bits.set(i);
        }
        // digit
        for (int i = (int) '0'; i <= (int) '9'; i++) {
            _bits.set(i);
        }
        // reserved
        _bits.set((int) '+');
        // mark
        _bits.set((int) '-');
        _bits.set((int) '_');
        _bits.set((int) '.');
        _bits.set((int) '*');
        // reserved, do not escape, kind of
        _bits.set((int) '%');
        _bits.set((int) ':');
        _bits.set((int) '/');
        _bits.set((int) '?');
        _bits.set((int) '&');
        _bits.set((int) '=');
        _bits.set((int) '#');
        // unreserved
        _bits.set((int) '~');
        // reserved
        _bits.set((int) '+');
        // mark, reserved
        _bits.set((int) '!');
        _bits.set((int) ';');

        // Without these sorts binarySearch could miss codes that are present, for example "INFO"
        // in the unsorted TLD list.
        Arrays.sort(ISOCodes);
        Arrays.sort(TLDCodes);
    }

    /**
     * Parsed form of value(), filled lazily by uri(); transient, so it is rebuilt from the stored
     * string rather than persisted.
     */
    private transient URI _uri = null;



    /**
     * Throws IllegalArgumentException for null or a non-SZURI argument instead of returning an
     * order, so mixed collections cannot be sorted with the natural order.
     */
    public int compareTo(Object o) {
        if (o != null) {
            if (o instanceof SZURI) {
                return value().compareToIgnoreCase(((SZURI) o).value());
            } else {
                throw new IllegalArgumentException("SZURI.compareTo: '"
                    + o.getClass().getName() + "' not instance of '"
                    + this.getClass().getName() + "'.");
            }
        } else {
            throw new IllegalArgumentException("SZURI.compareTo: null object.");
        }
    }

    /**
     * Returns the (trimmed) components of a string, divided by whitespace and
     * colon characters. Only colons followed by any non-digit character except
     * the slash character have the components divided!
     */
    public static List components(String string) {
        if (string != null) {
            List components = new ArrayList();
            StringBuffer buffer = new StringBuffer();
            char chars[] = string.toCharArray();
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                char c = chars[i];
                buffer.append(c);
                if (Character.isWhitespace(c) || (c == ':' && (i + 1) < length
                    && chars[i + 1] != '/' && !Character.isDigit(chars[i + 1])
                )) {
                    if (buffer.length() > 0) {
                        String string1 = buffer.toString().trim();
                        if (string1.length() > 0) {
                            components.add(string1);
                        }
                    }
                    buffer.setLength(0);
                }
            }
            // Any whitespace already caused a flush, so the last buffer holds no whitespace and is
            // added without trimming.
            if (buffer.length() > 0 && buffer.toString().trim().length() > 0) {
                components.add(buffer.toString());
            }
            return components;
        } else {
            throw new IllegalArgumentException(
                "SZURI.components: null string."
            );
        }
    }

    private static boolean hasValidDomain(URI url) {
        if (url != null) {
            String host = url.getHost();
            if (host == null || host.length() == 0) { // no host, use the path
                host = url.getPath();
            }
            if (host != null) {
                int indexOfDot = host.lastIndexOf('.');
                if (indexOfDot > 0) {
                    String tld = host.substring(indexOfDot + 1).toUpperCase();
                    int length = tld.length();
                    if (length > 1 && length < 6 && SZString.isLetter(tld)
                    ) {
                        return (Arrays.binarySearch(TLDCodes, tld) >= 0
                            || Arrays.binarySearch(ISOCodes, tld) >= 0
                        );
                    } else if (length > 6 && SZNumber.isNumeric(tld)
                        && SZIPAddress.valueWithString(host) != null) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            throw new IllegalArgumentException(
                "SZURI.hasValidDomain: null url. "
            );
        }
    }

    /**
     * True only for a non-empty string whose every char is in _bits; '@' is not in the table, so
     * any string containing it is rejected here.
     */
    private static boolean isURIEncoded(String string) {
        if (string != null && string.length() > 0) {
            for (char c : string.toCharArray()) {
                if (!_bits.get(c)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static URI normalizeURI(URI anURI) {
        URI uri = anURI;

        if (uri != null) {
            uri = uri.normalize();
        }
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            int port = uri.getPort();
            boolean changed = false;

            if (scheme != null) {
                String lowerCase = scheme.toLowerCase();

                if (!scheme.equals(lowerCase)) { // HTTP -> http
                    scheme = lowerCase;
                    changed = true;
                }
            }
            if (host != null) {
                String lowerCase = host.toLowerCase();

                if (!host.equals(lowerCase)) { // google.COM -> google.com
                    host = lowerCase;
                    changed = true;
                }
            }
            if (("http".equals(scheme) || "ftp".equals(scheme))
                && (path == null || "".equals(path))) {
                path = "/"; // http://google.com -> http://google.com/
                changed = true;
            }
            // toURL can throw for schemes without a URL handler; the port is then left as it is.
            try {
                URL url = uri.toURL();

                if (port == url.getDefaultPort()) { // :80 -> implizit
                    port = -1;
                    changed = true;
                }
            } catch (Exception e) {
                // don't normalize
            }
            // The multi-argument constructor quotes illegal characters itself, so it is given the
            // decoded user info, query and fragment; if it throws, the URI keeps the form returned
            // by normalize().
            if (changed) {
                // the constructor quotes what it needs to: it takes the decoded parts
                String userInfo = uri.getUserInfo();
                String query = uri.getQuery();
                String fragment = uri.getFragment();

                try {
                    uri = new URI(scheme, userInfo, host, port, path, query,
                        fragment
                    );
                } catch (Exception e) {
                    // Behält die ursprünglich nicht normalisierte URI bei.
                }
            }
            // A relative URI has no scheme and is reported as null, so callers never store it.
            if (scheme == null) {
                uri = null;
            }
        }
        return uri;
    }

    public static String removeUrisFromText(String name, SZStore store,
        SZDate date) {
        if (name != null) {
            if (store != null) {
                if (date != null) {
                    String cleaned = name;
                    Collection uris = urisInText(name, store, date);

                    if (uris != null) {
                        StringBuffer buffer = new StringBuffer();
                        SZKeyValue.Comparator c; // Sortierung nach toString-Länge
                        c = new SZKeyValue.Comparator("toString.length", true);
                        // The cast holds because urisInText builds an ArrayList; addresses are
                        // ordered by the length of their toString form before removal.
                        Collections.sort((List) uris, c);
                        // each URI takes its words out; the words that are left make the text
                        List components = components(name);
                        for (Iterator iter = uris.iterator(); iter.hasNext();) {
                            SZURI uri = (SZURI) iter.next();
                            URI url = uri.uri();
                            String urlString = url.toASCIIString();
                            for (Iterator iter1 = components.iterator();
                                 iter1.hasNext();) {
                                String string = (String) iter1.next();
                                if (string != null && string.length() > 0) {
                                    int location = string.indexOf(urlString);
                                    if (location < 0) {
                                        location = string.indexOf(stringForUri(url));
                                    }
                                    if (location >= 0) { // removed
                                        iter1.remove();
                                    }
                                }
                            }
                        }
                        for (Iterator iter1 = components.iterator(); iter1.hasNext();) {
                            buffer.append(iter1.next()).append(" ");
                        }
                        cleaned = SZString.trimWhitespace(buffer.toString());
                        if (cleaned.length() == 0) {
                            cleaned = null;
                        }
                    }
                    return cleaned;
                } else {
                    throw new IllegalArgumentException(
                        "SZURI.removeUrisFromText: null date."
                    );
                }
            } else {
                throw new IllegalArgumentException(
                    "SZURI.removeUrisFromText: null store."
                );
            }
        } else {
            throw new IllegalArgumentException(
                "SZURI.removeUrisFromText: null name."
            );
        }
    }

    /**
     * Private setter, used only when uriWithURI creates a new record.
     */
    private void setValue(String value) {
        takeValueForKey(value, ValueKey);
    }

    public static String stringForUri(URI uri) {
        if (uri != null) {
            StringBuffer buffer = new StringBuffer();
            String host = uri.getHost();
            String path = uri.getPath();

            if (host != null) {
                buffer.append(host);
            }
            if (path != null) {
                path = SZString.trimSuffix(path, "/");
                if (path != null && path.length() == 0) {
                    path = null;
                }
            }
            if (path != null) {
                buffer.append(path);
            }
            if (buffer.length() == 0) {
                buffer.append(uri.getRawSchemeSpecificPart());
            }
            return buffer.toString();
        }
        return null;
    }

    /**
     * Can return null when the stored value cannot be parsed, because uri() then returns null.
     */
    public String toString() {
        return stringForUri(uri());
    }

    private static String trimNonLetterOrDigit(String string) {
        if (string != null) {
            String trimmed = string;

            if (trimmed.length() > 0) {
                StringBuffer buffer = new StringBuffer(trimmed);

                while (buffer.length() > 0
                    && !Character.isLetterOrDigit(buffer.charAt(0))) {
                    buffer.deleteCharAt(0);
                }
                while (buffer.length() > 0) {
                    int lastIndex = buffer.length() - 1;
                    char last = buffer.charAt(lastIndex);

                    if (Character.isLetterOrDigit(last) || last == '/') {
                        break;
                    }
                    buffer.deleteCharAt(lastIndex);
                }
                trimmed = buffer.toString();
            }
            return trimmed;
        } else {
            throw new IllegalArgumentException(
                "SZURI.trimNonLetterOrDigit: null string."
            );
        }
    }

    /**
     * Returns the longest URI-like component of the string, trimmed of
     * leading and trailing non-letter/digit characters, or null if it
     * doesn't look like a domain.
     */
    public static String trimString(String string) {
        if (string != null && string.length() > 4) {
            String uri = urlComponent(string);

            if (uri.length() > 4) {
                uri = trimNonLetterOrDigit(uri);
                if (uri.length() > 4 && uri.indexOf(".") > 0
                    && uri.indexOf("..") < 0) {
                    return uri;
                }
            }
        }
        return null;
    }

    /**
     * A parse failure is logged and leaves _uri null, so each later call tries to parse again.
     */
    public URI uri() {
        if (_uri == null) {
            try {
                _uri = new URI(value());
            } catch (Exception e) {
                SZLog.debug(e);
            }
        }
        return _uri;
    }

    private static SZURI uriWithString(String name, SZStore store,
        SZDate date) {
        if (name != null) {
            if (store != null) {
                if (date != null) {
                    URI uri = null;
                    String string = trimString(name);

                    if (string != null) {
                        // email
                        if (string.indexOf('@') > 0) {
                            try {
                                InternetAddress.parse(string, false);
                                string = MailProtocol + string;
                                uri = new URI(string);
                            } catch (Exception e) {
                                // ungültig
                            }
                        }
                        // A string still containing '@' fails isURIEncoded, so a rejected mail
                        // address never falls through to the http attempts.
                        if (uri == null && isURIEncoded(string)) {
                            try {
                                uri = new URI(string);
                                if (!(uri.getScheme() != null
                                    && hasValidDomain(uri))) {
                                    uri = null;
                                }
                            } catch (Exception e1) {
                                // ungültig
                            }
                            if (uri == null) { // http
                                try {
                                    string = HttpProtocol + string;
                                    uri = new URI(string);
                                    if (!hasValidDomain(uri)) {
                                        uri = null;
                                    }
                                } catch (Exception e2) {
                                    // ungültig
                                }
                            }
                        }
                    }
                    if (uri != null) {
                        return uriWithURI(uri, store, date);
                    }
                    return null;
                } else {
                    throw new IllegalArgumentException(
                        "SZURI.uriWithString: null date."
                    );
                }
            } else {
                throw new IllegalArgumentException(
                    "SZURI.uriWithString: null store."
                );
            }
        } else {
            throw new IllegalArgumentException(
                "SZURI.uriWithString: null string."
            );
        }
    }

    /**
     * Different spellings that normalize to the same ASCII string map to one record. A URI that
     * normalizes to null returns null before the store and date are checked.
     */
    static SZURI uriWithURI(URI uri, SZStore store, SZDate date) {
        URI _uri = normalizeURI(uri);

        if (_uri != null) {
            if (store != null) {
                if (date != null) {
                    String v = _uri.toASCIIString();
                    SZQualifier.KeyValue q = new SZQualifier.KeyValue(ValueKey,
                        "equal", v
                    );
                    SZObject value = (SZObject) store.objectWithSpecification(
                        new SZSpecification(SZURI.class, q)
                    );
                    if (value == null) {
                        // A missing record is created in the given store, its value is set, and
                        // saveChanges is called straight away.
                        value = (SZObject) createInstanceOfClassInStore(SZURI.class, store, date);
                        ((SZURI) value).setValue(v);
                        value.saveChanges();
                    }
                    return (SZURI) value;
                } else {
                    throw new IllegalArgumentException(
                        "SZURI.uriWithURI: null date."
                    );
                }
            } else {
                throw new IllegalArgumentException(
                    "SZURI.uriWithURI: null store."
                );
            }
        }
        return null;
    }

    /**
     * Only components containing a dot are tried, and an address already collected is not added
     * again. The result is null for empty text or when nothing matches, never an empty collection.
     */
    public static Collection urisInText(String name, SZStore store,
        SZDate date) {
        if (name != null) {
            if (store != null) {
                if (date != null) {
                    if (name.length() > 0) {
                        List components = null;
                        Collection uris = new ArrayList();

                        components = components(name);
                        for (Iterator iter = components.iterator();
                             iter.hasNext();) {
                            String string = (String) iter.next();

                            if (string.length() > 0
                                && string.indexOf('.') >= 0) {
                                SZURI uri = uriWithString(string, store, date);

                                if (uri != null && !uris.contains(uri)) {
                                    uris.add(uri);
                                }
                            }
                        }
                        if (uris.isEmpty()) {
                            uris = null;
                        }
                        return uris;
                    }
                    return null;
                } else {
                    throw new IllegalArgumentException(
                        "SZURI.urisInText: null date."
                    );
                }
            } else {
                throw new IllegalArgumentException(
                    "SZURI.urisInText: null store."
                );
            }
        } else {
            throw new IllegalArgumentException(
                "SZURI.urisInText: null text."
            );
        }
    }

    /**
     * Joins the subject, organization and text content with spaces and searches them using the
     * envelope's own store and creation date; returns null when all three are missing.
     */
    static Collection urisWithEnvelope(SZEnvelope envelope) {
        if (envelope != null) {
            String subject = envelope.subject();
            String organization = envelope.mail().organization();
            String text = envelope.textContent();
            StringBuffer buffer = new StringBuffer();

            if (subject != null) {
                buffer.append(subject).append(" ");
            }
            if (organization != null) {
                buffer.append(organization).append(" ");
            }
            if (text != null) {
                buffer.append(text);
            }
            if (buffer.length() > 0) {
                SZStore store = envelope.store();
                SZDate date = envelope.creationDate();

                return urisInText(buffer.toString(), store, date);
            }
        } else {
            throw new IllegalArgumentException(
                "SZURI.urisWithEnvelope: null envelope."
            );
        }
        return null;
    }

    /**
     * Returns longest component of url
     */
    private static String urlComponent(String url) {
        // Splits at every character outside _bits except '@', which is kept for mail addresses; on
        // equal lengths the earlier run wins because only a strictly longer one replaces it.
        if (url != null) {
            List components = new ArrayList();
            StringBuffer buffer = new StringBuffer();

            for (char c : url.toCharArray()) {
                if (c == '@' || _bits.get(c)) {
                    buffer.append(c);
                } else {
                    if (buffer.length() > 0) {
                        components.add(buffer.toString());
                    }
                    buffer.setLength(0);
                }
            }
            if (buffer.length() > 0) {
                components.add(buffer.toString());
            }
            if (components.size() > 1) {
                String longest = null;

                for (String component : (List<String>) components) {
                    if (longest == null ||
                        component.length() > longest.length()) {
                        longest = component;
                    }
                }
                return longest;
            }
            return (String) components.get(0);
        }
        return null;
    }

    /**
     * The stored string; for records created by uriWithURI it is the normalized ASCII form.
     */
    public String value() {
        return (String) valueForKey(ValueKey);
    }
}
