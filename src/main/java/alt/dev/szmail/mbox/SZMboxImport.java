/*
 * Starts a daemon thread that imports every file under the account's mailbox directory, including
 * subdirectories, in sorted path order. Each file must be in mbox format. It is split into
 * messages at "From " lines that start the file or follow an empty line, and one '>' is removed
 * from quoted "From " lines. Each message is parsed with a JavaMail session and saved to the
 * account. A failing file or message is logged and skipped.
 */
package alt.dev.szmail.mbox;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

// SZMboxImport: archives the mbox files under Library/SZ/Mailboxes/<account address>/ for the account.
public final class SZMboxImport implements Runnable {

    private SZAccount _account = null;

    private SZMboxImport( SZAccount account ) {
        super();
        _account = account;
    }

    public static Thread importAccount( SZAccount account ) {
        // Checked on the caller's thread, so bad input throws before any thread starts.
        if( account == null || account.identity() == null || account.address() == null ) {
            throw new IllegalArgumentException( "SZMboxImport.importAccount: null value." );
        }
        // The thread is returned so that a caller can wait for the import to end.
        Thread thread = new Thread( SZSystem.group(), new SZMboxImport( account ), SZMboxImport.class.getName() );
        thread.setDaemon( true );
        thread.start();
        return thread;
    }

    static File directoryForAccount( SZAccount account ) {
        // The directory is the system directory's "Mailboxes" folder, then a folder named by the
        // account's address.
        return new File( new File( SZSystem.systemDirectory(), "Mailboxes" ), account.address().address() );
    }

    private static void listFiles( File directory, List files ) {
        // listFiles returns null for a missing or unreadable directory, which then adds no files.
        File[] entries = directory.listFiles();
        for( int i = 0; entries != null && i < entries.length; i++ ) {
            if( entries[i].isDirectory() ) {
                listFiles( entries[i], files );
            } else {
                files.add( entries[i] );
            }
        }
    }

    public void run() {
        File directory = directoryForAccount( _account );
        List files = new ArrayList();
        listFiles( directory, files );
        if( files.isEmpty() ) {
            SZLog.info( "No mail boxes in " + directory );
        }
        Collections.sort( files );
        // A session with empty properties, shared by all files and used only to parse messages.
        Session session = Session.getInstance( new Properties() );
        for( Iterator i = files.iterator(); i.hasNext(); ) {
            File file = (File)i.next();
            try {
                // Each file is read whole into memory; a file that fails is logged and the
                // remaining files are still imported.
                importBytes( Files.readAllBytes( file.toPath() ), session, file );
            } catch( Exception exception ) {
                SZLog.warning( exception );
            }
        }
    }

    private void importBytes( byte[] bytes, Session session, File file ) {
        // Because the file must begin with "From ", the first line is a separator, so message is
        // created before any body line is written.
        if( startsWith( bytes, 0, "From " ) == false ) {
            SZLog.info( "Not a mail box: " + file );
            return;
        }
        ByteArrayOutputStream message = null;
        int start = 0;
        while( start < bytes.length ) {
            int end = start;
            while( end < bytes.length && bytes[end] != '\n' ) end++;
            // A "From " line that neither starts the file nor follows an empty line is kept as
            // message text.
            boolean isSeparator = startsWith( bytes, start, "From " ) && ( start == 0 || isEmptyLine( bytes, start ));
            if( isSeparator ) {
                // Saves the previous message; save ignores the null passed at the first separator.
                save( message, session );
                message = new ByteArrayOutputStream();
            } else {
                int from = start;
                int quotes = 0;
                while( from + quotes < end && bytes[from + quotes] == '>' ) quotes++;
                if( quotes > 0 && startsWith( bytes, from + quotes, "From " )) from++;
                // Copies the line with its '\n'; the min keeps the copy inside the array when the
                // last line has no newline.
                message.write( bytes, from, Math.min( end + 1, bytes.length ) - from );
            }
            start = end + 1;
        }
        // The last message has no separator after it, so it is saved here.
        save( message, session );
    }

    // The line before the one at 'start' is empty; it belongs to the separator, so the message drops it.
    private static boolean isEmptyLine( byte[] bytes, int start ) {
        return start >= 1 && bytes[start - 1] == '\n' && ( start == 1 || bytes[start - 2] == '\n' || ( bytes[start - 2] == '\r' && start >= 3 && bytes[start - 3] == '\n' ));
    }

    private static boolean startsWith( byte[] bytes, int start, String prefix ) {
        // Compares each byte with the prefix character, so a match is possible only for ASCII
        // text; a prefix past the end gives false.
        if( start + prefix.length() > bytes.length ) return false;
        for( int i = 0; i < prefix.length(); i++ ) {
            if( bytes[start + i] != prefix.charAt( i )) return false;
        }
        return true;
    }

    private void save( ByteArrayOutputStream message, Session session ) {
        if( message != null ) {
            byte[] bytes = message.toByteArray();
            int length = bytes.length;
            // drop the empty line that came before the next separator
            if( length > 0 && bytes[length - 1] == '\n' ) length--;
            if( length > 0 && bytes[length - 1] == '\r' ) length--;
            try {
                // A message that fails to parse or save is logged, and the other messages of the
                // file are still imported.
                SZMail.saveMessage( new MimeMessage( session, new ByteArrayInputStream( bytes, 0, length )), _account );
            } catch( Exception exception ) {
                SZLog.warning( exception );
            }
        }
    }
}
