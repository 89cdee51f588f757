/*
 * Renders an information page showing runtime environment facts, counts of objects held in the
 * session store, a build identifier and credits for bundled libraries. toString wraps the page
 * template in a PageLayout component and then fills each named template slot by calling one
 * builder method per slot. Most builders return a small label (SpanString), link (SZLink) or image
 * (SZImage), configured through a bindings map. Each count description asks SZTimeline how many
 * objects of one class the session store holds. Links built from contextPathWithAction reach the
 * debug and update actions; both act on shared state and return the page itself.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZClass;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZAddress;
import alt.dev.szmail.SZDocument;
import alt.dev.szmail.SZDomain;
import alt.dev.szmail.SZEnvelope;
import alt.dev.szmail.SZName;
import alt.dev.szmail.SZOrganization;
import alt.dev.szmail.SZURI;
import alt.dev.szobject.SZStore;
import alt.dev.szobject.SZTimeline;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.javaby.jbyte.Template;

import simple.http.GenericHeader;

public class AboutPage extends SZPage {
	
	/**
	 * These are compile-time constants (int and String literals), so their values are inlined into
	 * any class that reads them, and changing one means recompiling those readers too.
	 */
	static final int CopyrightYear = 2001;
	static final String CopyrightHolder = "Alex Sample";
	static final String Notice = "Some Rights Reserved.";
	
	static final String ApplicationName = "ZOË";
	static final String Version = "0.5.6a";
	static final String URL = "http://project.example/";
	
	static final String MailTo = "mailto:info@project.example";
	
	static final String LicenseNotice = "This work is licensed under a";
	static final String License = "Creative Commons License";
	static final String LicenseType = "Attribution-NonCommercial 1.0";
	static final String LicenseURL = "http://creativecommons.org/licenses/by-nc/1.0/";
	
	static final String AttributionDescription = 
		"Attribution";
	static final String NoncommercialDescription = 
		"Noncommercial";
	

	/**
	 * Every page construction logs build() at debug level, which reads the class file's metadata
	 * each time an instance is created.
	 */
	public AboutPage(SZContext context, SZComponent parent, Map bindings) {
		super(context, parent, bindings);
		SZLog.debug("build: " + build());
	}
	
	/**
	 * Small label whose text is the address count phrase from addressesDescription.
	 */
	protected SZComponent addresses() {
		Map bindings = new HashMap();
		bindings.put("value", addressesDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * The count is formatted with the default locale's NumberFormat, so grouping follows that
	 * locale. For example, in an English locale 0 gives "no adress", 1 gives "1 adress" and 1234
	 * gives "1,234 adresses".
	 */
	protected String addressesDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZAddress.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		// The plural suffix is added only when the count is above one, so a zero count keeps the
		// singular noun after "no".
		answer.append(" adress");
		if (count > 1) {
			answer.append("es");
		}
		return answer.toString();
	}
	
	// build identifier made of the class file's modification date and its size
	public static String build() {
		// Any failure while locating or reading the class file is caught, including a null File,
		// which throws on lastModified; the warning is logged and "unknown" is returned.
		try {
			File build = SZClass.fileForClass(
				AboutPage.class
			);
			// java.io.File reports 0 for both lastModified and length when the file does not
			// exist, so a missing file gives a zero-based identifier rather than an exception.
			long timestamp = build.lastModified();
			long length = build.length();
			SZDate date = SZDate.dateWithTime(timestamp);
			StringBuffer answer = new StringBuffer(); 
			int year = date.year();
			int month = date.month();
			int day = date.day();
			SZLog.debug(build);
			answer.append(year);
			// Month and day are padded to two digits only when below 10. For example, month 3, day
			// 7 and a length of 51234 append "0307.51234" after the year.
			if (month < 10) {
				answer.append(0);
			}
			answer.append(month);
			if (day < 10) {
				answer.append(0);
			}
			answer.append(day);
			answer.append('.');
			answer.append(length);
			return answer.toString();
		} catch (Exception e) {
			SZLog.warning(e);
		}
		return "unknown";
	}
	
	
	protected SZComponent colophonDescription() {
		Map bindings = new HashMap();
		bindings.put("value", "COLOPHON");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("isBold", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	public SZComponent debug() {
		// Toggles logging: a verbosity of -1 switches to 4, and any other value, 4 or not,
		// switches to -1. The page itself is returned.
		if (SZLog.verbosity() == -1) {
			SZLog.setVerbosity(4);		
		} else {
			SZLog.setVerbosity(-1);	
		}
		return this;
	}
	
	protected SZComponent documents() {
		Map bindings = new HashMap();
		bindings.put("value", documentsDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Same phrasing rules as addressesDescription, applied to SZDocument objects: "no document",
	 * "1 document", "2 documents".
	 */
	protected String documentsDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZDocument.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" document");
		if (count > 1) {
			answer.append("s");
		}
		return answer.toString();	
	}
	
	/**
	 * Label showing the domain count phrase.
	 */
	protected SZComponent domains() {
		Map bindings = new HashMap();
		bindings.put("value", domainsDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Counts SZDomain objects in the session store, with the "no", formatted number and
	 * plural-above-one rules of the other counts.
	 */
	protected String domainsDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZDomain.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" domain");
		if (count > 1) {
			answer.append("s");
		}
		return answer.toString();
	}
	
	protected SZComponent donation() {
		// The Donation component is built with null bindings rather than an empty map.
		return new Donation(context(), this, null);
	}
	
	public String iconName() {
		return "Info";
	}
	
	protected SZComponent infoDescription() {
		// The "INFO" heading is a link to the update action, so following it saves pending store
		// changes and redisplays this page.
		String href = context().contextPathWithAction("update");
		Map bindings = new HashMap();
		bindings.put("value", "INFO");
		bindings.put("altDescription", "update");
		bindings.put("path", href);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("isBold", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected void initPathComponents() {
		addObjectToPathComponents(title(), null, title());
	}
	
	protected SZComponent javaLocale() {
		// getDisplayName renders the default locale's name in the default locale's own language.
		String locale = Locale.getDefault().getDisplayName();
		Map bindings = new HashMap();
		bindings.put("value", locale);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent javaMemory() {
		// Despite the variable name, this is the heap currently allocated to the JVM
		// (totalMemory), in millions of bytes with the fraction dropped: 66,650,112 bytes shows as
		// "66 MB of memory".
		int freeMemory = (int)(Runtime.getRuntime().totalMemory() /1000000);
		String description = new StringBuffer()
			.append(NumberFormat.getInstance().format(freeMemory))
			.append(" MB of memory")
			.toString();
		Map bindings = new HashMap();
		bindings.put("value", description);
		// The hover title carries the availability percentage, while the visible text carries the
		// allocated total.
		bindings.put("title", javaMemoryAvailable());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected String javaMemoryAvailable() {
		// Whatever SZSystem.freeMemory returns is formatted and labelled as a percentage.
		int memory = SZSystem.freeMemory();
		return new StringBuffer()
			.append(NumberFormat.getInstance().format(memory))
			.append(" % available")
			.toString();
	}
	
	protected SZComponent javaVendor() {
		// The link uses the java.vendor.url.bug property as both its hover text and its target;
		// System.getProperty returns null when the JVM does not define that property.
		String vendor = System.getProperty("java.vendor");
		Map bindings = new HashMap();
		bindings.put("value", vendor);
		bindings.put("altDescription", javaVendorURL());
		bindings.put("href", javaVendorURL());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected String javaVendorURL() {
		return System.getProperty("java.vendor.url.bug");
	}
	
	protected SZComponent javaVersion() {
		// "(TM)" in the VM name is replaced with the trademark sign, and escapeHTML is requested
		// below so the sign and any markup characters in the property values go through escaping.
		String name = SZString.replaceStringWithString(System.getProperty("java.vm.name"), "(TM)", "™");
		String version = System.getProperty("java.version");
		String description = new StringBuffer()
			.append(name)
			.append(" ")
			.append(version)
			.toString();
		Map bindings = new HashMap();
		bindings.put("value", description);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("escapeHTML", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Each credit is a pair of methods: a plain lead-in label such as this one, and a matching
	 * link (or image) method that names the library and carries a hover credit. The template
	 * places them side by side.
	 */
	protected SZComponent javamail() {
		Map bindings = new HashMap();
		bindings.put("value", "Mail handling by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent javamailLink() {
		Map bindings = new HashMap();
		bindings.put("value", "JavaMail");
		bindings.put("altDescription", "Bill Shannon");
		bindings.put("href", "http://java.sun.com/products/javamail/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent jbyte() {
		Map bindings = new HashMap();
		bindings.put("value", "Template engine by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent jbyteLink() {
		Map bindings = new HashMap();
		bindings.put("value", "JByte");
		bindings.put("altDescription", "Alexey Popov");
		bindings.put("href", "http://javaby.sourceforge.net/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent jdbm() {
		Map bindings = new HashMap();
		bindings.put("value", "Persistence engine by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent jdbmLink() {
		Map bindings = new HashMap();
		bindings.put("value", "JDBM");
		bindings.put("altDescription", "Cees de Groot");
		bindings.put("href", "http://jdbm.sourceforge.net/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent jmdns() {
		Map bindings = new HashMap();
		bindings.put("value", "Zeroconf integration by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent jmdnsLink() {
		Map bindings = new HashMap();
		bindings.put("value", "JmDNS");
		bindings.put("altDescription", "Arthur van Hoff");
		bindings.put("href", "http://jmdns.sourceforge.net/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent jtidy() {
		Map bindings = new HashMap();
		bindings.put("value", "HTML parser by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent jtidyLink() {
		Map bindings = new HashMap();
		bindings.put("value", "JTidy");
		bindings.put("altDescription", "Andy Quick");
		bindings.put("href", "http://sourceforge.net/projects/jtidy/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent lucene() {
		Map bindings = new HashMap();
		bindings.put("value", "Search powered by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Unlike the text credits, this one is a 100x15 image link whose title holds the credit; its
	 * target is the name "SZLink", not a URL.
	 */
	protected SZComponent luceneLink() {
		Map bindings = new HashMap();
		bindings.put("name", "SearchPageToolbar.png");
		bindings.put("title", "Doug Cutting");
		bindings.put("href", "http://jakarta.apache.org/lucene/");
		bindings.put("target", "SZLink");
		bindings.put("width", "100");
		bindings.put("height", "15");
		return new SZImage(context(), this, bindings);
	}
	
	/**
	 * Image link, 80x15, using the same "SZLink" target name as the search credit image.
	 */
	protected SZComponent macLink() {
		Map bindings = new HashMap();
		bindings.put("name", "Mac.png");
		bindings.put("width", "80");
		bindings.put("height", "15");
		bindings.put("title", "Made on a Mac");
		bindings.put("href", "http://www.apple.com/");
		bindings.put("target", "SZLink");
		return new SZImage(context(), this, bindings);
	}
	
	protected SZComponent messages() {
		Map bindings = new HashMap();
		bindings.put("value", messagesDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Unlike the other counts, the noun here is always plural. A count of 1 reads "1 messages",
	 * and 0 reads "no messages".
	 */
	protected String messagesDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZEnvelope.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" messages");
		
		return answer.toString();
	}
	
	/**
	 * Visible text is the name count; the hover title shows the address count, so one label
	 * reports both.
	 */
	protected SZComponent names() {
		Map bindings = new HashMap();
		bindings.put("value", namesDescription());
		bindings.put("title", addressesDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected String namesDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZName.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" name");
		if (count > 1) {
			answer.append("s");
		}
		return answer.toString();
	}
	
	/**
	 * Pairs the organization count with the domain count in the hover title, the same way names
	 * pairs names with addresses.
	 */
	protected SZComponent organizations() {
		Map bindings = new HashMap();
		bindings.put("value", organizationsDescription());
		bindings.put("title", domainsDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected String organizationsDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZOrganization.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" organization");
		if (count > 1) {
			answer.append("s");
		}
		return answer.toString();
	}
	
	protected SZComponent osArch() {
		// The architecture string is upper-cased with the default locale before display.
		String arch = System.getProperty("os.arch").toUpperCase();
		Map bindings = new HashMap();
		bindings.put("value", arch);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent osName() {
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		String description = new StringBuffer()
			.append(name)
			.append(" ")
			.append(version)
			.toString();
		Map bindings = new HashMap();
		bindings.put("value", description);
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Package.getPackages returns only the packages known to the caller's class loader and its
	 * ancestors, so the number reflects packages loaded so far, not every package on the
	 * classpath.
	 */
	protected String packagesDescription() {
		return new StringBuffer()
			.append(Package.getPackages().length)
			.append(" packages loaded")
			.toString();
	}
	
	protected SZComponent pendingMessages() {
		Map bindings = new HashMap();
		bindings.put("value", pendingMessagesDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected String pendingMessagesDescription() {
		// Reads the size of the session identity's queue. Here any count other than exactly 1
		// takes the plural, zero included: 0 or less gives "no messages pending", 1 gives "1
		// message pending", 3 gives "3 messages pending".
		int pending = context().session().identity().queue().size();
		StringBuffer answer = new StringBuffer();
		if (pending <= 0) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(pending)
			);
		}
		answer.append(" message");
		if (pending != 1) {
			answer.append("s");
		}
		answer.append(" pending");
		
		return answer.toString();
	}
	
	protected SZComponent simple() {
		Map bindings = new HashMap();
		bindings.put("value", "HTTP server by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent simpleLink() {
		Map bindings = new HashMap();
		bindings.put("value", "Simple");
		bindings.put("altDescription", "Niall Gallagher");
		bindings.put("href", "http://simpleweb.sourceforge.net/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	protected SZComponent supportDescription() {
		Map bindings = new HashMap();
		bindings.put("value", "SUPPORT");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("isBold", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected SZComponent systemDescription() {
		String href = context().contextPathWithAction("debug");
		Map bindings = new HashMap();
		bindings.put("path", href);
		bindings.put("value", "SYSTEM");
		bindings.put("altDescription", "toggle debug mode");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("isBold", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
	
	/**
	 * Visible text is the running thread count; the hover title holds the loaded package count.
	 */
	protected SZComponent threads() {
		Map bindings = new HashMap();
		bindings.put("value", threadsDescription());
		bindings.put("title", packagesDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	protected String threadsDescription() {
		// ThreadGroup.activeCount is an estimate that includes threads in subgroups, so the number
		// can change between calls.
		return new StringBuffer()
			.append(SZSystem.group().activeCount())
			.append(" threads running")
			.toString();
	}
	
	/**
	 * Each call rebuilds every component, so the store counts, memory figures and request header
	 * are read fresh on every render.
	 */
	public String toString() {
		// The layout receives the template object before any slot is filled. The later set calls
		// still show up because the same template instance is rendered when content.toString runs
		// at the end.
		Template template = template();
		Map bindings = new HashMap();
		bindings.put("title", title());
		bindings.put("pathComponents", pathComponents());
		bindings.put("toolbar", toolbar());
		bindings.put("content", template);
		SZComponent content = new PageLayout(context(), this, bindings);
		// Each slot name must match a placeholder in the template for its component to appear.
		template.set("systemDescription", systemDescription());
		template.set("line", Space.line());
		template.set("space", Space.space());
		template.set("javaVersion", javaVersion());
		template.set("javaLocale", javaLocale());
		template.set("javaVendor", javaVendor());
		template.set("javaMemory", javaMemory());
		template.set("userAgent", userAgent());
		template.set("osName", osName());
		template.set("osArch", osArch());
		template.set("infoDescription", infoDescription());
		template.set("threads", threads());
		template.set("pendingMessages", pendingMessages());
		template.set("messages", messages());
		template.set("documents", documents());
		template.set("names", names());
		template.set("organizations", organizations());
		template.set("urls", urls());
		template.set("colophonDescription", colophonDescription());
		template.set("lucene", lucene());
		template.set("luceneLink", luceneLink());
		template.set("javamail", javamail());
		template.set("javamailLink", javamailLink());
		template.set("jdbm", jdbm());
		template.set("jdbmLink", jdbmLink());
		template.set("jmdns", jmdns());
		template.set("jmdnsLink", jmdnsLink());
		template.set("jtidy", jtidy());
		template.set("jtidyLink", jtidyLink());
		template.set("xpp", xpp());
		template.set("xppLink", xppLink());
		template.set("simple", simple());
		template.set("simpleLink", simpleLink());
		template.set("jbyte", jbyte());
		template.set("jbyteLink", jbyteLink());
		template.set("macLink", macLink());
		template.set("supportDescription", supportDescription());
		template.set("donation", donation());
		// Rendering happens only here, after all slots are set; a set call moved below this line
		// would have no effect on the output.
		return content.toString();
	}
	
	protected SZComponent toolbar() {
		return new AboutPageToolbar(context(), this, null);
	}
	
	public SZComponent update() {
		SZStore store = context().session().store();
		// Persists every pending change in the session store. The page itself is returned so the
		// action redisplays it.
		store.saveChanges();
		return this;
	}
	
	protected SZComponent urls() {
		Map bindings = new HashMap();
		bindings.put("value", urlsDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Counts SZURI objects: "no url", "1 url", "5 urls".
	 */
	protected String urlsDescription() {
		SZStore store = context().session().store();
		int count = SZTimeline.objectCountOfClassInStore(
			SZURI.class,
			store
		);
		StringBuffer answer = new StringBuffer();
		if (count == 0 ) {
			answer.append("no");
		} else {
			answer.append(
				NumberFormat.getInstance().format(count)
			);
		}
		answer.append(" url");
		if (count > 1) {
			answer.append("s");
		}
		return answer.toString();	
	}
	
	/**
	 * Visible text is the agent name and version part of the header; the hover title holds the
	 * parenthesized platform details.
	 */
	protected SZComponent userAgent() {
		Map bindings = new HashMap();
		bindings.put("value", userAgentValue());
		bindings.put("title", userAgentDescription());
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	// the parenthesized platform details of the user agent, as a comma separated list
	protected String userAgentDescription() {
		// getValue returns null when the request has no User-Agent header, and the method then
		// returns null.
		GenericHeader request = (GenericHeader)context().request();
		String text = request.getValue("User-Agent");
		if (text != null) {
			int end = text.indexOf('(');
			// Processing happens only when a '(' exists after position 0. If there is none, or the
			// header starts with one, the whole header is returned trimmed. For example, "Foo/1.0
			// (X11; Linux_x86)" becomes "X11, Linux x86".
			if (end > 0) {
				text = text.substring(end).trim();
				text = SZString.removePrefix(text, "(");
				text = SZString.removeSuffix(text, ")");
				text = SZString.replaceStringWithString(text, ";", ",");
				text = SZString.replaceStringWithString(text, "_", " ");
				// Any nested parentheses left after the outer pair is stripped become commas as
				// well.
				text = SZString.replaceStringWithString(text, "(" , ",");
				text = SZString.replaceStringWithString(text, ")", ",");
			}
			text = text.trim();
		}
		return text;
	}
	
	// the user agent up to its parenthesized platform details
	protected String userAgentValue() {
		// Like userAgentDescription, this yields null when the header is absent.
		GenericHeader request = (GenericHeader)context().request();
		String text = request.getValue("User-Agent");
		if (text != null) {
			int end = text.indexOf('(');
			// The header is cut just before the first '(' when it appears after position 0, so
			// "Foo/1.0 (X11; Linux)" becomes "Foo/1.0". Otherwise the whole header is kept and
			// trimmed.
			if (end > 0) {
				text = text.substring(0, end);
			}
			text = text.trim();
		}
		return text;
	}
	
	protected SZComponent xpp() {
		Map bindings = new HashMap();
		bindings.put("value", "XML parser by ");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SpanString(context(), this, bindings);
	}
	
	/**
	 * Link half of the XML parser credit; the hover text carries the credit, like the other
	 * library links.
	 */
	protected SZComponent xppLink() {
		Map bindings = new HashMap();
		bindings.put("value", "XPP");
		bindings.put("altDescription", "Aleksander Slominski");
		bindings.put("href", "http://www.extreme.indiana.edu/xgws/xsoap/xpp/");
		bindings.put("isSmall", Boolean.TRUE);
		bindings.put("class", "Label");
		return new SZLink(context(), this, bindings);
	}
}
