// Stand-in for JByte's org.javaby.jbyte.Template (not in any registry), written anew with its own plain syntax:
// {{name}} is a variable, {{#name}}...{{/name}} a block that is repeated once for each append, all else is copied.
// Values become text only in toString, so a template can be handed on before it is filled.
package org.javaby.jbyte;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Template {

    private final List _nodes; // String text, String[] {name} variable, Object[] {name, List nodes} block
    private final Map _values = new HashMap();
    private final Map _blocks = new HashMap();

    public Template(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) text.append(buffer, 0, n);
        _nodes = new ArrayList();
        int end = parse(text.toString(), 0, _nodes, null);
        if (end < text.length()) throw new IOException("Template: unexpected end tag at " + end + ".");
    }

    private Template(List nodes) {
        _nodes = nodes;
    }

    // Parses from 'start' into 'nodes' up to the end tag of 'block' (or the end); returns where it stopped.
    private static int parse(String text, int start, List nodes, String block) throws IOException {
        int index = start;
        while (index < text.length()) {
            int open = text.indexOf("{{", index);
            int close = (open < 0) ? -1 : text.indexOf("}}", open);
            if (open < 0 || close < 0) {
                nodes.add(text.substring(index));
                return text.length();
            }
            if (open > index) nodes.add(text.substring(index, open));
            String tag = text.substring(open + 2, close).trim();
            index = close + 2;
            if (tag.startsWith("#")) {
                List children = new ArrayList();
                index = parse(text, index, children, tag.substring(1));
                nodes.add(new Object[] { tag.substring(1), children });
            } else if (tag.startsWith("/")) {
                if (!tag.substring(1).equals(block)) throw new IOException("Template: unexpected {{" + tag + "}}.");
                return index;
            } else {
                nodes.add(new String[] { tag });
            }
        }
        if (block != null) throw new IOException("Template: {{#" + block + "}} not closed.");
        return index;
    }

    /** An empty copy that shares the parse. */
    public Template clear() {
        return new Template(_nodes);
    }

    public void set(String name, Object value) {
        _values.put(name, value);
    }

    /** An empty template of the named block. */
    public Template get(String block) {
        for (Iterator i = _nodes.iterator(); i.hasNext();) {
            Object node = i.next();
            if (node instanceof Object[] && !(node instanceof String[]) && ((Object[])node)[0].equals(block)) {
                return new Template((List)((Object[])node)[1]);
            }
        }
        throw new IllegalArgumentException("Template.get: unknown block '" + block + "'.");
    }

    /** Adds one more repetition of the named block. */
    public void append(String block, Object value) {
        List repetitions = (List)_blocks.get(block);
        if (repetitions == null) {
            repetitions = new ArrayList();
            _blocks.put(block, repetitions);
        }
        repetitions.add(value);
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Iterator i = _nodes.iterator(); i.hasNext();) {
            Object node = i.next();
            if (node instanceof String) {
                result.append((String)node);
            } else if (node instanceof String[]) {
                Object value = _values.get(((String[])node)[0]);
                result.append((value == null) ? "" : String.valueOf(value));
            } else {
                List repetitions = (List)_blocks.get(((Object[])node)[0]);
                for (int j = 0; repetitions != null && j < repetitions.size(); j++) result.append(String.valueOf(repetitions.get(j)));
            }
        }
        return result.toString();
    }
}
