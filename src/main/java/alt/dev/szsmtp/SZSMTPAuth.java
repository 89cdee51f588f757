/*
 * Handles AUTH for the PLAIN and LOGIN mechanisms. Credentials come from the command line or, when
 * absent there, from 334 prompts answered on the session's reader, and each is base64-decoded as
 * UTF-8. A trailing "/import" is cut from the name, SZIdentity checks the name and password, and
 * on success the session stores the identity with the import flag. Decoding errors and a closed
 * stream end in 501.
 */
package alt.dev.szsmtp;

import alt.dev.szfoundation.SZLog;
import alt.dev.szmail.SZIdentity;

import java.io.PrintWriter;
import java.util.Base64;
import java.util.List;

// AUTH PLAIN or LOGIN. A user name ending in "/import" (demo/import) logs in to import: DATA then archives only.
final class SZSMTPAuth extends SZSMTPCommand {

private static final String Name = "AUTH";
private static final String ImportSuffix = "/import";

boolean execute(SZSMTPSession theSession,PrintWriter theWriter,List someTokens) {
	if (super.execute(theSession,theWriter,someTokens)) {
		if (theSession.identity() != null) {
			theWriter.println("503 Already authenticated");
		} else if (someTokens == null) {
			theWriter.println("501 Usage: AUTH PLAIN|LOGIN");
		} else {
			String aMechanism = ((String)someTokens.get(0)).toUpperCase();
			try {
				String aName = null;
				String aPassword = null;
				if (aMechanism.equals("PLAIN")) {
					String aData = (someTokens.size() > 1) ? (String)someTokens.get(1) : this.answer(theSession,theWriter,"");
					// PLAIN carries authzid NUL authcid NUL password; the limit -1 keeps empty
					// fields, so "\0demo\0secret" splits into three parts with an empty first
					// part. The authzid is not used.
					String[] someParts = this.decode(aData).split("\0",-1);
					// Any other number of parts leaves the name null, which gives 501.
					if (someParts.length == 3) {
						aName = someParts[1];
						aPassword = someParts[2];
					}
				} else if (aMechanism.equals("LOGIN")) {
					// LOGIN may carry the base64 user name as an initial response; then only the
					// password is prompted for.
					aName = this.decode((someTokens.size() > 1) ? (String)someTokens.get(1) : this.answer(theSession,theWriter,"Username:"));
					aPassword = this.decode(this.answer(theSession,theWriter,"Password:"));
				} else {
					theWriter.println("504 Unrecognized authentication type");
					return true;
				}
				if (aName == null || aPassword == null) {
					theWriter.println("501 Invalid arguments");
					return true;
				}
				boolean shouldImport = aName.endsWith(ImportSuffix);
				if (shouldImport) {
					// For example, "demo/import" becomes "demo" with shouldImport true.
					aName = aName.substring(0,aName.length() - ImportSuffix.length());
				}
				SZIdentity anIdentity = SZIdentity.identityWithNameAndSignature(aName,aPassword);
				if (anIdentity != null) {
					theSession.setIdentity(anIdentity,shouldImport);
					theWriter.println("235 Authentication successful");
				} else {
					theWriter.println("535 Authentication failed");
				}
			} catch (Exception e) {
				SZLog.debug(e);
				theWriter.println("501 Invalid arguments");
			}
		}
	}
	return true;
}
private String answer(SZSMTPSession theSession,PrintWriter theWriter,String aPrompt) throws java.io.IOException {
	// The prompt is base64-encoded, so an empty prompt sends "334 " with nothing after it.
	theWriter.println("334 " + Base64.getEncoder().encodeToString(aPrompt.getBytes("UTF-8")));
	// readLine returns null at end of stream; decode then throws on trim, and the catch answers
	// 501.
	return theSession.reader().readLine();
}
private String decode(String aString) throws java.io.IOException {
	return new String(Base64.getDecoder().decode(aString.trim()),"UTF-8");
}
String name() {
	return SZSMTPAuth.Name;
}
int state() {
	// The lowest level, so AUTH is allowed before login.
	return SZSMTPSession.NonAuthenticated;
}
}
