package com.cisco.android.nchs.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCBroadcastServerBase;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Broadcasts event messages over IPC when there is a network/android connectivity change, a locale
 * change or a VPN revocation.
 * 
 */
public class IPCBroadcastServerImpl extends IPCBroadcastServerBase {

    /** The android context. */
    private Context mContext;

    /**
     * Constructs a IPCBroadcastServer with the supplied socket name, callback object and android
     * context, and registers for the broadcasts it forwards.
     * 
     * @param context the android context used to register the broadcast receiver.
     */
    public IPCBroadcastServerImpl(Context context, String destName,
            IIPCServer.IIPCServerCB receivedMsgCallback) {
        // The receiver is registered in the constructor, so shutdownServer must run to unregister
        // it from the context.
        super("BroadcastServer", destName, receivedMsgCallback);
        mContext = context;
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction("com.cisco.android.nchs.VPN_REVOKED");
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void shutdownServer() {
        // Unregistering first means no more intents reach the receiver once the base shutdown
        // starts. A second call throws IllegalArgumentException, because the receiver is no longer
        // registered.
        mContext.unregisterReceiver(mBroadcastReceiver);
        super.shutdownServer();
    }

    /**
     * OnReceive passes network change, locale change and VPN revoked events to the clients.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // These actions mirror the filter built in the constructor. A new event needs both a
            // filter entry and a branch here.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "IPCBroadcastServerBase",
                        "Received new network change intent.");
                // The message constructor throws for any non-connectivity intent. This branch only
                // ever passes it one that matched CONNECTIVITY_ACTION.
                IPCBroadcastServerImpl.super
                        .broadcastMessageToClients(new ConnectivityIPCBroadcastMessage(context,
                                intent));
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "IPCBroadcastServerBase",
                        "Received new locale changed intent.");
                onLocaleChanged();
            } else if (intent.getAction().equals("com.cisco.android.nchs.VPN_REVOKED")) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "IPCBroadcastServerBase",
                        "Received VPN REVOKED intent");
                IPCBroadcastServerImpl.super.broadcastMessageToClients(
                        new VpnRevokedIPCBroadcastMessage(intent));
            }
        }

    };

    @Override
    protected IOpcode getNewOpCodeInterface(byte opcode) {
        // Opcodes received from clients are resolved against BroadcastOpcode only.
        return BroadcastOpcode.getByCode(opcode);
    }

    private void onLocaleChanged() {
        // Notify the IPC client with a new locale.
        broadcastMessageToClients(new LocaleIPCBroadcastMessage());
    }
}
