package alt.dev;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// A line client on 127.0.0.1 that checks that every line it reads ends in CR LF.
public final class LineClient implements AutoCloseable {

    private final Socket _socket;
    private final BufferedReader _reader;
    private final OutputStream _out;

    public LineClient(int port) throws Exception {
        _socket = new Socket("127.0.0.1", port);
        // A silent server ends a read with SocketTimeoutException after 20 s instead of hanging
        // the test.
        _socket.setSoTimeout(20000);
        // ISO-8859-1 maps each byte to one char and back, so CR and LF are checked exactly as
        // sent.
        _reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "ISO-8859-1"));
        _out = _socket.getOutputStream();
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is free again once this socket closes, so another process may take it
            // before it is used.
            return socket.getLocalPort();
        }
    }

    /** The next line without its CR LF, or null at the end of the stream. */
    public String line() throws Exception {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = _reader.read()) != -1 && c != '\n') line.append((char)c);
        // End of stream right after a line ending gives null; a last line without LF must still
        // end in CR.
        if (c == -1 && line.length() == 0) return null;
        if (line.length() == 0 || line.charAt(line.length() - 1) != '\r') throw new AssertionError("line without CR LF: " + line);
        return line.substring(0, line.length() - 1);
    }

    public void send(String line) throws Exception {
        _out.write((line + "\r\n").getBytes("ISO-8859-1"));
        _out.flush();
    }

    public String call(String line) throws Exception {
        send(line);
        return line();
    }

    /** The lines after the first, up to the lone ".". */
    public List block() throws Exception {
        List lines = new ArrayList();
        // Dot-stuffed lines come back as sent, with their leading "..".
        for (String line = line(); !".".equals(line); line = line()) lines.add(line);
        return lines;
    }

    public void close() throws Exception {
        _socket.close();
    }
}
