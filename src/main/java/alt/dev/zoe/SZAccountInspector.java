/*
 * Edits one mail account of the session's identity through a web form: its address and personal
 * name, an incoming mail service (host, user, password, SSL, leave messages) and an outgoing SMTP
 * transport (host, user, password, SSL, forward). Each getter fills its private field on first use
 * from the bound account's address, service URLName or transport URLName, while the public
 * setters, whose names match the form field names, overwrite those fields, so a value set in the
 * request wins over the stored one. toString fills a template with labels, fields, check boxes and
 * buttons, wraps it in an SZForm inside a PageLayout and renders the page. The save, discard and
 * importMail actions report through session messages and set a redirection path. save runs
 * validateAccount, which checks the address, service and transport separately, gathers all their
 * error messages, and writes to the store only when all three succeed.
 */
package alt.dev.zoe;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZString;
import alt.dev.szmail.SZAccount;
import alt.dev.szmail.SZAddress;
import alt.dev.szmail.SZIdentity;
import alt.dev.szmail.SZProvider;
import alt.dev.szmail.SZService;
import alt.dev.szmail.SZTransport;
import alt.dev.szmail.mbox.SZMboxImport;
import alt.dev.szobject.SZObject;
import alt.dev.szobject.SZStore;
import alt.dev.sztext.SZText;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

import org.javaby.jbyte.Template;

public final class SZAccountInspector extends SZInspector
{

   /**
    * Path to go to after an action; set by save, discard and importMail, and stays null until one
    * of them succeeds, which redirection() exposes to callers.
    */
   private String _redirection;
   /**
    * Cache of the "value" binding, filled by value(); null both before the first lookup and when
    * the binding itself is null.
    */
   private SZAccount _value;

   /**
    * Selected incoming service type; filled from the account's service by type(), or from the
    * pop-up through setType(int).
    */
   private SZService.Type _type;

   /**
    * The fields from here down are a per-request cache: null means not yet known, and the matching
    * getter then fills it from the account or a default, unless a setter has already filled it.
    */
   private String _address;
   private String _personalName;
   private Boolean _isHostSecure;
   private Boolean _isEnabled;
   private String _hostName;
   private String _hostUserName;
   private String _hostPassword;
   private Boolean _shouldLeaveMessages;
   private String _smtpHostName;
   private String _smtpUserName;
   private String _smtpPassword;
   private Boolean _isSmtpHostSecure;
   private Boolean _shouldForward;

   /**
    * Every field starts null so each getter falls back to the binding or a default on first use.
    */
   public SZAccountInspector(SZContext context, SZComponent parent, Map info)
   {
      super (context, parent, info);
      _redirection = null;
      _value = null;
      _type = null;
      _address = null;
      _personalName = null;
      _isHostSecure = null;
      _isEnabled = null;
      _hostName = null;
      _hostUserName = null;
      _hostPassword = null;
      _shouldLeaveMessages = null;
      _smtpHostName = null;
      _smtpUserName = null;
      _smtpPassword = null;
      _isSmtpHostSecure = null;
      _shouldForward = null;
   }

   /**
    * Picks the account to write to: the bound account first, then the identity's account that has
    * the current address, else a new account made from an empty map in the identity's store.
    * Looking the address up first means saving a known address updates that account instead of
    * making a second one.
    */
   private SZAccount account()
   {
      String a = address();
      SZIdentity identity = context().session().identity();
      SZAccount account = value();
      if (account == null && a != null) {
         account = identity.accountWithAddress(a);
      }
      if (account == null) {
         SZStore store = ((SZObject)identity).store();
         account = SZAccount.accountWithValuesInStore(new HashMap(), (SZStore)store);
      }
      return account;
   }

   /**
    * Each label method builds a SpanString from an info map: "value" is the text shown, "isSmall"
    * and "isBold" style it, and "class" is "Label"; the field and button methods follow the same
    * map pattern with a "name" key.
    */
   protected SZComponent accountDescription()
   {
      Map info = new HashMap();;
      info.put("value", "ACCOUNT");
      info.put("isBold", Boolean.TRUE);
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent accountEnabledLabel()
   {
      Map info = new HashMap();;
      info.put("value", "Enable this account");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent accountTypeLabel()
   {
      Map info = new HashMap();;
      info.put("value", "TYPE");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * The pop-up lists types() and preselects type(); setType(int) maps an index into the same
    * types() list back to a type, so both must read that one list in the same order.
    */
   protected SZComponent accountTypes()
   {
      Map info = new HashMap();;
      info.put("name", "type");
      info.put("list", types());
      info.put("selection", type());
      return new SZPopUpButton(context(), this, info);
   }

   /**
    * Reads the stored address only while no value has been set; an account without an address
    * leaves null, which validateAddress reports as "Empty address."
    */
   protected String address()
   {
      if (_address == null && value() != null) {
         SZAddress a = value().address();
         if (a != null) {
            _address = a.address();
         }
      }
      return _address;
   }

   protected SZComponent addressExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg alex@mac.com");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent addressField()
   {
      Map info = new HashMap();;
      info.put("name", "address");
      info.put("value", address());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent addressLabel()
   {
      Map info = new HashMap();;
      info.put("value", "EMAIL ADDRESS");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Same contract as descriptionForObject: the object's toString, or IllegalArgumentException on
    * null.
    */
   public static String altDescriptionForObject(Object object)
   {
      String string;
      if (object != null) {
         string = object.toString();
      } else {
         String message = new StringBuffer().append("SZAccountInspector.altDescriptionForObject:").append(" null object.").toString();
         throw new IllegalArgumentException(message);
      }
      return string;
   }

   protected SZComponent cancelButton()
   {
      Map info = new HashMap();;
      info.put("name", "cancel");
      info.put("value", "&nbsp;&nbsp;CANCEL&nbsp;&nbsp;");
      return new SZButton(context(), this, info);
   }

   public static String descriptionForObject(Object object)
   {
      String string;
      if (object != null) {
         string = object.toString();
      } else {
         String message = new StringBuffer().append("SZAccountInspector.descriptionForObject:").append(" null object.").toString();
         throw new IllegalArgumentException(message);
      }
      return string;
   }

   /**
    * The identity's path is taken before the account is removed; the identity is saved right after
    * the removal, and the page redirects to the identity whether or not an account was bound.
    */
   public SZComponent discard()
   {
      SZIdentity identity = context().session().identity();
      String path = SZInspector.pathForObject(identity, context());
      SZAccount account = value();
      if (account != null) {
         identity.removeFromAccounts(account);
         ((SZObject)identity).saveChanges();
         String string = new StringBuffer().append("Account \u2018").append(account.toString()).append("\u2019 discarded.").toString();
         // Message type 1 is the one every success message in this class uses; save reports errors
         // with type 2.
         context().session().addMessageOfType(string, 1);
      } else {
         String message = "Account discarded.";
         context().session().addMessageOfType(message, 1);
      }
      setRedirection(path);
      return this;
   }

   protected SZComponent discardButton()
   {
      Map info = new HashMap();;
      info.put("name", "discard");
      info.put("value", "&nbsp;DISCARD&nbsp;");
      return new SZButton(context(), this, info);
   }

   // Returns the part after the first '/' of "host/file", or null if there is none.
   private String fileWithHost(String hostAndFile)
   {
      String file = null;
      if (hostAndFile != null) {
         int i = hostAndFile.indexOf('/');
         // Requiring i > 0 means a leading slash yields no file: "mail.example.com/inbox" gives
         // "inbox", while "/inbox" and "mail.example.com/" both give null.
         if (i > 0) {
            file = hostAndFile.substring(i + 1);
            if (file == null || file.length() == 0) {
               file = null;
            }
         }
      }
      return file;
   }

   protected SZComponent hostDescription()
   {
      Map info = new HashMap();;
      info.put("value", "HOST");
      info.put("isBold", Boolean.TRUE);
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Rebuilds the "host/file" form from the service URLName so it round-trips through fileWithHost
    * in validateService; e.g. host "mail.example.com" with file "inbox" gives
    * "mail.example.com/inbox", and with no file just the host.
    */
   protected String hostName()
   {
      if (_hostName == null && value() != null) {
         SZProvider service = (SZProvider)value().service();
         if (service != null) {
            URLName urlName = service.urlName();
            if (urlName != null) {
               String file = urlName.getFile();
               _hostName = urlName.getHost();
               if (file != null) {
                  _hostName = new StringBuffer().append(_hostName).append('/').append(file).toString();
               }
            }
         }
      }
      return _hostName;
   }

   protected SZComponent hostNameExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg mail.mac.com");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent hostNameField()
   {
      Map info = new HashMap();;
      info.put("name", "hostName");
      info.put("value", hostName());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent hostNameLabel()
   {
      Map info = new HashMap();;
      info.put("value", "HOST NAME");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * The stored password is put into the password field as its value, so an unchanged form submits
    * it back.
    */
   protected String hostPassword()
   {
      if (_hostPassword == null && value() != null) {
         SZProvider service = (SZProvider)value().service();
         if (service != null) {
            URLName urlName = service.urlName();
            if (urlName != null) {
               _hostPassword = urlName.getPassword();
            }
         }
      }
      return _hostPassword;
   }

   protected SZComponent hostPasswordField()
   {
      Map info = new HashMap();;
      info.put("name", "hostPassword");
      info.put("value", hostPassword());
      info.put("size", new Integer(20));
      return new SZPasswordField(context(), this, info);
   }

   protected SZComponent hostPasswordLabel()
   {
      Map info = new HashMap();;
      info.put("value", "PASSWORD");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Like hostPassword, read from the service URLName and kept until a setter replaces it.
    */
   protected String hostUserName()
   {
      if (_hostUserName == null && value() != null) {
         SZProvider service = (SZProvider)value().service();
         if (service != null) {
            URLName urlName = service.urlName();
            if (urlName != null) {
               _hostUserName = urlName.getUsername();
            }
         }
      }
      return _hostUserName;
   }

   protected SZComponent hostUserNameExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg alex");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent hostUserNameField()
   {
      Map info = new HashMap();;
      info.put("name", "hostUserName");
      info.put("value", hostUserName());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent hostUserNameLabel()
   {
      Map info = new HashMap();;
      info.put("value", "USER NAME");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   public String iconName()
   {
      return "Preference";
   }

   protected SZComponent importButton()
   {
      Map info = new HashMap();;
      info.put("name", "importMail");
      info.put("value", "&nbsp;&nbsp;IMPORT&nbsp;&nbsp;");
      return new SZButton(context(), this, info);
   }

   /**
    * Needs a bound, already saved account; otherwise it only asks the user to save first. The
    * message is queued before the import runs, and the redirection to the account's identity is
    * set only after importAccount returns.
    */
   public SZComponent importMail()
   {
      SZAccount account = value();
      if (account != null) {
         String path = SZInspector.pathForObject(account.identity(), context());
         String message = "importing mail boxes...";
         context().session().addMessageOfType(message, 1);
         SZMboxImport.importAccount(account);
         setRedirection(path);
      } else {
         String message = "save your account first";
         context().session().addMessageOfType(message, 1);
      }
      return this;
   }

   /**
    * Builds the breadcrumb: the identity, a fixed "Accounts" entry, then the account itself or a
    * "New Account" entry when none is bound.
    */
   protected void initPathComponents()
   {
      SZAccount account = value();
      addObjectToPathComponents(context().session().identity());
      addObjectToPathComponents("Accounts", null, "Accounts");
      if (account != null) {
         addObjectToPathComponents(account);
      } else {
         addObjectToPathComponents("New Account", null, "New Account");
      }
   }

   /**
    * With form values present the default is FALSE, matching how HTML forms omit unchecked boxes,
    * so only a set value turns it on; with no form and no account it defaults to TRUE, so a new
    * account starts enabled.
    */
   protected Boolean isEnabled()
   {
      if (_isEnabled == null) {
         if (context().formValues() != null) {
            _isEnabled = Boolean.FALSE;
         } else if (value() != null) {
            if (value().isEnabled()) {
               _isEnabled = Boolean.TRUE;
            } else {
               _isEnabled = Boolean.FALSE;
            }
         }
         if (_isEnabled == null) {
            _isEnabled = Boolean.TRUE;
         }
      }
      return _isEnabled;
   }

   protected SZComponent isEnabledCheckBox()
   {
      Map info = new HashMap();;
      info.put("name", "isEnabled");
      info.put("checked", isEnabled());
      return new SZCheckBox(context(), this, info);
   }

   /**
    * Same rule as isEnabled, but the default is FALSE in every case; the service is cast to
    * SZProvider to read its SSL flag.
    */
   protected Boolean isHostSecure()
   {
      if (_isHostSecure == null) {
         if (context().formValues() != null) {
            _isHostSecure = Boolean.FALSE;
         } else if (value() != null && value().service() != null) {
            _isHostSecure = ((SZProvider)value().service()).isSecure();
         }
         if (_isHostSecure == null) {
            _isHostSecure = Boolean.FALSE;
         }
      }
      return _isHostSecure;
   }

   protected SZComponent isHostSecureCheckBox()
   {
      Map info = new HashMap();;
      info.put("name", "isHostSecure");
      info.put("checked", isHostSecure());
      return new SZCheckBox(context(), this, info);
   }

   protected SZComponent isSecureLabel()
   {
      Map info = new HashMap();;
      info.put("value", "Use SSL");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Mirrors isHostSecure for the transport.
    */
   protected Boolean isSmtpHostSecure()
   {
      if (_isSmtpHostSecure == null) {
         if (context().formValues() != null) {
            _isSmtpHostSecure = Boolean.FALSE;
         } else if (value() != null && value().transport() != null) {
            _isSmtpHostSecure = ((SZProvider)value().transport()).isSecure();
         }
         if (_isSmtpHostSecure == null) {
            _isSmtpHostSecure = Boolean.FALSE;
         }
      }
      return _isSmtpHostSecure;
   }

   protected SZComponent isSmtpHostSecureCheckBox()
   {
      Map info = new HashMap();;
      info.put("name", "isSmtpHostSecure");
      info.put("checked", isSmtpHostSecure());
      return new SZCheckBox(context(), this, info);
   }

   protected SZComponent nameExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg alex morgan");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent nameField()
   {
      Map info = new HashMap();;
      info.put("name", "personalName");
      info.put("value", personalName());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent nameLabel()
   {
      Map info = new HashMap();;
      info.put("value", "NAME");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Returns null when nothing is stored; validateAddress then derives a name and stores it
    * through setPersonalName.
    */
   protected String personalName()
   {
      if (_personalName == null && value() != null) {
         SZAddress address = value().address();
         if (address != null) {
            _personalName = address.personal();
         }
      }
      return _personalName;
   }

   public String redirection()
   {
      return _redirection;
   }

   /**
    * Does nothing unless the action name is "save". Any exception from validation, including the
    * joined message of all failed checks, becomes a type 2 message and no redirection is set, so
    * the form is shown again with the entered values.
    */
   public SZComponent save()
   {
      if (!"save".equals(context().actionName())) {
         return this;
      }
      try {
         SZAccount account = validateAccount();
         if (account != null) {
            String path = SZInspector.pathForObject(context().session().identity(), context());
            // Pushes the saved account back into the "value" binding before redirecting.
            takeValueForBinding(account, "value");
            String string = new StringBuffer().append("Account \u2018").append(account.toString()).append("\u2019 saved.").toString();
            context().session().addMessageOfType(string, 1);
            setRedirection(path);
         }
      }
      catch (Exception excpt) {
         context().session().addMessageOfType(excpt.getMessage(), 2);
      }
      return this;
   }

   protected SZComponent saveButton()
   {
      Map info = new HashMap();;
      info.put("name", "save");
      info.put("value", "&nbsp;&nbsp;&nbsp;SAVE&nbsp;&nbsp;&nbsp;&nbsp;");
      return new SZButton(context(), this, info);
   }

   /**
    * The setters from here on store form input as given; the getters then return these values
    * without reading the account.
    */
   public void setAddress(String string)
   {
      _address = string;
   }

   public void setHostName(String string)
   {
      _hostName = string;
   }

   public void setHostPassword(String string)
   {
      _hostPassword = string;
   }

   public void setHostUserName(String string)
   {
      _hostUserName = string;
   }

   public void setIsEnabled(Boolean aBoolean)
   {
      _isEnabled = aBoolean;
   }

   public void setIsHostSecure(Boolean aBoolean)
   {
      _isHostSecure = aBoolean;
   }

   public void setIsSmtpHostSecure(Boolean aBoolean)
   {
      _isSmtpHostSecure = aBoolean;
   }

   public void setPersonalName(String string)
   {
      _personalName = string;
   }

   /**
    * Private: only the action methods choose where to redirect.
    */
   private void setRedirection(String string)
   {
      _redirection = string;
   }

   public void setShouldForward(Boolean aBoolean)
   {
      _shouldForward = aBoolean;
   }

   public void setShouldLeaveMessages(Boolean aBoolean)
   {
      _shouldLeaveMessages = aBoolean;
   }

   public void setSmtpHostName(String string)
   {
      _smtpHostName = string;
   }

   public void setSmtpPassword(String string)
   {
      _smtpPassword = string;
   }

   public void setSmtpUserName(String string)
   {
      _smtpUserName = string;
   }

   /**
    * Out-of-range indices are ignored and leave _type as it was; with three types, -1 or 3 change
    * nothing, while 0 to 2 select that type.
    */
   public void setType(int i)
   {
      List list = types();
      if (i >= 0 && i < list.size()) {
         setType((SZService.Type)list.get(i));
      }
   }

   protected void setType(SZService.Type type)
   {
      _type = type;
   }

   /**
    * Same rule as isHostSecure, reading the flag from the transport; the default is FALSE in every
    * case.
    */
   protected Boolean shouldForward()
   {
      if (_shouldForward == null) {
         if (context().formValues() != null) {
            _shouldForward = Boolean.FALSE;
         } else if (value() != null) {
            SZTransport transport = value().transport();
            if (transport != null) {
               if (transport.shouldForward()) {
                  _shouldForward = Boolean.TRUE;
               } else {
                  _shouldForward = Boolean.FALSE;
               }
            }
         }
         if (_shouldForward == null) {
            _shouldForward = Boolean.FALSE;
         }
      }
      return _shouldForward;
   }

   protected SZComponent shouldForwardCheckBox()
   {
      Map info = new HashMap();;
      info.put("name", "shouldForward");
      info.put("checked", shouldForward());
      return new SZCheckBox(context(), this, info);
   }

   protected SZComponent shouldForwardLabel()
   {
      Map info = new HashMap();;
      info.put("value", "Forward messages to server");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent shouldLeaveMessageLabel()
   {
      Map info = new HashMap();;
      info.put("value", "Leave messages on server");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Inverse of the service's shouldDeleteMessages; with no form and no service it defaults to
    * TRUE, while with form values it starts FALSE like the other check boxes.
    */
   protected Boolean shouldLeaveMessages()
   {
      if (_shouldLeaveMessages == null) {
         if (context().formValues() != null) {
            _shouldLeaveMessages = Boolean.FALSE;
         } else if (value() != null) {
            SZService service = value().service();
            if (service != null) {
               if (service.shouldDeleteMessages()) {
                  _shouldLeaveMessages = Boolean.FALSE;
               } else {
                  _shouldLeaveMessages = Boolean.TRUE;
               }
            }
         }
         if (_shouldLeaveMessages == null) {
            _shouldLeaveMessages = Boolean.TRUE;
         }
      }
      return _shouldLeaveMessages;
   }

   protected SZComponent shouldLeaveMessagesCheckBox()
   {
      Map info = new HashMap();;
      info.put("name", "shouldLeaveMessages");
      info.put("checked", shouldLeaveMessages());
      return new SZCheckBox(context(), this, info);
   }

   protected SZComponent smtpDescription()
   {
      Map info = new HashMap();;
      info.put("value", "SMTP");
      info.put("isBold", Boolean.TRUE);
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * Host only, unlike hostName, because the transport URL is built with an empty file in
    * validateTransport.
    */
   protected String smtpHostName()
   {
      if (_smtpHostName == null && value() != null) {
         SZProvider transport = (SZProvider)value().transport();
         if (transport != null) {
            URLName urlName = transport.urlName();
            if (urlName != null) {
               _smtpHostName = urlName.getHost();
            }
         }
      }
      return _smtpHostName;
   }

   protected SZComponent smtpHostNameExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg smtp.mac.com");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent smtpHostNameField()
   {
      Map info = new HashMap();;
      info.put("name", "smtpHostName");
      info.put("value", smtpHostName());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent smtpHostNameLabel()
   {
      Map info = new HashMap();;
      info.put("value", "SMTP HOST");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected String smtpPassword()
   {
      if (_smtpPassword == null && value() != null) {
         SZProvider transport = (SZProvider)value().transport();
         if (transport != null) {
            URLName urlName = transport.urlName();
            if (urlName != null) {
               _smtpPassword = urlName.getPassword();
            }
         }
      }
      return _smtpPassword;
   }

   protected SZComponent smtpPasswordField()
   {
      Map info = new HashMap();;
      info.put("name", "smtpPassword");
      info.put("value", smtpPassword());
      info.put("size", new Integer(20));
      return new SZPasswordField(context(), this, info);
   }

   protected SZComponent smtpPasswordLabel()
   {
      Map info = new HashMap();;
      info.put("value", "SMTP PASSWORD");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected String smtpUserName()
   {
      if (_smtpUserName == null && value() != null) {
         SZProvider transport = (SZProvider)value().transport();
         if (transport != null) {
            URLName urlName = transport.urlName();
            if (urlName != null) {
               _smtpUserName = urlName.getUsername();
            }
         }
      }
      return _smtpUserName;
   }

   protected SZComponent smtpUserNameExample()
   {
      Map info = new HashMap();;
      info.put("value", "eg alex");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   protected SZComponent smtpUserNameField()
   {
      Map info = new HashMap();;
      info.put("name", "smtpUserName");
      info.put("value", smtpUserName());
      info.put("size", new Integer(20));
      return new SZTextField(context(), this, info);
   }

   protected SZComponent smtpUserNameLabel()
   {
      Map info = new HashMap();;
      info.put("value", "SMTP USER");
      info.put("isSmall", Boolean.TRUE);
      info.put("class", "Label");
      return new SpanString(context(), this, info);
   }

   /**
    * The template gets every slot before pageLayout.toString() renders the page, so new slots must
    * be set before the last line. The form posts to contextPathWithAction(""), and its content is
    * the template itself.
    */
   public String toString()
   {
      Template template = template();
      String action = context().contextPathWithAction("");
      Map info = new HashMap();;
      info.put("action", action);
      info.put("content", template);
      SZForm form = new SZForm(context(), this, info);
      info = new HashMap();;
      info.put("title", title());
      info.put("pathComponents", pathComponents());
      info.put("toolbar", toolbar());
      info.put("content", form);
      PageLayout pageLayout = new PageLayout(context(), this, info);
      template.set("space", Space.space());
      template.set("line", Space.line());
      template.set("accountDescription", accountDescription());
      template.set("hostDescription", hostDescription());
      template.set("smtpDescription", smtpDescription());
      template.set("accountTypeLabel", accountTypeLabel());
      template.set("addressLabel", addressLabel());
      template.set("addressExample", addressExample());
      template.set("nameLabel", nameLabel());
      template.set("nameExample", nameExample());
      template.set("accountEnabledLabel", accountEnabledLabel());
      template.set("hostNameLabel", hostNameLabel());
      template.set("hostNameExample", hostNameExample());
      template.set("hostUserNameLabel", hostUserNameLabel());
      template.set("hostUserNameExample", hostUserNameExample());
      template.set("hostPasswordLabel", hostPasswordLabel());
      template.set("shouldLeaveMessageLabel", shouldLeaveMessageLabel());
      template.set("isSecureLabel", isSecureLabel());
      template.set("smtpHostNameLabel", smtpHostNameLabel());
      template.set("smtpHostNameExample", smtpHostNameExample());
      template.set("smtpUserNameLabel", smtpUserNameLabel());
      template.set("smtpUserNameExample", smtpUserNameExample());
      template.set("smtpPasswordLabel", smtpPasswordLabel());
      template.set("shouldForwardLabel", shouldForwardLabel());
      template.set("addressField", addressField());
      template.set("nameField", nameField());
      template.set("hostNameField", hostNameField());
      template.set("hostUserNameField", hostUserNameField());
      template.set("hostPasswordField", hostPasswordField());
      template.set("smtpHostNameField", smtpHostNameField());
      template.set("smtpUserNameField", smtpUserNameField());
      template.set("smtpPasswordField", smtpPasswordField());
      template.set("accountTypes", accountTypes());
      template.set("isEnabledCheckBox", isEnabledCheckBox());
      template.set("shouldLeaveMessagesCheckBox", shouldLeaveMessagesCheckBox());
      template.set("isHostSecureCheckBox", isHostSecureCheckBox());
      template.set("shouldForwardCheckBox", shouldForwardCheckBox());
      template.set("isSmtpHostSecureCheckBox", isSmtpHostSecureCheckBox());
      template.set("importButton", importButton());
      template.set("cancelButton", cancelButton());
      template.set("discardButton", discardButton());
      template.set("saveButton", saveButton());
      return pageLayout.toString();
   }

   /**
    * The toolbar gets the bound account, which may be null for a new account.
    */
   protected SZComponent toolbar()
   {
      Map info = new HashMap();;
      info.put("value", value());
      return new SZAccountInspectorToolbar(context(), this, info);
   }

   /**
    * Read from the service when nothing is selected; for a new account with no selection it stays
    * null.
    */
   protected SZService.Type type()
   {
      if (_type == null && value() != null) {
         SZProvider service = (SZProvider)value().service();
         if (service != null) {
            _type = (SZService.Type)service.type();
         }
      }
      return _type;
   }

   /**
    * Source for both the pop-up list and setType(int).
    */
   protected List types()
   {
      return (List)SZService.publicTypes();
   }

   /**
    * All three checks run even when an earlier one fails, and their messages are joined with
    * single spaces, e.g. "Empty address. Empty smtp host." The order matters: validateService runs
    * before validateTransport, so a host name or user name it derives and stores is what
    * validateTransport falls back to.
    */
   protected SZAccount validateAccount()
      throws Exception
   {
      StringBuffer message = new StringBuffer();
      InternetAddress address = null;
      URLName service = null;
      URLName transport = null;
      try {
         address = validateAddress();
      }
      catch (Exception excpt) {
         message.append(excpt.getMessage());
      }
      try {
         service = validateService();
      }
      catch (Exception excpt) {
         if (message.length() > 0) {
            message.append(" ");
         }
         message.append(excpt.getMessage());
      }
      try {
         transport = validateTransport();
      }
      catch (Exception excpt) {
         if (message.length() > 0) {
            message.append(" ");
         }
         message.append(excpt.getMessage());
      }
      // Only when all three results exist is anything written; otherwise the joined message is
      // thrown at the end.
      if (address != null && service != null && transport != null) {
         SZIdentity identity = context().session().identity();
         SZAccount aNewAccount = account();
         SZService srv = null;
         SZTransport tp = null;
         SZService.Type type = type();
         SZTransport.Type smtpType = SZTransport.smtp();
         // An existing service or transport is updated in place with the new type and URL; a
         // missing one is created in the account's store and attached.
         srv = aNewAccount.service();
         tp = aNewAccount.transport();
         SZStore store = ((SZObject)aNewAccount).store();
         SZAddress szAddress = SZAddress.addressWithAddressInStore(address, store);
         SZLog.debug(new StringBuffer().append("service: ").append(service.getProtocol()).append("://").append(service.getHost()).toString());
         SZLog.debug(new StringBuffer().append("transport: ").append(transport.getProtocol()).append("://").append(transport.getHost()).toString());
         szAddress.setPersonal(address.getPersonal());
         aNewAccount.setAddress(szAddress);
         aNewAccount.setIsEnabled(isEnabled());
         if (srv == null) {
            srv = SZService.serviceOfTypeWithURLInStore(type, service.toString(), store);
            aNewAccount.setService(srv);
         } else {
            ((SZProvider)srv).setType(type);
            ((SZProvider)srv).setURL(service.toString());
         }
         if (tp == null) {
            tp = SZTransport.transportOfTypeWithURLInStore(smtpType, transport.toString(), store);
            aNewAccount.setTransport(tp);
         } else {
            ((SZProvider)tp).setType(smtpType);
            ((SZProvider)tp).setURL(transport.toString());
         }
         // Leaving messages on the server is stored as its opposite, shouldDeleteMessages.
         srv.setShouldDeleteMessages(shouldLeaveMessages() == false);
         ((SZProvider)srv).setIsSecure(isHostSecure());
         tp.setShouldForward(shouldForward());
         ((SZProvider)tp).setIsSecure(isSmtpHostSecure());
         ((SZObject)szAddress).saveChanges();
         ((SZObject)srv).saveChanges();
         ((SZObject)tp).saveChanges();
         ((SZObject)aNewAccount).saveChanges();
         identity.addToAccounts(aNewAccount);
         ((SZObject)identity).saveChanges();
         return aNewAccount;
      } else {
         throw new IllegalArgumentException(message.toString());
      }
   }

   protected InternetAddress validateAddress()
      throws Exception
   {
      InternetAddress internetAddress = null;
      String a = address();
      if (a != null) {
         String p = personalName();
         if (p == null) {
            // Derive a personal name from the local part of the address
            int i = a.indexOf('@');
            if (i > 0) {
               p = a.substring(0, i);
               p = SZString.componentsJoinedByString(SZString.componentsSeparatedByNonLetterOrDigit(p), " ");
            }
         }
         if (p == null) {
            p = System.getProperty("user.name");
         }
         // The trimmed, capitalized name is stored back, so the form and the saved address show
         // the same name.
         p = SZText.capitalizeText(p.trim());
         setPersonalName(p);
         a = new StringBuffer().append(p).append("<").append(a).append(">").toString();
         internetAddress = new InternetAddress(a);
      } else {
         throw new IllegalArgumentException("Empty address.");
      }
      return internetAddress;
   }

   /**
    * Fills a missing host and user from the address and stores them through the setters so the
    * form shows them; the password has no default. Only the first missing item is reported,
    * checked in the order host, user, password.
    */
   protected URLName validateService()
      throws Exception
   {
      String name = hostName();
      String user = hostUserName();
      String pword = hostPassword();
      SZService.Type srvType = type();
      if (name == null) {
         // Default host: "<type>.<domain of the address>"
         String a = address();
         if (a != null) {
            int at = a.indexOf('@');
            if (at > 0) {
               String dm = a.substring(at + 1, a.length());
               name = new StringBuffer().append(srvType.name().toLowerCase()).append(".").append(dm).toString();
               setHostName(name);
            }
         }
      }
      if (user == null) {
         String a = address();
         if (a != null) {
            int at = a.indexOf('@');
            if (at > 0) {
               user = a.substring(0, at);
               setHostUserName(user);
            }
         }
      }
      if (name != null) {
         if (user != null) {
            if (pword != null) {
               name = name.trim();
               String file = fileWithHost(name);
               // The type's plain port, or its secure port when SSL is checked.
               int port = srvType.port();
               if (isHostSecure()) {
                  port = srvType.securePort();
               }
               // Splits "host/file" into its parts: "mail.example.com/inbox" with file "inbox"
               // becomes "mail.example.com/", then "mail.example.com" once the slash is trimmed.
               name = SZString.removeSuffix(name, file);
               name = SZString.trimSuffix(name, "/");
               user = user.trim();
               pword = pword.trim();
               URLName urlName = new URLName(srvType.name(), name, port, file, user, pword);
               return urlName;
            } else {
               throw new IllegalArgumentException("Empty host password.");
            }
         } else {
            throw new IllegalArgumentException("Empty host user name.");
         }
      } else {
         throw new IllegalArgumentException("Empty host name.");
      }
   }

   /**
    * Any SMTP field left empty falls back to the incoming host's value, and each derived value is
    * stored through its setter. Only the first missing item is reported, in the order host, user,
    * password.
    */
   protected URLName validateTransport()
      throws Exception
   {
      String name = smtpHostName();
      String user = smtpUserName();
      String pword = smtpPassword();
      SZTransport.Type smtpType = SZTransport.smtp();
      if (name == null) {
         // Default host: the mail host, without its folder, with its first label replaced by the transport type
         name = hostName();
         if (name != null) {
            // Strips any folder the same way validateService does, so "imap.example.com/inbox"
            // becomes "imap.example.com".
            name = SZString.trimSuffix(SZString.removeSuffix(name.trim(), fileWithHost(name.trim())), "/");
            List parts = SZString.componentsSeparatedByString(name, ".");
            // Reversing, dropping the last label, appending the lowercased transport type name and
            // reversing again replaces the first label: [imap, example, com] becomes [t, example,
            // com], with t the lowercased name. A host with no dot is kept as it is.
            if (parts != null && parts.size() > 1) {
               Collections.reverse(parts);
               parts.remove(parts.size() - 1);
               parts.add(smtpType.name().toLowerCase());
               Collections.reverse(parts);
               name = SZString.componentsJoinedByString(parts, ".");
            }
         }
         // Stored even when it stays null, so a later call tries the derivation again.
         setSmtpHostName(name);
      }
      if (user == null) {
         user = hostUserName();
         setSmtpUserName(user);
      }
      if (pword == null) {
         pword = hostPassword();
         setSmtpPassword(pword);
      }
      if (name != null) {
         if (user != null) {
            if (pword != null) {
               int port = smtpType.port();
               if (isSmtpHostSecure()) {
                  port = smtpType.securePort();
               }
               name = name.trim();
               user = user.trim();
               pword = pword.trim();
               // The transport URL has an empty file, so no folder from the incoming host carries
               // over.
               URLName urlName = new URLName(smtpType.name(), name, port, "", user, pword);
               return urlName;
            } else {
               throw new IllegalArgumentException("Empty smtp password.");
            }
         } else {
            throw new IllegalArgumentException("Empty smtp user.");
         }
      } else {
         throw new IllegalArgumentException("Empty smtp host.");
      }
   }

   /**
    * Only a non-null binding is cached; while the binding is null every call asks valueForBinding
    * again.
    */
   protected SZAccount value()
   {
      if (_value == null) {
         _value = (SZAccount)valueForBinding("value");
      }
      return _value;
   }

}
