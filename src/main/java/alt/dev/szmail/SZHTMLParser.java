/*
 * Extracts plain text or link targets from an HTML stream through one shared instance from
 * defaultParser(). Both public entry points parse with a per-thread JTidy instance set up in
 * parser(), take the first body element and walk its DOM recursively. textWithNode appends text
 * with a line separator before each block-level element, and urisWithNode gathers distinct anchor
 * href values. Either returns null when there is no body or nothing is found.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

final public class SZHTMLParser {
 private static final SZHTMLParser DefaultParser = new SZHTMLParser();
 
 private static final String Separator = System.getProperty("line.separator");

 private static final String BodyTag = "body";
 private static final String AnchorTag = "a";
 private static final String HrefAttribute = "href";

 // Flow tags.
 private static final String[] FlowTags = new String[] {
  "blockquote", "body", "br", "center", "dd", "dir", "div", "dl", "dt",
  "form", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html",
  "isindex", "li", "menu", "noframes", "ol", "p", "pre", "table", "th",
  "tr", "title", "ul"
 };

 static {
  // Binary search in textWithNode needs sorted order, and the literal lists "tr" before "title".
  Arrays.sort(SZHTMLParser.FlowTags);
 }
 
 // Thread local
 private final ThreadLocal _local = new ThreadLocal();
 
 private SZHTMLParser() {
  super();
 }

 /**
  * parseDOM gets null as its output stream, so only the DOM is built; a document without a body
  * element returns null.
  */
 private Node bodyNode(final InputStream istream) {
  Node result = null;
  if (istream != null) {
   Document document = this.parser().parseDOM(istream, null);
   if (document != null) {
    NodeList list = document.getElementsByTagName(SZHTMLParser.BodyTag);
    if (list != null && list.getLength() > 0) {
     result = list.item(0);
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZHTMLParser.bodyNode: null input stream." );
  }
  return result;
 }
 
 public static SZHTMLParser defaultParser() {
  return SZHTMLParser.DefaultParser;
 }

 /**
  * Created lazily once per thread and reused for every later parse on that thread.
  */
 private Tidy parser() {
  Tidy parser = (Tidy)this._local.get();
  if (parser == null) {
   parser = new Tidy();
   parser.setShowWarnings(false);
   parser.setBreakBeforeBR(false);
   parser.setBurstSlides(false);
   parser.setDropEmptyParas(true);
   parser.setDropFontTags(true);
   parser.setEncloseBlockText(false);
   parser.setEncloseText(false);
   parser.setFixBackslash(true);
   parser.setFixComments(true);
   parser.setHideEndTags(true);
   parser.setIndentAttributes(false);
   parser.setIndentContent(false);
   parser.setKeepFileTimes(false);
   parser.setLiteralAttribs(false);
   parser.setLogicalEmphasis(false);
   parser.setMakeClean(false);
   parser.setNumEntities(true);
   parser.setQuiet(true);
   parser.setQuoteAmpersand(true);
   parser.setQuoteMarks(true);
   parser.setQuoteNbsp(true);
   parser.setRawOut(true);
   parser.setSmartIndent(false);
   parser.setSpaces(1);
   parser.setTabsize(1);
   parser.setTidyMark(false);
   parser.setUpperCaseAttrs(false);
   parser.setUpperCaseTags(false);
   parser.setWrapAttVals(false);
   parser.setWraplen(0);
   parser.setWrapSection(false);
   parser.setWriteback(false);
   this._local.set(parser);
  }
  return parser;
 }

 /**
  * Trimming removes the leading separators added for body and block tags; a body with no text
  * gives null rather than an empty string.
  */
 public String textWithInputStream(final InputStream istream) {
  String result = null;
  if (istream != null) {
   Node bodyNode = this.bodyNode(istream);
   if (bodyNode != null) {
    final StringBuffer buffer = new StringBuffer();
    this.textWithNode(bodyNode, buffer);
    if (buffer.length() > 0) {
     result = buffer.toString().trim();
    }
   }
  }
  else {
   throw new IllegalArgumentException("SZHTMLParser.textWithInputStream: null input stream." );
  }
  return result;
 }

 /**
  * Comment nodes are skipped along with their children. Text node values are appended unchanged,
  * and any other node whose name is in FlowTags first adds a line separator, so <p>Hi<br>there</p>
  * yields separator, "Hi", separator, "there". The name match is case-sensitive.
  */
 public void textWithNode(final Node node, final StringBuffer buffer) {
  short type = node.getNodeType();
  String text = null;
  if (type != Node.COMMENT_NODE) {
   if (type == Node.TEXT_NODE) {
    text = node.getNodeValue();
    if (text != null) {    
     buffer.append(text);
    }
   }
   else {
    text = node.getNodeName();
    if (text != null && Arrays.binarySearch(SZHTMLParser.FlowTags, text) >= 0) {
     buffer.append(SZHTMLParser.Separator);
    }
   }
   final NodeList children = node.getChildNodes();
   if (children != null) {
    for (int i = 0, l = children.getLength(); i < l; i++) {
     this.textWithNode(children.item(i), buffer);
    }
   }
  }
 }

 /**
  * One HashSet of raw href strings is shared across the whole walk, so each distinct href is
  * reported once, in document order.
  */
 public Collection urisWithInputStream(final InputStream istream) {
  Collection result = null;
  if (istream != null) {
   final Node node = this.bodyNode(istream);
   if (node != null) {
    result = this.urisWithNode(node, new HashSet());
   }
  }
  else {
   throw new IllegalArgumentException("SZHTMLParser.urisWithInputStream: null input stream." );
  }
  return result;
 }
 
 /**
  * Anchor contents are not searched further. A node without children, or whose subtree yields
  * nothing, returns null, which the recursive caller skips.
  */
 private Collection urisWithNode(final Node node, final Collection found) {
  Collection result;
  if (node != null) {
   final NodeList children = node.getChildNodes();
   if (children != null && children.getLength() > 0) {
    result = new ArrayList();
    for (int i = 0, l = children.getLength(); i < l; i++) {
     final Node child = children.item(i);
     final String name = child.getNodeName();
     if (SZHTMLParser.AnchorTag.equalsIgnoreCase(name)) {
      final NamedNodeMap attributes = child.getAttributes();
      if (attributes != null) {
       final Node attr = attributes.getNamedItem(SZHTMLParser.HrefAttribute);
       if (attr != null) {
        final String uri = attr.getNodeValue();
        // add() runs before parsing, so a malformed href is logged once and still suppresses
        // repeats; the value is trimmed only for the URI.
        if (uri != null && found.add(uri)) {
         try {
          result.add(new URI(uri.trim()));
         }
         catch (Exception x) {
          SZLog.debug(new StringBuffer("Failed to parse '").append(uri).append("'.").toString());
         }
        }
       }
      }
     }
     else {
      final Collection urls = this.urisWithNode(child, found);
      if (urls != null) {
       result.addAll(urls);
      }
     }
    }
    if (result.isEmpty()) {
     result = null;
    }
   }
   else {
    result = null;
   }
  }
  else {
   throw new IllegalArgumentException("SZHTMLParser.urisWithNode: null node." );
  }
  return result;
 }
}
