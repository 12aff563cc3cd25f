package com.cisco.android.nchs.aidl;

/** VpnService.Builder and protect() on behalf of the native side. */
interface IICSSupportService {
    boolean addAddress(String address, int prefixLength);
    boolean addDnsServer(String address);
    boolean addRoute(String address, int prefixLength);
    boolean addSearchDomain(String domain);
    ParcelFileDescriptor establish();
    Intent prepare();
    boolean protect(int socket);
    ParcelFileDescriptor createStreamSocket();
    ParcelFileDescriptor createDatagramSocket();
    boolean setConfigureIntent(in PendingIntent intent);
    boolean setMtu(int mtu);
    boolean setSession(String session);
}
