/*
 * Reads 32-bit little-endian integers from a byte stream. The Reader char-read method is
 * unsupported, so only readInt and close can be used.
 */
package com.torvebex.osc.dump;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Util to read integers from stream
 */
public class IntegerReader extends Reader
{
  private InputStream in;
  
  private byte[] buf;
  
  public IntegerReader(InputStream in)
  {
    this.buf = new byte[4];
    this.in = in;
  }
  
  @Override
  public void close() throws IOException
  {
    this.in.close();
  }

  @Override
  public int read(char[] chars, int offset, int length) throws IOException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Reads a little-endian integer, Integer.MAX_VALUE if four bytes could not be read
   */
  public int readInt() throws IOException
  {
    int result = 0;
    
    // A short read or end of stream returns Integer.MAX_VALUE, so a stored MAX_VALUE looks the
    // same as end of data.
    if (in.read(buf) != 4) {
      result = Integer.MAX_VALUE;
    }
    else {
      // The masks cancel sign extension of the bytes. For example, the bytes 01 02 00 00 give
      // 0x0201, which is 513.
      result = buf[0] & 0x000000FF;
      result = result | ((buf[1] << 8) & 0x0000FF00);
      result = result | ((buf[2] << 16) & 0x00FF0000);
      result = result | ((buf[3] << 24) & 0xFF000000);
    }
    
    return result;
  }
}
