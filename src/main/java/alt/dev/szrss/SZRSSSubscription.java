/*
 * Keeps a list of RSS feed subscriptions for each mail identity. Each identity gets one disabled
 * account whose service URL points to a per-identity Subscriptions.txt under the system directory,
 * and that account is created on first use. Importing a stream, either OPML or plain lines,
 * rewrites that file with one URI per line, and cancelling deletes it. Listing wraps each folder
 * returned by the account's message store as a subscription, which is named and ordered by folder
 * name and whose URI is the folder's full name. The static methods that create the account or
 * change the file are synchronized on the class.
 */
package alt.dev.szrss;

import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szfoundation.SZSystem;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZAddress;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZProvider;
import alt.dev.szmail.SZService;
import alt.dev.szobject.SZStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

public final class SZRSSSubscription implements Comparable
{
   /**
    * Set only through setFolder, which rejects null, so it is never null after construction.
    */
   private Folder _folder = null;

   private SZRSSSubscription(Folder folder)
   { setFolder(folder); }

   public static synchronized SZAccount accountForIdentity(SZIdentity identity)
   {
      // Reuses the first matching account; otherwise it builds address, service and account, saves
      // each one, links the account to the identity, then saves the identity and its store.
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.accountForIdentity: null identity.");
      SZAccount account = existingAccountForIdentity(identity);
      if (account == null) {
         SZStore store = identity.store();
         SZService service = SZService.serviceOfTypeWithURLInStore(SZService.typeWithName(SZRSSStore.provider().getProtocol()), urlForIdentity(identity), store);
         SZAddress address = SZAddress.addressWithAddressInStore(defaultAddress(), store);
         account = SZAccount.accountWithValuesInStore(new HashMap(), store);
         account.setAddress(address);
         account.setService(service);
         // New accounts start disabled.
         account.setIsEnabled(false);
         address.saveChanges();
         service.saveChanges();
         account.saveChanges();
         identity.addToAccounts(account);
         identity.saveChanges();
         identity.store().saveChanges();
      }
      return account;
   }

   public static synchronized void cancelSubscriptionsForIdentity(SZIdentity identity)
   {
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.cancelSubscriptionsForIdentity: null identity.");
      // File.delete returns false rather than throwing when there is no file, so cancelling
      // without subscriptions does nothing.
      fileForIdentity(identity).delete();
   }

   public int compareTo(Object object)
   {
      if (object == null) throw new IllegalArgumentException("SZRSSSubscription.compareTo: null object.");
      // Compares against the argument's toString, which for another subscription is its name, so
      // ordering is by folder name ignoring case.
      return name().compareToIgnoreCase(object.toString());
   }

   private static InternetAddress defaultAddress()
   {
      try {
         // On a parse failure this logs and returns null.
         return new InternetAddress("rss@local.net");
      }
      catch (Exception ex) {
         SZLog.error(ex);
      }
      return null;
   }

   private static SZAccount existingAccountForIdentity(SZIdentity identity)
   {
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.existingAccountForIdentity: null identity.");
      Collection accounts = identity.accounts();
      if (accounts != null) {
         String protocol = SZRSSStore.provider().getProtocol();
         Iterator i = accounts.iterator();
         while (i.hasNext()) {
            SZAccount account = (SZAccount)i.next();
            SZProvider service = account.service();
            // An account matches when its service type name equals the RSS provider protocol;
            // accounts lacking a service or type are skipped.
            if ((service != null) && (service.type() != null) && (service.type().name().equals(protocol))) return account;
         }
      }
      return null;
   }

   static File fileForIdentity(SZIdentity identity)
   {
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.fileForIdentity: null identity.");
      String string = SZString.removePrefix(urlForIdentity(identity), SZRSSStore.provider().getProtocol());
      string = SZString.removePrefix(string, "://local/");
      return new File(string);
   }

   private Folder folder()
   { return _folder; }

   public static synchronized int importNamedStreamWithIdentity(String name, InputStream stream, SZIdentity identity)
   {
      if (name == null) throw new IllegalArgumentException("SZRSSSubscription.importNamedStreamWithIdentity: null name.");
      if (stream == null) throw new IllegalArgumentException("SZRSSSubscription.importNamedStreamWithIdentity: null stream.");
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.importNamedStreamWithIdentity: null identity.");
      Collection uris;
      // The name alone picks the parser; anything SZOPML does not accept is read as plain text.
      if (SZOPML.canHandleName(name)) uris = SZOPML.importStream(stream);
      else uris = SZRSSSubscription.importStream(stream);
      // Null means nothing importable, so -1 is returned and the existing file is kept. Otherwise
      // the old file is replaced.
      if (uris != null) {
         fileForIdentity(identity).delete();
         File file = fileForIdentity(identity);
         try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            Iterator i = uris.iterator();
            while (i.hasNext()) {
               writer.write(i.next().toString());
               writer.newLine();
            }
            writer.flush();
            writer.close();
         }
         catch (Exception ex) {
            // Write failures are only logged; the URI count is still returned.
            SZLog.warning(ex);
         }
         return uris.size();
      }
      else return -1;
   }

   private static Collection importStream(InputStream stream)
   {
      if (stream == null) throw new IllegalArgumentException("SZRSSSubscription.importStream: null stream.");
      // The set drops repeated raw lines before parsing, so "a", "a", "b" leads to only two URI
      // attempts. Lines that fail to parse are logged at debug level and skipped.
      Collection lines = new HashSet();
      Collection values = new ArrayList();
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
         String line = null;
         while ((line = reader.readLine()) != null) {
            if (lines.add(line)) {
               try {
                  values.add(new URI(line));
               }
               catch (Exception ex) {
                  SZLog.debug(ex);
               }
            }
         }
         reader.close();
      }
      catch (Exception ex) {
         SZLog.warning(ex);
      }
      // An empty result becomes null so the caller reports -1.
      if (values.isEmpty()) values = null;
      return values;
   }

   public String name()
   { return folder().getName(); }

   private void setFolder(Folder folder)
   {
      if (folder == null) throw new IllegalArgumentException("SZRSSSubscription.setFolder: null value.");
      _folder = folder;
   }

   public static Collection subscriptionsForIdentity(SZIdentity identity)
   {
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.subscriptionsForIdentity: null identity.");
      // Creates the account as a side effect if the identity has none yet.
      SZAccount account = accountForIdentity(identity);
      if (account != null) {
         Store store = account.service().messageStore();
         if (store != null) {
            Folder[] folders = null;
            try {
               // A lookup failure is logged and yields null.
               folders = store.getSharedNamespaces();
            }
            catch (Exception ex) {
               SZLog.warning(ex);
            }
            if (folders != null) {
               Collection result = new ArrayList();
               for (int i = 0; i < folders.length; i++) {
                  result.add(new SZRSSSubscription(folders[i]));
               }
               // An empty folder array is reported as null, the same as a failure.
               if (result.isEmpty()) result = null;
               return result;
            }
         }
      }
      return null;
   }

   public String toString()
   { return name(); }

   public URI uri()
   {
      try {
         // The folder's full name is taken as the feed URI; an unparseable name is logged and
         // gives null.
         return new URI(folder().getFullName());
      }
      catch (Exception ex) {
         SZLog.warning(ex);
      }
      return null;
   }

   private static String urlForIdentity(SZIdentity identity)
   {
      if (identity == null) throw new IllegalArgumentException("SZRSSSubscription.urlForIdentity: null identity.");
      File root = SZSystem.systemDirectory();
      String name = identity.identifier();
      // The identifier's default-charset bytes are encoded with SZHexCoder to form the
      // per-identity directory name.
      name = SZHexCoder.encode(name.getBytes());
      name = new StringBuffer("RSS").append(File.separator).append(name).append(File.separator).toString();
      File dir = new File(root, name);
      File file = new File(dir, "Subscriptions.txt");
      String url = SZRSSStore.provider().getProtocol();
      // Platform separators become '/' so the path can follow "://local/" in URL form.
      name = file.toString().replace(File.separatorChar, '/');
      url = new StringBuffer(String.valueOf(url)).append("://local/").append(name).toString();
      // Creating the directory here means later writes to Subscriptions.txt have a parent
      // directory.
      if (!dir.exists()) dir.mkdirs();
      SZLog.debug(url);
      return url;
   }
}
