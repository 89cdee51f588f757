/*
 * Java object-serialization helpers: check audits a Serializable object's serialVersionUID and
 * logs warnings, and deepCopy clones an object through an in-memory round trip. The stream and
 * file methods read and write single objects through SZObjectInputStream and SZObjectOutputStream.
 * The file methods open the file, delegate to the stream methods and make up to three attempts,
 * logging each failure and calling SZSystem.gc() between attempts. The stream methods leave
 * closing to their caller.
 */
package alt.dev.szfoundation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

public final class SZSerialization {

    private SZSerialization() {}

    public static void check(Object object) {
        if (object != null) {
            Class theClass = SZRuntime.classForObject(object);
            String name = SZRuntime.unqualifiedClassNameForObject(object);

            // lookup returns null for classes that are not Serializable, and then nothing is
            // checked or logged.
            ObjectStreamClass streamClass = ObjectStreamClass.lookup(theClass);

            if (streamClass != null) {
                // getSerialVersionUID gives the declared value when the class has a valid one and
                // the computed default otherwise, so the mismatch warning below mostly fires when
                // the field is absent; it then prints the value to declare.
                long securityUID = streamClass.getSerialVersionUID();
                long suid = 0;

                try {
                    Field field = theClass.getDeclaredField("serialVersionUID");

                    if (field != null) {
                        int modifiers = field.getModifiers();

                        if ((Modifier.isStatic(modifiers) == true) && (Modifier.isFinal(modifiers) == true)) {
                            Object value = SZPrivileged.fieldValue(theClass, field);

                            // A field that is not a long makes this cast fail; the exception is
                            // logged at debug level and suid stays 0, which then triggers the
                            // missing-field warning.
                            suid = ((Long)value).longValue();
                        }
                    }
                } catch (Exception exception) {
                    SZLog.debug(exception);
                }

                if (suid == 0) {
                    SZLog.warning(new StringBuffer().append("'").append(name).append("' is missing its serialVersionUID field.").toString());
                }

                if (suid != securityUID) {
                    SZLog.warning(new StringBuffer().append("'").append(name).append("'s serialVersionUID field should be:").toString());
                    SZLog.warning(new StringBuffer().append("private static final long serialVersionUID = ").append(Long.toString(securityUID)).append("L;").toString());
                }

                // Only map values are checked recursively, not keys; a null value reaches the
                // null-argument exception and propagates out of check.
                if (object instanceof Map) {
                    Map map = (Map)object;
                    Iterator iterator = map.values().iterator();

                    while (iterator.hasNext() == true) {
                        check(iterator.next());
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("SZSerialization.check: null object.");
        }
    }

    /**
     * Writes the whole object graph to a byte array and reads it back, so every reachable object
     * must be serializable; any failure is logged and rethrown as a RuntimeException carrying the
     * original exception's text.
     */
    public static Object deepCopy(Object object) {
        if (object != null) {
            try {
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                ObjectOutputStream objstream = new ObjectOutputStream(outstream);

                objstream.writeObject(object);

                byte[] data = outstream.toByteArray();

                ByteArrayInputStream instream = new ByteArrayInputStream(data);
                ObjectInputStream objinstream = new ObjectInputStream(instream);

                object = objinstream.readObject();
            } catch (Exception exception) {
                SZLog.warning(exception);

                throw new RuntimeException(new StringBuffer().append("SZSerialization.deepCopy: ").append(exception).toString());
            }
        } else {
            throw new IllegalArgumentException("SZSerialization.deepCopy: null object.");
        }

        return object;
    }

    public static Object readObject(InputStream stream) throws IOException, ClassNotFoundException {
        if (stream != null) {
            // The caller's stream is wrapped but not closed; because the buffer may read ahead,
            // the underlying stream can be left past the end of the object.
            stream = new BufferedInputStream(stream);

            ObjectInputStream objstream = new SZObjectInputStream(stream);
            Object object = objstream.readObject();

            return object;
        } else {
            throw new IllegalArgumentException("SZSerialization.readObject: null input stream.");
        }
    }

    /**
     * Returns null when all three attempts fail; exceptions from each attempt are logged and not
     * passed to the caller.
     */
    public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
        Object object = null;

        // Retry a few times, collecting garbage after each failure.
        int loop = 3;
        int index = 0;

        while (index < loop) {
            InputStream stream = null;

            try {
                stream = new FileInputStream(file);
                object = readObject(stream);
                stream.close();
                stream = null;

                break;
            } catch (Exception exception) {
                SZLog.warning(exception);

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException closeException) {
                        SZLog.debug(closeException);
                    }
                }

                SZSystem.gc();
            }

            ++index;
        }

        return object;
    }

    public static void writeObject(Object object, OutputStream stream) throws IOException {
        if (object != null) {
            if (stream != null) {
                stream = new BufferedOutputStream(stream);

                ObjectOutputStream objstream = new SZObjectOutputStream(stream);

                objstream.writeObject(object);
                // The flush pushes bytes through the object stream and the buffer to the caller's
                // stream, which stays open.
                objstream.flush();
            } else {
                throw new IllegalArgumentException("SZSerialization.writeObject: null output stream.");
            }
        } else {
            throw new IllegalArgumentException("SZSerialization.writeObject: null object.");
        }
    }

    /**
     * Each attempt reopens the file with FileOutputStream, which truncates it; after three
     * failures the method returns normally, with only the logged warnings to show for it.
     */
    public static void writeObjectToFile(Object object, File file) throws IOException {
        // Retry a few times, collecting garbage after each failure.
        int loop = 3;
        int index = 0;

        while (index < loop) {
            OutputStream stream = null;

            try {
                stream = new FileOutputStream(file);
                writeObject(object, stream);
                stream.close();
                stream = null;

                break;
            } catch (Exception exception) {
                SZLog.warning(exception);

                SZSystem.gc();
            }

            ++index;
        }
    }
}
