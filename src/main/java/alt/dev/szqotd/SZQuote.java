/*
 * Gives random quotes read from text files. At class load it finds every file ending in .qotd in
 * Library/QOTD under the home directory and builds one SZQuote per file, and each one parses its
 * file into a list of quotes as it is constructed. The value method picks a file at random with a
 * shared Random, then that file's toString picks one of its quotes with its own Random. Null comes
 * back when no files were found or the chosen file held no quotes.
 */
package alt.dev.szqotd;

import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SZQuote {
private static final String     Extension = ".qotd";
private static final FileFilter _filter = new SZFile.SuffixFilter(Extension);
/**
 * Filled only by the static block below and never changed afterwards, so value needs no locking.
 */
private static final List       _sources = new ArrayList();
private static final Random     _randomSource = new Random();

static {
    // Static initializers run in textual order, so _filter and _sources already exist when this
    // block uses them.
    File    directory = directory();

    if (directory != null) {
        // listFiles returns null when the path is not a readable directory, which is why the
        // result is checked.
        File[]      files = directory.listFiles(filter());

        if ((files != null) && (files.length > 0)) {
            List        sources = sources();

            for (int i = 0, l = files.length; i < l; ++i) {
                sources.add(new SZQuote(files[i].toURI()));
            }
        }
    }
}

public static String value() {
    List        sources = sources();

    if (!sources.isEmpty()) {
        SZQuote quote = (SZQuote) sources.get(sourceIndex());

        return quote.toString();
    } else {
        return null;
    }
}

private static File directory() {
    File     	system = SZSystem.homeDirectory();

    if (system != null) {
        File    directory;
        String  path = "Library" + File.separator + "QOTD" + File.separator;
    
        // Resolves to home/Library/QOTD/; null is returned when the home directory is unknown or
        // the folder is missing, which leaves the source list empty.
        directory = new File(system, path);
        if (directory.exists()) {
            return directory;
        }
    }
    return null;
}

private static FileFilter filter() {
    return _filter;
}

private transient       URI             _source = null;
private final transient List            _quotes = new ArrayList();
private final transient Random          _randomQuote = new Random();

private SZQuote(URI source) {
    super();
    setSource(source);
}

private int index() {
    Random      random = randomQuote();
    int         l = quotes().size(), i = -1;

    // nextInt(l) already yields 0 to l-1, so the body runs once; l must be positive because
    // nextInt(0) throws, and toString ensures this by checking for emptiness first.
    while ((i < 0) || (i >= l)) {
        i = random.nextInt(l);
    }
    return i;
}

private List quotes() {
    return _quotes;
}

private Random randomQuote() {
    return _randomQuote;
}

private static Random randomSource() {
    return _randomSource;
}

// Quotes are separated by lines starting with "%"; other lines are joined with spaces.
private void read() {
    try {
        List                quotes = quotes();
        URL                 url = source().toURL();
        BufferedReader      reader = new BufferedReader(new InputStreamReader(url.openStream()));
                String          marker = "%";
                String          space = " ";
                String          line;
                StringBuffer    buffer = new StringBuffer();
    
        // Example: lines "Be kind. ", "  always.", "%", "Next" give "Be kind. always." at the "%"
        // line, then "Next" after the loop; any text after "%" on the marker line is dropped.
        for (String value = null; (line = reader.readLine()) != null;) {
            if (line.startsWith(marker)) {
                value = buffer.toString().trim();
                if (value.length() > 0) {
                    quotes.add(value);
                }
                // Clearing the buffer here keeps text from the previous quote out of the next one.
                buffer.setLength(0);
            } else {
                buffer.append(line.trim());
                buffer.append(space);
            }
        }
        // the last quote needs no "%" line after it
        String last = buffer.toString().trim();
        // Blank runs, such as consecutive "%" lines, add nothing.
        if (last.length() > 0) {
            quotes.add(last);
        }
        reader.close();
    } catch (Exception e) {
        // An unreadable file is logged and keeps whatever quotes were parsed before the failure.
        SZLog.warning(e);
    }
}

private void setSource(URI source) {
    if (source != null) {
        _source = source;
        read();
    } else {
        throw new IllegalArgumentException("SZQuote.setSource: null value.");
    }
}

private URI source() {
    return _source;
}

private static int sourceIndex() {
    Random      random = randomSource();
    int         l = sources().size(), i = -1;

    // As in index, value checks sources for emptiness first, so l is at least one.
    while ((i < 0) || (i >= l)) {
        i = random.nextInt(l);
    }
    return i;
}

private static List sources() {
    return _sources;
}

public String toString() {
    List    quotes = quotes();
    
    if (!quotes.isEmpty()) {
        // Each call may return a different quote, because a new index is drawn every time.
        return (String) quotes.get(index());
    } else {
        return null;
    }
}
}
