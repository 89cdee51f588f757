/*
 * Holds a fetch request: an entity class and a qualifier fixed at construction, a settable fetch
 * limit, and a record of the last fetch (count and time) that code in this package updates through
 * setLastFetchCount and updateLastFetchDate. Equality uses only entity, qualifier, fetch limit and
 * minimum score. Two specifications therefore stay equal however their last-fetch fields differ,
 * so one can look up another as a map key across fetches.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;

/**
 * A fetch specification: the entity and the qualifier its objects must match.
 */
public final class SZSpecification {

    private Class _entity = null;
    private SZQualifier _qualifier = null;
    private int _fetchLimit = 0;
    private float _minimumScore = 0.0f;
    private int _lastFetchCount = 0;
    private SZDate _lastFetchDate = null;

    public SZSpecification(Class entity, SZQualifier qualifier) {
        super();
        // Both are required because equals, hashCode and toString dereference them without null
        // checks.
        if ((entity == null) || (qualifier == null)) {
            throw new IllegalArgumentException("SZSpecification: null value.");
        }
        _entity = entity;
        _qualifier = qualifier;
    }

    public Class entity() {
        return _entity;
    }

    public SZQualifier qualifier() {
        return _qualifier;
    }

    /** The maximum number of objects to fetch; 0 means all. */
    public int fetchLimit() {
        return _fetchLimit;
    }

    public void setFetchLimit(int value) {
        // No range check: a negative value is stored as given, and toString shows the limit only
        // when it is above zero.
        _fetchLimit = value;
    }

    float minimumScore() {
        return _minimumScore;
    }

    public int lastFetchCount() {
        return _lastFetchCount;
    }

    void setLastFetchCount(int value) {
        _lastFetchCount = value;
    }

    void updateLastFetchDate() {
        _lastFetchDate = SZDate.dateWithTime(System.currentTimeMillis());
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof SZSpecification) {
            SZSpecification other = (SZSpecification)object;
            return _entity.equals(other._entity) && _qualifier.equals(other._qualifier) && (_fetchLimit == other._fetchLimit) && (_minimumScore == other._minimumScore);
        }
        return false;
    }

    public int hashCode() {
        // The minimum score is left out of the hash, which still agrees with equals, since equal
        // objects share the three hashed parts.
        return _entity.hashCode() ^ _qualifier.hashCode() ^ _fetchLimit;
    }

    public String toString() {
        return "<" + getClass().getName() + ": " + _entity.getName() + " " + _qualifier + (_fetchLimit > 0 ? " limit " + _fetchLimit : "") + ">";
    }
}
