/*
 * Turns a JavaMail part into plain text by choosing a decoder from its MIME type and, for
 * multipart content, decoding its children through the same dispatcher. The static decode entry
 * walks a fixed, ordered array of decoder singletons, and the first decoder whose contentType
 * matches does the work. Container decoders call back into decode with the depth they received, so
 * nesting is counted on every level and cut off by a configurable limit. Any decoder failure falls
 * back to copying the part's raw bytes, and the charset helpers pull a charset name out of encoded
 * words or Content-Type headers.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Each subclass supplies the MIME pattern it accepts through contentType and the text extraction
 * through decodePart; canHandlePart is shared.
 */
public abstract class SZTextDecoder
{
    /**
     * Returned by both charset helpers whenever no charset can be read from their input.
     */
    private static final String DefaultCharset = "US-ASCII";

    /**
     * Pairs a decoded string with the name of its charset; both values are set once, through the
     * private setters called from the constructor.
     */
    static final class Content
    {
        private String _value = null;

        String value() {
            return _value;
        }

        private void setValue(String aValue) {
            _value = aValue;
        }

        private String _charset = null;

        String charset() {
            return _charset;
        }

        private void setCharset(String aCharset) {
            _charset = aCharset;
        }

        private Content(String aValue, String aCharset) {
            super();
            setValue(aValue);
            setCharset(aCharset);
        }
    }

    /**
     * Fallback decoder that copies the part's bytes as characters; it is not in Classes, so decode
     * never picks it by type and it is only created directly.
     */
    private static final class InputStreamDecoder extends SZTextDecoder
    {
        private static final String ContentType = "*/*";

        protected InputStreamDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            String answer = null;
            if (aPart != null) {
                // For MIME body parts and messages the stream is replaced by the raw one, so the
                // bytes read are still in their transfer encoding rather than decoded.
                InputStream stream = aPart.getInputStream();
                if (aPart instanceof MimeBodyPart) {
                    stream = ((MimeBodyPart)aPart).getRawInputStream();
                }
                else if (aPart instanceof MimeMessage) {
                    stream = ((MimeMessage)aPart).getRawInputStream();
                }
                if (stream != null) {
                    Writer writer = new CharArrayWriter();
                    int b = -1, errors = 0;
                    // HTML parts are sent to the HTML parser first; if it throws, the warning is
                    // logged and the byte copy below runs on the same stream.
                    if (SZTextDecoder.htmlDecoder().canHandlePart(aPart)) {
                        try {
                            answer = SZHTMLParser.defaultParser().textWithInputStream(stream);
                            return answer;
                        }
                        catch (Exception e) {
                            SZLog.warning(e);
                        }
                    }
                    // keep reading after read errors, up to 10 retries
                    while (true) {
                        try {
                            // Each byte becomes one char of the same value, so byte 0xE9 is
                            // written as U+00E9 whatever charset the part declares.
                            while ((b = stream.read()) != -1) {
                                writer.write(b);
                            }
                            break;
                        }
                        catch (Exception e) {
                            SZLog.warning(e);
                            errors++;
                            if (errors > 10) {
                                SZLog.warning("Giving up...");
                                break;
                            }
                        }
                    }
                    // Whatever was read before the last failed read is kept, so a stream that
                    // fails midway still yields the text up to that point.
                    answer = writer.toString();
                }
                else {
                    throw new IllegalStateException("InputStreamDecoder.decodePart: null input stream.");
                }
            }
            else {
                throw new IllegalArgumentException("InputStreamDecoder.decodePart: null part.");
            }
            return answer;
        }
    }

    /**
     * Joins the text of every body part shown inline, in order and with no separator, into one
     * string.
     */
    private static final class MultipartMixedDecoder extends SZTextDecoder
    {
        private static final String ContentType = "multipart/mixed";

        protected MultipartMixedDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            String answer = null;
            if (aPart != null) {
                Object content = aPart.getContent();
                if (content != null) {
                    if (content instanceof Multipart) {
                        StringBuffer buffer = new StringBuffer();
                        int i = 0, n = ((Multipart)content).getCount();
                        while (i < n) {
                            BodyPart bp = ((Multipart)content).getBodyPart(i);
                            try {
                                String disposition = bp.getDisposition();
                                String filename = bp.getFileName();
                                String contents = null;
                                // A part is decoded when it is marked inline, or when it has
                                // neither a disposition nor a filename; a part with disposition
                                // attachment is skipped.
                                if ("inline".equals(disposition) || (disposition == null && filename == null)) {
                                    contents = SZTextDecoder.decode(bp, aDepth);
                                    if (contents != null) {
                                        buffer.append(contents);
                                    }
                                }
                                // An inline part with a filename that gives no text is shown as
                                // its name, for example " <photo.jpg> ".
                                if (contents == null) {
                                    if (filename != null && "inline".equals(disposition)) {
                                        buffer.append(" <");
                                        buffer.append(filename);
                                        buffer.append("> ");
                                    }
                                }
                            }
                            catch (Exception e) {
                                // A failing body part is only logged, so one bad child does not
                                // drop the text of its siblings.
                                SZLog.debug(e);
                            }
                            i++;
                        }
                        // An empty buffer yields null rather than "", so callers see the same
                        // result as for a part nothing was decoded from.
                        if (buffer.length() > 0) {
                            answer = buffer.toString();
                        }
                    }
                    else {
                        throw new IllegalStateException("MultipartMixedDecoder.decodePart: " + content.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");
                    }
                }
                else {
                    throw new IllegalStateException("MultipartMixedDecoder.decodePart: null content.");
                }
            }
            else {
                throw new IllegalArgumentException("MultipartMixedDecoder.decodePart: null part.");
            }
            return answer;
        }
    }

    /**
     * Returns null for any part, so multipart/digest content, which this decoder matches before
     * the generic multipart one, yields no text.
     */
    private static final class MultipartDigestDecoder extends SZTextDecoder
    {
        private static final String ContentType = "multipart/digest";

        protected MultipartDigestDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            return null;
        }
    }

    /**
     * Matches any multipart subtype not taken earlier and returns the text of the first child that
     * decodes to something.
     */
    private static final class MultipartDecoder extends SZTextDecoder
    {
        private static final String ContentType = "multipart/*";
        private static final String TextContentType = "text/*";

        protected MultipartDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            if (aPart != null) {
                Object content = aPart.getContent();
                if (content != null) {
                    if (content instanceof Multipart) {
                        int i = 0, n = ((Multipart)content).getCount();
                        while (i < n) {
                            BodyPart bp = ((Multipart)content).getBodyPart(i);
                            // Only text and multipart children are tried; for a
                            // multipart/alternative holding text/plain then text/html, the plain
                            // child is decoded first and its text returned.
                            if (bp.isMimeType(TextContentType) || bp.isMimeType(TextContentType + ";") || bp.isMimeType(ContentType)) {
                                String answer = null;
                                try {
                                    answer = SZTextDecoder.decode(bp, aDepth);
                                }
                                catch (Exception e) {
                                    // ignored, the next part is tried
                                }
                                // A null or failed child moves on to the next; if none gives text
                                // the method returns null.
                                if (answer != null) {
                                    return answer;
                                }
                            }
                            i++;
                        }
                    }
                    else {
                        throw new IllegalStateException("MultipartDecoder.decodePart: " + content.getClass().getName() + " not instance of " + Multipart.class.getName() + ".");
                    }
                }
                else {
                    throw new IllegalStateException("MultipartDecoder.decodePart: null content.");
                }
            }
            else {
                throw new IllegalArgumentException("MultipartDecoder.decodePart: null part.");
            }
            return null;
        }
    }

    /**
     * Uses the content JavaMail has already turned into a String; any other content object goes
     * through the raw byte copy.
     */
    private static final class TextPlainDecoder extends SZTextDecoder
    {
        private static final String ContentType = "text/plain";

        protected TextPlainDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            if (aPart != null) {
                Object content = aPart.getContent();
                if (content != null) {
                    if (content instanceof String) {
                        return content.toString();
                    }
                    return new InputStreamDecoder().decodePart(aPart, aDepth);
                }
                else {
                    throw new IllegalStateException("TextPlainDecoder.decodePart: null content.");
                }
            }
            else {
                throw new IllegalArgumentException("TextPlainDecoder.decodePart: null part.");
            }
        }
    }

    /**
     * Reads the part's decoded input stream and hands it to the HTML parser, which produces the
     * returned text.
     */
    private static final class TextHTMLDecoder extends SZTextDecoder
    {
        private static final String ContentType = "text/html";

        protected TextHTMLDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            if (aPart != null) {
                InputStream inputStream = aPart.getInputStream();
                if (inputStream != null) {
                    return SZHTMLParser.defaultParser().textWithInputStream(inputStream);
                }
                else
                    throw new IllegalStateException("TextHTMLDecoder.decodePart: null input stream.");
            }
            else
                throw new IllegalArgumentException("TextHTMLDecoder.decodePart: null part.");
        }
    }

    /**
     * Copies enriched text verbatim, markup included, one char per byte of the content stream.
     */
    private static final class TextEnrichedDecoder extends SZTextDecoder
    {
        private static final String ContentType = "text/enriched";

        protected TextEnrichedDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            String answer = null;
            if (aPart != null) {
                Object content = aPart.getContent();
                if (content != null) {
                    if (content instanceof InputStream) {
                        Writer writer = new CharArrayWriter();
                        int b = -1;
                        while ((b = ((InputStream)content).read()) != -1) {
                            writer.write(b);
                        }
                        answer = writer.toString();
                    }
                    else {
                        // Content that is not a stream throws here; when called from decode this
                        // is caught and the raw stream decoder is used instead.
                        throw new IllegalStateException("TextEnrichedDecoder.decodePart: '" + content.getClass().getName() + "' not instance of '" + InputStream.class.getName() + "'.");
                    }
                }
                else {
                    throw new IllegalStateException("TextEnrichedDecoder.decodePart: null content.");
                }
            }
            else {
                throw new IllegalArgumentException("TextEnrichedDecoder.decodePart: null part.");
            }
            return answer;
        }
    }

    /**
     * Catch-all for the "text" pattern; it reuses the enriched decoder, so the part's stream is
     * copied verbatim.
     */
    private static final class TextDecoder extends SZTextDecoder
    {
        private static final String ContentType = "text";

        protected TextDecoder() {
            super();
        }

        protected String contentType() {
            return ContentType;
        }

        public String decodePart(Part aPart, int aDepth)
            throws MessagingException, IOException
        {
            if (aPart != null) {
                return SZTextDecoder.enrichedDecoder().decodePart(aPart, aDepth);
            }
            else
                throw new IllegalArgumentException("TextDecoder.decodePart: null part.");
        }
    }

    /**
     * Order is the match priority in decode, and plainDecoder, htmlDecoder and enrichedDecoder
     * read positions 0, 1 and 2, so inserting or moving an entry changes both.
     */
    private static final Class[] Classes = {
        TextPlainDecoder.class,
        TextHTMLDecoder.class,
        TextEnrichedDecoder.class,
        TextDecoder.class,
        MultipartMixedDecoder.class,
        MultipartDigestDecoder.class,
        MultipartDecoder.class
    };

    /**
     * Maximum nesting depth from configuration, 10 when unset; 0 turns the limit off.
     */
    private static final int Depth = SZConfiguration.get(SZTextDecoder.class).get("depth", 10);

    protected SZTextDecoder() {
        super();
    }

    protected abstract String contentType();

    /**
     * Tries the pattern alone and then with a trailing ";", returning true on the first match; a
     * null part or a null contentType throws instead of returning false.
     */
    protected boolean canHandlePart(Part aPart)
        throws MessagingException
    {
        if (aPart != null) {
            String type = contentType();
            if (type != null) {
                if (aPart.isMimeType(type)) {
                    return true;
                }
                else if (aPart.isMimeType(type + ";")) {
                    return true;
                }
            }
            else {
                throw new IllegalStateException("SZTextDecoder.canHandlePart: null contentType.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTextDecoder.canHandlePart: null part.");
        }
        return false;
    }

    /**
     * Reads the charset of an RFC 2047 encoded word, for example "=?utf-8?Q?caf=E9?=" gives
     * "UTF-8" from the text between "=?" and the next "?".
     */
    static String charset(String aString) {
        if (aString != null) {
            if (aString.startsWith("=?")) {
                int p = 2, q = aString.indexOf('?', p);
                if (q >= 0) {
                    return aString.substring(p, q).toUpperCase();
                }
            }
        }
        else {
            // Strings that do not start with "=?", or have no second "?", fall through to
            // DefaultCharset.
            throw new IllegalArgumentException("SZTextDecoder.charset: null string.");
        }
        return DefaultCharset;
    }

    /**
     * Reads the charset parameter from the first Content-Type header of the part, falling back to
     * DefaultCharset when there is no header, no parameter, or an error.
     */
    private static String charset(Part aPart) {
        if (aPart != null) {
            try {
                String[] headers = aPart.getHeader("Content-Type");
                if (headers != null) {
                    // Only the first Content-Type header is read, and it is upper-cased first, so
                    // the name comes back upper case, such as CHARSET="UTF-8" for charset="utf-8".
                    String header = headers[0];
                    header = header.toUpperCase();
                    if (header.indexOf("CHARSET") >= 0) {
                        Collection components = SZString.componentsSeparatedByString(header, ";");
                        SZLog.debug(header);
                        Iterator i = components.iterator();
                        while (i.hasNext()) {
                            String c = (String)i.next();
                            if (c.indexOf("CHARSET") >= 0) {
                                int p = c.indexOf("=");
                                // A component without "=" after its first character is skipped;
                                // the text after "=" is then trimmed and stripped of a surrounding
                                // quote with the SZString helpers.
                                if (p > 0) {
                                    c = c.substring(p + 1, c.length());
                                    c = SZString.trimWhitespace(c);
                                    c = SZString.removePrefix(c, "\"");
                                    return SZString.removeSuffix(c, "\"");
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                SZLog.debug(e);
            }
        }
        else {
            throw new IllegalArgumentException("SZTextDecoder.charset: null part.");
        }

        return DefaultCharset;
    }


    /**
     * Public entry that starts the nesting count at 0, so the top-level part is depth 1.
     */
    public static String decode(Part aPart)
        throws MessagingException, IOException
    {
        return decode(aPart, 0);
    }

    /**
     * aDepth is the depth already counted for aPart; decoders that recurse pass it unchanged to
     * decode, which adds one for each child.
     */
    public abstract String decodePart(Part aPart, int aDepth) throws MessagingException, IOException;

    /**
     * Returns the first matching decoder's result without trying later decoders, even when that
     * result is null.
     */
    private static String decode(Part aPart, int aDepth)
        throws MessagingException, IOException
    {
        // With Depth 10, the top-level part is depth 1 and a part nested ten levels below it
        // reaches 11 and returns null, along with everything under it.
        aDepth++;
        if ((Depth != 0) && (aDepth > Depth)) {
            SZLog.debug("Document depth > " + Depth + ". Giving up.");
            return null;
        }
        if (aPart != null) {
            SZTextDecoder[] decoders = decoders();
            SZTextDecoder decoder = null;
            int i = 0;
            while (i < decoders.length) {
                decoder = decoders[i++];
                if (decoder.canHandlePart(aPart)) {
                    String answer = null;
                    try {
                        answer = decoder.decodePart(aPart, aDepth);
                    }
                    catch (Exception e) {
                        SZLog.debug(e);
                        // if the decoder fails, fall back to the raw stream decoder
                        answer = new InputStreamDecoder().decodePart(aPart, aDepth);
                    }
                    return answer;
                }
            }
            // Parts with no matching decoder return null; the log line is skipped for named parts,
            // which are treated as attachments.
            if (aPart.getFileName() == null) {
                SZLog.debug("don't know how to decode '" + aPart.getContentType() + "'.");
            }
        }
        else {
            throw new IllegalArgumentException("SZTextDecoder.decode: null part.");
        }
        return null;
    }

    private static SZTextDecoder[] _decoders = null;

    static {
        // Builds one shared instance of each class in Classes at class load; any instantiation
        // failure becomes a RuntimeException and the class cannot be used.
        Class[] classes = Classes;
        SZTextDecoder[] answer = new SZTextDecoder[classes.length];
        for (int i = 0; i < answer.length; i++) {
            try {
                answer[i] = (SZTextDecoder)classes[i].newInstance();
            }
            catch (Exception e) {
                throw new RuntimeException("SZTextDecoder.decoders: " + e);
            }
        }
        _decoders = answer;
    }

    private static SZTextDecoder[] decoders() {
        return _decoders;
    }

    /**
     * Returns a new fallback decoder on each call, unlike the accessors below, which return the
     * shared instances.
     */
    public static SZTextDecoder streamDecoder() {
        return new InputStreamDecoder();
    }

    /**
     * Index 0 of the shared array, which holds a TextPlainDecoder as long as Classes keeps its
     * current order.
     */
    public static SZTextDecoder plainDecoder() {
        return decoders()[0];
    }

    public static SZTextDecoder htmlDecoder() {
        return decoders()[1];
    }

    public static SZTextDecoder enrichedDecoder() {
        return decoders()[2];
    }

}
