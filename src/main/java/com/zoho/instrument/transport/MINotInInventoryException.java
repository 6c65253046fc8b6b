/*
 * Raised when the handshake reply gives no remote ip, and carries the excp header.
 */
package com.zoho.instrument.transport;

public class MINotInInventoryException extends Exception {

  public MINotInInventoryException(String s) {
    super(s);
  }
}
