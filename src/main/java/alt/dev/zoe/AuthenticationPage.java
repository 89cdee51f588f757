/*
 * Shows and processes a form where the signed-in identity changes its password and sets its
 * auto-login and hint options. The identity comes from the "value" binding. toString fills a
 * template with labels and inputs, wraps it in a form that posts the "save" action, and places
 * that form in a page layout with a title, path and toolbar. save checks the values held by the
 * public setters against the identity, writes accepted changes, and stores a redirection path. The
 * flag and name getters read from the identity once and cache the result in fields, so a value set
 * earlier through a setter takes precedence over the stored one.
 */
package alt.dev.zoe;

import alt.dev.szmail.SZIdentity;
import alt.dev.szobject.SZObject;

import java.util.HashMap;
import java.util.Map;

import org.javaby.jbyte.Template;

public class AuthenticationPage extends SZPage {
  /**
   * Null until save succeeds, when it holds the identity's path as computed before the changes
   * were written.
   */
  private String _redirection = null;
  private String _userName = null;
  private String _currentPassword = null;
  private String _newPassword = null;
  private String _confirmation = null;
  /**
   * The three Boolean flags are null until their getter fills them or a setter stores a value, so
   * null means "not yet decided", not false.
   */
  private Boolean _hasAutoLogin = null;
  private Boolean _hasHint = null;
  private Boolean _isAdministrator = null;

  //-----------------------------------------------------------------------------------------------------------------
  public AuthenticationPage(SZContext c, SZComponent p, Map b) {
    super(c, p, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent cancelButton()
  {
    // The name "cancel" matches the action name that AuthenticationService.locationWithContext
    // checks before sending the user back to the identity's path.
    Map b = new HashMap();
    b.put("name", "cancel");
    b.put("value", "&nbsp;CANCEL&nbsp;");
    return new SZButton(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected String confirmation()
  {
    return _confirmation;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent confirmationField()
  {
    Map b = new HashMap();
    b.put("name", "confirmation");
    // The field is filled with whatever setConfirmation last stored, so when a rejected save
    // returns this page, it renders again with the typed value.
    b.put("value", confirmation());
    b.put("size", new Integer(20));
    return new SZPasswordField(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent confirmationLabel()
  {
    Map b = new HashMap();
    b.put("value", "CONFIRMATION");
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected String currentPassword()
  {
    return _currentPassword;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent currentPasswordField()
  {
    Map b = new HashMap();
    b.put("name", "currentPassword");
    b.put("value", currentPassword());
    b.put("size", new Integer(20));
    SZPasswordField field = new SZPasswordField(context(), this, b);
    // An identity with no signature has no current password to check, and save skips that check,
    // so the field is marked disabled in that case.
    if (!value().hasSignature())
      b.put("disabled", Boolean.TRUE);
    return field;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent currentPasswordLabel()
  {
    Map b = new HashMap();
    String s = "CURRENT PASSWORD";
    b.put("value", s);
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    SpanString string = new SpanString(context(), this, b);
    // When a signature exists, save rejects any current password that does not validate, so the
    // label gets a trailing " *" and a tooltip to show the field is required.
    if (value().hasSignature()) {
      b.put("value", new StringBuffer(String.valueOf(s)).append(" *").toString());
      b.put("title", "password requiered");
    }
    return string;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected Boolean hasAutoLogin()
  {
    // When form values are present and no setter has stored a value, the flag is taken as false
    // instead of being read from the identity. Browsers leave unchecked checkboxes out of a
    // submission, so an absent value on a posted form means the box was cleared. On a plain page
    // load (no form values) the stored setting is shown.
    if (_hasAutoLogin == null)
      if (context().formValues() != null)
        _hasAutoLogin = Boolean.FALSE;
      else
        _hasAutoLogin = value().hasAutoLogin();
    return _hasAutoLogin;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent hasAutoLoginCheckBox()
  {
    Map b = new HashMap();
    b.put("name", "hasAutoLogin");
    b.put("checked", hasAutoLogin());
    return new SZCheckBox(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent hasAutoLoginLabel()
  {
    Map b = new HashMap();
    b.put("value", "Log in automatically from localhost");
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected Boolean hasHint()
  {
    // Same rule as hasAutoLogin: false on a posted form unless a value was set, otherwise the
    // identity's stored setting.
    if (_hasHint == null)
      if (context().formValues() != null)
        _hasHint = Boolean.FALSE;
      else
        _hasHint = value().hasHint();
    return _hasHint;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent hasHintCheckBox()
  {
    Map b = new HashMap();
    b.put("name", "hasHint");
    b.put("checked", hasHint());
    return new SZCheckBox(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent hasHintLabel()
  {
    Map b = new HashMap();
    b.put("value", "Mail new password after 3 attempts to enter a password");
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String iconName()
  {
    return "Preference";
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected void initPathComponents()
  {
    // Builds the breadcrumb in order: the identity, a "Services" entry, then this page's own
    // title.
    addObjectToPathComponents(value());
    addObjectToPathComponents("Services", null, "Services");
    addObjectToPathComponents(title(), null, title());
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected Boolean isAdministrator()
  {
    // Read once from the identity and cached. The checkbox below is always disabled, and save
    // never writes this flag back, so it is shown for display only.
    if (_isAdministrator == null)
      _isAdministrator = value().isAdministrator();
    return _isAdministrator;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent isAdministratorCheckBox()
  {
    Map b = new HashMap();
    b.put("name", "isAdministrator");
    b.put("checked", isAdministrator());
    b.put("disabled", Boolean.TRUE);
    return new SZCheckBox(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent isAdministratorLabel()
  {
    Map b = new HashMap();
    // Unlike the other labels, this one sets escapeHTML; its text holds a non-ASCII letter written
    // as a Unicode escape.
    b.put("value", "Allow user to administer ZO\u00CB");
    b.put("isSmall", Boolean.TRUE);
    b.put("escapeHTML", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent loginDescription()
  {
    Map b = new HashMap();
    b.put("value", "PASSWORD");
    b.put("isBold", Boolean.TRUE);
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected String newPassword()
  {
    return _newPassword;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent newPasswordField()
  {
    Map b = new HashMap();
    b.put("name", "newPassword");
    b.put("value", newPassword());
    b.put("size", new Integer(20));
    return new SZPasswordField(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent newPasswordLabel()
  {
    Map b = new HashMap();
    b.put("value", "NEW PASSWORD");
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent optionDescription()
  {
    Map b = new HashMap();
    b.put("value", "OPTIONS");
    b.put("isBold", Boolean.TRUE);
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String redirection()
  {
    return _redirection;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public SZComponent save()
  {
    SZIdentity identity = value();
    // The redirection path is computed here, before any change is applied, and is used only when
    // save reaches the end.
    String path = SZInspector.pathForObject(identity, context());
    // The current-password check runs only for identities that already have a signature. It guards
    // every change on this page, the option flags included. On failure nothing is written and the
    // page is returned to show the message.
    if (identity.hasSignature() && !identity.hasValidSignature(currentPassword())) {
      context().session().addMessageOfType("invalid current password.",
                                           2);
      return this;
    }
    // A null new password means the password is left as it is, and only the option flags are
    // saved.
    if (newPassword() != null) {
      String currentPassword = currentPassword();
      String newPassword = newPassword();
      String confirmation = confirmation();
      // Each rule below adds an error message and returns before anything is written. For example,
      // "abc12" has 5 characters and is rejected here.
      if (newPassword.length() < 6) {
        context().session().addMessageOfType("new password too short. needs to be at least six characters long.", 
                                             2);
        return this;
      }
      // Compared ignoring case, so for a user named "alice1" the password "ALICE1" is rejected.
      if (newPassword.equalsIgnoreCase(identity.name())) {
        context().session().addMessageOfType("new password same as user name. choose a different password.",
                                             2);
        return this;
      }
      if (newPassword.equalsIgnoreCase(currentPassword)) {
        context().session().addMessageOfType("new password same as current one. choose a different password.",
                                             2);
        return this;
      }
      // Unlike the two checks above, this comparison is case-sensitive: "Secret9" with
      // confirmation "secret9" is rejected.
      if (!newPassword.equals(confirmation)) {
        context().session().addMessageOfType("new password doesn't match confirmation.",
                                             2);
        return this;
      }
      // The signature is replaced only after every rule has passed.
      identity.setSignature(newPassword);
    }
    // The flags come from the getters, so on a posted form an unchecked box saves false. The cast
    // below requires the identity to also be an SZObject, or a ClassCastException is thrown before
    // anything is saved.
    identity.setHasAutoLogin(hasAutoLogin());
    identity.setHasHint(hasHint());
    ((SZObject) identity).saveChanges();
    // Errors in save are reported with message type 2, and this success message with type 1.
    context().session().addMessageOfType("Authentication changes saved.",
                                         1);
    setRedirection(path);
    return this;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent saveButton()
  {
    Map b = new HashMap();
    b.put("name", "save");
    b.put("value", "&nbsp;&nbsp;SAVE&nbsp;&nbsp;&nbsp;");
    return new SZButton(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setConfirmation(String s)
  {
    _confirmation = s;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setCurrentPassword(String s)
  {
    _currentPassword = s;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setHasAutoLogin(Boolean b)
  {
    _hasAutoLogin = b;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setHasHint(Boolean b)
  {
    _hasHint = b;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setIsAdministrator(Boolean b)
  {
    _isAdministrator = b;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public void setNewPassword(String s)
  {
    _newPassword = s;
  }

  //-----------------------------------------------------------------------------------------------------------------
  private void setRedirection(String s)
  {
    _redirection = s;
  }

  //-----------------------------------------------------------------------------------------------------------------
  public String toString()
  {
    Template t;
    String s;
    t = template();
    // The form posts to this page's context path with the "save" action, which leads to save.
    s = context().contextPathWithAction("save");
    Map b = new HashMap();
    b.put("action", s);
    b.put("content", t);
    SZForm form = new SZForm(context(), this, b);
    Map b2 = new HashMap();
    b2.put("title", title());
    b2.put("pathComponents", pathComponents());
    b2.put("toolbar", toolbar());
    b2.put("content", form);
    PageLayout layout = new PageLayout(context(), this, b2);
    // The template slots are filled after the form and layout are built, but all of them are in
    // place before the layout is turned into text at the end.
    t.set("space", Space.space());
    t.set("line", Space.line());
    t.set("loginDescription", loginDescription());
    t.set("optionDescription", optionDescription());
    t.set("userNameLabel", userNameLabel());
    t.set("currentPasswordLabel", currentPasswordLabel());
    t.set("newPasswordLabel", newPasswordLabel());
    t.set("confirmationLabel", confirmationLabel());
    t.set("hasAutoLoginLabel", hasAutoLoginLabel());
    t.set("hasHintLabel", hasHintLabel());
    t.set("isAdministratorLabel", isAdministratorLabel());
    t.set("userNameField", userNameField());
    t.set("currentPasswordField", currentPasswordField());
    t.set("newPasswordField", newPasswordField());
    t.set("confirmationField", confirmationField());
    t.set("hasAutoLoginCheckBox", hasAutoLoginCheckBox());
    t.set("hasHintCheckBox", hasHintCheckBox());
    t.set("isAdministratorCheckBox", isAdministratorCheckBox());
    t.set("cancelButton", cancelButton());
    t.set("saveButton", saveButton());
    // Rendering happens only here, so the field and label components above are built again on
    // every call.
    return layout.toString();
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent toolbar()
  {
    Map b = new HashMap();
    b.put("value", value());
    return new AuthenticationPageToolbar(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected String userName()
  {
    // Read from the identity on first use and cached. The field is disabled, and save compares
    // against identity.name() directly, not this cache.
    if (_userName == null)
      _userName = value().name();
    return _userName;
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent userNameField()
  {
    Map b = new HashMap();
    b.put("name", "userName");
    b.put("value", userName());
    b.put("size", new Integer(20));
    // Disabled, so the name is displayed but cannot be edited on this page.
    b.put("disabled", Boolean.TRUE);
    return new SZTextField(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZComponent userNameLabel()
  {
    Map b = new HashMap();
    b.put("value", "NAME");
    b.put("isSmall", Boolean.TRUE);
    b.put("class", "Label");
    return new SpanString(context(), this, b);
  }

  //-----------------------------------------------------------------------------------------------------------------
  protected SZIdentity value()
  {
    // Supplied by AuthenticationService.componentWithContext as the session's identity. A binding
    // of another type causes a ClassCastException here.
    return (SZIdentity) valueForBinding("value");
  }
}
