/*
 * Exposes VpnService.Builder, consent checks and socket protection to a binding client through an
 * AIDL stub. Builder calls from the client accumulate in one shared builder under the service's
 * monitor until establish turns them into a tunnel descriptor and replaces the builder. Changes
 * made before an establish therefore belong to that tunnel, and later ones belong to the next.
 * Stream and datagram sockets are created in this process and handed out as ParcelFileDescriptors.
 */
package com.cisco.anyconnect.vpn.android.support.ics;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.cisco.android.nchs.Globals;
import com.cisco.android.nchs.aidl.IICSSupportService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * In-app VpnService that carries out the builder calls made through VpnBuilderWrapper: bound with
 * the action below, it returns an IICSSupportService. Builder errors are logged and returned as
 * false or null. On revoke it broadcasts Globals.ACTION_VPN_REVOKED within this package.
 */
public class ICSSupportService extends VpnService {
    public static final String ACTION = "com.cisco.anyconnect.vpn.android.support.ics.ICSSupportService";
    private static final String ENTITY_NAME = "ICSSupportService";

    /**
     * Shared by every stub call and guarded by the service's monitor; establish replaces it after
     * each use.
     */
    private Builder mBuilder = new Builder();

    /**
     * Each setter captures its arguments in a Runnable and passes it to apply, which runs it under
     * the lock and turns a RuntimeException from the builder into false.
     */
    private final IICSSupportService.Stub mBinder = new IICSSupportService.Stub() {
        @Override
        public boolean addAddress(final String address, final int prefixLength) {
            return apply(new Runnable() {
                @Override
                public void run() {
                    mBuilder.addAddress(address, prefixLength);
                }
            });
        }

        @Override
        public boolean addDnsServer(final String address) {
            return apply(new Runnable() {
                @Override
                public void run() {
                    mBuilder.addDnsServer(address);
                }
            });
        }

        @Override
        public boolean addRoute(final String address, final int prefixLength) {
            return apply(new Runnable() {
                @Override
                public void run() {
                    mBuilder.addRoute(address, prefixLength);
                }
            });
        }

        @Override
        public boolean addSearchDomain(final String domain) {
            return apply(new Runnable() {
                @Override
                public void run() {
                    mBuilder.addSearchDomain(domain);
                }
            });
        }

        @Override
        public boolean setMtu(final int mtu) {
            return apply(new Runnable() {
                @Override
                public void run() {
                    mBuilder.setMtu(mtu);
                }
            });
        }

        @Override
        public boolean setSession(String session) {
            // Holds the same lock as apply, but exceptions are not caught, so the result is true
            // whenever the call returns.
            synchronized (ICSSupportService.this) {
                mBuilder.setSession(session);
                return true;
            }
        }

        @Override
        public boolean setConfigureIntent(PendingIntent intent) {
            synchronized (ICSSupportService.this) {
                mBuilder.setConfigureIntent(intent);
                return true;
            }
        }

        /** Establishes the interface from everything added so far, then starts a fresh builder. */
        @Override
        public ParcelFileDescriptor establish() {
            synchronized (ICSSupportService.this) {
                try {
                    // VpnService.Builder.establish returns null when the app has not been prepared
                    // for VPN use.
                    return mBuilder.establish();
                } catch (RuntimeException e) {
                    failed(e);
                    return null;
                } finally {
                    // This is in finally so that addresses, routes and settings never carry over
                    // to the next establish, whether this one succeeded or threw.
                    mBuilder = new Builder();
                }
            }
        }

        @Override
        public Intent prepare() {
            // Returns null when this app already holds VPN consent; otherwise it returns the
            // Intent the client must start to ask the user.
            return VpnService.prepare(ICSSupportService.this);
        }

        @Override
        public boolean protect(int socket) {
            // Keeps traffic on the given socket outside the tunnel; VpnService.protect returns
            // false on failure.
            return ICSSupportService.this.protect(socket);
        }

        @Override
        public ParcelFileDescriptor createStreamSocket() {
            return newSocket(OsConstants.SOCK_STREAM);
        }

        @Override
        public ParcelFileDescriptor createDatagramSocket() {
            return newSocket(OsConstants.SOCK_DGRAM);
        }
    };

    /** Applies one change to the builder; false when the builder refuses it. */
    private synchronized boolean apply(Runnable change) {
        // Synchronized on the service, the same monitor the stub's synchronized blocks use, so
        // builder changes and establish never interleave.
        try {
            change.run();
            return true;
        } catch (RuntimeException e) {
            return failed(e);
        }
    }

    /**
     * Returns false so that apply can pass its result straight back; the callers that return null
     * ignore it.
     */
    private static boolean failed(Exception e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "VpnService.Builder call failed", e);
        return false;
    }

    /** A new, unconnected IPv4 socket of this process, or null. */
    private static ParcelFileDescriptor newSocket(int type) {
        try {
            // Protocol 0 lets the system pick the default for the type: TCP for SOCK_STREAM, UDP
            // for SOCK_DGRAM.
            FileDescriptor fd = Os.socket(OsConstants.AF_INET, type, 0);
            try {
                // dup gives the returned descriptor its own copy; closing fd in finally leaves
                // only that copy open.
                return ParcelFileDescriptor.dup(fd);
            } finally {
                Os.close(fd);
            }
        } catch (ErrnoException e) {
            failed(e);
            return null;
        } catch (IOException e) {
            failed(e);
            return null;
        } catch (RuntimeException e) {
            failed(e);
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only this action gets the stub; other intents, such as the system binding a VpnService,
        // go to VpnService's own onBind.
        if (intent != null && ACTION.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public void onRevoke() {
        sendBroadcast(new Intent(Globals.ACTION_VPN_REVOKED).setPackage(getPackageName()));
        // The broadcast goes out before the default revoke handling runs.
        super.onRevoke();
    }
}
