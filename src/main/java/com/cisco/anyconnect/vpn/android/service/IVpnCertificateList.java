/*
 * Exposes one cross-process call that returns a list of VpnCertificate objects. A caller gets an
 * IVpnCertificateList from Stub.asInterface: the local object in the same process, or a Proxy over
 * a remote binder. Proxy sends only an interface token under the call's code. The stub runs
 * GetClientCerts, writes a success marker and then the typed list. Proxy reads the marker first
 * and then rebuilds the list with VpnCertificate.CREATOR.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Binder;
import android.os.IInterface;

import java.util.List;

public interface IVpnCertificateList extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IVpnCertificateList {
		private static final String DESCRIPTOR = "com.cisco.anyconnect.vpn.android.service.IVpnCertificateList";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IVpnCertificateList asInterface(android.os.IBinder obj) {
			// No binder means no interface; null is returned instead of a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the implementation is used directly, so no parceling happens.
			if (((iin != null) && (iin instanceof IVpnCertificateList))) {
				return (IVpnCertificateList) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_GetClientCerts = 1;

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				// The token check fails if the sender did not write this interface's descriptor
				// first.
				case TRANSACTION_GetClientCerts: {
					data.enforceInterface(DESCRIPTOR);
					List<VpnCertificate> _result = this.GetClientCerts();
					// The status goes before the list because the proxy calls readException before
					// reading the list.
					reply.writeNoException();
					// Writes a count and then each element through its own writeToParcel; a null
					// list is written as -1 and arrives as null.
					reply.writeTypedList(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IVpnCertificateList {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public java.util.List<VpnCertificate> GetClientCerts() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.util.List<VpnCertificate> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// This call is synchronous and waits for the stub to fill the reply.
					mRemote.transact(Stub.TRANSACTION_GetClientCerts, _data, _reply, 0);
					_reply.readException();
					// Each entry is rebuilt with VpnCertificate.CREATOR, which must read exactly
					// what the element's writeToParcel wrote.
					_result = _reply.createTypedArrayList(VpnCertificate.CREATOR);
				} finally {
					// Recycled in finally so the pooled parcels go back even if transact or
					// unparceling throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public List<VpnCertificate> GetClientCerts() throws android.os.RemoteException;
}
