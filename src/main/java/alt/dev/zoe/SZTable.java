/*
 * Renders a bound collection as an HTML table that can be sorted by column and split into pages,
 * filling a template's "batches", "keys" and "items" sections. At construction the last two
 * context-path components, read as a "[-]keyIndex/batchIndex" pair, choose the sort column, its
 * direction and the page shown. The sort column and direction are also kept between requests in a
 * map stored in the bound userInfo under "pageName.tableName". During toString the loops write the
 * cursor fields _batchIndex, _keyIndex and _itemIndex, and the per-cell helpers (item, value,
 * header, style, spacing) read them. Those helpers are therefore meaningful only inside the loops.
 * Header and page links rebuild the stripped path with a new pair appended.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZInfo;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZEnvelope;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.javaby.jbyte.Template;

public class SZTable extends SZComponent {

    /**
     * Page size, read from configuration under "batch.size" with a default of 20; item, itemCount
     * and batchCount all page by it.
     */
    private static final int NumberOfObjectsPerBatch
            = SZConfiguration.get(
            SZTable.class).
            get("batch.size", 20);

    private static final String ComponentSeparator = "|";
    private static final String DelegateKey = "delegate";
    private static final String ListKey = "list";
    private static final String KeysKey = "keys";
    private static final String KeysDescriptionKey = "keysDescription";
    private static final String HeadersKey = "headers";
    private static final String HeadersDescriptionKey = "headersDescription";
    private static final String SortKey = "sortKey";
    private static final String StylesKey = "styles";
    private static final String StylesDescriptionKey = "stylesDescription";
    /**
     * Style letters, looked up inside a column's style string; for example "bn" makes that column
     * bold and non-breaking.
     */
    private static final char Bold = 'b';
    private static final char Italic = 'i';
    private static final char TypeWriter = 't';
    private static final char NoBreaking = 'n';

    /**
     * Path components of the current request; init removes the sort/page pair from this same list,
     * so links are built on the stripped path.
     */
    private List _pathComponents = null;
    private Map _userInfo = null;

    // Instance Variables

    private Delegate _delegate = null;
    /**
     * Cached rows; list() sorts them in place.
     */
    private List _list = null;
    /**
     * -1 means not yet computed for the page shown.
     */
    private int _itemCount = -1;
    /**
     * Row cursor within the current page, advanced by toString.
     */
    private int _itemIndex = 0;
    /**
     * -1 means not yet computed.
     */
    private int _batchCount = -1;
    private int _batchIndex = 0;
    /**
     * Zero-based page being displayed, as opposed to the cursor _batchIndex used while drawing
     * page links.
     */
    private int _currentBatchIndex = 0;
    private List _keys = null;
    private int _keyIndex = 0;
    /**
     * -1 until awake restores a value or keys() defaults it to the last column.
     */
    private int _currentKeyIndex = -1;
    private List _headers = null;
    private List _styles = null;
    /**
     * True sorts the current column in the reverse direction.
     */
    private boolean _shouldReverse = false;

    /**
     * init runs here, so the bindings and context must already answer when the table is built.
     */
    public SZTable(SZContext context, SZComponent parent, Map info) {
        super(context, parent, info);
        init();
    }

    /**
     * Restores the sort column and direction that sleep saved. Values are applied only when
     * present, so a first visit keeps the defaults.
     */
    public void awake() {
        Map session = contextMap();
        if (session != null) {
            Number index = (Number) session.get("currentKeyIndex");
            Boolean flag = (Boolean) session.get("shouldReverse");
            if (index != null)
                setCurrentKeyIndex(index.intValue());
            if (flag != null)
                setShouldReverse(flag);
        }
    }

    /**
     * Page-number link; the page on screen is drawn bold and italic, and it gets a null path
     * because batchPath returns none for it.
     */
    private SZComponent batch() {
        Map info = new HashMap();
        Boolean flag = isCurrentBatch();
        info.put("path", batchPath());
        info.put("value", new Integer(batchNumber()));
        info.put("isSmall", Boolean.TRUE);
        info.put("isItalic", flag);
        info.put("isBold", flag);
        info.put("class", "Label");
        return new SZLink(context(), this, info);
    }

    /**
     * Number of pages, rounded up, but 0 when everything fits on one page, so no page links
     * appear. Example with 20 per page: 45 items give 45/20 = 2.25, rounded up to 3; 20 items give
     * 0. The scale-0 BigDecimal division keeps the quotient whole.
     */
    public int batchCount() {
        if (_batchCount == -1) {
            int limit = numberOfObjectsPerBatch();
            int size = list().size();
            _batchCount = 0;
            if (size > limit) {
                try {
                    BigDecimal b1 = new BigDecimal((double) limit);
                    BigDecimal b2 = new BigDecimal((double) size);
                    _batchCount = b2.divide(b1, BigDecimal.ROUND_UP).intValue();
                } catch (Exception e) {
                    SZLog.warning(e);
                }
            }
        }
        return _batchCount;
    }

    /**
     * Returns the "PAGE:" label only when there are page links, otherwise an empty string for the
     * template.
     */
    private Object batchDescription() {
        if (hasBatches()) {
            Map info = new HashMap();
            info.put("value", "&nbsp;|&nbsp;PAGE:");
            info.put("isSmall", Boolean.TRUE);
            info.put("class", "Label");
            info.put("escapeHTML", Boolean.FALSE);
            return new SpanString(context(), this, info);
        } else
            return "";
    }

    public int batchIndex() {
        return _batchIndex;
    }

    /**
     * One-based page number for display.
     */
    public int batchNumber() {
        return (batchIndex() + 1);
    }

    /**
     * The link keeps the current sort column and direction and changes only the page. A reversed
     * column is written with a leading "-", so column 0 reversed becomes "-0".
     */
    private String batchPath() {
        if (!isCurrentBatch()) {
            List components = pathComponents();
            String key = Integer.toString(currentKeyIndex());
            String batch = Integer.toString(batchIndex());
            if (shouldReverse())
                key = new StringBuffer("-").append(key).toString();
            // init reads the key from the second-last component and the batch from the last.
            components.add(key); // order matters!
            components.add(batch);
            return context().contextPathWithComponents(components);
        } else
            return null;
    }

    /**
     * Columns alternate with spacer cells, so 3 keys span 5 cells.
     */
    public int colSpan() {
        return ((keyCount() * 2) - 1);
    }

    /**
     * Keys saved state by page and table name, so tables on different pages or with different
     * names keep separate state.
     */
    private String contextKey() {
        return new StringBuffer(String.valueOf(page().name())).
                append(".").
                append(name()).toString();
    }

    /**
     * Creates and stores an empty map on first use; returns null when no userInfo is bound, and
     * then nothing is restored or saved.
     */
    private Map contextMap() {
        Map session = null;
        SZInfo info = userInfo();
        if (info != null) {
            String key = contextKey();
            session = (Map) info.getInfo(key);
            if (session == null) {
                session = new HashMap();
                info.putInfo(key, session);
            }
        }
        return session;
    }

    private int currentBatchIndex() {
        return _currentBatchIndex;
    }

    private String currentKey() {
        return ((String) keys().get(currentKeyIndex()));
    }

    private int currentKeyIndex() {
        return _currentKeyIndex;
    }

    /**
     * A null binding is not cached, so the lookup repeats on each call until a delegate is found.
     */
    public Delegate delegate() {
        if (_delegate == null)
            _delegate = (Delegate) valueForBinding("delegate");
        return _delegate;
    }

    /**
     * Builds the "N ITEM(S)" label with locale number grouping, so 1234 rows may read "1,234
     * ITEMS"; the "S" is added only for more than one row.
     */
    private SZComponent description() {
        Map info = new HashMap();
        info.put("isSmall", Boolean.TRUE);
        info.put("class", "Label");
        info.put("escapeHTML", Boolean.FALSE);
        SpanString spanString = new SpanString(context(), this, info);
        int size = list().size();
        String items = new StringBuffer(String.valueOf(NumberFormat.
                getInstance().
                format(size))).
                append(" ITEM").toString();
        if (size > 1)
            items = new StringBuffer(String.valueOf(items)).append("S").toString();
        info.put("value", items);
        return spanString;
    }

    public boolean hasBatches() {
        if (batchCount() > 0)
            return true;
        else
            return false;
    }

    public boolean hasData() {
        List list = list();
        if ((list != null) && (list.size() > 0))
            return true;
        else
            return false;
    }

    /**
     * Returns a Boolean because the result goes straight into component info maps. It tests the
     * style of the column at _keyIndex.
     */
    private Boolean hasStyleOfType(char type) {
        String s = style();
        if ((s != null) && (s.indexOf((int) type) >= 0))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Header of the column at _keyIndex, upper-cased; the headers list needs at least as many
     * entries as there are keys.
     */
    public String header() {
        return (headers().get(keyIndex()).toString().toUpperCase());
    }

    /**
     * Uses the "headers" list binding, or else splits "headersDescription" on "|"; the result is
     * cached.
     */
    private List headers() {
        if (_headers == null) {
            _headers = (List) valueForBinding("headers");
            if (_headers == null) {
                String d =
                        (String) valueForBinding("headersDescription");
                if (d != null)
                    _headers =
                            SZString.componentsSeparatedByString(d, "|");
            }
        }
        return _headers;
    }

    /**
     * The order of steps is: restore the session state, let the path pair override it, re-sort,
     * then save. Sleeping last persists whatever the path chose.
     */
    private void init() {
        List components = context().contextPathComponents();

        awake(); // this should come first.

        // a trailing "[-]keyIndex/batchIndex" pair in the path selects
        // the sort column, its direction and the page shown.

        setPathComponents(components);
        // With fewer than two components there is no pair; the list is then sorted on its first
        // load in list().
        if ((components != null) && (components.size() > 1)) {
            String key = (String) components.get(components.size() - 2);
            String batch = (String) components.get(components.size() - 1);
            if (SZNumber.isNumeric(key)) {
                if (key.startsWith("-"))
                    setShouldReverse(true);
                else
                    setShouldReverse(false);
                try {
                    // The sign was already captured from the string, which matters for "-0", since
                    // parseInt gives 0 for it.
                    int i = Math.abs(Integer.parseInt(key));
                    // keyCount() calls keys(), which may default the current column before this
                    // check. An out-of-range index is ignored, but its component is still removed.
                    if (i < keyCount())
                        setCurrentKeyIndex(i);
                    // The key is removed first, so index size-1 still points at the batch below.
                    components.remove(components.size() - 2);
                } catch (Exception ex) {
                    SZLog.debug(ex);
                }
            }
            if (SZNumber.isNumeric(batch)) {
                try {
                    int i = Math.abs(Integer.parseInt(batch));
                    // batchCount() loads and sorts the list. When there are no pages the count is
                    // 0, so the page index stays 0.
                    if (i < batchCount())
                        setCurrentBatchIndex(i);
                    components.remove(components.size() - 1);
                } catch (Exception ex) {
                    SZLog.debug(ex);
                }
            }
            // Sorts again because list() may already have sorted with the settings in force before
            // the path was read.
            sortList();
        }

        // Saves the final column and direction for the next request.
        sleep(); // this should come last.
    }

    public Boolean isBold() {
        return hasStyleOfType(Bold);
    }

    /**
     * Compares the page-link cursor with the page on screen.
     */
    public boolean isCurrentBatch() {
        if (batchIndex() == currentBatchIndex())
            return true;
        else
            return false;
    }

    public boolean isCurrentKey() {
        if (keyIndex() == currentKeyIndex())
            return true;
        else
            return false;
    }

    public Boolean isItalic() {
        return hasStyleOfType(Italic);
    }

    public Boolean isNoBreaking() {
        return hasStyleOfType(NoBreaking);
    }

    public Boolean isTypeWriter() {
        return hasStyleOfType(TypeWriter);
    }

    /**
     * Absolute row index is page size × shown page + row cursor; with 20 per page, page index 2
     * and row 5 give 45.
     */
    public Object item() {
        int b = currentBatchIndex();
        int i = ((numberOfObjectsPerBatch() * b)
                + itemIndex());
        return list().get(i);
    }

    /**
     * Builds a text link for the cell at (_itemIndex, _keyIndex), styled from that column. When
     * the cell is an SZDate and the row is an SZEnvelope, the envelope's list is added as
     * "altValue".
     */
    private SZComponent itemComponent() {
        Object value = value();
        Map info = new HashMap();
        info.put("path", valuePath());
        info.put("value", value);
        info.put("isItalic", isItalic());
        info.put("isBold", isBold());
        info.put("isTypeWriter", isTypeWriter());
        info.put("isNoBreaking", isNoBreaking());
        info.put("class", "Text");
        SZLink link = new SZLink(context(), this, info);

        if (value instanceof SZDate) {
            Object item = item();
            if (item instanceof SZEnvelope) {
                SZEnvelope env = (SZEnvelope) item;
                info.put("altValue", env.list());
            }
        }

        return link;
    }

    /**
     * Rows on the shown page, cached. With 45 rows and 20 per page, page 2 starts at 40, and 40+20
     * ≥ 45 leaves 5 rows; page 0 of 10 rows gives 10.
     */
    public int itemCount() {
        if (_itemCount == -1) {
            int b = currentBatchIndex();
            int c = numberOfObjectsPerBatch();
            int i = (c * b);
            int s = list().size();
            if ((i + c) >= s)
                c = (s - i); // remainder
            _itemCount = c;
        }
        return _itemCount;
    }

    /**
     * Same wording as description(), without number grouping.
     */
    public String itemDescription() {
        int size = list().size();
        String item = new StringBuffer(String.valueOf(size)).append(" ITEM").toString();
        if (size > 1)
            item = new StringBuffer(String.valueOf(item)).append("S").toString();
        return item;
    }

    public int itemIndex() {
        return _itemIndex;
    }

    private String key() {
        return ((String) keys().get(keyIndex()));
    }

    /**
     * Column header link; the current sort column is drawn bold and italic.
     */
    private SZComponent keyComponent() {
        Map info = new HashMap();
        Boolean flag = isCurrentKey();
        info.put("path", keyPath());
        info.put("value", header());
        info.put("isSmall", Boolean.TRUE);
        info.put("isItalic", flag);
        info.put("isBold", flag);
        info.put("class", "Label");
        return new SZLink(context(), this, info);
    }

    /**
     * Requires a "keys" or "keysDescription" binding.
     */
    public int keyCount() {
        return keys().size();
    }

    public int keyIndex() {
        return _keyIndex;
    }

    /**
     * Links to another column sort it forward. The current column's link flips its direction: "2"
     * becomes "-2", and "-2" becomes "2". The page shown stays the same.
     */
    private String keyPath() {
        List components = pathComponents();
        // clicking the current sort column toggles its direction
        String key = Integer.toString(keyIndex());
        String batch = Integer.toString(currentBatchIndex());
        if (isCurrentKey()) {
            if (!shouldReverse())
                key = new StringBuffer("-").append(key).toString();
        }
        components.add(key); // order matters!
        components.add(batch);
        return context().contextPathWithComponents(components);
    }

    /**
     * Uses the "keys" list binding, or else splits "keysDescription" on "|". When no column was
     * restored, the last column becomes the sort column.
     */
    private List keys() {
        if (_keys == null) {
            _keys = (List) valueForBinding("keys");
            if (_keys == null) {
                String d = (String) valueForBinding("keysDescription");
                if (d != null) {
                    _keys = SZString.componentsSeparatedByString(d, "|");
                }
            }
            if ((_keys != null) && (currentKeyIndex() == -1))
                setCurrentKeyIndex(_keys.size() - 1);
        }
        return _keys;
    }

    /**
     * A non-List collection is copied into an ArrayList, while a bound List is sorted in place. A
     * missing binding becomes an empty list. Each load is also handed to the session through
     * setList.
     */
    public List list() {
        if (_list == null) {
            Collection c = (Collection) valueForBinding("list");
            if (c != null) {
                if (c instanceof List)
                    _list = (List) c;
                else
                    _list = new ArrayList(c);
            }
            if (_list != null)
                sortList();
            if (_list == null)
                _list = Collections.EMPTY_LIST;
            context().session().setList(_list);
        }
        return _list;
    }

    private int numberOfObjectsPerBatch() {
        return NumberOfObjectsPerBatch;
    }

    /**
     * Returns a fresh copy, so callers can append a pair without altering the stored path.
     */
    protected List pathComponents() {
        if (_pathComponents == null)
            _pathComponents = Collections.EMPTY_LIST;
        return new ArrayList(_pathComponents);
    }

    public void setBatchIndex(int batchIndex) {
        _batchIndex = batchIndex;
    }

    private void setCurrentBatchIndex(int currentBatchIndex) {
        _currentBatchIndex = currentBatchIndex;
    }

    private void setCurrentKeyIndex(int currentKeyIndex) {
        _currentKeyIndex = currentKeyIndex;
    }

    public void setItemIndex(int itemIndex) {
        _itemIndex = itemIndex;
    }

    public void setKeyIndex(int keyIndex) {
        _keyIndex = keyIndex;
    }

    private void setPathComponents(List pathComponents) {
        _pathComponents = pathComponents;
    }

    private void setShouldReverse(boolean shouldReverse) {
        _shouldReverse = shouldReverse;
    }

    private boolean shouldReverse() {
        return _shouldReverse;
    }

    /**
     * Writes the column and direction into the context map and stores that map again under the
     * same key.
     */
    public void sleep() {
        SZInfo info = userInfo();
        Map session = contextMap();
        // hold onto state for subsequent requests
        if (session != null) {
            session.put("currentKeyIndex", new Integer(currentKeyIndex()));
            session.put("shouldReverse", shouldReverse());
        }
        if (info != null)
            info.putInfo(contextKey(), session);
    }

    /**
     * Sorts the cached list in place by the current column's key, passing the reverse flag to
     * SZKeyValue.Comparator.
     */
    private void sortList() {
        List l = list();
        String k = currentKey();
        boolean r = shouldReverse();
        Collections.sort(l, new SZKeyValue.Comparator(k, r));
    }

    /**
     * Adds a gap after each column except the last.
     */
    public String spacing() {
        if (keyIndex() != (keyCount() - 1))
            return ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        else
            return "";
    }

    /**
     * Lower-cased style string for the column at _keyIndex, or null when no style list is bound or
     * it has no entry for that column.
     */
    private String style() {
        String result = null;
        int i = keyIndex();
        List l = styles();
        if ((l != null) && ((i >= 0) && (i < l.size())))
            result = l.get(i).toString().toLowerCase();
        return result;
    }

    /**
     * Uses the "styles" list binding, or else splits "stylesDescription" on "|"; the result is
     * cached.
     */
    private List styles() {
        if (_styles == null) {
            _styles = (List) valueForBinding("styles");
            if (_styles == null) {
                String d = (String) valueForBinding("stylesDescription");
                if (d != null)
                    _styles = SZString.componentsSeparatedByString(d, "|");
            }
        }
        return _styles;
    }

    /**
     * Two cells per column, so 3 keys give a width of 6 and a span of 4.
     */
    public int tableSpan() {
        return ((keyCount() * 2) - 2);
    }

    public int tableWidth() {
        return (keyCount() * 2);
    }

    /**
     * Returns an empty string when there are no rows. The loops assign the cursor fields directly,
     * and the nested key loop resets _keyIndex for every row.
     */
    public String toString() {
        String output = "";
        if (hasData()) {
            Template t = template();
            int bc = batchCount();
            int kc = keyCount();
            int ic = itemCount();
            t.set("line", Space.line());
            t.set("description", description());
            t.set("batchDescription", batchDescription());
            // batch() reads _batchIndex through isCurrentBatch and batchPath.
            for (_batchIndex = 0; _batchIndex < bc; _batchIndex++) {
                Template t1 = t.get("batches");
                t1.set("batch", batch());
                t.append("batches", t1);
            }
            for (_keyIndex = 0; _keyIndex < kc; _keyIndex++) {
                Template t2 = t.get("keys");
                t2.set("key", keyComponent());
                t.append("keys", t2);
            }
            // itemCount() was computed before the loops, for the page chosen in init.
            for (_itemIndex = 0; _itemIndex < ic; _itemIndex++) {
                Template t3 = t.get("items");
                t3.set("tableWidth", new Integer(tableWidth()));
                t3.set("space", Space.space());
                for (_keyIndex = 0; _keyIndex < kc; _keyIndex++) {
                    Template t4 = t3.get("itemKeys");
                    t4.set("itemValue", itemComponent());
                    t4.set("spacing", spacing());
                    t3.append("itemKeys", t4);
                }
                t.append("items", t3);
            }
            output = t.toString();
        }
        return output;
    }

    protected SZInfo userInfo() {
        return (SZInfo) valueForBinding("userInfo");
    }

    /**
     * Reads the current column's key path from the current row.
     */
    public Object value() {
        return (SZKeyValue.valueForKeyPath(item(), key()));
    }

    /**
     * The delegate supplies each cell's link path; without a delegate the cell has no path.
     */
    public String valuePath() {
        Delegate delegate = delegate();
        if (delegate != null)
            return delegate.pathForObject(item(), value(), key());
        else
            return null;
    }

    /**
     * Callback that maps a row, its cell value and the column key to a link path.
     */
    public static interface Delegate {
        public String pathForObject(Object item, Object value, String key);
    }

}
