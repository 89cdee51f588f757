/*
 * Inspector page for a mailing list on one day: its value is the date and its list binding the
 * mail list. It fetches that day's envelopes for the list from the session's store, drops those
 * whose discarded key is set, and uses their number to decide whether a local search is offered.
 * Its static altDescriptionForObject and descriptionForObject have the signatures SZInspector's
 * reflective calls look for. It also hands the list to the month component as altValue and builds
 * an SZListInspectorToolbar with the date and list.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SZListInspector extends SZDateInspector {
    // ------------------------------------------------------------------------- VARIABLES --
    
    private List _envelopes;
    
    // --------------------------------------------------------------------------- CONSTRUCTORS --
    
    public SZListInspector(SZContext context, SZComponent parent, Map bindings) {
        super(context, parent, bindings);
        _envelopes = null;
    }
    
    // ----------------------------------------------------------------- PUBLIC CLASS METHODS --
    
    public static String altDescriptionForObject(Object object) {
        if (object == null) throw new IllegalArgumentException("SZListInspector.altDescriptionForObject: null object.");
        // Uses the list's toString() text, passed through SZText.capitalizeText.
        String altDescription = object.toString();
        return alt.dev.sztext.SZText.capitalizeText(altDescription);
    }
    
    // ------------------------------------------------------------------ PUBLIC CLASS METHODS --
    
    public static String descriptionForObject(Object object) {
        if (object == null) throw new IllegalArgumentException("SZListInspector.descriptionForObject: null object.");
        // The cast requires an alt.dev.szmail.SZList; any other object raises ClassCastException.
        alt.dev.szmail.SZList list = (alt.dev.szmail.SZList)object;
        String description = list.localAddress();
        // Keeps the local address up to its first dot unless that leaves fewer than 5 characters:
        // "dev-team.announce" gives "dev-team", while "ops.alerts" gives "ops", which is too
        // short, so the whole "ops.alerts" is used; no dot, or a dot at position 0, keeps it
        // whole.
        int atIndex = description.indexOf('.');
        if (atIndex > 0) description = description.substring(0, atIndex);
        if (description.length() < 5) description = list.localAddress();
        // Split at non-letter-or-digit characters and rejoined with spaces, so "dev-team" becomes
        // "dev team" before SZText.capitalizeText.
        description = SZString.componentsJoinedByString(SZString.componentsSeparatedByNonLetterOrDigit(description), " ");
        description = alt.dev.sztext.SZText.capitalizeText(description);
        return description;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected List envelopes() {
        if (_envelopes == null) {
            // Selects envelopes of this list whose date falls in the day of value(), by combining
            // SZTimeline's day qualifier with list equality.
            SZQualifier dateQualifier = SZTimeline.qualifierForDateOfType(this.value(), SZTimeline.Day);
            SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("list", "equal", this.list());
            SZQualifier specificationQualifier = new SZQualifier.And(new SZQualifier[]{dateQualifier, qualifier});
            SZSpecification specification = new SZSpecification(SZEnvelope.class, specificationQualifier);
            _envelopes = (List)context().session().store().objectsWithSpecification(specification);
            if (_envelopes != null) {
                // Keeps only envelopes whose discarded key is null; sizes before and after are
                // logged at debug level.
                SZQualifier.KeyValue discardedQualifier = new SZQualifier.KeyValue("discarded", "equal", null);
                SZLog.debug(new StringBuffer("size: ").append(_envelopes.size()).toString());
                _envelopes = (List)SZQualifier.filteredCollectionWithQualifier(_envelopes, discardedQualifier);
                if (_envelopes != null) {
                    SZLog.debug(new StringBuffer("filtered: ").append(_envelopes.size()).toString());
                    // Ordered by creationDate through SZKeyValue.Comparator with its flag set to
                    // false.
                    Collections.sort(_envelopes, new SZKeyValue.Comparator("creationDate", false));
                }
            }
            // Cached as the empty list when the store or filter gives null, so later calls don't
            // query again.
            if (_envelopes == null) _envelopes = Collections.EMPTY_LIST;
        }
        return _envelopes;
    }
    
    // ----------------------------------------------------------------------- PROTECTED VALUES --
    
    protected void initPathComponents() {
        alt.dev.szmail.SZList list = this.list();
        SZDate date = this.value();
        // Path components are added in this order: a Timeline entry for the date, the date, then
        // the list.
        this.addObjectToPathComponents(date, "Timeline", "TIMELINE");
        this.addObjectToPathComponents(date);
        this.addObjectToPathComponents(list);
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    private alt.dev.szmail.SZList list() { return (alt.dev.szmail.SZList)valueForBinding("list"); }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    protected Collection listList() { return null; }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    public String localSearchDescription() {
        SZDate date = this.value();
        // Reads "search '<list description>' messages received " plus the date's description, with
        // "on " in between except for today and yesterday.
        StringBuffer buffer = new StringBuffer(new StringBuffer("search '").append(descriptionForObject(this.list())).append("' messages received ").toString());
        if (!(date.isToday() || date.isYesterday())) buffer.append("on ");
        buffer.append(SZDateInspector.descriptionForObject(date));
        return buffer.toString();
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    public SZQualifier localSearchQualifier() {
        // Offers a search only when more than one envelope matched; the first call runs the store
        // query in envelopes().
        if (this.envelopes().size() > 1) {
            SZQualifier superQualifier = super.localSearchQualifier();
            SZQualifier qualifier = new SZQualifier.KeyValue("list", "equal", this.list());
            // Narrows the date inspector's qualifier to this list.
            return new SZQualifier.And(new SZQualifier[]{superQualifier, qualifier});
        } else return null;
    }
    
    // ----------------------------------------------------------------------- PROTECTED VALUES --
    
    protected SZComponent month() {
        SZComponent month = super.month();
        // SZLink.path() reads an altValue mail list together with a date value as a request for
        // the list's path on that date.
        month.takeValueForBinding(this.list(), "altValue");
        return month;
    }
    
    // ------------------------------------------------------------------------ INSTANCE ACCESSORS --
    
    public String title() { return "LIST"; }
    
    // ----------------------------------------------------------------------- PROTECTED VALUES --
    
    protected SZComponent toolbar() {
        Map values = new HashMap();
        values.put("value", this.value());
        values.put("list", this.list());
        // The toolbar reads exactly these two entries: the date as value and the mail list as
        // list.
        SZComponent toolbar = new SZListInspectorToolbar(context(), this, values);
        return toolbar;
    }
}
