/*
 * Declares who, what and when accessors for something that can describe itself.
 */
package alt.dev.szfoundation;

public interface SZWWW {

    public Object who();
    public Object what();
    public SZDate when();
}
