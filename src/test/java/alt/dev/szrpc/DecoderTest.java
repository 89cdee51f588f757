/*
 * Tests the XML-RPC encoder and decoder together. Each value type is encoded as a response and
 * decoded again. The test also decodes hand-written calls, faults and untyped or empty values, and
 * checks the byte limit of ServerInputStream and the rejection of a document that is not RPC.
 */
package alt.dev.szrpc;

import static org.junit.Assert.*;

import alt.dev.szfoundation.SZDate;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class DecoderTest {

    /**
     * Encodes the value as a method response and decodes it; the decoder returns a response's
     * params as a list, so callers take element 0.
     */
    static Object roundTrip(Object value) throws Exception {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        SZRPCEncoder.encodeResponse(value, out);
        out.flush();
        return SZRPCDecoder.decode(new StringReader(text.toString()));
    }

    @Test
    public void everyTypeComesBack() throws Exception {
        Map struct = new HashMap();
        // Holds characters that XML must escape plus one non-ASCII character, so escaping and
        // character encoding are both checked.
        struct.put("string", "<&\"é");
        struct.put("boolean", Boolean.TRUE);
        struct.put("int", Integer.valueOf(42));
        struct.put("double", Double.valueOf(1.5));
        // Long enough that its base64 form spans more than one line, so the decoder must join the
        // lines.
        struct.put("bytes", "a longer text of bytes that spans lines in base64, to be sure".getBytes());
        SZDate date = SZDate.dateWithYearMonthAndDay(2024, 1, 2);
        struct.put("date", date);
        struct.put("array", new ArrayList(Arrays.asList("a", Integer.valueOf(1))));
        List result = (List)roundTrip(struct);
        Map back = (Map)result.get(0);
        assertEquals("<&\"é", back.get("string"));
        assertEquals(Boolean.TRUE, back.get("boolean"));
        assertEquals(Integer.valueOf(42), back.get("int"));
        assertEquals(Double.valueOf(1.5), back.get("double"));
        assertArrayEquals((byte[])struct.get("bytes"), (byte[])back.get("bytes"));
        assertEquals(date, back.get("date"));
        assertEquals(struct.get("array"), back.get("array"));
    }

    @Test
    public void callsFaultsAndMistakes() throws Exception {
        // The decoded call is split at the dot: "system" becomes the prefix, and a call with no
        // params has zero arguments.
        SZRPC.Method method = (SZRPC.Method)SZRPCDecoder.decode(new StringReader("<methodCall><methodName>system.listMethods</methodName></methodCall>"));
        assertEquals("system", method.prefix());
        assertEquals(0, method.invocation().arguments().length);
        // A fault response is returned, not thrown, as an InvocationException whose message is
        // faultString and whose code is faultCode.
        Object fault = SZRPCDecoder.decode(new StringReader("<methodResponse><fault><value><struct><member><name>faultCode</name><value><int>4</int></value></member>"
            + "<member><name>faultString</name><value><string>Too many</string></value></member></struct></value></fault></methodResponse>"));
        assertEquals("Too many", ((SZRPC.InvocationException)fault).getMessage());
        assertEquals(Integer.valueOf(4), ((SZRPC.InvocationException)fault).code());
        // A value with no type tag decodes as a string, and an empty value decodes as null,
        // keeping its position in the list.
        List values = (List)SZRPCDecoder.decode(new StringReader("<methodResponse><params><param><value>plain</value></param><param><value></value></param></params></methodResponse>"));
        assertEquals(Arrays.asList("plain", null), values);
        // a null argument keeps its place
        StringWriter call = new StringWriter();
        PrintWriter out = new PrintWriter(call);
        SZRPCEncoder.encode(new alt.dev.szfoundation.SZInvocation("blogger.getUsersBlogs", new Object[] { null, "me", "pw" }), out, null);
        out.flush();
        assertEquals(Arrays.asList(null, "me", "pw"), Arrays.asList(((SZRPC.Method)SZRPCDecoder.decode(new StringReader(call.toString()))).invocation().arguments()));
        // a skip stops at the end of the body
        ServerInputStream body = new ServerInputStream(new java.io.ByteArrayInputStream("abcdef".getBytes()), 3);
        // skip(5) stops at the limit and reports 3, after which read() gives end of stream.
        assertEquals(3, body.skip(5));
        assertEquals(-1, body.read());
        try {
            // A root element that is neither a call nor a response makes decode throw
            // IllegalArgumentException.
            SZRPCDecoder.decode(new StringReader("<hello/>"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
