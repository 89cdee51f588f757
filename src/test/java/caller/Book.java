package caller;

import alt.dev.szobject.SZObject;

// A caller's own persistent class, in a package outside the project's.
public class Book extends SZObject {
}
