/*
 * Service operation results that can travel in an Android Parcel, written and read back as the
 * constant's name string.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

public enum VpnServiceResult implements Parcelable {
  SUCCESS, OPERATION_FAILED, INITIALIZATION_FAILED, CERT_IMPORT_INVALID_STATE, CERT_IMPORT_IN_PROGRESS, OPERATION_IN_PROGRESS;

  public static final Creator<VpnServiceResult> CREATOR =
      new Creator<VpnServiceResult>() {
        @Override
        public VpnServiceResult createFromParcel(Parcel in) {
          // valueOf throws IllegalArgumentException when the string read matches no constant, so
          // it relies on the name written by writeToParcel.
          return VpnServiceResult.valueOf(in.readString());
        }

        @Override
        public VpnServiceResult[] newArray(int size) {
          return new VpnServiceResult[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }
}
