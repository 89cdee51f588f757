/*
 * Turns a MIME part into a collection of document objects by trying an ordered list of decoder
 * instances and letting the first one whose match test accepts the part produce the result. The
 * multipart decoder calls back into decode for each body part with a depth that grows by one per
 * level, and decoding returns null once the configured limit is passed. Nested messages and digest
 * entries become envelopes, reused by message ID when one already exists, and HTML parts add their
 * links to the envelope's URI list. A file-name exclusion list, read once from configuration and
 * always holding "winmail.dat", decides which attachments are kept.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZConfiguration;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

abstract class SZDocumentDecoder {
	
	/**
	 * Private, so only the nested decoders can extend the class; the static initializer creates
	 * one instance of each by reflection.
	 */
	private SZDocumentDecoder() {
		// Atencao: Ordem das classes eh importante
	}
  
  /**
   * Default match test: the part's MIME type must match contentType(). A decoder that returns null
   * from contentType() makes this throw instead of declining. The attachment and card decoders
   * replace this test with their own.
   */
  protected boolean canHandlePart(final Part part) throws MessagingException {
    if (part == null) {
      throw new IllegalArgumentException("SZDocumentDecoder.canHandlePart: null part.");
    }
    final String type = this.contentType();
    if (type != null) { 
      if (part.isMimeType(type)) { 
        return true;
      }
      return false;
    }
    throw new IllegalStateException("SZDocumentDecoder.canHandlePart: null contentType.");
  }
	private static final Class[] Classes = new Class[] {
			MultipartDigestDecoder.class,
			MultipartDecoder.class,
			MessageDecoder.class,
			CardDecoder.class,
			HTMLDecoder.class, AttachmentDecoder.class
	};
	/**
	 * Maximum nesting depth, read from configuration with a default of 10; a value of 0 turns the
	 * limit off.
	 */
	private static final int Depth = SZConfiguration.get(SZDocumentDecoder.class).get("depth", 10);
	protected abstract String contentType();
  /**
   * Counting starts from the envelope's own depth, so parts of a nested envelope keep counting
   * from where the parent left off. The envelope must also be an SZDocument, or the cast throws
   * ClassCastException.
   */
  static Collection decode(final Part part, final SZEnvelope envelope) throws MessagingException, IOException {
		return SZDocumentDecoder.decode(part, envelope, ((SZDocument) envelope).depth());
	}
  private static Collection decode(final Part part, final SZEnvelope envelope, final int inputDepth) throws MessagingException, IOException {
		// Example with a limit of 10: an envelope at depth 9 gives depth 10, which is allowed; one
		// at depth 10 gives 11 > 10, so null is returned.
		int depth = inputDepth + 1;
		// The depth check runs before the null checks, so an over-deep call with a null part
		// returns null instead of throwing.
		if (SZDocumentDecoder.Depth != 0) {
			if (depth > SZDocumentDecoder.Depth) {
				SZLog.debug(new StringBuffer("Document depth > ").append(SZDocumentDecoder.Depth).append(". Giving up.").toString());
				return null;
			}
		}
		if (part != null) {
			if (envelope != null) {
				SZDocumentDecoder[] decoders = SZDocumentDecoder.decoders();
				int decoderI = 0;
				int nDecoders = decoders.length;
				for (SZDocumentDecoder decoder; decoderI < nDecoders; decoderI++) {
					decoder = decoders[decoderI];
					// The first decoder that matches ends the search even when its result is null.
					// For example, an unnamed HTML part returns null from HTMLDecoder and is never
					// offered to AttachmentDecoder.
					if (decoder.canHandlePart(part)) {
						return decoder.decodePart(part, envelope, depth);
					}
				}
				// No decoder matched, for example a part with no file name and a type that no
				// decoder claims.
				return null;
			}
			throw new IllegalArgumentException("SZDocumentDecoder.decode: null envelope.");
		}
		throw new IllegalArgumentException("SZDocumentDecoder.decode: null part.");
	}
  protected abstract Collection decodePart(Part part, SZEnvelope envelope, int depth) throws MessagingException, IOException;
  private static SZDocumentDecoder[] decoders() {
    return SZDocumentDecoder._decoders;
  }
	private static SZDocumentDecoder[] _decoders = null;
	static {
		int decoderI = 0;
		Class[] classes = SZDocumentDecoder.Classes;
		int nDecoders = classes.length;
		SZDocumentDecoder._decoders = new SZDocumentDecoder[nDecoders];
		for (Class cls : classes) {
			try {
				SZDocumentDecoder._decoders[decoderI++] = (SZDocumentDecoder) cls.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(new StringBuffer("SZDocumentDecoder.decoders: ").append(e).toString());
			}
		}
		// Calling this forces Filter's static initializer to run now. The exclusion list is then
		// loaded and logged when the decoders are set up, not at the first attachment.
		SZDocumentDecoder.Filter.filter();
	}
  private final static class AttachmentDecoder extends SZDocumentDecoder {
		/**
		 * Not used for matching, because canHandlePart is overridden to look at the file name.
		 */
		private static final String ContentType = "*/*";
    protected AttachmentDecoder() {
      super();
    }
    /**
     * Any part whose file name passes the filter is accepted, whatever its MIME type. A part
     * without a file name is never handled here. A rejected name is logged at debug level and the
     * part is declined.
     */
    protected boolean canHandlePart(Part part) throws MessagingException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.canHandlePart: null part.");
      }
      final String filename = part.getFileName();
			if (filename != null) {
				if (SZDocumentDecoder.Filter.filter().accept(null, filename)) {
				  return true;
				}
				SZLog.debug(new StringBuffer("Ignoring '").append(filename).append("'.").toString());
			}
			return false;
    }
    protected String contentType() {
      return AttachmentDecoder.ContentType;
    }
    protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null part.");
      }
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null envelope.");
      }
      // Wraps the whole part as a single document whose parent is the envelope, stored in the
      // envelope's store; the cast requires a MimePart.
      final SZDocument document = SZDocument.documentWithPartAndParentInStore(SZPart.partWithPart((MimePart) part), envelope, envelope.store());
      final Collection collection = new ArrayList();
      collection.add(document);
      return collection;
    }
  }
  private final static class CardDecoder extends SZDocumentDecoder {
		/**
		 * Only the nominal type; canHandlePart below also accepts "text/x-vcard" and
		 * "text/directory".
		 */
		private static final String ContentType = "text/vcard";
    protected CardDecoder() {
      super();
    }
    protected boolean canHandlePart(Part part) throws MessagingException {
			if (part == null) {
				throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.canHandlePart: null part.");
      }
			if (part.isMimeType("text/x-vcard") || (part.isMimeType("text/vcard")) || (part.isMimeType("text/directory"))) {
				return true;
			} else {
				return false;
			}
    }
		protected String contentType() {
			return CardDecoder.ContentType;
		}
		protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.decodePart: null part.");
      }
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.CardDecoder.decodePart: null envelope.");
      }
      final SZCard card = SZCard.cardWithPartAndParentInStore(SZPart.partWithPart((MimePart) part), envelope, envelope.store());
      final Collection collection = new ArrayList();
      collection.add(card);
      return collection;
    }
	}
  /**
   * Rejects file names that match one of the configured exclusions.
   */
  private final static class Filter implements FilenameFilter {
		private static final FilenameFilter _filter = new SZDocumentDecoder.Filter();
		private static final Collection _values;
		private static final FilenameFilter filter() {
			return _filter;
		}
		private static final Collection values() {
			return _values;
		}
		/**
		 * The directory argument is ignored. Null or blank names are rejected. An empty exclusion
		 * list accepts everything. Otherwise the trimmed, lower-cased name is rejected if it
		 * equals an entry or matches it through SZString.expressionMatchesPattern. Example: "
		 * WinMail.DAT " becomes "winmail.dat", equals the built-in entry, and is rejected.
		 */
		public boolean accept(final File directory, final String name) {
			if (name != null) {
				if (name.trim().length() > 0) {
					Collection values = SZDocumentDecoder.Filter.values();
					if (values == null) {
						return true;
					} else {
						if (values.isEmpty()) {
							return true;
						} else {
							String lower = name.trim().toLowerCase();
							for (Object object : values) {
								String filter = (String) object;
								if (lower.equalsIgnoreCase(filter)) {
									return false;
								} else {
									if (SZString.expressionMatchesPattern(lower, filter)) {
										return false;
									}
								}
							}
							return true;
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		static {
			// Keys are sorted, so configured exclusions are added in key order after the built-in
			// "winmail.dat". Values are lower-cased to fit the lower-cased names tested in accept.
			// The keys must come back as a List, or the cast fails.
			SZConfiguration configuration = SZConfiguration.get(Filter.class);
			List values = (List) configuration.keys();
			_values = new ArrayList();
			SZDocumentDecoder.Filter._values.add("winmail.dat");
			if (values != null) {
			  Collections.sort(values);
			  for (Object object : values) {
			    final String value = (String) configuration.get(object, (String) null);
			    if (value != null) {
			      SZDocumentDecoder.Filter._values.add(value.toLowerCase());
			    }
			  }
			}
			SZLog.info(SZDocumentDecoder.Filter._values);
		}
	}
  private final static class HTMLDecoder extends SZDocumentDecoder {
		private static final String ContentType = "text/html";
    protected HTMLDecoder() {
      super();
    }
		protected String contentType() {
			return HTMLDecoder.ContentType;
		}
		/**
		 * The file name is read first and the content stream is then parsed for links. Each link
		 * becomes an SZURI tied to the envelope's store and creation date. These are merged with
		 * the envelope's existing URIs before the document decision below.
		 */
		protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null part.");
      }
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.AttachmentDecoder.decodePart: null envelope.");
      }
			final String filename = part.getFileName();
			final Collection uris = SZHTMLParser.defaultParser().urisWithInputStream(part.getInputStream());
			if (uris != null) {
				final SZStore store = envelope.store(); 
        final SZDate creationDate = envelope.creationDate();
        final Collection urisInCollection = new HashSet();
        for (Object object : uris) {
          URI uri = (URI) object;
          urisInCollection.add(SZURI.uriWithURI(uri, store, creationDate));
        }
        if (!urisInCollection.isEmpty()) {
          Collection collection = envelope.uris();
          if (collection == null) {
            collection = new ArrayList();
          } 
          collection.addAll(urisInCollection);
          // The assignment inside the log call replaces the merged list with a HashSet, which
          // drops duplicates and loses order. The set is then copied into a new list for the
          // envelope.
          SZLog.debug(collection = new HashSet(collection));
          envelope.setUris(new ArrayList(collection));
        }
      }
			// Only HTML parts with a file name become documents.
			if (filename != null) {
				final SZDocument document = SZDocument.documentWithPartAndParentInStore(SZPart.partWithPart((MimePart) part), envelope, envelope.store());
				final Collection collection = new ArrayList();
				collection.add(document);
				return collection;
			} else {
				// An unnamed HTML part still contributes its links but yields no document.
				return null;
			}
    }
	}
  private final static class MessageDecoder extends SZDocumentDecoder {
		private static final String ContentType = "message/rfc822";
    protected MessageDecoder() {
      super();
    }
		protected String contentType() {
			return MessageDecoder.ContentType;
		}
    protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
			if (part == null) {
				throw new IllegalArgumentException("SZDocumentDecoder.MessageDecoder.decodePart: null part.");
			}
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.MessageDecoder.decodePart: null envelope.");
      }
      // Content must be a MimeMessage; any other non-null type is reported as an illegal state.
      final Object content = part.getContent();
      if (content == null) {
        throw new IllegalStateException("SZDocumentDecoder.MessageDecoder.decodePart: null content.");
      }
			if (content instanceof MimeMessage) {
        final MimeMessage message = (MimeMessage) content;
        // A message rejected by the mail filter yields null rather than an error.
        if (SZMail.mailFilter().accept(message)) {
          final String messageID = SZMail.messageIDForMessage(message);
          final SZStore store = envelope.store();
			    // Reusing an existing envelope with the same message ID avoids creating a
			    // duplicate when the message was already stored.
			    SZDocument document = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
			    if (document == null) {
						// The new mail goes into the parent mail's store and carries the parent
						// envelope's account ID. The envelope itself is created in the envelope
						// store with the current envelope passed along.
						SZMail mail = SZMail.mailWithMessageInStore(message, envelope.mail().store());
						mail.setAccountID(envelope.account().id());
						document = SZEnvelope.envelopeWithMailInStore(mail, store, envelope);
			    }
					if (document != null) {
						final Collection collection = new ArrayList();
						// The parent link is set on both reused and newly created envelopes.
						document.setParentDocument(envelope);
						collection.add(document);
						return collection;
					}
        }
        return null;
      } else {
        throw new IllegalStateException(new StringBuffer("SZDocumentDecoder.MessageDecoder.decodePart: ").append(content.getClass().getName()).append(" not instance of ").append(MimeMessage.class.getName()).append(".").toString());
      }
    }
	}
  private final static class MultipartDecoder extends SZDocumentDecoder {
		private static final String ContentType = "multipart/*";
    protected MultipartDecoder() {
      super();
    }
		protected String contentType() {
			return MultipartDecoder.ContentType;
		}
		/**
		 * Every body part is decoded through decode, so each child is one level deeper and is
		 * matched against the full decoder list.
		 */
		protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.MultipartDecoder.decodePart: null part.");
      }
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.MultipartDecoder.decodePart: null envelope.");
      }
      final Object content = part.getContent();
      if (content == null) {
        throw new IllegalStateException("SZDocumentDecoder.MultipartDecoder.decodePart: null content.");
      }
			if (content instanceof Multipart) {
        final Multipart multipart = (Multipart) content;
        Collection collection = new ArrayList();
				final int nBodyParts = multipart.getCount();
				for (int bodyPartI = 0; bodyPartI < nBodyParts; bodyPartI++) {
          final BodyPart bodyPart = multipart.getBodyPart(bodyPartI);
					try {
						final Collection result = SZDocumentDecoder.decode(bodyPart, envelope, depth);
						if (result != null) {
              collection.addAll(result);
            }
					} catch (Exception exception) {
						// A failure in one body part is logged at debug level and skipped, so the
						// other parts are still decoded.
						SZLog.debug(exception);
					}
				}
        // An empty result becomes null, matching the "nothing decoded" value that the other
        // decoders return.
        if (collection.isEmpty()) {
          collection = null;
        }
        return collection;
      } else {
        throw new IllegalStateException(new StringBuffer("SZDocumentDecoder.MultipartDecoder.decodePart: ").append(content.getClass().getName()).append(" not instance of ").append(Multipart.class.getName()).append(".").toString());
      }
    }
	}
  
  private final static class MultipartDigestDecoder extends SZDocumentDecoder {
    private static final String ContentType = "multipart/digest";
    protected MultipartDigestDecoder() {
      super();
    }
    protected String contentType() {
      return MultipartDigestDecoder.ContentType;
    }
    /**
     * Each body part is parsed directly as a complete MimeMessage from its raw stream, without
     * going back through decode, so entries are not matched against other decoders. Each accepted
     * entry goes through the same lookup-or-create steps as MessageDecoder.
     */
    protected Collection decodePart(final Part part, final SZEnvelope envelope, final int depth) throws MessagingException, IOException {
      if (part == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null part.");
      }
      if (envelope == null) {
        throw new IllegalArgumentException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null envelope.");
      }
      final Object content = part.getContent();
      if (content == null) {
        throw new IllegalStateException("SZDocumentDecoder.MultipartDigestDecoder.decodePart: null content.");
      }
      if (content instanceof Multipart) {
        final Multipart multipart = (Multipart) content;
        Collection collection = new ArrayList();
        final int nBodyParts = multipart.getCount();
        for (int bodyPartI = 0; bodyPartI < nBodyParts; bodyPartI++) {
          final BodyPart bodyPart = multipart.getBodyPart(bodyPartI);
          try {
            final MimeMessage message = new MimeMessage(null, bodyPart.getInputStream());
            if (SZMail.mailFilter().accept(message)) {
              final String messageID = SZMail.messageIDForMessage(message);
              final SZStore store = (SZStore) envelope.store();
              SZDocument document = SZEnvelope.envelopeWithMessageIDInStore(messageID, store);
              if (document == null) {
                SZMail mail = SZMail.mailWithMessageInStore(message, envelope.mail().store());
                mail.setAccountID(envelope.account().id());
                document = SZEnvelope.envelopeWithMailInStore(mail, store, envelope);
              }
              if (document != null) {
                document.setParentDocument(envelope);
                collection.add(document);
              }
            }
          } catch (Exception exception) {
            // A failure while parsing or storing one entry is logged and skipped; the remaining
            // entries are still processed.
            SZLog.debug(exception);
          }
        }
        if (collection.isEmpty()) {
          collection = null;
        }
        return collection;
      } else {
        throw new IllegalStateException(new StringBuffer("SZDocumentDecoder.MultipartDigestDecoder.decodePart: ").append(content.getClass().getName()).append(" not instance of ").append(Multipart.class.getName()).append(".").toString());
      }
    }
  }
	
}
