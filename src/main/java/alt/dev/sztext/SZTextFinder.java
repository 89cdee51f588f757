/*
 * Indexes text in a lazily created in-memory Lucene index, searches it by field, and pulls a short
 * fragment or a whole matching sentence out of given content. Every write goes through one cached
 * IndexWriter and is followed by optimize; each write also drops the cached reader and searcher so
 * the next search reopens them and sees the new document. Every search builds its query through
 * queryForKeyWithValue, which parses the value as query syntax and falls back to OR-ing its raw
 * tokens. An empty result is returned as null rather than as empty Hits.
 */
package alt.dev.sztext;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.Token;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.highlight.QueryHighlightExtractor;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class SZTextFinder {
   /**
    * Created on first use by directory(); the writer, reader and searcher all work on this one
    * directory.
    */
   private transient Directory _directory = null;
   private transient IndexWriter _writer = null;
   private transient IndexReader _reader = null;
   private transient IndexSearcher _searcher = null;

   /**
    * Indexes value as one new document holding a single tokenized field named key. A null value or
    * key throws IllegalArgumentException, and an IOException is rethrown as RuntimeException.
    */
   public void addValueWithKey(String value, String key) {
      Document doc;
      IndexWriter writer;

      if (value != null) {
         if (key == null) {
            throw new IllegalArgumentException("SZTextFinder.addValueWithKey: null key.");
         }

         try {
            doc = new Document();
            writer = writer();
            doc.add(Field.Text(key, value));
            writer.addDocument(doc);
            writer.optimize();
            // the reader and searcher see the index as it was when they opened
            _reader = null;
            _searcher = null;
         } catch (IOException e) {
            throw new RuntimeException("SZTextFinder.addValueWithKey: " + e);
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.addValueWithKey: null value.");
      }
   }

   /**
    * Puts every map entry into one document, one field per key, so findValues with several keys
    * can match them together. Keys and values become text through toString, and an empty map adds
    * a document with no fields.
    */
   public void addValues(Map values) {
      Iterator keys;
      IndexWriter writer;
      Document doc;
      Object key;
      Object value;

      if (values != null) {
         try {
            writer = writer();
            doc = new Document();

            for (keys = values.keySet().iterator(); keys.hasNext();) {
               key = keys.next();
               value = values.get(key);
               doc.add(Field.Text(key.toString(), value.toString()));
            }

            writer.addDocument(doc);
            writer.optimize();
            _reader = null;
            _searcher = null;
         } catch (IOException e) {
            throw new RuntimeException("SZTextFinder.addValues: " + e);
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.addValues: null values.");
      }
   }

   protected Directory directory() throws IOException {
      if (_directory == null) {
         _directory = new RAMDirectory();
      }

      return _directory;
   }

   /**
    * Returns null when no query could be built, when nothing matches, or when the search fails
    * with an IOException, which is logged.
    */
   public Hits findValueWithKey(String value, String key) {
      Query query;
      Hits hits;

      if (value != null) {
         if (key != null) {
            try {
               query = queryForKeyWithValue(key, value);

               if (query != null) {
                  hits = searcher().search(query);

                  if (hits != null && hits.length() == 0) {
                     hits = null;
                  }

                  return hits;
               }

               return null;
            } catch (IOException e) {
               SZLog.warning(e);

               return null;
            }
         } else {
            throw new IllegalArgumentException("SZTextFinder.findValueWithKey: null key.");
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.findValueWithKey: null value.");
      }
   }

   /**
    * Each map entry becomes a required clause, so a document must match every key to be a hit. A
    * null map throws IllegalArgumentException.
    */
   public Hits findValues(Map values) {
      Iterator keys;
      BooleanQuery booleanQuery;
      Object key;
      Object value;
      Hits hits;

      if (values != null) {
         try {
            booleanQuery = new BooleanQuery();

            for (keys = values.keySet().iterator(); keys.hasNext();) {
               key = keys.next();
               value = values.get(key);
               // The arguments true, false mark the clause as required and not prohibited.
               booleanQuery.add(queryForKeyWithValue(key.toString(), value), true, false);
            }

            if (booleanQuery != null) {
               hits = searcher().search(booleanQuery);

               if (hits != null && hits.length() == 0) {
                  hits = null;
               }

               return hits;
            }
         } catch (IOException e) {
            throw new RuntimeException("SZTextFinder.findValues: " + e);
         }
      }

      throw new IllegalArgumentException("SZTextFinder.findValues: null values.");
   }

   /**
    * Adds content to this finder's own index under the field content, so the reader given to the
    * highlighter knows its terms, then returns the best fragment of about 80 characters. The
    * content stays in the index and is seen by later searches of this finder. Any exception is
    * logged and gives null.
    */
   public String fragment(String value, String content) {
      Document doc;
      IndexWriter writer;
      Field field;
      Query query;
      IndexReader reader;
      StandardAnalyzer analyzer;
      QueryHighlightExtractor highlighter;
      String string;

      if (value != null) {
         if (content != null) {
            try {
               writer = writer();
               doc = new Document();
               field = Field.Text("content", content);
               doc.add(field);
               writer.addDocument(doc);
               writer.optimize();
               _reader = null;
               _searcher = null;
               query = queryForKeyWithValue("content", value);
               reader = reader();
               analyzer = new StandardAnalyzer();
               // Empty start and end tags leave matched terms unmarked, so the fragment is plain
               // text.
               highlighter = new QueryHighlightExtractor(reader, query, analyzer, "", "");
               string = highlighter.getBestFragment(content, 80);

               if (string != null) {
                  // Cuts leading and trailing characters that are not letters or digits, then
                  // surrounding whitespace.
                  string = SZString.trimNonLetterOrDigit(string).trim();
               }

               return string;
            } catch (Exception e) {
               SZLog.warning(e);

               return null;
            }
         } else {
            throw new IllegalArgumentException("SZTextFinder.fragment: null content.");
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.fragment: null value.");
      }
   }

   /**
    * First parses value with QueryParser, using key as the default field, so value may use query
    * syntax such as "apple AND pear". If parsing fails, each token becomes an optional term, so a
    * document matching any one token is a hit; for example "foo (bar" has an unbalanced
    * parenthesis and gives optional terms foo and bar. Other exceptions are logged and give null.
    */
   protected Query queryForKeyWithValue(String key, Object value) {
      StringReader stringReader;
      StandardTokenizer tokenizer;
      Token cursor;
      TermQuery termQuery;
      Term term;
      BooleanQuery booleanQuery;
      Query query;

      if (key != null) {
         if (value != null) {
            try {
               query = null;

               try {
                  query = new QueryParser(key, new StandardAnalyzer()).parse(value.toString());
               } catch (Throwable e) {
                  SZLog.debug(e.getMessage());
               }

               // If parsing failed, fall back to an optional-term query of the raw tokens.
               if (query == null) {
                  stringReader = new StringReader(value.toString());
                  tokenizer = new StandardTokenizer(stringReader);
                  query = booleanQuery = new BooleanQuery();

                  // A token kind of 0 is end of input in the JavaCC-generated tokenizer, so the
                  // loop stops there.
                  while ((cursor = tokenizer.getNextToken()) != null && cursor.kind != 0) {
                     term = new Term(key, cursor.toString());
                     termQuery = new TermQuery(term);
                     booleanQuery.add(termQuery, false, false);
                  }
               }

               return query;
            } catch (Exception e) {
               SZLog.warning(e);

               return null;
            }
         } else {
            throw new IllegalArgumentException("SZTextFinder.queryForKeyWithValue: null value.");
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.queryForKeyWithValue: null key.");
      }
   }

   /**
    * Opened on demand and kept until the next write clears it.
    */
   protected IndexReader reader() throws IOException {
      if (_reader == null) {
         _reader = IndexReader.open(directory());
      }

      return _reader;
   }

   /**
    * Opens its own view of the directory, separate from the reader that reader() caches.
    */
   protected IndexSearcher searcher() throws IOException {
      Directory directory;

      if (_searcher == null) {
         directory = directory();
         _searcher = new IndexSearcher(directory);
      }

      return _searcher;
   }

   /**
    * Splits content into sentences, trims each and indexes those at least as long as value into a
    * fresh finder, so only this content's sentences are searched. Returns the stored text of the
    * top-scoring sentence, or null when none matches or a step fails.
    */
   public String sentenceFragment(String value, String content) {
      Collection sentences;
      String trimmed;
      Hits hits;
      Document hit;
      String fragment;
      // the sentences of this content only, in an index of their own
      SZTextFinder finder = new SZTextFinder();

      if (value != null) {
         if (content != null) {
            sentences = SZText.sentencesInText(content);

            if (sentences != null) {
               for (Iterator sentenceCursor = sentences.iterator(); sentenceCursor.hasNext();) {
                  trimmed = SZString.trimNonLetterOrDigit((String) sentenceCursor.next());
                  trimmed = trimmed.trim();

                  // Example: with value "cat", the sentence "Hi." trims to "Hi", two characters,
                  // and is skipped as shorter than three.
                  if (trimmed == null || trimmed.length() < value.length()) {
                     continue;
                  }

                  finder.addValueWithKey(trimmed, "sentence");
               }

               try {
                  hits = finder.findValueWithKey(value, "sentence");

                  if (hits != null) {
                     try {
                        // Hits are ordered by score, so index 0 is the best match.
                        hit = hits.doc(0);
                        // Field.Text stores the value as well as indexing it, which is why get
                        // returns the sentence text.
                        fragment = hit.get("sentence");

                        return fragment;
                     } catch (Exception e) {
                        SZLog.warning(e);
                     }
                  }

                  return null;
               } catch (Exception e) {
                  SZLog.warning(e);

                  return null;
               }
            }

            return null;
         } else {
            throw new IllegalArgumentException("SZTextFinder.sentenceFragment: null content.");
         }
      } else {
         throw new IllegalArgumentException("SZTextFinder.sentenceFragment: null value.");
      }
   }

   /**
    * True makes the writer start a new index in the directory instead of opening an existing one;
    * a subclass can override this.
    */
   protected boolean shouldCreate() {
      return true;
   }

   /**
    * Built once on the first write and reused afterwards. It indexes with StandardAnalyzer, the
    * same analyzer type that the query parser and highlighter use, so indexed terms and query
    * terms are formed alike.
    */
   protected IndexWriter writer() throws IOException {
      Directory directory;
      StandardAnalyzer analyzer;
      boolean shouldCreate;

      if (_writer == null) {
         directory = directory();
         analyzer = new StandardAnalyzer();
         shouldCreate = shouldCreate();
         _writer = new IndexWriter(directory, analyzer, shouldCreate);
      }

      return _writer;
   }

}
