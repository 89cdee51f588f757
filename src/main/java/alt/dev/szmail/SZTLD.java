/*
 * Persistent top-level domain record kept in an SZStore and unique by its code. tldWithDomain
 * takes the text after a domain name's last dot and finds or creates the matching record, using
 * "Unknown" when that text is not purely letters. Other methods query the store for the SZDomain
 * objects whose tld is this record and derive organizations and creation dates from them. name()
 * takes a country name from the JDK's locale data when no name is stored.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final public
class SZTLD extends SZObject implements Comparable {
	static final char
	Separator = '.';
	static final String
	CodeKey = "code";
	private static final String
	NameKey = "name",
	UniqueKeys[] = {
		CodeKey
	},
	Keys[] = {
		CodeKey,
		NameKey
	};


	public String
	code() {
		return (String)this.valueForKey(CodeKey);
	}

	private static String
	codeForDomain(SZDomain domain) {
		String result = null;

		if (domain != null) {
			String name = domain.name();
			int rindex = -1;

			if (name != null) {
				rindex = name.lastIndexOf(Separator);
				
				// rindex > 0 rejects both a name without a dot and one whose only dot comes first.
				// For example, "mail.example.org" gives "org", "localhost" gives "Unknown", and
				// "host.123" fails the letter check and also gives "Unknown".
				if (rindex > 0) {
					String tld = name.substring(rindex + 1).trim();

					if (tld.length() > 0) {
						if (SZString.isLetter(tld)) {
							result = tld;
						}
					}
				}
			}

			if (result == null) {
				// Never returns null, so every domain maps to some code.
				result = "Unknown";
			}
		} else {
			throw new IllegalArgumentException("SZTLD.codeForDomain: null domain.");
		}

		return result;
	}

	public int
	compareTo(Object object) {
		int result = 0;

		if (object != null) {
			if (object instanceof SZTLD) {
				SZTLD other = (SZTLD)object;
				String code = this.code();
				String theirCode = other.code();

				// Orders records by their code strings, so this.code() must be non-null.
				result = code.compareTo(theirCode);
			} else {
				throw new IllegalArgumentException("SZTLD.compareTo: '" + object.getClass().getName() + "' not instance of '" + this.getClass().getName() + "'.");
			}
		} else {
			throw new IllegalArgumentException("SZTLD.compareTo: null object.");
		}

		return result;
	}

	public Collection
	domains() {
		// Selects every SZDomain whose tld key equals this record.
		SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue("tld", "equal", this);
		SZSpecification specification = new SZSpecification(SZDomain.class, qualifier);

		return this.store().objectsWithSpecification(specification);
	}

	public static SZTLD
	existingTLDWithValueInStore(String value, SZStore store) {
		SZTLD result = null;

		if (value != null) {
			if (store != null) {
				// The value is lowercased before the lookup, so "ORG" matches a record stored as
				// "org".
				SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", value.toLowerCase());
				SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);

				result = (SZTLD)store.objectWithSpecification(specification);
			} else {
				throw new IllegalArgumentException("SZTLD.existingTLDWithValueInStore: null store.");
			}
		} else {
			throw new IllegalArgumentException("SZTLD.existingTLDWithValueInStore: null value.");
		}

		return result;
	}

	public SZFace
	face() {
		return SZFace.face(this);
	}

	public String
	name() {
		String result = (String)this.valueForKey(NameKey);

		// Only an unstored name is derived. For example, code "de" becomes "DE", which is in the
		// ISO country list, so the display country for that code is stored through setName and
		// read back on later calls; generic codes such as "com" are not country codes and give
		// null.
		if (result == null) {
			final Collection countries = Arrays.asList(Locale.getISOCountries());
			final String code = this.code().toUpperCase();

			if (countries != null && countries.contains(code)) {
				final String language = Locale.getDefault().getISO3Language();
				final Locale locale = new Locale(language, code);

				result = locale.getDisplayCountry();

				// When the JDK has no localized name, getDisplayCountry returns the code itself;
				// that case yields null and stores nothing.
				if (result != null && !code.equalsIgnoreCase(result)) {
					this.setName(result);
				} else {
					result = null;
				}
			}
		}

		return result;
	}

	public Collection
	organizations() {
		Collection result = null;
		Collection domains = this.domains();

		if (domains != null) {
			// The cast relies on the key path yielding a Collection; the HashSet removes duplicate
			// organizations and loses their order.
			result = (Collection)SZKeyValue.valueForKeyPath(domains, "organization");

			Set set = new HashSet(result);

			result = new ArrayList(set);
		}

		return result;
	}

	private void
	setCode(String value) {
		this.takeValueForKey(value, CodeKey);
	}

	private void
	setName(String value) {
		this.takeValueForKey(value, NameKey);
	}

	public SZDate
	since() {
		SZDate result = null;
		List domains = (List)this.domains();

		if (domains != null) {
			// since and until differ only in this comparator flag. Both sort the queried list in
			// place and take the creation date of its first domain; with a null query result, the
			// record's own creation date is used instead.
			SZKeyValue.Comparator comparator = new SZKeyValue.Comparator("creationDate", false);

			Collections.sort(domains, comparator);

			SZDomain domain = (SZDomain)domains.get(0);

			result = domain.creationDate();
		} else {
			result = this.creationDate();
		}

		return result;
	}

	static SZTLD
	tldWithDomain(SZDomain domain) {
		SZTLD result = null;

		if (domain != null) {
			String code = codeForDomain(domain);

			if (code != null) {
				SZStore store = domain.store();
				SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", code);
				SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);

				result = (SZTLD)store.objectWithSpecification(specification);

				// The first domain seen with a new code creates the record, passing that domain's
				// creation date, and saves it at once so later lookups find it.
				if (result == null) {
					SZDate creationDate = domain.creationDate();

					result = (SZTLD)SZObject.createInstanceOfClassInStore(SZTLD.class, store, creationDate);

					result.setCode(code);
					result.saveChanges();
					SZLog.info("creating '" + code + "'.");
				}
			} else {
				result = unknownTLDInStore(domain.store());
			}
		} else {
			throw new IllegalArgumentException("SZTLD.tldWithDomain: null domain.");
		}

		return result;
	}

	public String
	toString() {
		return this.code();
	}

	static SZTLD
	unknownTLDInStore(SZStore store) {
		SZTLD result = null;

		if (store != null) {
			String code = "Unknown";
			SZQualifier.KeyValue qualifier = new SZQualifier.KeyValue(CodeKey, "equal", code);
			SZSpecification specification = new SZSpecification(SZTLD.class, qualifier);

			result = (SZTLD)store.objectWithSpecification(specification);

			// The same find-or-create pattern for the shared "Unknown" record, here created with a
			// null third argument.
			if (result == null) {
				result = (SZTLD)SZObject.createInstanceOfClassInStore(SZTLD.class, store, null);

				result.setCode(code);
				result.saveChanges();
			}
		} else {
			throw new IllegalArgumentException("SZTLD.unknownTLDInStore: null store.");
		}

		return result;
	}

	public SZDate
	until() {
		SZDate result = null;
		List domains = (List)this.domains();

		if (domains != null) {
			SZKeyValue.Comparator comparator = new SZKeyValue.Comparator("creationDate", true);

			Collections.sort(domains, comparator);

			SZDomain domain = (SZDomain)domains.get(0);

			result = domain.creationDate();
		} else {
			result = this.creationDate();
		}

		return result;
	}
}
