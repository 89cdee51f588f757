/*
 * Wraps a stream and limits the total bytes read to a given length, after which reads report end
 * of stream. A length of -1 passes everything through unlimited. For example, with length 10,
 * read(buf, 0, 64) asks the underlying stream for at most 10 bytes.
 */
package alt.dev.szrpc;

import java.io.InputStream;

public final class ServerInputStream extends InputStream
{

/**
 * -1 means unlimited, 0 means the limit is used up, and a positive value is the number of bytes
 * remaining.
 */
private long available = -1;
private InputStream in = null;

public ServerInputStream(InputStream stream, int length)
{
super();
in = stream;
available = length;
}

public int read() throws java.io.IOException
{
if (available > 0)
  {
  --available;
  return(in.read());
  }
else if (available == -1)
  return(in.read());
return(-1);
}

public int read(byte[] buffer) throws java.io.IOException
{
return(read(buffer, 0, buffer.length));
}

public int read(byte[] buffer, int offset, int length) throws java.io.IOException
{
int read = -1;

if (available > 0)
  {
  if (length > available)
    length = (int)available;
  read = in.read(buffer, offset, length);
  // If the underlying stream ends early, the count switches to -1 and later reads go straight to
  // the stream.
  if (read != -1)
    available -= read;
  else
    available = -1;
  return(read);
  }
else if (available == -1)
  return(in.read(buffer, offset, length));
return(read);
}

public long skip(long count) throws java.io.IOException
{
// A skip is capped at the bytes remaining, so nothing is skipped once the limit is used up.
if ((available >= 0) && (count > available))
  count = available;
long skipped = in.skip(count);

if (available > 0)
  available -= skipped;
return(skipped);
}

}
