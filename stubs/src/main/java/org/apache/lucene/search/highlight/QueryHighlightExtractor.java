// Stand-in for the Lucene sandbox highlighter's QueryHighlightExtractor, which was never published:
// it hands the work on to lucene-highlighter 1.9.1's Highlighter.
package org.apache.lucene.search.highlight;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;

public class QueryHighlightExtractor {

    private final Query _query;
    private final Analyzer _analyzer;
    private final String _startTag;
    private final String _endTag;

    public QueryHighlightExtractor(IndexReader reader, Query query, Analyzer analyzer, String startTag, String endTag) throws IOException {
        _query = query.rewrite(reader);
        _analyzer = analyzer;
        _startTag = startTag;
        _endTag = endTag;
    }

    /** The best fragment of about fragmentSize characters, or null when no term of the query occurs. */
    public String getBestFragment(String text, int fragmentSize) throws IOException {
        Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(_startTag, _endTag), new QueryScorer(_query));
        highlighter.setTextFragmenter(new SimpleFragmenter(fragmentSize));
        return highlighter.getBestFragment(_analyzer, "content", text);
    }
}
