/*
 * Defines a Binder interface with one call, ImportClientCert, which sends a callback binder and
 * gets back an NCHSReturnCodeParcel. Callers get an implementation from Stub.asInterface: the Stub
 * itself when the service runs in the same process, otherwise a Proxy around the remote binder.
 * Proxy.ImportClientCert and Stub.onTransact must match field for field. The request carries the
 * interface token and then the callback binder. The reply carries the exception header, a 1/0
 * presence flag, and then the result body.
 */
package com.cisco.android.nchs.aidl;

public interface INetworkComponentSupportService extends android.os.IInterface
{

	/* All methods in INetworkComponentSupportService */
	public NCHSReturnCodeParcel ImportClientCert(IImportClientCertCB cb) throws android.os.RemoteException;
	
	
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements INetworkComponentSupportService
  {
  	
    /**
     * Written as the interface token by the Proxy and checked by enforceInterface in onTransact,
     * so both sides must use exactly this string.
     */
    private static final java.lang.String DESCRIPTOR = "com.cisco.android.nchs.aidl.INetworkComponentSupportService";
    
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the stub under DESCRIPTOR lets queryLocalInterface return it in-process, so
      // asInterface can skip the Proxy and calls are not parceled.
      this.attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Cast an IBinder object into an INetworkComponentSupportService interface,
     * generating a proxy if needed.
     */
    public static INetworkComponentSupportService asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null interface rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same-process case: the local stub is returned and methods are invoked directly.
      if (((iin!=null)&&(iin instanceof INetworkComponentSupportService))) {
        return ((INetworkComponentSupportService)iin);
      }
      return new INetworkComponentSupportService.Stub.Proxy(obj);
    }
    
    @Override
	public android.os.IBinder asBinder() {
		return this;
    }
    
    @Override
	public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        // Reads the request in the order Proxy.ImportClientCert writes it: token first, then the
        // callback binder.
        case ImportClientCert_TRANSACTION:
        {
          // enforceInterface throws SecurityException when the token differs from DESCRIPTOR, so
          // mismatched callers never reach ImportClientCert.
          data.enforceInterface(DESCRIPTOR);
          IImportClientCertCB _arg0;
          // A null binder written by the caller becomes a null callback here, because asInterface
          // returns null for null.
          _arg0 = IImportClientCertCB.Stub.asInterface(data.readStrongBinder());
          NCHSReturnCodeParcel _result =
          		ImportClientCert(_arg0);
          // Must precede the result, because the Proxy calls readException before reading the
          // presence flag.
          reply.writeNoException();
          // The 1/0 flag tells the Proxy whether a parcel body follows; with 0 the Proxy returns
          // null.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
      }
      // Codes not handled above go to the Binder base implementation.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class Proxy implements INetworkComponentSupportService {
      private android.os.IBinder mRemote;

	  Proxy(android.os.IBinder remote) {
		mRemote = remote;
      }

      @Override
	public android.os.IBinder asBinder() {
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      @Override
	public NCHSReturnCodeParcel ImportClientCert(IImportClientCertCB cb) throws android.os.RemoteException
      {
      	// Both parcels come from the pool and are recycled in the finally block, even when
      	// transact or readException throws.
      	android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        NCHSReturnCodeParcel _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((cb!=null))?(cb.asBinder()):(null)));
          // Flags 0 make a two-way call that blocks until the reply is filled.
          mRemote.transact(Stub.ImportClientCert_TRANSACTION, _data, _reply, 0);
          // Rethrows any exception recorded by the remote side; it consumes the header written by
          // writeNoException, so it must come before readInt.
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = NCHSReturnCodeParcel.CREATOR.createFromParcel(_reply);
          } else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }    
      
    }
    
      /* Transaction Code Assignments */
	
	  static final int ImportClientCert_TRANSACTION 		= android.os.IBinder.FIRST_CALL_TRANSACTION;
	  
	}

}
