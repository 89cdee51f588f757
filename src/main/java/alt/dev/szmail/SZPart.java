/*
 * Wraps one JavaMail MimePart and exposes its content, headers and a CRC32 checksum. Failures are
 * logged and swallowed, so the accessors return null, or 0 for the checksum, instead of throwing.
 * Instances come from partWithPart, which sets the wrapped part once; alternatives() wraps each
 * branch of a multipart/alternative, or otherwise the part itself. digestPart reduces a part's
 * headers to an MD5 value kept by a stored SZDocument. The nested Manager uses that digest, or
 * else the content type header, file name and size, to find the document's part again inside its
 * parent envelope's message, descending into nested multiparts.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

public final class SZPart {
  private final static String MultipartAlternative = "multipart/alternative";
  
  private SZPart() {
  }

  /**
   * Returns one wrapper per MimePart branch of a multipart/alternative. A non-alternative part,
   * non-Multipart content, or an alternative with no MimePart branches yields a one-element list
   * holding the part itself. Any exception, including a part that is not a MimePart, is logged and
   * gives null.
   */
  static Collection alternatives(Part part) {
    try {
      if(part.isMimeType(MultipartAlternative)) {
        Object content;
        if((content = part.getContent()) != null) {
          if(content instanceof Multipart) {
            Multipart multi;
            multi = (Multipart)content;
            int count = multi.getCount();
            Collection alternatives;
            alternatives = new ArrayList(count);
            for(int index = 0; index < count; index++) {
              BodyPart body;
              body = multi.getBodyPart(index);
              if(body instanceof MimePart) {
                SZPart sunart;
                sunart = partWithPart((MimePart)body);
                alternatives.add(sunart);
              }
            }
            if(!alternatives.isEmpty()) {
              return alternatives;
            }
          }
        }
      }
      Collection ret;
      ret = new ArrayList();
      ret.add(partWithPart((MimePart)part));
      return ret;
    } catch (Exception ex) {
      SZLog.warning(ex);
    }
    return null;
  }
  
  /**
   * Computes a CRC32 over the decoded body, read byte by byte through a buffer. On any failure it
   * returns 0, which a caller cannot tell apart from a real zero checksum.
   */
  long checksum() {
    try {
      Checksum checksum;
      checksum = new CRC32();
      Part part;
      part = part();
      InputStream stream;
      stream = new BufferedInputStream(part.getInputStream());
      int byt;
      while((byt = stream.read()) != -1) {
        checksum.update(byt);
      }
      stream.close();
      return checksum.getValue();
    } catch (Exception ex) {
      SZLog.warning(ex);
    }
    return 0;
  }
   
  public Object content() {
    try {
      return part().getContent();
    } catch (Exception ex) {
      SZLog.warning(ex);
    }
    return null;
  }
   
  /**
   * A String content is returned directly; any other content is re-read from the decoded input
   * stream using the platform default charset. A null stream or a read error is logged and gives
   * null.
   */
  public String contentAsString() {
    try {
      Object content;
      content = content();
      if(content instanceof String) {
        return (String)content;
      }
      InputStream stream;
      stream = inputStream();
      InputStreamReader reader;
      reader = new InputStreamReader(stream);
      StringWriter writer;
      writer = new StringWriter();
      int chr;
      while((chr = reader.read()) != -1) {
        writer.write(chr);
      }
      stream.close();
      return writer.toString();
    } catch (Exception ex) {
      SZLog.warning(ex);
    }
    return null;
  }
   
  public String contentType() {
    Part part;
    part = part();
    String contentType;
    contentType = null;
    try {
      // A failure is logged only at debug level and yields null.
      contentType = part.getContentType();
    } catch (Exception ex) {
      SZLog.debug(ex);
    }
    return contentType;
  }
   
  String contentTypeHeader() {
    MimePart part;
    part = part();
    String contentTypeHeader;
    contentTypeHeader = null;
    try {
      // With ";" as the delimiter, several Content-Type headers are joined into one string, and
      // the result is null when there are none. Manager compares this raw header value, not the
      // parsed type, with the stored document's.
      contentTypeHeader = part.getHeader("Content-Type", ";");
    } catch(Exception ex) {
      SZLog.debug(ex);
    }
    return contentTypeHeader;
  }

  String description() {
    Part part;
    part = part();
    String description;
    description = null;
    try {
      description = part.getDescription();
      if(description != null) {
        try {
          // Decodes RFC 2047 encoded words; if decoding fails, the raw description is kept.
          description = MimeUtility.decodeText(description);
        } catch (Exception ex) {
          SZLog.debug(ex);
        }
      }
    } catch (Exception ex) {
      SZLog.debug(ex);
    }
    return description;
  }
  
  /* MD5 over all non-empty "name: value" headers; null when there are none. */
  static byte[] digestPart(Part part) {
    if(part != null) {
      try {
        MessageDigest digest;
        digest = MessageDigest.getInstance("MD5");
        byte[] seperator;
        // Names, the ": " separator and values are encoded with the platform default charset, and
        // headers follow one another with nothing between them. The digest therefore depends on
        // header order and charset, and headers with an empty name or value add nothing.
        seperator = ": ".getBytes();
        boolean hasHeaders;
        hasHeaders = false;
        Enumeration headers;
        headers = part.getAllHeaders();
        while (headers.hasMoreElements()) {
          Header header;
          header = (Header)headers.nextElement();
          String name, value;
          name = header.getName();
          value = header.getValue();
          if(name != null && name.length() > 0 && value != null && value.length() > 0) {
            digest.update(name.getBytes());
            digest.update(seperator);
            digest.update(value.getBytes());
            hasHeaders = true;
          }
        }
        // hasHeaders stops a part with no usable headers from getting the digest of empty input.
        if(hasHeaders) {
          return digest.digest();
        }
      } catch (Exception ex) {
        SZLog.warning(ex);
      }
      return null;
    }
    throw new IllegalArgumentException("SZPart.digestPart: null part.");
  }
  
  String disposition() {
    Part part;
    part = part();
    String disposition;
    disposition = null;
    try {
      disposition = part.getDisposition();
    } catch (Exception ex) {
      SZLog.debug(ex);
    }
    return disposition;
  }
  
  String fileName() {
    Part part;
    part = part();
    String fileName;
    fileName = null;
    try {
      fileName = part.getFileName();
      if(fileName != null) {
        try {
          // Same decoding as description(): if decoding fails, the undecoded file name is
          // returned.
          fileName = MimeUtility.decodeText(fileName);
        } catch (Exception ex) {
          SZLog.debug(ex);
        }
      }
    } catch (Exception ex) {
      SZLog.debug(ex);
    }
    return fileName;
  }

  byte[] headerDigest() {
    try {
      // digestPart's IllegalArgumentException for a null wrapped part is caught here as well, so
      // the caller simply gets null.
      return digestPart(part());
    } catch(Exception ex) {
      SZLog.warning(ex);
    }
    return null;
  }

  public InputStream inputStream() {
    try {
      // JavaMail returns the body already decoded from its transfer encoding.
      return part().getInputStream();
    } catch (Exception ex) {
      SZLog.warning(ex);
    }
    return null;
  }
  
  /**
   * Set only through setPart from partWithPart, which rejects null, so every instance it builds
   * holds a non-null part.
   */
  private transient MimePart _part = null;
  public MimePart part() {
    return _part;
  }
  
  static SZPart partWithPart(MimePart part) {
    if(part != null) {
      SZPart sunart;
      sunart = new SZPart();
      sunart.setPart(part);
      return sunart;
    }
    throw new IllegalArgumentException("SZPart.partWithPart: null part.");
  }
  
  static SZPart retrievePartForDocument(SZDocument document)
    throws MessagingException, IOException {
    return Manager.defaultManager().retrievePartForDocument(document);
  }

  private void setPart(MimePart part) {
    _part = part;
  }
  
  Number size() {
    Part part;
    part = part();
    Integer size;
    size = null;
    try {
      // JavaMail reports -1 when the size cannot be determined, and that value is passed through
      // unchanged; only exceptions give null.
      size = new Integer(part.getSize());
      } catch (Exception ex) {
      SZLog.debug(ex);
    }
    return size;
  }
  
  public String toString() {
    return contentType();
  }

  public ContentType type() {
    String contentType;
    if((contentType = contentType()) != null) {
      try {
        // A malformed content type string is logged and gives null.
        return new ContentType(contentType);
      } catch (Exception ex) {
        SZLog.warning(ex);
      }
    }
    return null;
  }
  
  private static final class Manager {
    /**
     * A single stateless instance serves the static retrievePartForDocument.
     */
    private final static Manager DefaultManager = new Manager();
    private static Manager defaultManager() {
      return DefaultManager;
    }
    
    /* Matches by header digest, or without one by content type header, file name and size; searches nested multiparts. */
    static MimePart partWithDocumentInMultipart(SZDocument document,
                                                Multipart multi)
      throws MessagingException, IOException {
      if(document != null) {
        if(multi != null) {
          byte[] headerDigest;
          headerDigest = document.headerDigest();
          String contentType;
          contentType = document.contentTypeHeader();
          String fileName;
          fileName = document.fileName();
          Number size;
          size = document.size();
          int count = multi.getCount();
          for(int index = 0; index < count; index++) {
            MimePart part;
            part =  (MimePart)multi.getBodyPart(index);
            byte[] partHeaderDigest;
            partHeaderDigest = digestPart(part);
            // When the document holds a digest, only a digest match counts and the field
            // comparison below is never tried. Each part is checked before its nested parts, so
            // the search is depth-first in body order.
            if(headerDigest != null && Arrays.equals(headerDigest, partHeaderDigest)) {
              return part;
            }
            if(headerDigest == null) {
              String partContentTypeHeader;
              partContentTypeHeader = part.getHeader("Content-Type", ";");
              // All three stored values must be non-null and equal to the part's own: the content
              // type header, the file name, and the size.
              if(contentType != null && contentType.equals(partContentTypeHeader)) {
                String partFileName;
                partFileName =  part.getFileName();
                if(fileName != null && fileName.equals(partFileName)) {
                  int partSize;
                  partSize = part.getSize();
                  if(size != null && size.intValue() == partSize) {
                    return part;
                  }
                }
              }
            }
            if(part.isMimeType("multipart/*")) {
              Object subContent;
              subContent = part.getContent();
              Object subPart;
              subPart = partWithDocumentInMultipart(document,
                                                    (Multipart)subContent);
              if(subPart != null && subPart instanceof MimePart) {
                return (MimePart)subPart;
              }
            }
          }
          return null;
        }
        throw new IllegalArgumentException("SZPart.Manager.partWithDocumentInMultipart: null multi part.");
      }
      throw new IllegalArgumentException("SZPart.Manager.partWithDocumentInMultipart: null document.");
    } 
  

    private SZPart retrievePartForDocument(SZDocument document)
      throws MessagingException, IOException {
      if(document != null) {
        SZDocument parent;
        // The part is looked up in the parent envelope's message; a document with no parent gives
        // null.
        parent = document.parentDocument();
        if(parent != null) {
          if(parent instanceof SZEnvelope) {
            MimeMessage message;
            message = ((SZEnvelope)parent).mail().message();
            Object content;
            content = message.getContent();
            if(content != null) {
              if(content instanceof Multipart) {
                MimePart part;
                part = partWithDocumentInMultipart(document,
                                                   (Multipart)content);
                if(part != null) {
                  return partWithPart(part);
                }
              } else {
                // A message whose content is not a Multipart is itself the document's part.
                return partWithPart(message);
              }
              // Multipart content with no matching part gives null.
              return null;
            }
          }
          // Reached when the parent is not an SZEnvelope, and also when the envelope's message
          // content is null.
          throw new IllegalStateException("SZPart.Manager.retrievePartForDocument: '"+
                                          parent.getClass().getName()+
                                          "' not instance of '"+
                                          SZEnvelope.class+
                                          "'.");
        }
        return null;
      }
      throw new IllegalArgumentException("SZPart.Manager.retrievePartForDocument: null document.");
    }
  }
}
