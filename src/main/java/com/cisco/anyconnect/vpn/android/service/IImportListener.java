/*
 * Defines a binder interface with two callbacks that each carry one boolean, plus the plumbing
 * that carries those calls between processes. Stub.asInterface returns the local implementation
 * when the binder lives in this process and otherwise wraps the binder in a Proxy. Proxy writes an
 * interface token and the boolean as an int into a Parcel, then blocks on transact with a
 * transaction code. Stub.onTransact on the receiving side reads the same layout and calls the
 * matching method. Stub and Proxy must agree on codes and argument order, or a call reaches the
 * wrong callback.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.IInterface;

public interface IImportListener extends android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements IImportListener {
		private static final String DESCRIPTOR = "com.cisco.anyconnect.vpn.android.service.IImportListener";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IImportListener interface,
		 * generating a proxy if needed.
		 */
		public static IImportListener asInterface(android.os.IBinder obj) {
			// A null binder yields null rather than a proxy, so callers must check the result.
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns an object only when the binder was attached in this
			// process, which lets same-process calls skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IImportListener))) {
				return (IImportListener) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * These codes are shared by onTransact and Proxy; renumbering only one side would dispatch
		 * a call to the other callback.
		 */
		static final int TRANSACTION_RestoreDefaultL10nDataCB = 1;
		static final int TRANSACTION_ImportServerL10nDataCB = 2;

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Answers the framework's descriptor query so a client can learn which interface
				// this binder serves.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_RestoreDefaultL10nDataCB: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					// Booleans travel as ints, and any nonzero value counts as true, which matches
					// the 1 or 0 the proxy writes.
					_arg0 = 0 != data.readInt();
					RestoreDefaultL10nDataCB(_arg0);
					// Marks success so the proxy's readException returns normally.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_ImportServerL10nDataCB: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					_arg0 = 0 != data.readInt();
					ImportServerL10nDataCB(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled here fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IImportListener {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void RestoreDefaultL10nDataCB(boolean result) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					// Flags of 0 make this a blocking call that waits for the reply parcel.
					mRemote.transact(Stub.TRANSACTION_RestoreDefaultL10nDataCB, _data, _reply, 0);
					// Rethrows on this side any exception the remote side recorded in the reply.
					_reply.readException();
				} finally {
					// Both parcels come from a pool through obtain and are returned in finally,
					// even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void ImportServerL10nDataCB(boolean result) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_ImportServerL10nDataCB, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void RestoreDefaultL10nDataCB(boolean result) throws android.os.RemoteException;

	public void ImportServerL10nDataCB(boolean result) throws android.os.RemoteException;
}
