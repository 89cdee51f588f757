/*
 * Builds the page for one day. The day's envelopes are fetched from the session store once,
 * discarded ones are dropped, and the rest are sorted by creation date. They are then split into
 * mail with no list, shown in a from/subject/date table, and the distinct lists they came from,
 * shown as a list. toString fills its own template and hands it as content to a PageLayout,
 * together with the title, the crumbs and a big bold toolbar naming the day.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.javaby.jbyte.Template;

// The messages of a day that came from no list, and the lists that day.
public class SZDateInspector extends SZInspector {

    /**
     * Both caches last as long as this component. _envelopes is derived from _dayEnvelopes, which
     * listList also reads, so the store is queried only once.
     */
    private List _envelopes = null;
    private List _dayEnvelopes = null;

    public SZDateInspector(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
    }

    private static String format(Object object, String pattern) {
        // Locale.US keeps day and month names in English, whatever the server locale.
        return new SimpleDateFormat(pattern, Locale.US).format(((SZDate) object).internalDate());
    }

    public static String descriptionForObject(Object object) {
        SZDate date = (SZDate) object;
        // Today and yesterday get a word; any other day gets its weekday, month name, day and year
        // in full.
        if (date.isToday()) return "today";
        if (date.isYesterday()) return "yesterday";
        return format(date, "EEEE, MMMM d, yyyy");
    }

    public static String altDescriptionForObject(Object object) {
        return format(object, "EEEE, MMMM d, yyyy HH:mm");
    }

    protected SZDate value() {
        return (SZDate) valueForBinding("value");
    }

    // The day's envelopes, not discarded, newest first.
    private List dayEnvelopes() {
        if (_dayEnvelopes == null) {
            _dayEnvelopes = fetchDayEnvelopes();
        }
        return _dayEnvelopes;
    }

    private List fetchDayEnvelopes() {
        // The qualifier from SZTimeline limits the search to the bound day.
        SZSpecification specification = new SZSpecification(SZEnvelope.class, localSearchQualifier());
        Collection envelopes = context().session().store().objectsWithSpecification(specification);
        // A null result from the store counts as a day with no mail.
        if (envelopes == null) {
            return Collections.EMPTY_LIST;
        }
        // requireNonNullElse guards a null filter result, and the copy gives a mutable list to
        // sort.
        List list = new ArrayList(Objects.requireNonNullElse(SZQualifier.filteredCollectionWithQualifier(envelopes, new SZQualifier.KeyValue("discarded", "equal", null)), Collections.EMPTY_LIST));
        // Ordered by creationDate; the false flag sets the direction.
        Collections.sort(list, new SZKeyValue.Comparator("creationDate", false));
        return list;
    }

    protected List envelopes() {
        if (_envelopes == null) {
            // Keeps envelopes whose list is null, i.e. mail that came from no list.
            _envelopes = new ArrayList(Objects.requireNonNullElse(SZQualifier.filteredCollectionWithQualifier(dayEnvelopes(), new SZQualifier.KeyValue("list", "equal", null)), Collections.EMPTY_LIST));
        }
        return _envelopes;
    }

    protected Collection listList() {
        // The LinkedHashSet drops repeated lists but keeps the order of first appearance in the
        // sorted day.
        Collection lists = new LinkedHashSet();
        for (Iterator i = dayEnvelopes().iterator(); i.hasNext();) {
            Object list = ((SZEnvelope) i.next()).list();
            if (list != null) lists.add(list);
        }
        // Null when no envelope had a list, which tells toString to leave the lists slot empty.
        return lists.isEmpty() ? null : new ArrayList(lists);
    }

    protected SZComponent month() {
        Map values = new HashMap();
        // The link targets the month's date and is labelled with the month name and year instead
        // of the day.
        values.put("value", value().monthDate());
        values.put("description", format(value(), "MMMM yyyy"));
        values.put("isSmall", Boolean.TRUE);
        values.put("class", "Label");
        return new SZLink(context(), this, values);
    }

    public SZQualifier localSearchQualifier() {
        return SZTimeline.qualifierForDateOfType(value(), SZTimeline.Day);
    }

    protected void initPathComponents() {
        // The crumbs are a plain TIMELINE label followed by a link to the day itself.
        addObjectToPathComponents(value(), "Timeline", "TIMELINE");
        addObjectToPathComponents(value());
    }

    protected SZComponent toolbar() {
        Map values = new HashMap();
        values.put("value", descriptionForObject(value()));
        values.put("isBig", Boolean.TRUE);
        values.put("isBold", Boolean.TRUE);
        values.put("class", "Title");
        return new SpanString(context(), this, values);
    }

    public String toString() {
        Template template = template();
        Map values = new HashMap();
        values.put("title", title());
        values.put("pathComponents", pathComponents());
        values.put("toolbar", toolbar());
        // The template becomes the layout's content before it is filled; this works because the
        // layout renders it only when layout.toString runs at the end.
        values.put("content", template);
        SZComponent layout = new PageLayout(context(), this, values);
        Map table = new HashMap();
        table.put("list", envelopes());
        // The three descriptions are parallel pipe lists: column who has header from and style b,
        // what has subject and no style, and when has date and style n.
        table.put("keysDescription", "who|what|when");
        table.put("headersDescription", "from|subject|date");
        table.put("stylesDescription", "b||n");
        table.put("userInfo", context().session().identity());
        Collection lists = listList();
        Map list = new HashMap();
        list.put("list", lists);
        list.put("title", "list");
        template.set("month", month());
        template.set("envelopes", new SZTable(context(), this, table));
        // With no lists the slot gets an empty string rather than an empty list component.
        template.set("lists", (lists == null) ? (Object) "" : new SZList(context(), this, list));
        template.set("space", Space.space());
        template.set("line", Space.line());
        return layout.toString();
    }
}
