/*
 * Writes ints to an OutputStream as four little-endian bytes each; it extends Writer only for
 * flush and close, which pass through to the stream, and refuses char writes.
 */
package com.torvebex.osc.dump;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Util to write integers to stream, the mirror of IntegerReader
 */
public class IntegerWriter extends Writer
{
  private OutputStream out;

  private byte[] buf;

  public IntegerWriter(OutputStream out)
  {
    this.buf = new byte[4];
    this.out = out;
  }

  @Override
  public void write(char[] chars, int offset, int length) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void flush() throws IOException
  {
    this.out.flush();
  }

  @Override
  public void close() throws IOException
  {
    this.out.close();
  }

  /**
   * Writes a little-endian integer
   */
  public void writeInteger(int value) throws IOException
  {
    // Each cast keeps the low byte of the shifted value, so 0x12345678 goes out as 78 56 34 12,
    // and -1 goes out as FF FF FF FF.
    buf[0] = (byte) value;
    buf[1] = (byte) (value >> 8);
    buf[2] = (byte) (value >> 16);
    buf[3] = (byte) (value >> 24);
    out.write(buf);
  }
}
