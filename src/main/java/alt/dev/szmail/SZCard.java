/*
 * Stores card documents found in message parts and links them to known addresses.
 * cardWithPartAndParentInStore creates a card under its parent document and fills it from the
 * part. Later, associateCardsInEnvelope walks an envelope's documents and, for each card, decodes
 * the card's part, collects mailto URIs from the text and sets this card on each matching
 * SZAddress already in the store. No new addresses are created, and association failures are
 * logged rather than thrown.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZQualifier;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZStore;

import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;

// SZCard
public final class SZCard extends SZDocument {

    private static final String[] Keys = {
        "contentType", "fileName", "parentDocument", "sentDate"
    };


    /**
     * Only a null envelope throws. An envelope with no documents or no cards just returns.
     */
    static void associateCardsInEnvelope( SZEnvelope envelope ) {
        if( envelope != null ) {
            // find and associate all cards
            Collection documents = envelope.documents();
            if( documents != null ) {
                // The filter compares exact classes, so only documents whose class is SZCard
                // itself are picked.
                SZQualifier qualifier =
                    new SZQualifier.KeyValue( "getClass", "equal", SZCard.class );
                Collection cards =
                    SZQualifier.filteredCollectionWithQualifier( documents, qualifier );
                if( cards != null ) {
                    Iterator iterator = cards.iterator();
                    while( iterator.hasNext() ) {
                        SZCard card = (SZCard)iterator.next();
                        card.createAssociations();
                    }
                    return;
                }
            }
            return;
        }
        throw new IllegalArgumentException( "SZCard.associateCardsInEnvelope: null envelope." );
    }

    static SZCard cardWithPartAndParentInStore(
        SZPart part, SZDocument parentDocument, SZStore store ) {
        if( part != null ) {
            // The card takes its parent document's creation date. With no parent, the date stays
            // null.
            SZDate date = null;
            if( parentDocument != null ) {
                date = parentDocument.creationDate();
            }
            if( store != null ) {
                SZCard card = (SZCard)createInstanceOfClassInStore( SZCard.class, store, date );
                // The parent is set before initWithPart, so it is already stored while the card is
                // filled from the part.
                card.setParentDocument( parentDocument );
                card.initWithPart( part );
                card.saveChanges();
                SZLog.debug( "saveChanges: " + card );
                return card;
            }
            throw new IllegalArgumentException( "SZCard.cardWithPartAndParentInStore: null store." );
        }
        throw new IllegalArgumentException( "SZCard.cardWithPartAndParentInStore: null part." );
    }


    private void createAssociations() {
        try {
            SZPart part = SZPart.retrievePartForDocument( this );
            if( part != null ) {
                SZTextDecoder decoder = SZTextDecoder.streamDecoder();
                String decoded = decoder.decodePart( part.part(), 0 );
                if( decoded != null ) {
                    SZStore store = store();
                    SZDate creationDate = creationDate();
                    String formatted = SZString.replaceStringWithString( decoded, ";", "; " );
                    formatted = SZString.replaceStringWithString( formatted, ":", ": " );
                    Collection uris = SZURI.urisInText( formatted, store, creationDate );
                    if( uris != null ) {
                        // Only URIs with the mailto scheme are kept, and each is converted back to
                        // a string for parsing as an InternetAddress.
                        SZQualifier qualifier =
                            new SZQualifier.KeyValue( "uri.scheme", "equal", "mailto" );
                        Collection mailtoUris =
                            SZQualifier.filteredCollectionWithQualifier( uris, qualifier );
                        if( mailtoUris != null ) {
                            Iterator iterator = mailtoUris.iterator();
                            while( iterator.hasNext() ) {
                                SZURI uri = (SZURI)iterator.next();
                                String string = SZURI.stringForUri( uri.uri() );
                                // The try around each address means one unparsable string logs a
                                // warning and the loop goes on with the rest.
                                try {
                                    InternetAddress address = new InternetAddress( string );
                                    SZAddress szAddress =
                                        SZAddress.existingAddressWithAddressInStore( address, store );
                                    if( szAddress != null ) {
                                        szAddress.setCard( this );
                                        // Each matched address is saved right away, so links made
                                        // before a later failure are kept.
                                        szAddress.saveChanges();
                                    }
                                } catch( Exception e ) {
                                    SZLog.warning( e );
                                    SZLog.warning( string );
                                }
                            }
                            return;
                        }
                    }
                }
            }
        } catch( Exception e ) {
            SZLog.warning( e );
        }
    }

}
// eof
