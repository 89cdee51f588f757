package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * SZDate
 * <br/><strong>Class Description.</strong>
 * <p>SZDate date class.<br/>
 * Wraps a time value in milliseconds and exposes calendar fields and date arithmetic.</p>
 */
public final class SZDate
implements Comparable, Externalizable
{
	/**
	 * Only _time is written by writeExternal. The Date and Calendar fields are transient caches
	 * that are rebuilt lazily from it.
	 */
	private static final long serialVersionUID = -6240842264766323455L;
	private static final DateFormatSymbols Symbols = new DateFormatSymbols();
	/**
	 * dateWithString tries these styles in this order, and the first one that parses wins.
	 */
	private static final int[] FormatStyles = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG };

	/**
	 * Number of time unit in second.
	 */
	public static final long Second = SZDate.Lite.ONE_SECOND;

	/**
	 * Number of time unit in minute.
	 */
	public static final long Minute = (SZDate.Lite.ONE_MINUTE);

	/**
	 * Number of time unit in hour.
	 */
	public static final long Hour = (SZDate.Lite.ONE_HOUR);

	/**
	 * Number of time unit in day.
	 */
	public static final long Day = (SZDate.Lite.ONE_DAY);

	/**
	 * Number of time unit in week.
	 */
	public static final long Week = (7 * SZDate.Lite.ONE_DAY);

	/**
	 * Time reference.
	 */
	private long _time = 0;

	/**
	 * Internal date.
	 */
	private transient Date _internalDate = null;

	/**
	 * Internal calendar.
	 */
	private transient Calendar _calendar = null;

	/**
	 * Returns a new date from the date of receiver with H:M:S added to it.
	 * Calendar is used internally to compute the return date.
	 * @param hour the number of hours to add to the date of receiver.
	 * @param minute the number of minutes to add to the date of receiver.
	 * @param second the number of seconds to add to the date of receiver.
	 * @return a new date from the date of receiver with H:M:S added to it.
	 * @see java.util.Calendar
	 */
	public SZDate addHourMinuteAndSecond(int hour, int minute, int second) {
		// The receiver's calendar is cloned so the receiver is never changed.
		Calendar c = (Calendar)this.calendar().clone();
		SZDate d = new SZDate();
		// compute dates
		if (hour != 0) {
			// Calendar.add normalises overflow, so 90 minutes adds one hour and 30 minutes.
			c.add(Calendar.HOUR_OF_DAY, hour);
		}
		if (minute != 0) {
			c.add(Calendar.MINUTE, minute);
		}
		if (second != 0) {
			c.add(Calendar.SECOND, second);
		}
		// update instance variables
		d.setCalendar(c);
		d.setInternalDate(c.getTime());
		d.setTime(d.internalDate().getTime());
		// return object
		return(d);
	}

	/**
	 * <p>Returns a new date from the date of receiver with Y:M:D added to it.
	 * Calendar is used internally to compute the return date.</p>
	 * @param year the number of years added to the date of receiver.
	 * @param month the number of months added to the date of receiver.
	 * @param day the number of days added to the date of receiver.
	 * @return a new date from the date of receiver with Y:M:D added to it.
	 * @see java.util.Calendar
	 */
	public SZDate addYearMonthAndDay(int year, int month, int day) {
		Calendar c = (Calendar)this.calendar().clone();
		SZDate d = new SZDate();
		// compute dates
		if (year != 0) {
			c.add(Calendar.YEAR, year);
		}
		if (month != 0) {
			// Adding months clamps the day to the target month's length before any days are added.
			// January 31 plus (0, 1, 1) gives February 28, then March 1, in a non-leap year.
			c.add(Calendar.MONTH, month);
		}
		if (day != 0) {
			// Calendar.add carries into month and year, so day counts may cross year boundaries.
			c.add(Calendar.DAY_OF_YEAR, day);
		}
		// update instance variables
		d.setCalendar(c);
		d.setInternalDate(c.getTime());
		d.setTime(d.internalDate().getTime());
		// return object
		return(d);
	}

	/**
	 * Returns private calendar internal instance.
	 * @return private calendar internal instance.
	 */
	private Calendar calendar() {
		// GregorianCalendar takes the default time zone and locale. All calendar field methods
		// depend on that zone.
		if (_calendar == null) {
			Date d = this.internalDate();
			_calendar = new GregorianCalendar();
			((GregorianCalendar)_calendar).setTime(d);
			// This goes through setCalendar so the Sunday-first week rules are applied.
			this.setCalendar(_calendar);
		}
		return(_calendar);
	}

	/**
	 * Compares this object with the specified object for order.
	 * @param object the Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this
	 *         object is less than, equal to, or greater than the
	 *         specified object.
	 */
	public int compareTo(Object object) {
		// Ordering uses _time only, which keeps it consistent with equals. null or a non-SZDate
		// throws instead of returning an order.
		if (object != null) {
			if (object instanceof SZDate) {
				long t = ((SZDate)object)._time;
				if (_time == t) {
					return(0);
				}
				return(_time < t ? -1 : 1);
			}
			throw(new IllegalArgumentException("SZDate.compareTo: '"+object.getClass().getName()+"' not instance of '"+this.getClass().getName()+"'."));
		}
		throw(new IllegalArgumentException("SZDate.compareTo: null object."));
	}

	/**
	 * <p>Returns a new date with the value passed by parameter
	 * or current if null.</p>
	 * @param date instance.
	 * @return a new date with the value passed by parameter or current if null.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public static SZDate dateWithDate(Date date) {
		SZDate date2 = null;
		if (date == null) {
			date2 = dateWithTime(System.currentTimeMillis());
		} else if (date != null) {
			date2 = new SZDate();
			// The given Date is stored without a copy, and _time is read from it once here.
			date2.setInternalDate(date);
		} else {
			throw(new IllegalArgumentException("SZDate.dateWithDate: null date."));
		}
		return(date2);
	}

	/**
	 * match a string with for style time formats.
	 * @param dateAsString date in string format.
	 * @return a date instance built from string specified in parameter
	 * if it matchs a format or null.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null string.</li></ul>
	 */
	public static SZDate dateWithString(String dateAsString) {
		SZDate date = null;
		if (dateAsString != null) {
			int n = 0;
			// Each default-locale style is tried leniently. Parse failures are swallowed, and null
			// is returned if no style matches.
			do {
				DateFormat df = DateFormat.getDateInstance(SZDate.FormatStyles[n]);
				df.setLenient(true);
				try {
					Date d = df.parse(dateAsString);
					if (d != null) {
						date = SZDate.dateWithDate(d);
						break;
					}
				}
				catch (Exception e) {
					/*
					NOP
					 */
				}
			} while (++n < SZDate.FormatStyles.length);
		} else {
			// Only a null string throws. An unparseable string yields null.
			throw(new IllegalArgumentException("SZDate.dateWithString: null string."));
		}
		return(date);
	}

	/**
	 * <p>Returns a new date with the ellapsed time since 01/01/1970 passed by parameter.</p>
	 * @param time A long value representing the total time in milliseconds since 01/01/1970.
	 * @return a new date with the ellapsed time since 01/01/1970 passed by parameter.
	 * @see java.lang.System.currentTimeMillis()
	 */
	public static SZDate dateWithTime(long time) {
		SZDate d = new SZDate();
		d.setTime(time);
		return(d);
	}

	/**
	 * <p>Returns a new date with specified year.</p>
	 * @param year year.
	 * @return a new date with specified year.
	 */
	public static SZDate dateWithYear(int year) {
		Calendar c = new GregorianCalendar();
		int m = c.getMinimum(Calendar.MONTH);
		int d = c.getMinimum(Calendar.DATE);
		int hh = c.getMinimum(Calendar.HOUR_OF_DAY);
		int mm = c.getMinimum(Calendar.MINUTE);
		int ss = c.getMinimum(Calendar.SECOND);
		int ms = c.getMinimum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		// set(year, ...) does not touch MILLISECOND, which still holds the current time's
		// milliseconds, so it is cleared separately.
		c.set(year, m, d, hh, mm, ss);
		c.set(Calendar.MILLISECOND, ms);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p>Returns a new date with specified year and month.</p>
	 * @param year year.
	 * @param month month.
	 * @return a new date with specified year and month.
	 */
	public static SZDate dateWithYearAndMonth(int year, int month) {
		Calendar c = new GregorianCalendar();
		int d = c.getMinimum(Calendar.DATE);
		int hh = c.getMinimum(Calendar.HOUR_OF_DAY);
		int mm = c.getMinimum(Calendar.MINUTE);
		int ss = c.getMinimum(Calendar.SECOND);
		int ms = c.getMinimum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		// month is 1-based and Calendar's is 0-based. The lenient calendar rolls over, so (2020,
		// 13) gives January 2021.
		c.set(year, (month - 1), d, hh, mm, ss);
		c.set(Calendar.MILLISECOND, ms);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p>Returns a new date with specified year, month and date.</p>
	 * @param year year.
	 * @param month month.
	 * @param date date.
	 * @return a new date with specified year, month and date.
	 */
	public static SZDate dateWithYearMonthAndDay(int year, int month, int date) {
		Calendar c = new GregorianCalendar();
		int hh = c.getMinimum(Calendar.HOUR_OF_DAY);
		int mm = c.getMinimum(Calendar.MINUTE);
		int ss = c.getMinimum(Calendar.SECOND);
		int ms = c.getMinimum(Calendar.MILLISECOND);
		SZDate d = new SZDate();
		c.set(year, (month - 1), date, hh, mm, ss);
		c.set(Calendar.MILLISECOND, ms);
		d.setCalendar(c);
		d.setInternalDate(c.getTime());
		d.setTime(d.internalDate().getTime());
		return(d);
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return the day of the month of receiver.
	 * @see java.util.Calendar
	 */
	public int day() {
		return(this.calendar().get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * <p>This method returns a new date keeping the Y:M:D of receiver with the time of day stripped.</p>
	 * @return Returns a new date keeping the Y:M:D of receiver with the time of day stripped.
	 */
	public SZDate dayDate() {
		Calendar c = (Calendar)this.calendar().clone();
		int year = this.year();
		int month = (this.month() - 1);
		int day = this.day();
		int hour = c.getMinimum(Calendar.HOUR_OF_DAY);
		int minute = c.getMinimum(Calendar.MINUTE);
		int second = c.getMinimum(Calendar.SECOND);
		int milli = c.getMinimum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		c.set(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, milli);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p>This method approximates the number of days from receiver and another date specified in parameter.</p>
	 * @param date the second date.
	 * @return the number of days from receiver and another date specified in parameter.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public long dayInterval(SZDate date) {
		if (date != null) {
			// The extra hour lets a 23-hour day across a clock change still count as one day: (23h
			// + 1h) / 24h = 1. The result is unsigned.
			return((Math.abs(this.time() - date.time())
			+ SZDate.Lite.ONE_HOUR) / SZDate.Lite.ONE_DAY);
		} else {
			throw(new IllegalArgumentException("SZDate.dayInterval: null date."));
		}
	}

	/**
	 * <p>This method returns a string representing the of day of the reciver.</p>
	 * @return a string representing the of day of the reciver.
	 */
	public String dayName() {
		// Calendar.DAY_OF_WEEK values 1 to 7 index the weekday array directly.
		return(SZDate.symbols().getWeekdays()[this.dayOfWeek()]);
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return numerical value of the day of the week of receiver (Sunday=1 ... Saturday=7).
	 */
	public int dayOfWeek() {
		return(this.calendar().get(Calendar.DAY_OF_WEEK));
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return numerical value of the day of the year of receiver (January 1st=1 ... December 31st=365/366).
	 */
	public int dayOfYear() {
		return(this.calendar().get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * <p>This method returns a short string representing the of day of the reciver.</p>
	 * @return a short string representing the of day of the reciver.
	 */
	public String dayShortName() {
		return(SZDate.symbols().getShortWeekdays()[this.dayOfWeek()]);
	}

	/**
	 * <p>Returns true if the date of receiver is equal to the date passed by parameter, otherwhise false.</p>
	 * @param date instance.
	 * @return true if the date of receiver is equal to the date passed by parameter, otherwhise false.
	 */
	public boolean equals(Object date) {
		boolean b = false;
		if (this == date) {
			b = true;
		} else if (date instanceof SZDate) {
			b = (this._time == ((SZDate)date)._time);
		}
		return(b);
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return era, e.g., AD or BC in the Julian calendar of this date.
	 * The Buddhist calendar does not have an era field and returns the GregorianCalendar.BC constant.
	 */
	public int era() {
		return(this.calendar().get(Calendar.ERA));
	}

	/**
	 * <p>This method returns a new date set to the first day of the month of receiver.</p>
	 * <p>The time of day is stripped.</p>
	 * @return Returns a new date set to the first day of the month of receiver.
	 */
	public SZDate firstDayOfMonth() {
		return(this.monthDate());
	}

	/**
	 * Returns a hash code for the date.
	 * @return a hash code for the date.
	 */
	public int hashCode() {
		// Folds the two halves of _time, matching equals.
		return((int)_time ^ (int)(_time >> 32));
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return field value (1-11) or 12 for 12 (not 0) on 12-hour clock.
	 */
	public int hour() {
		// HOUR is 0 at noon and at midnight, and both are shown as 12.
		int hour = calendar().get(Calendar.HOUR);
		if (hour == 0) {
			hour = 12;
		}
		return(hour);
	}

	/**
	 * <p>This method approximates the number of hours from receiver and another date specified in parameter.</p>
	 * @param date the second date.
	 * @return the number of hours from receiver and another date specified in parameter.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public long hourInterval(SZDate date) {
		if (date != null) {
			return(Math.abs(this.time() - date.time()) / SZDate.Lite.ONE_HOUR);
		} else {
			throw(new IllegalArgumentException("SZDate.hourInterval: null date."));
		}
	}

	/**
	 * <p>This method returns a string representing the hour time area of the reciver.</p>
	 * @return a string representing the hour time area of the reciver.
	 */
	public String hourName() {
		// AM_PM is 0 or 1 and indexes the locale's AM/PM strings.
		return(SZDate.symbols().getAmPmStrings()[this.calendar().get(Calendar.AM_PM)].toLowerCase());
	}

	/**
	 * <p>Returns a calendar field value for this date.</p>
	 * @return field value (0-23) for the 24-hour clock value of the day of receiver.
	 */
	public int hourOfDay() {
		return(this.calendar().get(Calendar.HOUR_OF_DAY));
	}

	/**
	 * <p>Returns an internal date.</p>
	 * @return an internal date.
	 */
	public Date internalDate() {
		// After readExternal only _time is set, so the Date is rebuilt here.
		if (_internalDate == null) {
			_internalDate = new Date(_time);
		}
		return(_internalDate);
	}

	/**
	 * <p>Returns true if receiver's time is between d1 and d2 inclusive.s</p>
	 * @param d1 first date.
	 * @param d2 second date.
	 * @return true if receiver's time is between d1 and d2 inclusive
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if any of d1 or d2 is null.</li></ul>
	 */
	public boolean isBetweenDates(SZDate d1, SZDate d2) {
		boolean b = false;
		if (d1 != null) {
			if (d2 != null) {
				// Both ends are inclusive, and d1 must be the earlier date. Reversed bounds always
				// give false.
				b = (this.time() >= d1.time() && this.time() <= d2.time());
			} else {
				throw(new IllegalArgumentException("SZDate.isBetweenDates: null other date."));
			}
		} else {
			throw(new IllegalArgumentException("SZDate.isBetweenDates: null date."));
		}
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same year and month as today's date, otherwise false.
	 * @return See details.
	 */
	public boolean isCurrentMonth() {
		SZDate today = SZDate.today();
		boolean b = ((this.year() == today.year())
		&&
		(this.month() == today.month()));
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same year as today's date, otherwise false.
	 * @return See details.
	 */
	public boolean isCurrentYear() {
		SZDate today = SZDate.today();
		boolean b = (this.year() == today.year());
		return(b);
	}

	/**
	 * Returns true if the time of receiver is before the time of date.
	 * @param date target date.
	 * @see java.lang.Object#equals(Object)
	 * @return true if the time of receiver is before the time of date.
	 */
	public boolean isEarlierThanDate(SZDate date) {
		if (date != null) {
			return(this.time() < date.time());
		} else {
			throw(new IllegalArgumentException("SZDate.isEarlierThanDate: null date."));
		}
	}

	/**
	 * Returns true if the time of receiver is after the time of date.
	 * @param date target date.
	 * @see java.lang.Object#equals(Object)
	 * @return true if the time of receiver is after the time of date.
	 */
	public boolean isLaterThanDate(SZDate date) {
		if (date != null) {
			return(this.time() > date.time());
		} else {
			throw(new IllegalArgumentException("SZDate.isLaterThanDate: null date."));
		}
	}

	/**
	 * <p>Returns true if the receiver has the same year, month and day as the date, otherwise false.</p>
	 * @param date date to compare dates with.
	 * @return See details.
	 */
	public boolean isSameDay(SZDate date) {
		// A null date gives false here, while the interval methods throw.
		boolean b = (date != null
		&&
		this.year() == date.year()
		&&
		this.month() == date.month()
		&&
		this.day() == date.day());
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same year and month as the date, otherwise false.</p>
	 * @param date date to compare dates with.
	 * @return See details.
	 */
	public boolean isSameMonth(SZDate date) {
		boolean b = (date != null
		&&
		this.year() == date.year()
		&&
		this.month() == date.month());
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same year as the date, otherwise false.</p>
	 * @param date date to compare dates with.
	 * @return See details.
	 */
	public boolean isSameYear(SZDate date) {
		boolean b = (date != null
		&&
		this.year() == date.year());
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same date as today's date, otherwise false.</p>
	 * @return See details.
	 */
	public boolean isToday() {
		SZDate today = SZDate.today();
		boolean b = ((this.year() == today.year())
		&&
		(this.month() == today.month())
		&&
		(this.day() == today.day()));
		return(b);
	}

	/**
	 * <p>Returns true if the receiver has the same date as yesterday's date, otherwise false.</p>
	 * @return See details.
	 */
	public boolean isYesterday() {
		// calendar arithmetic so that month and year boundaries are handled
		SZDate yesterday = SZDate.today().addYearMonthAndDay(0, 0, -1);
		boolean b = this.isSameDay(yesterday);
		return(b);
	}

	/**
	 * <p>This method returns a new date set to the last day of the month of receiver.
	 * D is set to the number of days in the month of receiver.</p>
	 * <p>The time of day is set to its maximum.</p>
	 * @return Returns a new date set to the last day of the month of receiver.
	 */
	public SZDate lastDayOfMonth() {
		Calendar c = (Calendar)this.calendar().clone();
		int year = this.year();
		int month = (this.month() - 1);
		// These are read from the clone while it still holds the receiver's month, so February
		// 2024 gives 29 and the time becomes 23:59:59.999.
		int d = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int hh = c.getActualMaximum(Calendar.HOUR_OF_DAY);
		int mm = c.getActualMaximum(Calendar.MINUTE);
		int ss = c.getActualMaximum(Calendar.SECOND);
		int ms = c.getActualMaximum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		c.set(year, month, d, hh, mm, ss);
		c.set(Calendar.MILLISECOND, ms);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return field value (0-59).
	 */
	public int minute() {
		return(this.calendar().get(Calendar.MINUTE));
	};

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return numerical value of the month (JANUARY=1 ... DECEMBER=12) of receiver.
	 */
	public int month() {
		return((this.calendar().get(Calendar.MONTH)) + 1);
	}

	/**
	 * <p>Returns a new date keeping the Y:M of receiver.
	 * D is set to the first day of the month and the time of day is stripped.
	 * @return Returns a new date keeping the Y:M of receiver.
	 * D is set to the first day of the month and the time of day is stripped.
	 */
	public SZDate monthDate() {
		Calendar c = (Calendar)this.calendar().clone();
		int year = this.year();
		int month = (this.month() - 1);
		int day = c.getMinimum(Calendar.DAY_OF_MONTH);
		int hour = c.getMinimum(Calendar.HOUR_OF_DAY);
		int minute = c.getMinimum(Calendar.MINUTE);
		int second = c.getMinimum(Calendar.SECOND);
		int milli = c.getMinimum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		c.set(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, milli);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p> This method approximates the number of months from receiver and another date specified in parameter.</p>
	 * @param date SZDate.
	 * @return the number of months from receiver and another date specified in parameter.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public long monthInterval(SZDate date) {
		if (date != null) {
			// The divisor is about 365 / 12, so 61 days gives 2.
			return((long) (this.dayInterval(date) / 30.41666666));
		} else {
			throw(new IllegalArgumentException("SZDate.monthInterval: null date."));
		}
	}

	/**
	 * <p>This method returns a string representing the month of the reciver.</p>
	 * @return a string representing the month of the reciver.
	 */
	public String monthName() {
		// month() is 1-based and the symbol arrays are 0-based.
		return(SZDate.symbols().getMonths()[this.month() - 1]);
	}

	/**
	 * <p>This method returns a short string representing the month of the reciver.</p>
	 * @return a short string representing the month of the reciver.
	 */
	public String monthShortName() {
		return(SZDate.symbols().getShortMonths()[this.month() - 1]);
	}

	/**
	 * <p>This method returns the number of weeks in the month of receiver.</p>
	 * @return the actual maximum of the WEEK_OF_MONTH field for the date of receiver.
	 * @see java.util.Calendar
	 */
	public int numberOfWeeksInMonth() {
		// The count follows the week rules forced in setCalendar. A 31-day month starting on a
		// Saturday spans 6 weeks.
		return(this.calendar().getActualMaximum(Calendar.WEEK_OF_MONTH));
	}

	/**
	 * @see java.io.Externalizable
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		_time = in.readLong();
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return field value (0-59).
	 */
	public int second() {
		return(this.calendar().get(Calendar.SECOND));
	};

	/**
	 * <p>Sets internal calendar.<p>
	 * @param calendar calendar reference.
	 */
	private void setCalendar(Calendar calendar) {
		// Forcing Sunday as the first day and a minimum of 1 day in the first week makes week()
		// and numberOfWeeksInMonth() independent of locale.
		_calendar = calendar;
		if (_calendar != null) {
			_calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			_calendar.setMinimalDaysInFirstWeek(1);
		}
	}

	/**
	 * Sloppy method to set private instance variables.
	 * @param date
	 */
	private void setInternalDate(Date date) {
		_internalDate = date;
		_time = date.getTime();
	}

	/**
	 *  Sets a time value int this date.
	 *  @param currentTime a time in milliseconds.
	 */
	private void setTime(long currentTime) {
		_time = currentTime;
	}

	/**
	 * Returns a date formatting symobols instance.
	 * @return a date formatting symobols instance.
	 */
	public static DateFormatSymbols symbols() {
		return(Symbols);
	}

	/**
	 * <p>This method returns the current value of time of a date.</p>
	 * @return the current value of time of a date.
	 */
	public long time() {
		return(_time);
	}

	/**
	 * @see java.lang.Object#toString
	 */
	public String toString() {
		// Lite works on UTC day boundaries, so near midnight this day can differ from day(), which
		// uses the default time zone.
		return("<"+this.getClass().getName()+": "+Lite.day(_time)+">");
	}

	/**
	 * <p>This method returns the current date.</p>
	 * @return the current date.
	 */
	public static SZDate today() {
		return(SZDate.dateWithTime(System.currentTimeMillis()));
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return the week of the year of receiver.
	 */
	public int week() {
		return(this.calendar().get(Calendar.WEEK_OF_YEAR));
	}

	/**
	 * <p>This method approximates the number of weeks from receiver and another date specified in parameter.</p>
	 * @param date the second date.
	 * @return the number of weeks from receiver and another date specified in parameter.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public long weekInterval(SZDate date) {
		if (date != null) {
			// Partial weeks are truncated, so 13 days gives 1.
			return(Math.abs(this.time() - date.time()) / SZDate.Week);
		} else {
			throw(new IllegalArgumentException("SZDate.weekInterval: null date."));
		}
	}

	/**
	 * @see java.io.Externalizable
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(_time);
	}

	/**
	 * <p>This method returns a calendar field value for this date.</p>
	 * @return the year of receiver.
	 */
	public int year() {
		return(this.calendar().get(Calendar.YEAR));
	}

	/**
	 * <p>Returns a new date keeping the Y of receiver.
	 * M:D is set to the first day of the year and the time of day is stripped.
	 * @return Returns a new date keeping the Y of receiver.
	 * M:D is set to the first day of the year and the time of day is stripped.
	 */
	public SZDate yearDate() {
		Calendar c = (Calendar)this.calendar().clone();
		int year = this.year();
		int month = c.getMinimum(Calendar.MONTH);
		int day = c.getMinimum(Calendar.DAY_OF_MONTH);
		int hour = c.getMinimum(Calendar.HOUR_OF_DAY);
		int minute = c.getMinimum(Calendar.MINUTE);
		int second = c.getMinimum(Calendar.SECOND);
		int milli = c.getMinimum(Calendar.MILLISECOND);
		SZDate date = new SZDate();
		c.set(year, month, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, milli);
		date.setCalendar(c);
		date.setInternalDate(c.getTime());
		date.setTime(date.internalDate().getTime());
		return(date);
	}

	/**
	 * <p>This method approximates the number of years from receiver and another date specified in parameter.</p>
	 * @param date the second date.
	 * @return the number of years from receiver and another date specified in parameter.
	 * <strong>RuntimeException:</strong>
	 * <ul><li>if null date.</li></ul>
	 */
	public long yearInterval(SZDate date) {
		if (date != null) {
			// Only calendar years are compared, so December 31 to January 1 gives 1.
			return(Math.abs(this.year() - date.year()));
		} else {
			throw(new IllegalArgumentException("SZDate.yearInterval: null date."));
		}
	}

	// nested classes
	/**
	 * SZDate.Lite
	 * <br/><strong>Class Description.</strong>
	 * <p>Date formatting helpers written using pure Java arithmetic.</p>
	 * @see java.util.Date
	 */
	public final static class Lite
	{
		static private final int Year = 1;
		static private final int Month = 2;
		static private final int Day = 3;
		static private final int ONE_SECOND = 1000;
		static private final int ONE_MINUTE = 60 * ONE_SECOND;
		static private final int ONE_HOUR = 60 * ONE_MINUTE;
		static private final long ONE_DAY = 24 * (long) ONE_HOUR;
		static private final int JAN_1_1_JULIAN_DAY = 1721426; // January 1, year 1 (Gregorian)
		static private final int EPOCH_JULIAN_DAY = 2440588; // January 1, 1970 (Gregorian)
		/**
		 * These are cumulative days before each 0-based month, so index 2 (March) is 59.
		 */
		private static final int[] NUM_DAYS = new int[] {
			0,
			31,
			59,
			90,
			120,
			151,
			181,
			212,
			243,
			273,
			304,
			334
		}; // Number of days in year preceeding 1st of month
		private static final int[] LEAP_NUM_DAYS = new int[] {
			0,
			31,
			60,
			91,
			121,
			152,
			182,
			213,
			244,
			274,
			305,
			335
		}; // Ditto for leap years

		/**
		 * match a string with for style time formats.
		 * @param dateAsString date in string format.
		 * @param type year, day, month.
		 * @return a date instance built from string specified in parameter.
		 * <strong>RuntimeException:</strong>
		 * <ul><li>if null string or invalid type.</li></ul>
		 */
		static public SZDate dateWithStringOfType(String dateAsString, int type) {
			SZDate date = null;
			if (dateAsString != null) {
				if (type == SZDate.Lite.Year) {
					date = SZDate.dateWithYear(Integer.parseInt(dateAsString));
				} else if (type == SZDate.Lite.Month) {
					// Month expects "yyyyMM" and Day "yyyyMMdd", so "20240315" gives 2024, 3, 15.
					// Shorter strings throw StringIndexOutOfBoundsException and non-digits throw
					// NumberFormatException.
					date = SZDate.dateWithYearAndMonth(Integer.parseInt(dateAsString.substring(0, 4)), Integer.parseInt(dateAsString.substring(4, 6)));
				} else if (type == SZDate.Lite.Day) {
					date = SZDate.dateWithYearMonthAndDay(Integer.parseInt(dateAsString.substring(0, 4)), Integer.parseInt(dateAsString.substring(4, 6)), Integer.parseInt(dateAsString.substring(6, 8)));
				} else {
					throw(new IllegalArgumentException("SZDate.Lite.dateWithStringOfType: invalid type."));
				}
			} else {
				throw(new IllegalArgumentException("SZDate.Lite.dateWithStringOfType: null string."));
			}
			return(date);
		}

		/**
		 * Default return format without separators (yyyyMMdd).
		 * @param time time reference specified in long.
		 * @return a day formatted in a String without separators.
		 */
		static public String day(long time) {
			return(SZDate.Lite.time(time, SZDate.Lite.Day));
		}

		/**
		 * Rounds toward negative infinity. floorDivide(-1, 7) is -1, where Java's -1 / 7 is 0.
		 */
		static private final int floorDivide(int n, int d) {
			return (n >= 0) ? (n / d)
			: (((n + 1) / d) - 1);
		}

		/**
		 * Divide both arguments and compute the remainder with
		 * the following mathematical property:<br/>
		 * <code>Mathematical Property: mod(x, y) === x - y * floor(x/y)<code><br/>
		 * <code>and floor(x/y) === floorDivide(a, b)</code><br/>
		 * <code>thus,</code><br/>
		 * <code>mod(x, y) === x - y * floorDivide(x, y)</code><br/>
		 * <code>return: d === floorDivide(n, d) and r === mod(n, d)</code>
		 * @param n dividend.
		 * @param d divisor.
		 * @param r remainder.
		 * @return See details.
		 */
		static private final int floorDivide(int n, int d, int[] r) {
			if (n >= 0) {
				r[0] = n % d;
				return(n / d);
			}
			// For negative n the quotient rounds toward negative infinity and the remainder lies
			// in [0, d). With n = -1 and d = 365, q = -1 and r = 364.
			int q = ((n + 1) / d) - 1;
			r[0] = n - (q * d);
			return(q);
		}

		/**
		 * Divide both arguments and compute the remainder with
		 * the following mathematical property:<br/>
		 * <code>Mathematical Property: mod(x, y) === x - y * floor(x/y)<code><br/>
		 * <code>and floor(x/y) === floorDivide(a, b)</code><br/>
		 * <code>thus,</code><br/>
		 * <code>mod(x, y) === x - y * floorDivide(x, y)</code><br/>
		 * <code>return: d === floorDivide(n, d) and r === mod(n, d)</code>
		 * @param n dividend.
		 * @param d divisor.
		 * @param r remainder.
		 * @return See details.
		 */
		static private final int floorDivide(long n, int d, int[] r) {
			if (n >= 0) {
				r[0] = (int) (n % d);
				return((int) (n / d));
			}
			int q = (int) ((n + 1) / d - 1);
			r[0] = (int) (n - (q * d));
			return(q);
		}

		/**
		 * Divide both arguments rounding towards negative infinity.
		 * @param n dividend.
		 * @param d divisor.
		 * @return floor(n/d).
		 */
		static private final long floorDivide(long n, long d) {
			return(n >= 0) ? (n / d)
			: (((n + 1) / d) - 1);
		}

		/**
		 * Convert a millisecond count to a JULIAN day number
		 * @param millis Millisecond count
		 * @return JULIAN day (number of days since January 1, 4713 BC)
		 */
		static private final long millisToJulianDay(long millis) {
			// Flooring puts times before 1970 on the previous day: -1 ms gives day 2440587, not
			// 2440588.
			return(SZDate.Lite.EPOCH_JULIAN_DAY + floorDivide(millis, SZDate.Lite.ONE_DAY));
		}

		/**
		 * lenient-format string specified in a millisecond time period.
		 * @param time time reference specified in long.
		 * @return a time string formatted as specified in parameter.
		 */
		static public String month(long time) {
			return(SZDate.Lite.time(time, SZDate.Lite.Month));
		}

		/**
		 * lenient-format string specified in a millisecond time period.
		 * @param time time reference specified in long.
		 * @return a time string formatted as specified in parameter.
		 */
		static public final String time(long time, int type) {
			// Initialize
			StringBuffer s = new StringBuffer();
			int y, m, d;
			// Compute the JULIAN day
			long n = SZDate.Lite.millisToJulianDay(time) - SZDate.Lite.JAN_1_1_JULIAN_DAY;
			// Compute the Gregorian calendar year
			int[] rem = new int[1];
			// A 400-year cycle has 146097 days, a century 36524, a 4-year cycle 1461 and a year
			// 365. y collects the completed years.
			int n400 = floorDivide(n, 146097, rem);
			int n100 = floorDivide(rem[0], 36524, rem);
			int n4 = floorDivide(rem[0], 1461, rem);
			int n1 = floorDivide(rem[0], 365, rem);
			y = 400*n400 + 100*n100 + 4*n4 + n1;
			int dayOfYear = rem[0];
			// A count of 4 happens only on the last day of a 4- or 400-year cycle, when the
			// remainder is 0. For n = 1460, n1 = 4 and the result is day 365, December 31 of year
			// 4, with y already correct.
			if (n100 == 4 || n1 == 4) {
				dayOfYear = 365; // Dec 31 at end of 4- or 400-yr cycle
			} else {
				++y;
			}
			boolean isLeap = ((y&3) == 0 && (y%100 != 0 || y%400 == 0));
			int dayOfWeek = (int)((n + 1) % 7);
			// Common Julian/Gregorian calculation
			int correction = 0;
			int march1 = isLeap ? 60 : 59; // zero-based DOY for March 1
			if (dayOfYear >= march1) {
				correction = isLeap ? 1 : 2;
			}
			// The correction makes February count as 30 days so one formula gives the zero-based
			// month. For day 59 of a non-leap year: (12 * 61 + 6) / 367 = 2, which is March, with
			// d = 59 - 59 + 1 = 1.
			int month = (12 * (dayOfYear + correction) + 6)/367; // zero-based month
			d = dayOfYear -
			(isLeap ? SZDate.Lite.LEAP_NUM_DAYS[month] : SZDate.Lite.NUM_DAYS[month]) +
			1; // 1-based DOM
			// Export dates (in internal era)
			m = month + 1 ;
			// the actual era
			if (y < 1) {
				// Years before 1 become era years: year 0 gives 1 and year -1 gives 2.
				y = 1 - y;
			}

			// Format date representation
			if (type >= SZDate.Lite.Year) {
				s.append(y);
			}
			if (type >= SZDate.Lite.Month) {
				if (m < 10) {
					s.append('0');
				}
				s.append(m);
			}
			if (type >= SZDate.Lite.Day) {
				if (d < 10) {
					s.append('0');
				}
				s.append(d);
			}
			// return formatted date
			return(s.toString());
		}

		/**
		 * Year formatted as a plain number.
		 * @param time time reference specified in long.
		 * @return a year formatted in a String.
		 */
		static public String year(long time) {
			return(SZDate.Lite.time(time, SZDate.Lite.Year));
		}
	}
}
