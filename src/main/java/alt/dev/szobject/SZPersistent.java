/*
 * Minimal contract for objects that a store assigns an id and itself to.
 */
package alt.dev.szobject;

public interface SZPersistent {

	SZID id();

	void setID(SZID id);

	void setStore(SZStore store);

	SZStore store();
}
