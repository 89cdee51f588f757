/*
 * Runs a daemon thread that calls fetchAll at start and then after each sleep until the system
 * should exit. fetchAll walks every identity's accounts and calls fetchAccount for each enabled
 * account with a service. fetchAccount opens the mail store's folders and saves every message. It
 * may flag the saved messages for deletion, and it always closes the folders and the store and
 * saves the account's status.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

// SZMailFetcher: fetches the mail of every enabled account of every identity, now and every 'interval' minutes.
public final class SZMailFetcher {

    /**
     * Minutes between fetches, read once from configuration; zero or less means the background
     * thread is never started.
     */
    private static final int Interval = SZConfiguration.get( SZMailFetcher.class ).get( "interval", 10 );

    /**
     * Set once under the class lock, so repeated setup calls start at most one fetch thread.
     */
    private static Thread _thread = null;

    private SZMailFetcher() {
        super();
    }

    public static synchronized void setupInGroup( ThreadGroup group ) {
        if( _thread == null && Interval > 0 ) {
            _thread = new Thread( group, new Runnable() {
                public void run() {
                    while( SZSystem.shouldExit() == false ) {
                        fetchAll();
                        // The product is a long, so large intervals do not overflow int
                        // milliseconds; an interrupt ends the thread.
                        try { Thread.sleep( Interval * 60000L ); } catch( InterruptedException e ) { return; }
                    }
                }
            }, SZMailFetcher.class.getName() );
            _thread.setDaemon( true );
            _thread.start();
        }
    }

    public static void fetchAll() {
        Collection identities = SZIdentity.identities();
        if( identities != null ) {
            for( Iterator i = identities.iterator(); i.hasNext(); ) {
                Collection accounts = ((SZIdentity)i.next()).accounts();
                if( accounts != null ) {
                    // Iterates over a copy of the account collection and fetches accounts one
                    // after another on the calling thread.
                    for( Iterator j = new ArrayList( accounts ).iterator(); j.hasNext(); ) {
                        SZAccount account = (SZAccount)j.next();
                        if( account.isEnabled() && account.service() != null ) {
                            fetchAccount( account );
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the number of messages saved, or -1 when connecting or opening fails. The account's
     * status text records either the count or the exception's class name.
     */
    public static int fetchAccount( SZAccount account ) {
        SZService service = account.service();
        int count = -1;
        Store store = null;
        List folders = new ArrayList();
        try {
            store = service.messageStore();
            store.connect();
            boolean shouldDelete = service.shouldDeleteMessages();
            // An "rss" service reads every shared namespace as a read-only folder and never
            // deletes, whatever the service's own setting.
            if( service.type().name().equals( "rss" )) {
                Folder[] namespaces = store.getSharedNamespaces();
                for( int i = 0; i < namespaces.length; i++ ) {
                    namespaces[i].open( Folder.READ_ONLY );
                    folders.add( namespaces[i] );
                }
                shouldDelete = false;
            } else {
                String file = service.urlName().getFile();
                // The folder comes from the file part of the service URL; a missing or empty one
                // means "INBOX".
                Folder folder = store.getFolder( ( file != null && file.length() > 0 ) ? file : "INBOX" );
                // The folder is opened writable only when messages are to be deleted.
                folder.open( shouldDelete ? Folder.READ_WRITE : Folder.READ_ONLY );
                folders.add( folder );
            }
            count = 0;
            for( Iterator i = folders.iterator(); i.hasNext(); ) {
                Message[] messages = ((Folder)i.next()).getMessages();
                for( int j = 0; j < messages.length; j++ ) {
                    // A message that fails to save is logged, is not counted, and is not flagged
                    // as deleted, so it stays in the folder.
                    try {
                        SZMail.saveMessage( (MimeMessage)messages[j], account );
                        count++;
                        if( shouldDelete ) {
                            messages[j].setFlag( Flags.Flag.DELETED, true );
                        }
                    } catch( Exception exception ) {
                        SZLog.warning( exception );
                    }
                }
            }
            account.setStatus( "Fetched " + count + " messages" );
        } catch( Exception exception ) {
            SZLog.warning( exception );
            account.setStatus( exception.getClass().getSimpleName() );
            count = -1;
        } finally {
            for( Iterator i = folders.iterator(); i.hasNext(); ) {
                Folder folder = (Folder)i.next();
                // Expunges on close only for folders opened READ_WRITE, which removes the messages
                // flagged as deleted above.
                try { if( folder.isOpen() ) folder.close( folder.getMode() == Folder.READ_WRITE ); } catch( Exception e ) { SZLog.warning( e ); }
            }
            try { if( store != null ) store.close(); } catch( Exception e ) { SZLog.warning( e ); }
            // The account is saved in every case, so the status set above is stored after both
            // success and failure.
            account.saveChanges();
        }
        return count;
    }
}
