/*
 * Holds a slash-separated path string and edits it in place: appending a component or an
 * extension, removing the last component or the extension, and reading the extension, the last
 * component or the split components. Every change goes through setValue, which runs normalize
 * before storing and turns a null value into "/". Equality, hashing, ordering, toString and
 * serialization all use only that stored string.
 */
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Instances are mutable, and hashCode and compareTo follow the current value, so a path must not
 * be changed while it is a key in a hash map or an element of a sorted set.
 */
public final class SZPath implements Comparable, Externalizable {

  public static final String Separator = "/";

  public static final String ExtensionSeparator = ".";

  private static final char SeparatorChar = '/';

  private static final char ExtensionSeparatorChar = '.';

  /**
   * Starts as "/", so the no-argument constructor gives the root path.
   */
  private String _value = "/";

  public SZPath() {
    super();
  }

  public SZPath(String path) {
    super();
    setValue(path);
  }

  public void appendComponent(String component) {
    if (component != null) {
      // A null or empty component leaves the path unchanged.
      if (component.length() > 0) {
        String str = value();
        boolean endsWith = str.endsWith(SZPath.Separator);
        String comp = normalize(component);
        boolean startsWith = comp.startsWith(SZPath.Separator);
        int aLen = str.length();
        int bLen = comp.length();
        StringBuffer buf = new StringBuffer(aLen + bLen);
        // Joins with exactly one separator at the seam. For example, "/a/" plus "/b" drops one
        // slash to give "/a/b", "/a" plus "b" inserts one, and the mixed cases concatenate
        // directly.
        if (endsWith && startsWith) {
          buf.append(str.substring(0, aLen - 1));
          buf.append(comp);
        } else if (!endsWith && !startsWith) {
          buf.append(str);
          buf.append(SZPath.Separator);
          buf.append(comp);
        } else {
          buf.append(str);
          buf.append(comp);
        }
        setValue(buf.toString());
      }
    }
  }

  public void appendExtension(String ext) {
    if (ext != null) {
      String str = value();
      int len = str.length();
      StringBuffer buf = new StringBuffer(len + ext.length() + 1);
      // A trailing separator is dropped before the dot, except on the root. So "/a/" with "txt"
      // gives "/a.txt", while "/" gives "/.txt".
      if (str.endsWith(SZPath.Separator) && len > 1) {
        str = str.substring(0, len - 1);
      }
      buf.append(str);
      buf.append(ExtensionSeparator);
      buf.append(ext);
      setValue(buf.toString());
    }
  }

  /**
   * Compares with the argument's toString, so any object is accepted and the order is plain string
   * order. A null argument raises IllegalArgumentException.
   */
  public int compareTo(Object obj) {
    int rts = 0;
    if (obj != null) {
      rts = value().compareTo(obj.toString());
    } else {
      throw new IllegalArgumentException("SZPath.compareTo: null object.");
    }
    return rts;
  }

  public List components() {
    return SZString.componentsSeparatedByString(value(), SZPath.Separator);
  }

  public void deleteExtension() {
    String path = value();
    int len = path.length();
    int idx = len - 1;
    // Trailing separators are skipped first, so the extension comes from the last real component.
    // A value made only of separators collapses to "/", and an empty value stays empty.
    while (idx >= 0 && path.charAt(idx) == SeparatorChar) {
      --idx;
    }
    if (idx == -1) {
      if (len != 0) {
        path = SZPath.Separator;
      }
    } else {
      int compEnd = idx;
      // Scans back to a dot or a separator. For "/a/b.txt" the dot at index 4 gives "/a/b", and
      // "/a.txt/" gives "/a". For "/a.d/b" the separator is hit first, so the path is kept up to
      // compEnd.
      while (idx >= 0 && path.charAt(idx) != ExtensionSeparatorChar && path.charAt(idx) != SeparatorChar) {
        --idx;
      }
      if (idx == -1 || path.charAt(idx) == SeparatorChar) {
        path = path.substring(0, compEnd + 1);
      } else {
        path = path.substring(0, idx);
      }
    }
    setValue(path);
  }

  public void deleteLastComponent() {
    String path = value();
    int len = path.length();
    if (len > 0) {
      // One trailing separator is ignored. So "/a/b" and "/a/b/" both give "/a", and "/a" gives
      // "/". A value without an earlier separator, such as "abc" or "a/", is left unchanged.
      int idx = path.lastIndexOf(SZPath.Separator);
      if (idx == 0) {
        path = path.substring(0, 1);
      } else {
        if (idx == len - 1) {
          idx = path.lastIndexOf(SZPath.Separator, len - 1 - 1);
        }
        if (idx == 0) {
          path = path.substring(0, 1);
        } else if (idx > 0) {
          path = path.substring(0, idx);
        }
      }
      setValue(path);
    }
  }

  public boolean equals(Object object) {
    boolean rts = false;
    if (this == object) {
      rts = true;
    } else if (object instanceof SZPath) {
      rts = value().equals(((SZPath) object).value());
    }
    return rts;
  }

  public String extension() {
    String rts = null;
    String path = value();
    int len = path.length();
    if (len > 0) {
      // Text after the last dot is returned only when that dot lies past the last separator
      // (ignoring one trailing separator) and is not the final character. So "/a/b.txt" gives
      // "txt", while "/a.d/b" and "/a/b." give null.
      int extIdx = path.lastIndexOf(ExtensionSeparator);
      if (extIdx >= 0) {
        int compIdx = path.lastIndexOf(SZPath.Separator);
        int last = len - 1;
        if (compIdx == last) {
          compIdx = path.lastIndexOf(SZPath.Separator, last - 1);
        }
        if (compIdx < 0 || extIdx > compIdx) {
          if (extIdx < len - 1) {
            rts = path.substring(extIdx + 1);
          }
        }
      }
    }
    return rts;
  }

  public int hashCode() {
    return value().hashCode();
  }

  public boolean isAbsolute() {
    boolean rts = false;
    if (value().startsWith(SZPath.Separator)) {
      rts = true;
    }
    return rts;
  }

  public boolean isDirectory() {
    boolean rts = false;
    if (value().endsWith(SZPath.Separator)) {
      rts = true;
    }
    return rts;
  }

  public boolean isRoot() {
    boolean rts = false;
    String path = value();
    if (SZPath.Separator.equals(path)) {
      rts = true;
    }
    return rts;
  }

  public String lastComponent() {
    String rts;
    List comps = components();
    // Falls back to the whole stored value when components returns null or an empty list.
    if (comps != null && !comps.isEmpty()) {
      rts = (String) comps.get(comps.size() - 1);
    } else {
      rts = value();
    }
    return rts;
  }

  /**
   * A null argument raises IllegalArgumentException here, but setValue catches null before calling
   * this.
   */
  private static String normalize(String s) {
    if (s == null) {
      throw new IllegalArgumentException("SZPath.normalize: null path.");
    }
    String str = s;
    File[] roots = File.listRoots();
    str = SZString.trimPrefix(s, ".");
    str = SZString.trimSuffix(str, ".");
    str = SZString.replaceStringWithString(str, File.separator, SZPath.Separator);
    str = SZString.replaceStringWithString(str, "//", "/");
    // strip a platform root other than "/" and make the path absolute
    for (int i = 0; i < roots.length; i++) {
      String root = SZString.replaceStringWithString(roots[i].getPath(), File.separator, SZPath.Separator);
      // The root "/" is skipped, so absolute paths keep their leading separator. Only the first
      // other matching root is stripped.
      if (root.equals(SZPath.Separator)) {
        continue;
      }
      if (str.startsWith(root)) {
        str = SZString.removePrefix(str, root);
        if (!str.startsWith(SZPath.Separator)) {
          StringBuffer buf = new StringBuffer(SZPath.Separator);
          buf.append(str);
          str = buf.toString();
        }
        break;
      }
    }
    return str;
  }

  public void readExternal(ObjectInput input) throws IOException,
      ClassNotFoundException {
    // Goes through setValue, so the string read back is normalized again and a null becomes "/".
    setValue((String) input.readObject());
  }

  public void setValue(String value) {
    if (value == null) {
      _value = SZPath.Separator;
    } else {
      _value = normalize(value);
    }
  }

  public String toString() {
    return value();
  }

  public String value() {
    return _value;
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeObject(value());
  }

}
