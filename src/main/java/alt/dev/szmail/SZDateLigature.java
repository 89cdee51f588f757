/*
 * Builds a store query that selects SZEnvelope records dated on the same day as a given date and
 * matching a given name.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szobject.SZSpecification;
import alt.dev.szobject.SZTimeline;

/**<p>Ligature between a date and an object of some class
** in a timeline in a store.</p>
**/

public final class SZDateLigature {

	/**
	 * Private, so the class is used only through its static method.
	 */
	private SZDateLigature() {
	} // SZDateLigature



	public static SZSpecification specification(SZDate aDate, SZName aName) {
		if (aDate == null) {
			throw new IllegalArgumentException(
					"SZDateLigature.specification: null object.");
		} else if (aName == null) {
			throw new IllegalArgumentException(
					"SZDateLigature.specification: null value.");
		}
		final SZQualifier qualifier0 = SZTimeline.qualifierForDateOfType(aDate,
				SZTimeline.Day);
		final SZQualifier qualifier1 = SZNameLigature.qualifier(aName);
		// Both conditions must hold; a null date or name throws before any qualifier is built.
		final SZQualifier.And qualifier = new SZQualifier.And(new SZQualifier[] {
				qualifier0, qualifier1 });
		final SZSpecification spec = new SZSpecification(
				SZEnvelope.class,
				qualifier);
		return spec;
	}

} // SZDateLigature
