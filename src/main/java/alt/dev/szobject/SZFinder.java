/*
 * SZFinder turns a specification (an entity class plus a qualifier) into persistent objects by way
 * of the store's index. Each store gets one finder, kept in a static map keyed by the store and
 * named after it. The finder holds only that name and looks the store and its indexer up again on
 * each use. A key-value qualifier can be resolved to one object by reading the per-key database
 * directly. Any qualifier tree can be turned by IndexQuery into a Lucene query, whose hits become
 * objects. Both paths store non-null results in timed caches keyed by the specification, and clear
 * empties them.
 */
package alt.dev.szobject;

import alt.dev.szdb.SZKey;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZTimedCache;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.standard.Token;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public final class SZFinder
{
	//	P u b l i c .

	/**
	 * Use this method to get the collection of `components' of a key value. These components correspond to words, in the case of
	 * string values.
	 */

	public static Collection componentsForValue(Object v)
	{
		// A null value throws. A value that yields no usable word gives null, not an empty
		// collection.
		if (v != null)
		{
			Collection		a = new ArrayList();
			String			s = SZIndex.stringForValue(v);
			StringReader	r = new StringReader(s);
			StandardTokenizer	t = new StandardTokenizer(r);
			Token				c = null;

			// The loop ends at the end of input, or early if the tokenizer returns a token of kind
			// 0.
			while (((c = t.getNextToken()) != null) && (c.kind != 0))
			{
				String	w = c.toString();

				// Duplicates are checked case-sensitively but stop words case-insensitively. So
				// "the cat the cat" gives ["cat"], while "Cat cat" keeps both words.
				if ((w.length() > 0) && (!(a.contains(w))) && (!(SZFinder.isStopWord(w))))
					a.add(w);
			}
			if (a.isEmpty())
				a = null;
			return a;
		}
		else
			throw new IllegalArgumentException("SZFinder.componentsForValue: null value.");
	}

	/**
	 * Use this method to determine whether two objects are equal.
	 */

	public boolean equals(Object object)
	{
		// Equality and hashCode both rest only on the store name, so two finders for stores with
		// the same name are equal.
		if (this == object)
			return true;
		else if ((object instanceof SZFinder)
			&& (name().equals(((SZFinder)object).name())))
			return true;
		else
			return false;
	}

	/**
	 * Looks up the object whose indexed key matches the key-value qualifier of the specification.
	 */

	private SZPersistent findObjectWithSpecificationInStore(SZSpecification specification, SZStore store)
		throws Exception
	{
		// The cast needs a KeyValue qualifier, which objectWithSpecificationInStore checks before
		// it calls here.
		SZQualifier.KeyValue	q = (SZQualifier.KeyValue)specification.qualifier();
		Class					e = specification.entity();
		String					k = q.key();
		// The value is rendered to the same string form used for indexing and then to key bytes.
		// The stored value read from the entity's database for that key is the UUID of the
		// matching object, or null when nothing matches.
		String					v = SZIndex.stringForValue(q.value());
		byte[]					b = SZKey.bytesForValue(v);
		byte[]					u = indexer().dbForClassWithKey(e, k).read(b);
		SZPersistent			o = null;

		if (u != null)
		{
			SZID	i = SZID.idWithUUIDOfClass(u, e);

			// If the store has already loaded this ID, that instance is returned, so one ID maps
			// to one object in the store. Only otherwise is a new instance created from the class
			// description.
			if ((o = store.objectWithID(i)) == null)
			{
				SZDescription	z = SZDescription.descriptionForClass(e);

				o = z.createInstanceInStore(store, i);
			}
		}
		return o;
	}

	private Collection findObjectsWithSpecificationInStore(SZSpecification specification, SZStore store)
		throws IOException
	{
		if (specification != null)
		{
			if (store != null)
			{
				// Up to three attempts are made. Each exception is logged at debug level and
				// retried, and after the third failure a warning is logged and null returned. Null
				// hits, meaning the qualifier produced no query, return null at once without a
				// retry.
				for (int i = 0; i < 3; ++i)
					try
					{
						Hits	h = hitsWithSpecification(specification);

						// The fetch date is updated only after the search itself has succeeded.
						specification.updateLastFetchDate();
						if (h != null)
							return objectsWithSpecificationAndHitsInStore(specification, h, store);
						else
							return null;
					}
					catch(Exception e)
					{
						SZLog.debug(e.toString());
					}
				SZLog.warning(new StringBuffer().append("Failed to fetch ").append(specification).toString());
				return null;
			}
			else
				throw new IllegalArgumentException("SZFinder.findObjectsWithSpecificationInStore: null store.");
		}
		else
			throw new IllegalArgumentException("SZFinder.findObjectsWithSpecificationInStore: null specification.");
	}

	/**
	 * Empties both result caches.
	 */

	void clear()
	{
		objectCache().clear();
		objectsCache().clear();
	}

	static SZFinder finderWithStore(SZStore store)
	{
		if (store != null)
		{
			SZFinder	f;
			Map			s = SZFinder.finders();

			// Holding the map's lock across lookup and insert stops two threads from creating two
			// finders for the same store.
			synchronized(s)
			{
				if ((f = (SZFinder)s.get(store)) == null)
				{
					f = new SZFinder();
					f.setName(store.name());
					s.put(store, f);
				}
				return f;
			}
		}
		else
			throw new IllegalArgumentException("SZFinder.finderWithStore: null store.");
	}

	private static Map finders()
	{
		return SZFinder._finders;
	}

	/**
	 * Returns a hash value based on the finder's name.
	 */

	public int hashCode()
	{
		return name().hashCode();
	}

	/**
	 * Runs the qualifier of the specification as a query against the index of its entity.
	 */

	Hits hitsWithSpecification(SZSpecification specification)
		throws IOException
	{
		if (specification != null)
		{
			Class	e = specification.entity();
			// The query is null when nothing in the qualifier is searchable, for example a
			// key-value on a non-key. In that case the method returns null.
			Query	q = IndexQuery.queryWithQualifier(specification.qualifier(), SZDescription.descriptionForClass(e));

			if (q != null)
				return indexer().indexForClass(e).search(q);
		}
		else
			throw new IllegalArgumentException("SZFinder.hitsWithSpecification: null specification.");
		return null;
	}

	/**
	 * Returns the indexer of the store this finder belongs to.
	 */

	SZIndexer indexer()
	{
		String	n = name();

		// The store is looked up by name on every call, so a finder works only while a store of
		// that name can be found.
		if (n != null)
			return SZIndexer.indexerWithStore(SZStore.storeWithName(n));
		else
			throw new IllegalStateException("SZFinder.indexer: null name.");
	}

	private static boolean isStopWord(String word)
	{
		if (word != null)
		{
			// This is a linear scan over the analyzer's stop word list.
			int	l = StandardAnalyzer.STOP_WORDS.length;

			for (int i = 0; i < l; ++i)
				if (word.equalsIgnoreCase(StandardAnalyzer.STOP_WORDS[i]))
					return true;
			return false;
		}
		else
			throw new IllegalArgumentException("SZFinder.isStopWord: null word.");
	}

	private String name()
	{
		return this._name;
	}

	private Map objectCache()
	{
		return this._objectCache;
	}

	static SZPersistent objectWithSpecificationInStore(SZSpecification specification, SZStore store)
	{
		if (specification != null)
		{
			if (store != null)
			{
				SZQualifier	q = specification.qualifier();

				// Any other qualifier type throws here, because direct key lookup only works for
				// one key and one value.
				if (q instanceof SZQualifier.KeyValue)
				{
					SZFinder	f = finderWithStore(store);
					Map			c = f.objectCache();
					// A cache hit skips the database. Null results are never cached, so a miss is
					// looked up again on the next call.
					SZPersistent	o = (SZPersistent)c.get(specification);
					if (o == null)
					{
						try
						{
							o = f.findObjectWithSpecificationInStore(specification, store);
							if (o != null)
								c.put(specification, o);
						}
						catch(Exception e)
						{
							SZLog.warning(e);
							// Checked failures are logged and rethrown unchecked, so callers don't
							// have to declare them.
							throw new RuntimeException(new StringBuffer().append("SZFinder.objectWithSpecificationInStore: ").append(e).toString());
						}
					}
					return o;
				}
				else
					throw new IllegalArgumentException(new StringBuffer().append("SZFinder.objectWithSpecificationInStore: qualifier ").append(q.getClass().getName()).append(" not instance of ").append(SZQualifier.KeyValue.class.getName()).append(".").toString());
			}
			else
				throw new IllegalArgumentException("SZFinder.objectWithSpecificationInStore: null store.");
		}
		else
			throw new IllegalArgumentException("SZFinder.objectWithSpecificationInStore: null specification.");
	}

	private Map objectsCache()
	{
		return this._objectsCache;
	}

	private Collection objectsWithSpecificationAndHitsInStore(SZSpecification specification, Hits hits, SZStore store)
		throws IOException
	{
		Class			entity = specification.entity();
		Collection		ids = new HashSet();
		SZDescription	description = SZDescription.descriptionForClass(entity);
		Collection		results = new ArrayList();
		// A fetch limit of 0 means no limit, and a minimum score of 0.0 means no score threshold.
		int				l = hits.length(), l0 = specification.fetchLimit();
		float			s, s0 = specification.minimumScore();
		SZQualifier		qualifier = specification.qualifier();

		// The fetch count records the raw hit count, before score filtering, duplicate removal and
		// the limit are applied.
		specification.setLastFetchCount(l);
		// The counter j counts only objects added. With 10 hits and a limit of 3, the loop stops
		// after three distinct objects.
		for (int i = 0, j = 0; (i < l) && ((l0 == 0) || (j < l0)); ++i)
		{
			s = hits.score(i);
			// Hits come ordered by falling score, so the first hit below the threshold ends the
			// loop. With a threshold of 0.5 and scores 0.9, 0.6, 0.4, two hits are used.
			if ((s0 == 0.0f) || (s >= s0))
			{
				Document		d = hits.doc(i);
				// Each document stores its object's UUID as hex in the ID field.
				byte[]			b = SZHexCoder.decode(d.get(SZDescription.IDKey));
				SZID			id = SZID.idWithUUIDOfClass(b, entity);

				// Several documents may carry the same UUID. The set skips repeats, and they don't
				// count toward the limit.
				if (ids.add(id))
				{
					SZPersistent		o = store.objectWithID(id);

					if (o == null)
						o = description.createInstanceInStore(store, id);
					results.add(o);
					++j;
				}
			}
			else if ((s0 != 0.0f) && (s < s0))
				break;
		}
		// An empty result becomes null, the same rule componentsForValue follows.
		if (results.isEmpty())
			results = null;
		return results;
	}

	static Collection objectsWithSpecificationInStore(SZSpecification specification, SZStore store)
	{
		if (specification != null)
		{
			if (store != null)
			{
				SZFinder	f = finderWithStore(store);
				// This uses the same caching rules as the single-object path, but with the
				// separate collection cache.
				Collection	o = (Collection)f.objectsCache().get(specification);

				if (o == null)
				{
					try
					{
						o = f.findObjectsWithSpecificationInStore(specification, store);
						if (o != null)
							f.objectsCache().put(specification, o);
					}
					catch(Exception e)
					{
						SZLog.warning(e);
						throw new RuntimeException(new StringBuffer().append("SZFinder.objectsWithSpecificationInStore: ").append(e).toString());
					}
				}
				return o;
			}
			else
				throw new IllegalArgumentException("SZFinder.objectsWithSpecificationInStore: null store.");
		}
		else
			throw new IllegalArgumentException("SZFinder.objectsWithSpecificationInStore: null specification.");
	}

	/**
	 * Sets the name of the store this finder belongs to.
	 */

	private void setName(String name)
	{
		if (name != null)
			this._name = name;
		else
			throw new IllegalArgumentException("SZFinder.setName: null value.");
	}

	/**
	 * Use this method to get a human-readable representation of this object.
	 */

	public String toString()
	{
		StringBuffer	b = new StringBuffer();

		b.append("<");
		b.append(getClass().getName());
		b.append(": ");
		b.append(name());
		b.append(">");
		return b.toString();
	}

	//	P r i v a t e .

	/**
	 * Instances are created through finderWithStore, one per store.
	 */

	private SZFinder()
	{
		super();
	}

	private String						_name = null;
	/**
	 * The map is synchronized because the static entry points may use one finder from many
	 * threads. Keys are specifications, so a hit depends on their equals and hashCode.
	 */
	private final Map					_objectCache = Collections.synchronizedMap(new SZTimedCache(1000));
	private final Map					_objectsCache = Collections.synchronizedMap(new SZTimedCache(1000));

	/**
	 * This plain map is only guarded by the lock in finderWithStore, and entries are never
	 * removed.
	 */
	private static final Map			_finders = new HashMap();

	//	Private auxiliary class.

	/**
	 * Builds index queries from qualifiers.
	 */

	private static final class IndexQuery
	{
		//	D e c l a r a t i o n s   - P r i v a t e .

		private static final Class[]	Qualifiers = {SZQualifier.And.class, SZQualifier.Or.class, SZQualifier.KeyValue.class, SZQualifier.Not.class};
		/**
		 * This is the separator Class.getName uses between an outer class and a nested class name.
		 */
		private static final char	Separator = '$';
		private static final String	MethodPrefix = "queryWith";
		/**
		 * Maps each qualifier class to its queryWith handler, filled once by the static block.
		 */
		private static final Map	_methods = new HashMap();

		//	C l a s s   M e t h o d s   -   P r i v a t e .

		private static Map methods()
		{
			return IndexQuery._methods;
		}

		//	P r i v a t e .

		private static Query queryWithAnd(SZQualifier.And qualifier, SZDescription description)
		{
			if (qualifier != null)
			{
				Collection	q = qualifier.qualifiers();

				if (q != null)
				{
					BooleanQuery	r = new BooleanQuery();
					Query			b;

					for (Iterator i = q.iterator(); i.hasNext();)
						if ((b = queryWithQualifier((SZQualifier)i.next(), description)) != null)
							r.add(b, true, false);
					return r;
				}
				else
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithAnd: null qualifiers.");
			}
			else
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithAnd: null qualifier.");
		}

		private static Query queryWithKeyValue(SZQualifier.KeyValue qualifier, SZDescription description)
		{
			if (qualifier != null)
			{
				String	k = qualifier.key();

				// Keys the description does not index yield null, and the enclosing And, Or or Not
				// then drops them.
				if (!(description.isKey(k)))
					return null;
				else if (k != null)
				{
					Object	v = qualifier.value();

					if (v != null)
					{
						String		s = SZIndex.stringForValue(v);

						if (s != null)
						{
							Query	r = null, b;

							if (v instanceof String)
							{
								try
								{
									QueryParser	p = new QueryParser(k, new StandardAnalyzer());

									//	1: terms are combined with AND.
									p.setOperator(1);
									// The string value is parsed as query syntax with the key as
									// its default field. A parse error is logged at debug level
									// and leaves r null, which leads to the fallbacks below.
									r = p.parse(s);
								}
								catch(Throwable t)
								{
									SZLog.debug(t.getMessage());
								}
								if (r == null)
								{
									// The "like" operator matches the raw string as a wildcard
									// term, without analysis. Any other operator requires every
									// non-stop word as an exact term. If every word is a stop
									// word, r stays null.
									if (qualifier.operator().equals("like"))
									{
										Term	t = new Term(k, s);

										r = new WildcardQuery(t);
									}
									else
									{
										Collection		w;
										BooleanQuery	q = new BooleanQuery();

										if ((w = SZFinder.componentsForValue(s)) != null)
										{
											for (Iterator i = w.iterator(); i.hasNext();)
											{
												Term	t = new Term(k, (String)i.next());

												b = new TermQuery(t);
												q.add(b, true, false);
											}
											r = q;
										}
									}
								}
							}
							else
							{
								// Non-string values must match their string form exactly, as one
								// term.
								Term	t = new Term(k, s);

								r = new TermQuery(t);
							}
							return r;
						}
						else
							throw new IllegalStateException("SZFinder.IndexQuery.queryWithKeyValue: null string value.");
					}
					else
						throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null value.");
				}
				else
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null key.");
			}
			else
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithKeyValue: null qualifier.");
		}

		private static Query queryWithNot(SZQualifier.Not qualifier, SZDescription description)
		{
			if (qualifier != null)
			{
				SZQualifier	q = qualifier.qualifier();

				if (q != null)
				{
					BooleanQuery	r = new BooleanQuery();
					Query			b;

					//	a query of prohibited clauses alone matches nothing: every document, less the qualifier's
					r.add(new MatchAllDocsQuery(), true, false);
					// If the inner qualifier gives no query, the result still matches every
					// document.
					if ((b = queryWithQualifier(q, description)) != null)
						r.add(b, false, true);
					return r;
				}
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithNot: null qualifier.");
			}
			else
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithNot: null qualifier.");
		}

		private static Query queryWithOr(SZQualifier.Or qualifier, SZDescription description)
		{
			if (qualifier != null)
			{
				Collection	q = qualifier.qualifiers();

				if (q != null)
				{
					BooleanQuery	r = new BooleanQuery();
					Query			b;

					for (Iterator i = q.iterator(); i.hasNext();)
						if ((b = queryWithQualifier((SZQualifier)i.next(), description)) != null)
							r.add(b, false, false);
					return r;
				}
				else
					throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithOr: null qualifiers.");
			}
			else
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithOr: null qualifier.");
		}

		private static Query queryWithQualifier(SZQualifier qualifier, SZDescription description)
		{
			if (qualifier != null)
			{
				// Handlers are found by exact runtime class. A subclass of a listed qualifier is
				// not in the map and throws UnsupportedOperationException.
				Method	m = (Method)methods().get(qualifier.getClass());

				if (m != null)
				{
					Query	r = null;

					try
					{
						// The handlers are static, so the receiver argument is ignored. An
						// exception inside a handler, including its argument checks, is logged and
						// turns into a null query instead of being thrown.
						r = (Query)m.invoke(IndexQuery.class, qualifier, description);
					}
					catch(Exception e)
					{
						SZLog.warning(e);
					}
					return r;
				}
				else
					throw new UnsupportedOperationException(new StringBuffer().append("SZFinder.IndexQuery.queryWithQualifier: unsupported qualifier '").append(qualifier.getClass().getName()).append("'.").toString());
			}
			else
				throw new IllegalArgumentException("SZFinder.IndexQuery.queryWithQualifier: null qualifier.");
		}

		//	S t a t i c .

		static
		{
			Map			m = IndexQuery.methods();
			Class		c;
			String		n, p;
			Method	x;
			int			i, j, l = IndexQuery.Qualifiers.length;

			for (i = 0; i < l; ++i)
				try
				{
					c = IndexQuery.Qualifiers[i];
					n = c.getName();
					// The simple name is the text after the last '$', so SZQualifier$KeyValue maps
					// to queryWithKeyValue.
					if ((j = n.lastIndexOf(IndexQuery.Separator)) > 0)
						p = n.substring(j + 1);
					else
						p = n;
					p = new StringBuffer().append(IndexQuery.MethodPrefix).append(p).toString();
					x = IndexQuery.class.getDeclaredMethod(p, new Class[]{c, SZDescription.class});
					m.put(c, x);
				}
				catch(Exception e)
				{
					// A class whose handler cannot be found is logged and left out of the map, so
					// qualifiers of that class later throw UnsupportedOperationException.
					SZLog.error(e);
				}
		}
	}
}
