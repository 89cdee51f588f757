/*
 * Turns SZDate values into strings in several fixed layouts and keeps a process-wide registry of
 * these formatters by name. The static initializer creates one instance of each class in Classes
 * through its no-argument constructor and stores it under its name(), and formatterWithName looks
 * it up. canHandleObject reports whether an object is an SZDate, the only type formatObject
 * accepts without a ClassCastException. Each concrete formatter rejects null with
 * IllegalArgumentException and builds its text in a StringBuffer, using DateFormatter's helper to
 * zero-pad two-digit fields.
 */
package alt.dev.szfoundation;

import java.util.HashMap;
import java.util.Map;

public abstract class SZFormatter
{
	protected SZFormatter() { super(); }

	public abstract String formatObject(Object object);

	public abstract String name();

	public abstract boolean canHandleObject(Object object);

	private final static Map _formatters = new HashMap();

	/**
	 * Returns the registered formatter for an exact, case-sensitive name, or null when none is
	 * registered; a null name is rejected rather than looked up.
	 */
	public static SZFormatter formatterWithName(String name)
	{
		SZFormatter result;

		if (name != null)
		{
			result = (SZFormatter)_formatters.get(name);
		}
		else
		{
			throw new IllegalArgumentException("SZFormatter.formatterWithName: null name.");
		}

		return result;
	}

	/**
	 * Every class listed here must extend SZFormatter and have an accessible no-argument
	 * constructor, because the static block instantiates each one; a formatter missing from this
	 * list is never registered.
	 */
	private final static Class[] Classes =
	{
		Time.class,
		Formal.class,
		Relative.class,
		RelativeShort.class,
		W3C.class,
		ISO.class,
		ISO8601.class,
		UNIX.class
	};

	static
	{
		for (int i = 0, to = Classes.length; i < to; ++i)
		{
			Class cls = Classes[i];

			try
			{
				SZFormatter formatter = (SZFormatter)cls.newInstance(); //	ClassCastException IllegalAccessException InstantiationException SecurityException

				// put returns the previous entry for the name, so a duplicate name logs a warning
				// and the later class in Classes replaces the earlier one.
				if (_formatters.put(formatter.name(), formatter) != null)
				{
					SZLog.warning(new StringBuffer("Duplicate formatter named '").append(formatter.name()).append("'.").toString());
				}
			}
			catch (Exception err)
			{
				// Any failure to create a formatter is rethrown unchecked from the class
				// initializer, so the JVM reports it as an ExceptionInInitializerError and
				// SZFormatter cannot be used at all.
				throw new RuntimeException(new StringBuffer("SZFormatter.formatters: ").append(err).toString());
			}
		}
	}

	public static abstract class DateFormatter extends SZFormatter
	{
		/**
		 * Each registered subclass overrides this default, so no formatter is registered under
		 * "Date".
		 */
		public String name() { return "Date"; }

		public boolean canHandleObject(Object object)
		{
			boolean result;

			result = (object instanceof SZDate);

			return result;
		}

		/**
		 * Zero-pads single-digit values to two characters: 7 becomes "07", while 12 or 123 are
		 * appended unchanged.
		 */
		private static void appendIntToBuffer(int value, StringBuffer buffer)
		{
			if (value < 10)
			{
				buffer.append('0');
			}

			buffer.append(value);
		}
	}

	public final static class Time extends DateFormatter
	{
		public String name() { return "Time"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException
				StringBuffer builder = new StringBuffer();

				// The hour is written unpadded while the minute is padded, so hour 9 and minute 5
				// give "9:05 " followed by hourName().
				builder.append(date.hour());
				builder.append(":");
				DateFormatter.appendIntToBuffer(date.minute(), builder);
				builder.append(" ");
				builder.append(date.hourName());

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.Time.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class Formal extends DateFormatter
	{
		public String name() { return "Formal"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				StringBuffer builder = new StringBuffer();

				builder.append(date.dayName());
				builder.append(" ");
				builder.append(date.monthName());
				builder.append(" ");

				builder.append(date.day());
				// The day number is followed by whatever suffix SZNumber.suffixForValue supplies
				// for it, then by the full year.
				builder.append(SZNumber.suffixForValue(date.day()));
				builder.append(" ");

				builder.append(date.year());

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.Formal.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class Relative extends DateFormatter
	{
		public String name() { return "Relative"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				// Today and Yesterday take precedence over the full layout; otherwise the year is
				// shown only for dates outside the current year.
				if (date.isToday())
				{
					result = "Today";
				}
				else if (date.isYesterday())
				{
					result = "Yesterday";
				}
				else
				{
					StringBuffer builder = new StringBuffer();

					builder.append(date.dayName());
					builder.append(" ");
					builder.append(date.monthName());
					builder.append(" ");

					builder.append(date.day());
					builder.append(SZNumber.suffixForValue(date.day()));

					if (!date.isCurrentYear())
					{
						builder.append(" ");
						builder.append(date.year());
					}

					result = builder.toString();
				}
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.Relative.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class RelativeShort extends DateFormatter
	{
		public String name() { return "RelativeShort"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				if (date.isToday())
				{
					result = "Today";
				}
				else if (date.isYesterday())
				{
					result = "Yesterday";
				}
				else
				{
					StringBuffer builder = new StringBuffer();

					// Uses short day and month names and no day suffix, unlike Relative.
					builder.append(date.dayShortName());
					builder.append(" ");
					builder.append(date.monthShortName());
					builder.append(" ");

					builder.append(date.day());

					if (!date.isCurrentYear())
					{
						String year = String.valueOf(date.year());

						builder.append(" ");

						// A four-digit year is cut to its last two digits and prefixed with an
						// apostrophe, e.g. 1987 becomes "'87"; a year of any other length is
						// appended whole.
						if (year.length() == 4)
						{
							year = year.substring(2, 4);
							builder.append("'");
						}

						builder.append(year);
					}

					result = builder.toString();
				}
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.Time.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class W3C extends DateFormatter
	{
		public String name() { return "W3C"; }

		/**
			Formats the date like 2002-05-30T09:30:10Z.
		*/
		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				StringBuffer builder = new StringBuffer();

				// Fields are joined with dashes, T and colons, and the trailing Z is a literal; no
				// zone conversion happens here.
				builder.append(date.year());
				builder.append("-");
				DateFormatter.appendIntToBuffer(date.month(), builder);
				builder.append("-");
				DateFormatter.appendIntToBuffer(date.day(), builder);
				builder.append("T");
				DateFormatter.appendIntToBuffer(date.hourOfDay(), builder);
				builder.append(":");
				DateFormatter.appendIntToBuffer(date.minute(), builder);
				builder.append(":");
				DateFormatter.appendIntToBuffer(date.second(), builder);
				builder.append("Z");

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.W3C.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class ISO extends DateFormatter
	{
		public String name() { return "ISO"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				StringBuffer builder = new StringBuffer();

				// Uses the same fields as W3C with no separators except T: month 5, day 3, hour 9,
				// minute 4 and second 7 give the year followed by "0503T090407Z".
				builder.append(date.year());
				DateFormatter.appendIntToBuffer(date.month(), builder);
				DateFormatter.appendIntToBuffer(date.day(), builder);
				builder.append("T");
				DateFormatter.appendIntToBuffer(date.hourOfDay(), builder);
				DateFormatter.appendIntToBuffer(date.minute(), builder);
				DateFormatter.appendIntToBuffer(date.second(), builder);
				builder.append("Z");

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.ISO.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class ISO8601 extends DateFormatter
	{
		public String name() { return "ISO8601"; }

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				StringBuffer builder = new StringBuffer();

				// Writes a compact date but a colon-separated time and no trailing Z: the same
				// fields give the year followed by "0503T09:04:07".
				builder.append(date.year());
				DateFormatter.appendIntToBuffer(date.month(), builder);
				DateFormatter.appendIntToBuffer(date.day(), builder);
				builder.append("T");
				DateFormatter.appendIntToBuffer(date.hourOfDay(), builder);
				builder.append(":");
				DateFormatter.appendIntToBuffer(date.minute(), builder);
				builder.append(":");
				DateFormatter.appendIntToBuffer(date.second(), builder);

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.ISO8601.formatObject: null object.");
			}


			return result;
		}
	}

	public final static class UNIX extends DateFormatter
	{
		public String name() { return "UNIX"; }

		private final static String[] Months =
		{
			"Jan",
			"Feb",
			"Mar",
			"Apr",
			"May",
			"Jun",
			"Jul",
			"Aug",
			"Sep",
			"Oct",
			"Nov",
			"Dec"
		};

		public String formatObject(Object object)
		{
			String result;

			if (object != null)
			{
				SZDate date = (SZDate)object; //	ClassCastException

				StringBuffer builder = new StringBuffer();

				// month() is used as a 1-based index, so it must lie in 1..12; any other value
				// throws ArrayIndexOutOfBoundsException.
				builder.append(Months[date.month() - 1]);
				builder.append(' ');
				DateFormatter.appendIntToBuffer(date.day(), builder);
				builder.append(' ');
				// A date in the current year shows the padded time, e.g. "May 03 09:04"; other
				// years show the year instead of the time.
				if (date.isCurrentYear())
				{
					DateFormatter.appendIntToBuffer(date.hourOfDay(), builder);
					builder.append(':');
					DateFormatter.appendIntToBuffer(date.minute(), builder);
				}
				else
				{
					builder.append(date.year());
				}

				result = builder.toString();
			}
			else
			{
				throw new IllegalArgumentException("SZFormatter.UNIX.formatObject: null object.");
			}


			return result;
		}
	}
}
