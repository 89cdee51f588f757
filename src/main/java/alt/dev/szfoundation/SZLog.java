package alt.dev.szfoundation;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/** Log message facility. <br>
 * Each message is written with a timestamp, its level and the calling location.
 * A Throwable also gets printStackTrace () called on it when the verbosity is
 * trace or lower. Warnings and errors are also appended to log.txt in the
 * working directory. <br>
 * <dt>Verbosity:<br>
 * </dt>
 * <dd>Write to console: SZLog.setVerbosity (int) SZLog.Trace,
 * SZLog.Debug, SZLog.Info, SZLog.Warning, SZLog.Error are the levels.
 * </dd>
 */
public final class SZLog {
    /** A description of each of the logging levels. */
    /* Sync with indices of logging levels. */
    private static final String[] Descriptions = 
		{ 
			"Trace", 
			"Debug", 
			"Info", 
			"Warning", 
			"ERROR" 
		};

    /**
     * Fixed to System.out. setWriter does not change it, so outputStream() can differ from where
     * messages go.
     */
    private static final PrintStream _outputStream = System.out;
        
    /**
     * Auto-flush is off. println flushes after each write.
     */
    private static PrintWriter _writer = new PrintWriter( System.out, false ); 

    /**
     * Every level is written until setVerbosity is called.
     */
    private static int _verbosity = SZLog.All;

    /** Events at this level or above are also written to a local file. */
    private static final int FileVerbosity = SZLog.Warning;

    /** Write all events at this level or above. */
    public static final int All = -1;
    /** Write all events at this level or above. */
    public static final int Trace = 0;

    /** Writes events with this level or above. */
    public static final int Debug = 1;
    /** Writes events with this level or above. */
    public static final int Info = 2;
    /** Writes events with this level or above. */
    public static final int Warning = 3;
	/** Writes events with this level or above. */
    public static final int Error = 4;
    /** Write no events. */
    public static final int None = 100;

    // ----------------------------------------------
	/** Exceptions that are logged are recorded along with the stack element
	 * where they were logged.
	 */
    public static final class Entry {
        private static final int Size = 10;
        /**
         * Guarded by synchronizing on the list itself. Every access takes that lock.
         */
        private static final LinkedList _entries = new LinkedList();
        
        private Throwable _exception = null;
        private StackTraceElement _element = null;

        /** Clears the error and warning history. */
		public static final void clear() {
			synchronized( _entries ) {
				_entries.clear(); }}

		/**
		 * Returns the stack element where the exception was logged.
		 */
        public StackTraceElement element() {
            return _element; }

		/**
		 * The last ten recorded exceptions, or null if there are none.
		 */
		public static final Collection entries() {
			synchronized( _entries ) {
				// Returns a copy so callers can iterate without holding the lock.
				return _entries.isEmpty() ? null : new ArrayList( _entries ); }}

        public Throwable exception() {
            return _exception; }

		public static final boolean isEmpty() {
			synchronized( _entries ) {
				return _entries.isEmpty(); }}

		/**
		 * Class, method and line number where the exception was logged.
		 */
        public String location() {
            String result = "unknown";
            StackTraceElement element = this.element();
            if ( element != null ) {
                StringBuffer b = new StringBuffer();
                b.append( element.getClassName() );
                b.append( "." );
                b.append( element.getMethodName() );
                b.append( ": " );
                // StackTraceElement reports a negative line number when it is unavailable.
                b.append( element.getLineNumber() );
                result = b.toString(); }
            return result; }

		private Entry( Throwable e, StackTraceElement element ) {
			this.setException( e );
			this.setElement( element ); }

		private static final void record( Object obj, StackTraceElement element ) {
			// Non-Throwable messages are not recorded, so exception() of a stored Entry is never
			// null.
			if ( (obj instanceof Throwable) && (element != null) ) {
                Entry entry = new Entry( (Throwable)obj, element );
                synchronized( _entries ) {
                    _entries.add( entry );
                    // Keeps at most Size entries. Adding the eleventh drops the oldest.
                    if ( _entries.size() > Size ) {
                        _entries.removeFirst(); }}}}

        private void setElement( StackTraceElement element ) {
            _element = element; }

        private void setException( Throwable e ) {
            _exception = e; }

            /** The error information using a stack trace.  */
        public String trace() {
            StringWriter s = new StringWriter();
            PrintWriter writer = new PrintWriter( s );
            this.exception().printStackTrace( writer );
            return s.toString(); }}
            
    // --------------------------------------------------------------------------
    
    private SZLog() {
        super(); }

    // --------------------------------------------------------------------------
    
    // Appends the first caller outside SZLog and records a Throwable there.
    private static void appendContext( StringBuffer out, Object obj ) {
        // Frames are skipped only when their class name equals SZLog exactly. The first other
        // frame is used and the search stops there.
        Collection entries = SZRuntime.stackTrace( obj );
        if ( entries != null ) {
            String logClassName = SZLog.class.getName();
            Iterator i = entries.iterator();
            while ( i.hasNext() ) {
                StackTraceElement element = (StackTraceElement)i.next();
                String className = element.getClassName();
                if ( className != null 
						&& !logClassName.equals( className ) ) {
                    String methodName = element.getMethodName();
                    out.append( SZRuntime.unqualifiedClassName( className ));
                    if ( methodName != null ) {
                        out.append( '.' );
                        out.append( methodName ); }
                    out.append( ": " );
                    // Recording happens here, so a Throwable is kept only when a caller frame was
                    // found.
                    Entry.record( obj, element );
                    break; }}}}

    // --------------------------------------------------------------------------
    
    private static void appendDescription( StringBuffer out, int verbosity ) {
        int limit = SZLog.Descriptions.length;
        out.append( '(' );
        // Levels outside 0..4 are shown as "?". The Descriptions indices must match the level
        // constants.
        if ( (verbosity >= 0) && (verbosity < limit) ) {
            out.append( SZLog.Descriptions[ verbosity ]); }
        else {
            out.append( '?' ); }
        out.append( ") " ); }

    // --------------------------------------------------------------------------
    
    private static void appendInt( StringBuffer out, int value ) {
        // Pads to two digits: 7 becomes "07", and 12 stays "12".
        if ( value < 10 ) {
            out.append( '0' ); }
        out.append( value ); }

    // --------------------------------------------------------------------------
    
    private static void appendTimestamp( StringBuffer out ) {
       	// Written as month/day hour:minute:second with no year.
       	SZDate d = SZDate.today();
        int month = d.month();
        int day = d.day();
        int hour = d.hourOfDay();
        int minute = d.minute();
        int second = d.second();
        SZLog.appendInt( out, month );
        out.append( '/' );
        SZLog.appendInt( out, day );
        out.append( ' ' );
        SZLog.appendInt( out, hour );
        out.append( ':' );
        SZLog.appendInt( out, minute );
        out.append( ':' );
        SZLog.appendInt( out, second );
        out.append( ' ' ); }

    // --------------------------------------------------------------------------
    
    
    // --------------------------------------------------------------------------
    
    /** 
     * Log message of Debug level. <br>
     */
    public static void debug( Object obj ) {
        SZLog.println( obj, SZLog.Debug ); }
    
    // --------------------------------------------------------------------------
    
    /** 
     * Log message of an Error level. <br>
     */
    public static void error( Object obj ) {
        SZLog.println( obj, SZLog.Error ); }
    
    // --------------------------------------------------------------------------
    
    /** Log message of Information level. <br>
     */
    public static void info( Object obj ) {
        SZLog.println( obj, SZLog.Info ); }

    // --------------------------------------------------------------------------
    
    /** The OutputStream of the log, System.out. */
	public static OutputStream outputStream() {
		return _outputStream; }
	
    // --------------------------------------------------------------------------
    
    /** Workhorse of log message..
	 * 
	 * <p> Format <code>
	 *    timeStamp, ( level string ) message unless message is null
	 * </code>
	 */
    private static void println( Object obj, int verbosity ) {
        int actual = SZLog.verbosity();
        
        // A message is written when its level is at or above the current verbosity. None (100)
        // silences every level, and All (-1) admits every level.
        if ( actual <= verbosity ) {

            // Send the message to the console.
            PrintWriter writer = SZLog.writer();
            StringBuffer b = new StringBuffer();
            SZLog.appendTimestamp( b );
            SZLog.appendDescription( b, verbosity );
            SZLog.appendContext( b, obj );
            if ( obj != null) {
				b.append( obj ); }
            writer.println( b.toString() );
            writer.flush();
			
			/* Stack traces are only printed if the verbosity is trace or less. */
            if ( actual <= 0 ) {
				if ( obj instanceof Throwable ) {
					((Throwable)obj).printStackTrace( writer);
					writer.flush(); }}

            // Write events with verbosity warning or higher to a local log file.
            if ( verbosity >= SZLog.FileVerbosity ) {
                try {
                    File file = new File( 
						System.getProperty( "user.dir" ), 
						"log.txt" );
                    writer = new PrintWriter( new FileWriter( file.getPath(), true ));
                    writer.println( b.toString());
                    writer.flush();
                    writer.close(); }
                catch (Exception e) {
					// Do nothing.
				}}}}

	// --------------------------------------------------------------------------

	public static void setVerbosity( int verbosity ) {
		// Any int is accepted. Values above Error silence all levels.
		SZLog._verbosity = verbosity; }
    /**
     * Replaces the console destination only. The log.txt output is unaffected.
     */
    public static void setWriter( PrintWriter writer ) {
        if ( writer != null) {
            SZLog._writer = writer; }
        else {
            throw new IllegalArgumentException( 
				"SZLog.setWriter: null value." ); }}
    
    // --------------------------------------------------------------------------
    
    public static int verbosity() {
        return SZLog._verbosity; }
    
    // --------------------------------------------------------------------------
    
    /** Log message of Warning level. <br>
     */
    public static void warning( Object obj ) {
        SZLog.println( obj, SZLog.Warning ); }
    
    // --------------------------------------------------------------------------
    
    /** The writer writes to stdout by default, but can be reconfigured. */
    public static PrintWriter writer() {
        return SZLog._writer; }

    // ==========================================================================

    /** A PrintStream that discards everything written to it. */
    public static final class Null
        extends PrintStream {

        private OutputStream _stream;

        public Null( OutputStream stream ) {
            super( stream );
            _stream = stream; }

        public Null( OutputStream out, boolean autoFlush ) {
            super( out, autoFlush );
            _stream = out; }

        /**
         * Always false, because setError is a no-op.
         */
        public boolean checkError() {
            return false; }
        public void close() {
			// Do nothing.
		}
        
        public void flush() {
			// Do nothing.
		}
        
        public void print( char x ) {
			// Do nothing.
		}
        public void print( double x ) {
			// Do nothing.
		}
        public void print( float x ) {
			// Do nothing.
		}
        public void print( int x ) {
			// Do nothing.
		}
        public void print( long x ) {
			// Do nothing.
		}
        public void print( Object x ) {
			// Do nothing.
		}
        public void print( String x ) {
			// Do nothing.
		}
        public void print( boolean x ) {
			// Do nothing.
		}
        public void print( char[] x ) {
			// Do nothing.
		}
        
        public void println() {
			// Do nothing.
		}
        public void println( char x ) {
			// Do nothing.
		}
        public void println( double x ) {
			// Do nothing.
		}
        public void println( float x ) {
			// Do nothing.
		}
        public void println( int x ) {
			// Do nothing.
		}
        public void println( long x ) {
			// Do nothing.
		}
        public void println( Object x ) {
			// Do nothing.
		}
        public void println( String x ) {
			// Do nothing.
		}
        public void println( boolean x ) {
			// Do nothing.
		}
        public void println( char[] x ) {
			// Do nothing.
		}
        
        protected void setError() {
			// Do nothing.
		}
        
        public void write( int b ) {
			// Do nothing.
		}
        public void write( byte[] buf, int off, int len ) {
			// Do nothing.
		}}}
