/*
 * Carries one call, GetAllMessages, across processes and returns a list of ACLogEntryParcel
 * entries. Stub.asInterface picks the in-process implementation when there is one and otherwise
 * wraps the binder in a Proxy. The proxy's request holds only the interface token. The stub's
 * reply holds a success marker followed by the typed list. The proxy reads them in that order, so
 * the layout must stay in step on both sides.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Binder;
import android.os.IInterface;

import java.util.List;

public interface IVpnLogger extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IVpnLogger {
		private static final String DESCRIPTOR = "com.cisco.anyconnect.vpn.android.service.IVpnLogger";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IVpnLogger interface, generating a
		 * proxy if needed.
		 */
		public static IVpnLogger asInterface(android.os.IBinder obj) {
			// A null binder gives a null interface, not a proxy.
			if (obj == null) {
				return null;
			}
			// A non-null result means the logger lives in this process and can be called without
			// parcels.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IVpnLogger))) {
				return (IVpnLogger) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * The proxy sends this code; a mismatch would send the request to Binder's default handler
		 * instead.
		 */
		static final int TRANSACTION_GetAllMessages = 1;

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Replies with the descriptor string when the framework asks which interface this
				// binder implements.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_GetAllMessages: {
					data.enforceInterface(DESCRIPTOR);
					List<ACLogEntryParcel> _result = this.GetAllMessages();
					// Written first because the proxy's readException consumes it before any list
					// data.
					reply.writeNoException();
					// A null list is encoded as count -1, and the proxy's createTypedArrayList
					// turns that back into null.
					reply.writeTypedList(_result);
					return true;
				}
			}
			// Codes this stub does not know are passed to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IVpnLogger {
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

			public java.util.List<ACLogEntryParcel> GetAllMessages() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.util.List<ACLogEntryParcel> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags of 0 mean the caller's thread blocks until the remote side replies.
					mRemote.transact(Stub.TRANSACTION_GetAllMessages, _data, _reply, 0);
					_reply.readException();
					// Uses ACLogEntryParcel.CREATOR to rebuild each entry, matching what the
					// stub's writeTypedList wrote.
					_result = _reply.createTypedArrayList(ACLogEntryParcel.CREATOR);
				} finally {
					// Returned to the pool in finally even when transact throws a RemoteException.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public List<ACLogEntryParcel> GetAllMessages() throws android.os.RemoteException;
}
