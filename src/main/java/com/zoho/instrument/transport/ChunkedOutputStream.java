/*
 * Splits an outgoing byte stream into chunks, each preceded by a three-byte header holding a
 * two-byte big-endian payload length and a flag byte that pushLastChunk sets to 1 to end a
 * message. Small writes collect in a buffer that reserves its first three bytes for the header.
 * Larger writes first flush that buffer, then go out directly in pieces of at most 32000 bytes.
 */
package com.zoho.instrument.transport;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends OutputStream {
  private OutputStream out;
  private byte[] array;
  private int array_idx;
  private static byte zero = 0;
  private static byte one = 1;
  private static short chunk_header_size = 3;
  private static short chunk_size = 32000;

  ChunkedOutputStream(OutputStream out) {
    this.out = out;
    this.array_idx = chunk_header_size;
    this.array = new byte[chunk_header_size + chunk_size];
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // The test is strictly below: with array_idx 3 and len 32000, 3 + 32000 is not under 32003, so
    // the direct path runs.
    if (this.array_idx + len < this.array.length) {
      System.arraycopy(b, off, this.array, this.array_idx, len);
      this.array_idx += len;
    } else {
      pushChunk(zero);
      while (len > 0) {
        int pushLength = Math.min(chunk_size, len);
        pushChunk(b, off, pushLength, zero);
        len -= pushLength;
        off += pushLength;
      }
    }
  }

  @Override
  public void write(int b) throws IOException {
    if (this.array_idx == this.array.length)
      this.pushChunk(zero);
    this.array[this.array_idx++] = (byte) b;
  }

  private void pushChunk(byte[] b, int off, int pushLength, byte isLastChunk)
      throws IOException {
    byte[] header = new byte[chunk_header_size];
    fillInHeaders(pushLength, zero, header);
    out.write(header);
    out.write(b, off, pushLength);
    // Resets the buffer so the next small write lands right after the reserved header.
    this.array_idx = chunk_header_size;
  }

  public void pushChunk(byte isLastChunk) throws IOException {
    int chunkSize = this.array_idx - chunk_header_size;
    fillInHeaders(chunkSize, isLastChunk, this.array);
    this.out.write(this.array, 0, this.array_idx);
    this.array_idx = chunk_header_size;
  }

  public static void fillInHeaders(int chunkSize, byte isLastChunk,
      byte[] array) {
    // Sixteen bits hold 32000, which is 0x7D00 and gives the bytes 0x7D, 0x00.
    array[0] = (byte) (chunkSize >>> 8 & 0xFF);
    array[1] = (byte) (chunkSize >>> 0 & 0xFF);
    array[2] = isLastChunk;
  }

  public void pushLastChunk() throws IOException {
    this.pushChunk(one);
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    this.out.close();
  }
}
