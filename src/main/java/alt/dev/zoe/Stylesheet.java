/*
 * Builds the page stylesheet text. Configured colours and images are read once into static finals,
 * and a static block turns parallel name and value arrays into lookup maps for font styles, sizes
 * and colours, plus a default map for each of the fields Label, Text, Message and Link. The font
 * and link-colour getters resolve through valueForFieldWithKey, which reads a stylesheet map from
 * the session identity info and seeds it with the defaults map on first use. toString passes every
 * getter's result to the template and renders it, and class initialization ensures the static
 * tables exist before any instance renders.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.javaby.jbyte.Template;

public final class Stylesheet extends SZComponent {

	// Defaults

	private static final String LinkTextDecoration = SZConfiguration.get(Stylesheet.class).get("link.text.decoration", "none");

	private static final String LinkHoverColor = SZConfiguration.get(Stylesheet.class).get("link.hover.color", "#ff9933");
	/**
	 * LinkVisitedColor, HeaderBackgroundColor and FooterBackgroundColor are given null as the
	 * second argument; linkVisitedColor(), headerBackgroundColor() and footerBackgroundColor()
	 * substitute the link or body colour whenever the value comes back null.
	 */
	private static final String LinkVisitedColor = SZConfiguration.get(Stylesheet.class).get("link.visited.color", (String)null);
	private static final String LinkVisitedHoverColor = SZConfiguration.get(Stylesheet.class).get("link.visited.hover.color", "#ff9933");

	private static final String BodyBackgroundColor = SZConfiguration.get(Stylesheet.class).get("body.background.color", "#ffffff");
	private static final String HeaderBackgroundColor = SZConfiguration.get(Stylesheet.class).get("header.background.color", (String)null);
	private static final String FooterBackgroundColor = SZConfiguration.get(Stylesheet.class).get("footer.background.color", (String)null);
   private static final String HighlightBackgroundColor = SZConfiguration.get(Stylesheet.class).get("highlight.background.color", "#cccccc");

  private static final String InputBackgroundColor = SZConfiguration.get(Stylesheet.class).get("input.background.color", "#ffffff");
  private static final String InputFont = SZConfiguration.get(Stylesheet.class).get("input.font", "100% Verdana, Arial, sans-serif");

	private static final String DarkHeaderBackgroundImage = SZConfiguration.get(Stylesheet.class).get("dark.header.background.image", "/Header.png");
	private static final String HeaderBackgroundImage = SZConfiguration.get(Stylesheet.class).get("header.background.image", "/Footer.png");
	private static final String LineBackgroundImage = SZConfiguration.get(Stylesheet.class).get("line.background.image", "/HTMLString.png");

	// Styles

	public static final String SansSerifStyle = "Sans Serif";
	public static final String SerifStyle = "Serif";
	public static final String CursiveStyle = "Cursive";
	public static final String FantasyStyle = "Fantasy";
	public static final String MonospaceStyle = "Monospace";

	/**
	 * Styles and Types are parallel arrays: the static block pairs entry i of each, so index 0
	 * maps "Sans Serif" to "Verdana, Arial, sans-serif". Reordering one array without the other
	 * mispairs them, and the loop bound is Styles.length, so Types must be at least that long.
	 */
	public static final String Styles[] = {
		SansSerifStyle,
		SerifStyle,
		CursiveStyle,
		FantasyStyle,
		MonospaceStyle
	};

	public static final String SansSerifType = "Verdana, Arial, sans-serif";
	public static final String SerifType = "Arial, sans-serif";
	public static final String CursiveType = "cursive";
	public static final String FantasyType = "fantasy";
	public static final String MonospaceType = "New Courier, Courier, monospace";

	public static final String Types[] = {
		SansSerifType,
		SerifType,
		CursiveType,
		FantasyType,
		MonospaceType
	};

	// Sizes

	public static final String VeryLarge = "Very Large";
	public static final String Large = "Large";
	public static final String Medium = "Medium";
	public static final String Small = "Small";
	public static final String VerySmall = "Very Small";
	public static final String ReallySmall = "Really Small";

	/**
	 * Paired by index with Percentages, so "Medium" at index 2 maps to "85%"; Percentages must be
	 * at least as long as this array.
	 */
	public static final String Sizes[] = {
		VeryLarge,
		Large,
		Medium,
		Small,
		VerySmall,
		ReallySmall
	};

	public static final String VeryLargePercentage = "120%";
	public static final String LargePercentage = "100%";
	public static final String MediumPercentage = "85%";
	public static final String SmallPercentage = "70%";
	public static final String VerySmallPercentage = "50%";
	public static final String ReallySmallPercentage = "30%";

	public static final String Percentages[] = {
		VeryLargePercentage,
		LargePercentage,
		MediumPercentage,
		SmallPercentage,
		VerySmallPercentage,
		ReallySmallPercentage
	};

	// Colors

	public static final String Black = "Black";
	public static final String Gray = "Gray";
	public static final String Red = "Red";
	public static final String Green = "Green";
	public static final String Blue = "Blue";
	public static final String Yellow = "Yellow";

	/**
	 * Paired by index with ColorValues, so "Red" at index 2 becomes "#CC0000"; the loop runs over
	 * Colors.length entries.
	 */
	public static final String Colors[] = {
		Black,
		Gray,
		Red,
		Green,
		Blue,
		Yellow
	};

	public static final String BlackValue = "#000000";
	public static final String GrayValue = "#666666";
	public static final String RedValue = "#CC0000";
	public static final String GreenValue = "#006633";
	public static final String BlueValue = "#000099";
	public static final String YellowValue = "#FF9900";

	public static final String ColorValues[] = {
		BlackValue,
		GrayValue,
		RedValue,
		GreenValue,
		BlueValue,
		YellowValue
	};

	// Keys

	public static final String Key = "stylesheet";

	/**
	 * Key names the session info entry that holds a user's stylesheet map, and each default field
	 * map also stores its own field name under it, as "stylesheet" to "Label". The remaining keys
	 * index the inner per-field maps.
	 */
	public static final String StyleKey = "style";
	public static final String TypeKey = "type";
	public static final String SizeKey = "size";
	public static final String PercentageKey = "percentage";
	public static final String ColorKey = "color";
	public static final String ValueKey = "value";

	public static final String Keys[] = {
		StyleKey,
		TypeKey,
		SizeKey,
		PercentageKey,
		ColorKey,
		ValueKey
	};

	// Fields

	public static final String Label = "Label";
	public static final String Text = "Text";
	public static final String Message = "Message";
	public static final String Link = "Link";

	/**
	 * These four names are also the keys of the defaults map, and valueForFieldWithKey expects the
	 * stylesheet map to contain an entry for any field it is asked about.
	 */
	public static final String Fields[] = {
		Label,
		Text,
		Message,
		Link
	};

	// Defaults

	private static final String DefaultLinkColor = "Gray";
	/**
	 * These match the Gray entry of Colors and ColorValues, so the Link default carries the same
	 * name and value as colors().get("Gray").
	 */
	private static final String DefaultLinkColorValue = "#666666";

	private static final String DefaultLabelStyle = SansSerifStyle;
	private static final String DefaultLabelType = SansSerifType;
	private static final String DefaultLabelSize = Large;
	private static final String DefaultLabelPercentage = LargePercentage;

	private static final String DefaultTextStyle = SerifStyle;
	private static final String DefaultTextType = SerifType;
	private static final String DefaultTextSize = Large;
	private static final String DefaultTextPercentage = LargePercentage;

	private static final String DefaultMessageStyle = MonospaceStyle;
	private static final String DefaultMessageType = MonospaceType;
	private static final String DefaultMessageSize = Large;
	private static final String DefaultMessagePercentage = LargePercentage;

	// Variables

	private static final String Visitors[] = {
		"/About.png",
		"/.About1.png",
		"/.About2.png",
		"/.About3.png",
		"/.About4.png",
		"/.About5.png"
	};

	private static final Random Random = new Random();

	/**
	 * These tables are static and are filled only by the static block. styles(), sizes(),
	 * colors(), defaults() and fields() return these same objects, so a change made through any
	 * returned reference is seen by every caller.
	 */
	private static final Map _styles = new HashMap();
	private static final Map _sizes = new HashMap();
	private static final Map _colors = new HashMap();
	private static final Collection _fields = new ArrayList();
	private static final Map _defaults = new HashMap();

	// Constructors

	static {
		// Style

		for (int i = 0, l = Styles.length; i < l; i++) {
	    	final String style = Styles[i];
	    	final String type = Types[i];

	    	// Create field

	    	final Map map = new HashMap();

	    	map.put(StyleKey, style);
	    	map.put(TypeKey, type);

			_styles.put(style, map);
		}

		// Sizes

		for (int i = 0, l = Sizes.length; i < l; i++) {
			final String size = Sizes[i];
			final String percentage = Percentages[i];

			// Create field

	    	final Map map = new HashMap();

	    	map.put(SizeKey, size);
	    	map.put(PercentageKey, percentage);

			_sizes.put(size, map);
		}

		// Colors

		for (int i = 0, l = Colors.length; i < l; i++) {
			final String color = Colors[i];
	    	final String value = ColorValues[i];

	    	// Create field

	    	final Map map = new HashMap();

	    	// Colour maps store the name under both StyleKey and ColorKey alongside ValueKey, the
	    	// same three keys the Link default uses.
	    	map.put(StyleKey, color);
	    	map.put(ColorKey, color);
	    	map.put(ValueKey, value);

			_colors.put(color, map);
		}

		// Fields

		for (int i = 0, l = Fields.length; i < l; i++) {
	    	_fields.add(Fields[i]);
		}

		// Label

		Map map = new HashMap();

    	// Each default field map stores its own field name under Key, together with values from
    	// the default constants; Label resolves to "Sans Serif", "Verdana, Arial, sans-serif",
    	// "Large" and "100%".
    	map.put(Key, Label);
    	map.put(StyleKey, DefaultLabelStyle);
    	map.put(TypeKey, DefaultLabelType);
    	map.put(SizeKey, DefaultLabelSize);
    	map.put(PercentageKey, DefaultLabelPercentage);

		_defaults.put(Label, map);

		// Text

		map = new HashMap();

    	map.put(Key, Text);
    	map.put(StyleKey, DefaultTextStyle);
    	map.put(TypeKey, DefaultTextType);
    	map.put(SizeKey, DefaultTextSize);
    	map.put(PercentageKey, DefaultTextPercentage);

    	_defaults.put(Text, map);

		// Message

		map = new HashMap();

    	map.put(Key, Message);
    	map.put(StyleKey, DefaultMessageStyle);
    	map.put(TypeKey, DefaultMessageType);
    	map.put(SizeKey, DefaultMessageSize);
    	map.put(PercentageKey, DefaultMessagePercentage);

    	_defaults.put(Message, map);

		// Link

		map = new HashMap();

    	// Link defaults to a colour rather than a font, so its map has ColorKey and ValueKey
    	// instead of type and percentage; linkColor() reads its ValueKey, "#666666".
    	map.put(Key, Link);
    	map.put(StyleKey, DefaultLinkColor);
    	map.put(ColorKey, DefaultLinkColor);
    	map.put(ValueKey, DefaultLinkColorValue);

    	_defaults.put(Link, map);
    }

	public Stylesheet(final SZContext context, final SZComponent parent, final Map bindings) {
		super(context, parent, bindings);
	}

	// Properties

	protected String bodyBackgroundColor() {
		return BodyBackgroundColor;
	}

	public static Map colors() {
		return _colors;
	}

	protected String darkHeaderBackgroundImage() {
		return DarkHeaderBackgroundImage;
	}

	public static Map defaults() {
		return _defaults;
	}

	public static Collection fields() {
		return _fields;
	}

	/**
	 * When no footer colour is configured, bodyBackgroundColor() is used, so the footer and body
	 * render in the same colour.
	 */
	protected String footerBackgroundColor() {
		String footerBackgroundColor = FooterBackgroundColor;

		if (footerBackgroundColor == null) {
			footerBackgroundColor = bodyBackgroundColor();
		}

		return footerBackgroundColor;
	}

	/**
	 * Uses the same fallback as the footer: a null configured value becomes the body background
	 * colour.
	 */
	protected String headerBackgroundColor() {
		String headerBackgroundColor = HeaderBackgroundColor;

		if (headerBackgroundColor == null) {
			headerBackgroundColor = bodyBackgroundColor();
		}

		return headerBackgroundColor;
	}

	protected String headerBackgroundImage() {
		return HeaderBackgroundImage;
	}

 protected String highlightBackgroundColor() {
   	return HighlightBackgroundColor;
   }

  protected String inputBackgroundColor() {
  		String backgroundColor = InputBackgroundColor;
 
 		if (backgroundColor == null) {
 			backgroundColor = bodyBackgroundColor();
 		}
 
 		return backgroundColor;
 	}

	protected String inputFont() {
	 return InputFont;
  }

 /**
  * Joins percentage and type with a space to form a CSS font value; with the Label defaults this
  * gives "100% Verdana, Arial, sans-serif". Each of the two parts makes its own session lookup.
  */
 protected String labelFont() {
		
	 return new StringBuffer().append(labelPercentage()).append(" ").append(labelType()).toString();
	}

	protected String labelPercentage() {
		return valueForFieldWithKey(Label, PercentageKey);
  }

  protected String labelType() {
	return valueForFieldWithKey(Label, TypeKey);
 }

 protected String lineBackgroundImage() {
  return LineBackgroundImage;
 }

  protected String linkColor() {
   return valueForFieldWithKey(Link, ValueKey);
  }

  protected String linkHoverColor() {
   return LinkHoverColor;
  }

  protected String linkTextDecoration() {
  return LinkTextDecoration;
 }

 /**
  * When no visited colour is configured, visited links use the current session's Link value, which
  * is "#666666" with the defaults.
  */
 protected String linkVisitedColor() {
  String linkVisitedColor = LinkVisitedColor;

  if (linkVisitedColor == null) {
   linkVisitedColor = linkColor();
  }

 return linkVisitedColor;
 }

 protected String linkVisitedHoverColor() {
 return LinkVisitedHoverColor;
 }

 /**
  * With the Message defaults this yields "100% New Courier, Courier, monospace".
  */
 protected String messageFont() {
  return new StringBuffer().append(messagePercentage()).append(" ").append(messageType()).toString();
 }

 protected String messagePercentage() {
  return valueForFieldWithKey(Message, PercentageKey);
 }

 protected String messageType() {
  return valueForFieldWithKey(Message, TypeKey);
 }

	public static Map sizes() {
		return _sizes;
	}

	public static Map styles() {
		return _styles;
	}

	/**
	 * With the Text defaults this yields "100% Arial, sans-serif".
	 */
	protected String textFont() {
		return new StringBuffer().append(textPercentage()).append(" ").append(textType()).toString();
	}

	protected String textPercentage() {
		return valueForFieldWithKey(Text, PercentageKey);
	}

	protected String textType() {
		return valueForFieldWithKey(Text, TypeKey);
	}

	/**
	 * Every template variable is set before template.toString() renders it. The font and link
	 * colours come from the current session through valueForFieldWithKey, so the output can differ
	 * between sessions, and visitor() draws a new image path on each call.
	 */
	public String toString() {
		final Template template = template();

		template.set("linkTextDecoration", linkTextDecoration());
		template.set("linkHoverColor", linkHoverColor());
		template.set("linkVisitedColor", linkVisitedColor());
		template.set("linkVisitedHoverColor", linkVisitedHoverColor());

		template.set("bodyBackgroundColor", bodyBackgroundColor());
		template.set("headerBackgroundColor", headerBackgroundColor());
		template.set("footerBackgroundColor", footerBackgroundColor());
  	template.set("highlightBackgroundColor", highlightBackgroundColor());

  	template.set("inputFont", inputFont());
  	template.set("inputBackgroundColor", inputBackgroundColor());

		template.set("darkHeaderBackgroundImage", darkHeaderBackgroundImage());
		template.set("headerBackgroundImage", headerBackgroundImage());
  	template.set("lineBackgroundImage", lineBackgroundImage());

		template.set("linkColor", linkColor());

		template.set("labelFont", labelFont());
		template.set("textFont", textFont());
		template.set("messageFont", messageFont());

		template.set("visitor", visitor());

		return template.toString();
	}

	/**
	 * Finds the map for field inside the stylesheet map stored in the session identity info under
	 * "stylesheet", then returns its entry for key. A session with no entry gets the static
	 * defaults map through putInfo, so later lookups in that session find it there. The stylesheet
	 * map must contain a map for field, or fields.get(key) throws NullPointerException; a missing
	 * key just returns null. Example: field Text with PercentageKey under the defaults gives
	 * "100%".
	 */
	protected String valueForFieldWithKey(final String field, final String key) {
		String value = null;

		// Get Stylesheet

		final SZInfo info = context().session().identity();
		Map stylesheet = (Map)info.getInfo(Key);

		if (stylesheet == null) {
			// Default stylesheet

			stylesheet = defaults();
			info.putInfo(Key, stylesheet);
		}

		// Get Field

		if (stylesheet != null) {
			final Map fields = (Map)stylesheet.get(field);

			value = (String)fields.get(key);
		}

		return value;
	}

	/**
	 * Random.nextInt(length) returns 0 to length - 1, so the first draw always passes the loop
	 * test and ends the loop. Each of the six paths is returned with equal chance.
	 */
	protected String visitor() {
		final int length = Visitors.length;
		int i;

		for (i = -1; i < 0 || i >= length; ) {
			i = Random.nextInt(length);
		}

		return Visitors[i];
	}

}
