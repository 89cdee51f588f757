/*
 * Keeps one mail store per name and maps it to a folder tree on disk under the system directory.
 * Under that root the query methods read year, month and day folders back as dates. storeWithName
 * creates the stores the class hands out and registers each one in the shared static map.
 * readResolve sends deserialized copies back through that map, so each name stays one object in
 * memory. directory() builds the folder lazily and is where clean, iterator, years, monthsWithYear
 * and daysWithMonth all start.
 */
package alt.dev.szmail;

import alt.dev.szfoundation.SZClassLoader;
import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFile;
import alt.dev.szfoundation.SZHexCoder;
import alt.dev.szfoundation.SZNumber;
import alt.dev.szfoundation.SZSystem;

import java.io.Externalizable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public final class SZMailStore
  implements Externalizable
  {
  private static final long serialVersionUID = -5192474624884234182L;
 
  /**
   * Registry of stores keyed by name; it is read and written only inside the class-level lock in
   * storeWithName.
   */
  private static final Map _stores = new HashMap();

  /**
   * The only state that writeExternal writes; the folder is derived from it.
   */
  private String     _name = null;
  /**
   * Transient because it is rebuilt from _name on first use, including after deserialization.
   */
  private transient File _directory = null;

  /**
   * Deletes each file under the store folder that SZMail.filter() rejects, then tries to delete
   * that file's parent folder; File.delete removes a folder only when it is empty, so folders that
   * still hold mail survive.
   */
  public void clean()
    {
    FilenameFilter aFilter = SZMail.filter();
    Iterator anIterator = new SZFile.Iterator(directory(), null, true);
    
    while (anIterator.hasNext())
      {
      File aFile = (File)anIterator.next();
      File aDirectory = aFile.getParentFile();
      
      if (aFilter.accept(aDirectory, aFile.getName()) == false)
        aFile.delete();
      if (aDirectory.isDirectory())
        aDirectory.delete();
      } // while
    } // clean()

  /**
   * Reads the folder <year>/<month>, with the month unpadded (month 3 is folder "3"), and turns
   * each entry name of one or two digits into a date; entries "7", "15" and "notes" give days 7
   * and 15 only.
   */
  public Collection daysWithMonth(SZDate date)
    {
    Collection aCollection = null;
    
    if (date != null)
      {
      int anYear = date.year(),
          aMonth = date.month();
      String aName = new StringBuffer(String.valueOf(anYear)).append(File.separator).append(String.valueOf(aMonth)).toString();
      File aFile = new File(directory(), aName);
      String[] aList = aFile.list(filter());
      
      // A month folder that lists nothing is deleted, which succeeds only if it exists and is
      // empty; null is returned instead of an empty collection both here and when no entry is
      // numeric.
      if ((aList != null) && (aList.length > 0))
        {
        aCollection = new ArrayList();
        
        for (String aString : aList)
          if ((aString.length() < 3) && (SZNumber.isNumeric(aString) == true))
            aCollection.add(SZDate.dateWithYearMonthAndDay(anYear, aMonth, Integer.parseInt(aString)));
        } // if
      else
        aFile.delete();
      if ((aCollection != null) && (aCollection.isEmpty() == true))
        aCollection = null;
      } // if
    else
      throw new IllegalArgumentException("SZMailStore.daysWithMonth: null date.");
      
    return aCollection;
    } // daysWithMonth()

  /**
   * Resolves to <system directory>/Mails/<hex of the name's bytes>/ and creates it on the first
   * call; the bytes come from the platform default charset. While the system directory is
   * unavailable it returns null and caches nothing, so a later call tries again.
   */
  File directory()
    {
    if (_directory == null)
      {
      File aRootDirectory = SZSystem.systemDirectory();
      
      if (aRootDirectory != null)
        {
        String aName = name(),
               aSubdirectory = new StringBuffer("Mails").append(File.separator).append(SZHexCoder.encode(aName.getBytes())).append(File.separator).toString();

        _directory = new File(aRootDirectory, aSubdirectory);
        if (_directory.exists() == false)
          _directory.mkdirs();
        } // if
      } // if
      
    return _directory;
    } // directory()

//== Convenience

  private FilenameFilter filter()
    {
    return SZClassLoader.DirectoryFilter.defaultFilter();
    } // filter()

  /**
   * Walks the store folder and yields only entries that SZMail.filter() accepts.
   */
  public Iterator iterator()
    {
    return new SZFile.Iterator(directory(), SZMail.filter(), true);
    } // iterator()

  /**
   * Hands the message to SZMail with this store as its owner; a null message throws.
   */
  private SZMail mailWithMessage(MimeMessage message)
    throws MessagingException, IOException
    {
    SZMail aMail = null;
    
    if (message != null)
      aMail = SZMail.mailWithMessageInStore(message, this);
    else
      throw new IllegalArgumentException("SZMailStore.mailWithMessage: null message.");

    return aMail;
    } // mailWithMessage()

  /**
   * Same as daysWithMonth one level up: entry names of one or two digits under the year folder
   * become month dates, an empty year folder is deleted, and finding no months yields null.
   */
  public Collection monthsWithYear(SZDate date)
    {
    Collection aCollection = null;
    
    if (date != null)
      {
      int anYear = date.year();
      String aName = String.valueOf(anYear);
      File aFile = new File(directory(), aName);
      String[] aList = aFile.list(filter());
      
      if ((aList != null) && (aList.length > 0))
        {
        aCollection = new ArrayList();
        
        for (String aString : aList)
          if ((aString.length() < 3) && (SZNumber.isNumeric(aString) == true))
            aCollection.add(SZDate.dateWithYearAndMonth(anYear, Integer.parseInt(aString)));
        } // if
      else
        aFile.delete();
      if ((aCollection != null) && (aCollection.isEmpty() == true))
        aCollection = null;
      } // if
    else
      throw new IllegalArgumentException("SZMailStore.monthsWithYear: null date.");
      
    return aCollection;
    } // monthsWithYear()

//== Accessors

  public String name()
    {
    return _name;
    } // name()

//== Serialize

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
    setName((String)in.readObject());
    } // readExternal()
  
  /**
   * Swaps the freshly read instance for the registered one with the same name, so a deserialized
   * store is the same object that storeWithName returns for that name.
   */
  private Object readResolve()
    throws ObjectStreamException
    {
    return storeWithName(name());
    } // readResolve()

//== Accessors

  private void setName(String name)
    {
    _name = name;
    } // setName

  /**
   * Finds or creates the store under the class lock, so two threads asking for the same new name
   * receive the same instance.
   */
  static SZMailStore storeWithName(String name)
    {
    SZMailStore aStore = null;
    
    if (name != null)
      {
      synchronized (SZMailStore.class)
        {
        Map aMap = stores();
        
        aStore = (SZMailStore)aMap.get(name);
        if (aStore == null)
          {
          aStore = new SZMailStore();
          aStore.setName(name);
          aMap.put(name, aStore);
          } // if
        } // synchronized
      } // if
    else
      throw new IllegalArgumentException("SZMailStore.storeWithName: null name.");

    return aStore;
    } // storeWithName()

//== Local

  private static Map stores()
    {
    return _stores;
    } // stores()

//== Serialize

  public void writeExternal(ObjectOutput out)
    throws IOException
    {
    out.writeObject(name());
    } // writeExternal()

  /**
   * Lists top-level entries of exactly four digits as year dates, so folders named "12" or "20245"
   * are skipped; unlike the month and day queries it deletes nothing, and it returns null when no
   * year is found.
   */
  public Collection years()
    {
    Collection aCollection = new ArrayList();
    String[] aList = directory().list(filter());
      
    if ((aList != null) && (aList.length > 0))
      {
      for (String aString : aList)
        if ((aString.length() == 4) && (SZNumber.isNumeric(aString) == true))
          aCollection.add(SZDate.dateWithYear(Integer.parseInt(aString)));
      } // if
    if (aCollection.isEmpty())
      aCollection = null;

    return aCollection;
    } // years()

  } // SZMailStore
