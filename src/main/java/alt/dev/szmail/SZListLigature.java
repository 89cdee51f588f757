/*
 * Builds a query specification for envelopes on a given list, created within the day of a given
 * date, that also match a name qualifier from SZNameLigature.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

public final class SZListLigature {

	/**
	 * The private constructor keeps this static-only helper from being instantiated.
	 */
	private SZListLigature() {
	}

	public static SZSpecification specification(
		SZList target, 
		SZDate date, 
		SZName name) {
		if (target == null) {
			throw new IllegalArgumentException("SZListLigature.specification: null object."); 
		}
		if (name == null) {
			throw new IllegalArgumentException("SZListLigature.specification: null date."); 
		}
		if (name == null) {
			throw new IllegalArgumentException("SZListLigature.specification: null value."); 
		}
		String key = "list";
		SZQualifier.KeyValue qualifier1 = new SZQualifier.KeyValue(
			key, 
			"equal", 
			target);
		SZQualifier qualifier2 = SZTimeline.qualifierForDateOfType(
			date, 
			SZTimeline.Day);
		SZQualifier qualifier3 = SZNameLigature.qualifier(name);
		// All three qualifiers are joined with And, so an envelope must meet each one.
		SZQualifier.And qualifier = new SZQualifier.And(new SZQualifier[] {
			qualifier1, 
			qualifier2, 
			qualifier3});
		return new SZSpecification(SZEnvelope.class, qualifier);
	}
}

//{ SZListLigature.java }
