/*
 * Checks SZObjectOutputStream and SZObjectInputStream round trips. Arrays, exceptions, dates,
 * SZIDs and null come back equal, also when the input yields one byte per read. Unknown classes,
 * overlong strings and truncated input fail. A Writer registered for StringBuffer shows how a new
 * type can be written as another value.
 */
package alt.dev.szfoundation;

import static org.junit.Assert.*;

import alt.dev.szobject.SZID;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.UTFDataFormatException;
import org.junit.Test;

public class StreamTest {

    /**
     * Writes with SZSerialization and reads with a bare SZObjectInputStream, so both sides must
     * use the same format.
     */
    static byte[] write(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SZSerialization.writeObject(value, bytes);
        return bytes.toByteArray();
    }

    static Object read(InputStream in) throws Exception {
        return new SZObjectInputStream(in).readObject();
    }

    static Object read(byte[] bytes) throws Exception {
        return read(new ByteArrayInputStream(bytes));
    }

    // One byte a read, as a socket may hand them out.
    static InputStream trickle(byte[] bytes) {
        // Caps every bulk read at one byte, so a reader that expects read to fill its buffer would
        // get short data.
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
    }

    @Test(timeout = 10000)
    public void valuesComeBackWhole() throws Exception {
        assertArrayEquals(new String[] { "a", "b" }, (String[])read(write(new String[] { "a", "b" })));
        assertEquals("boom", ((SZException)read(write(SZException.exceptionWithMessage("boom")))).getMessage());
        SZDate date = SZDate.dateWithTime(1079344800000L);
        // Dates and SZIDs are read through trickle to show that the reader keeps reading until a
        // value is complete.
        assertEquals(date, read(trickle(write(date))));
        SZID id = SZID.idWithEntity(SZDate.class, date);
        assertEquals(id, read(trickle(write(id))));
        SZID book = SZID.idWithEntity(caller.Book.class, date);
        assertEquals(book, read(write(book)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SZObjectOutputStream out = new SZObjectOutputStream(bytes);
        out.writeObject(null);
        out.close();
        // A single null written and read back is null.
        assertNull(read(bytes.toByteArray()));
        try {
            // Input that ends before the value is complete makes the reader throw EOFException
            // rather than return a partial value.
            read(new byte[] { (byte)0x80, 0, 0, (byte)0x82, 0, 1 });
            fail();
        } catch (java.io.EOFException expected) {
        }
    }

    @Test
    public void streamsNameOnlyTheClassesThatTheyWrite() throws Exception {
        try {
            // Writing and reading back a java.io.File ends in InvalidClassException.
            read(write(new java.io.File("x")));
            fail();
        } catch (InvalidClassException expected) {
        }
        try {
            // A 70000-character string is too long and is refused with UTFDataFormatException when
            // written.
            write(new String(new char[70000]).replace('\0', 'x'));
            fail();
        } catch (UTFDataFormatException expected) {
        }
        SZObjectOutputStream.Writer.register(new SZObjectOutputStream.Writer() {
            protected Class type() { return StringBuffer.class; }
            // The StringBuffer is written as its String, so it reads back as the String "sb".
            protected void writeValue(SZObjectOutputStream out, Object value) throws IOException { out.writeObject(value.toString()); }
        });
        assertEquals("sb", read(write(new StringBuffer("sb"))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SZObjectOutputStream out = new SZObjectOutputStream(bytes);
        // A null followed by a value checks that reading null leaves the stream positioned at the
        // next object.
        out.writeObject(null);
        out.writeObject("after");
        out.close();
        SZObjectInputStream in = new SZObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertNull(in.readObject());
        assertEquals("after", in.readObject());
    }
}
