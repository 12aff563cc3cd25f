/*
 * Runs one install, delete or start-activity request named by the "proxy_action" extra, then
 * reports the outcome by broadcasting a completed or failed intent that carries the caller's
 * "KEY_IPC_TARGET_SERVER" value. onCreate checks the extras, registers a package broadcast
 * receiver for install and delete, and launches the matching activity with startActivityForResult.
 * For install and delete, the receiver sets the shared success flag when a package event names
 * mPackageID, and onActivityResult reads that flag later. For start-activity, the result code
 * alone decides. The paths shown end with one broadcast and finish(), and onDestroy unregisters
 * the receiver.
 */
package com.cisco.android.nchs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

/**
 * Proxy for carrying out an operation (install, delete or start activity) and reporting its outcome by broadcast.
 * 
 */
public class NCHSProxyActivity extends Activity {

    private static final String ENTITY_NAME = "NCHSProxyActivity";
    /**
     * Success flag shared between the package receiver and onActivityResult; onCreate resets it to
     * false.
     */
    private boolean mOperationCompletedSuccessfully;
    private BroadcastReceiver mReceiver;
    /**
     * Package name compared case-insensitively with package broadcasts; set only for install and
     * delete.
     */
    private String mPackageID;
    /**
     * Echoed in every outcome broadcast so the caller can match the result to its request; it is
     * null only when onCreate rejects the request for lacking it.
     */
    private String mTargetIPCServer;
    /**
     * Request codes for startActivityForResult; only START_ACTIVITY_ID gets its own branch in
     * onActivityResult.
     */
    private static final int INSTALL_ID = 33;
    private static final int DELETE_ID = 66;
    private static final int START_ACTIVITY_ID = 99;

    /**
     * Failure broadcast used by every early exit; it carries the same target extra as the one
     * built in onActivityResult.
     */
    private Intent getFailIntent() {
        Intent i = new Intent("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        i.putExtra("KEY_IPC_TARGET_SERVER", mTargetIPCServer);
        return i;
    }

    /**
     * Passes the caller's data URI and MIME type unchanged to an ACTION_VIEW activity; the package
     * receiver, not the returned result code, decides the outcome.
     */
    private void performInstall(Intent intentPassed) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(intentPassed.getData(), intentPassed.getType());
        startActivityForResult(i, INSTALL_ID);
    }

    private void performDelete(Intent intentPassed) {
        // The passed intent's data URI names the package to remove.
        Intent i = new Intent(Intent.ACTION_DELETE, intentPassed.getData());
        startActivityForResult(i, DELETE_ID);
    }

    /**
     * Checks first that some activity resolves the bare action, so an unknown action fails at
     * once; the catch covers a launch that fails even after resolution.
     */
    private void performStartActivity(String intentAction) {
        Intent intent = new Intent(intentAction);
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "intent action passed is not valid (no activities respond to it)");
            sendBroadcast(getFailIntent());
            finish();
        } else {
            try {
                startActivityForResult(intent, START_ACTIVITY_ID);
            } catch (ActivityNotFoundException e) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "activity can't be started" + e.toString());
                sendBroadcast(getFailIntent());
                finish();
            }
        }
    }

    /**
     * Returns false instead of broadcasting, leaving onCreate to send the failure and finish.
     */
    private boolean performStartActivity(Intent intent) {
        boolean retVal = true;
        // Clears the read and write URI grant flags so the forwarded intent grants no URI access
        // on this app's behalf.
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        // Refuses an intent that resolves to an unexported activity in this app's own package; an
        // intent that resolves to nothing passes this check and fails at launch instead.
        if (info != null && !info.exported && getPackageName().equals(info.packageName)) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "intent passed targets an internal activity, cannot start activity.");
            return false;
        }
        try {
            startActivityForResult(intent, START_ACTIVITY_ID);
        } catch (ActivityNotFoundException e) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "activity can't be started" + e.toString());
            retVal = false;
        }
        return retVal;
    }

    /**
     * initialize the broadcast receiver to listen for broadcasts
     * 
     * @param actionFromExtras
     *            action from the extras
     * @param intentPassed
     *            the intent passed to the activity
     */
    private void initBroadcastReceiver(String actionFromExtras, Intent intentPassed) {
        IntentFilter iFilter = null;
        if (actionFromExtras.equals("install")) {
            iFilter = new IntentFilter();
            // Both an added and a replaced package count as success, so updating an existing
            // package also matches.
            iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            iFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Package broadcasts carry a "package:<name>" URI, so without this scheme the filter
            // matches nothing.
            iFilter.addDataScheme("package");
        } else if (actionFromExtras.equals("delete")) {
            iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            iFilter.addDataScheme("package");
        } else if (actionFromExtras.equals("start_activity")) {
            // Start-activity registers no receiver, so mReceiver stays null and onDestroy skips
            // unregistering.
            return;
        } else {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Unknown action passed to initBroadcastReceiver");
        }

        if (iFilter != null) {
            mReceiver = new BroadcastReceiver() {

                // handle broadcast received
                @Override
                public void onReceive(Context context, Intent intent) {
                    Uri data = intent.getData();
                    // For "package:com.example.app" the URI is opaque and its scheme-specific part
                    // "com.example.app" is compared with mPackageID.
                    if (data.isOpaque()) {
                        String name = data.getSchemeSpecificPart();
                        // Only sets the flag and never clears it or finishes; the result is
                        // reported when the launched activity returns.
                        if (mPackageID.equalsIgnoreCase(name)) {
                            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "PackageID: " + name + " was successfully operated on");
                            mOperationCompletedSuccessfully = true;
                        }
                    } else {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package URI passed was of unknown form.");
                    }
                }
            };
            registerReceiver(mReceiver, iFilter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Spawned Activity finished. RequestCode: " + requestCode + " resultCode: " + resultCode);
        switch (requestCode) {
        // Only start-activity uses the result code. For install and delete the flag keeps what the
        // receiver set, so a package event that arrives after this callback is not counted.
        case START_ACTIVITY_ID:
            if (Activity.RESULT_OK == resultCode) {
                mOperationCompletedSuccessfully = true;
            } else {
                mOperationCompletedSuccessfully = false;
            }
            break;
        }

        Intent i = null;
        if (mOperationCompletedSuccessfully) {
            i = new Intent("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_COMPLETED_INTENT");
        } else {
            i = new Intent("com.cisco.android.nchs.NCHS_EXTERNAL_OPERATION_FAILED_INTENT");
        }
        i.putExtra("KEY_IPC_TARGET_SERVER", mTargetIPCServer);
        sendBroadcast(i);
        finish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Checks the target, the action and, except for start-activity, the package ID in that
        // order; each missing value sends a failure and finishes.
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        mOperationCompletedSuccessfully = false;
        Intent intentPassed = getIntent();
        mTargetIPCServer = intentPassed.getStringExtra("KEY_IPC_TARGET_SERVER");
        if (mTargetIPCServer == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No target IPC server passed, cannot start activity.");
            // The failure broadcast here carries a null target extra.
            sendBroadcast(getFailIntent());
            finish();
        } else {
            String actionFromExtras = intentPassed.getStringExtra("proxy_action");
            if (actionFromExtras == null) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "no action passed");
                sendBroadcast(getFailIntent());
                finish();
            } else {
                // get package name (not applicable for START_ACTIVITY)
                if (false == actionFromExtras.equals("start_activity")) {
                    // The package ID must be set before initBroadcastReceiver, because the
                    // receiver compares every event against it.
                    mPackageID = intentPassed.getStringExtra("packageID");
                    if (mPackageID == null) {
                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "no packageID passed");
                        sendBroadcast(getFailIntent());
                        finish();
                        return;
                    }
                }

                // register broadcast receiver with the actions to listen to
                initBroadcastReceiver(actionFromExtras, intentPassed);

                // based on action, perform install, delete, start activity
                if (actionFromExtras.equals("install")) {
                    performInstall(intentPassed);
                } else if (actionFromExtras.equals("delete")) {
                    performDelete(intentPassed);
                } else if (actionFromExtras.equals("start_activity")) {
                    // A plain action string in "intent_action" takes precedence over a parcelled
                    // intent in "intent_key".
                    String packedIntentString = intentPassed.getStringExtra("intent_action");
                    if (packedIntentString != null) {
                        performStartActivity(packedIntentString);
                    } else {
                        Intent pIntent = (Intent) intentPassed.getParcelableExtra("intent_key");
                        if (pIntent == null) {
                            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No intent action passed, cannot start activity.");
                            sendBroadcast(getFailIntent());
                            finish();
                        } else if (false == performStartActivity(pIntent)) {
                            sendBroadcast(getFailIntent());
                            finish();
                        }
                    }
                } else {
                    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unknown action passed");
                    sendBroadcast(getFailIntent());
                    finish();
                }
            }
        }
    }

    /** Called when the activity is destroyed */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "onDestroy");
        // A receiver exists only for install and delete requests.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
}
