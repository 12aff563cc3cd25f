/*
 * Validation error flags, each its own bit, OR-ed together into one int mask.
 */
package com.cisco.anyconnect.vpn.android.service;

public enum VpnConnectionValidationError {
  /**
   * None is zero: only an empty mask equals it.
   */
  None(0), InvalidName(1 << 1), DuplicateName(1 << 2), InvalidHost(1 << 3), InvalidState(
      1 << 4), InvalidCertificate(1 << 5), Unpopulated(1 << 6), Unknown(1 << 7);

  private int mBitmask;

  VpnConnectionValidationError(int bitmask) {
    mBitmask = bitmask;
  }

  public int GetBitmask() {
    return mBitmask;
  }
}
