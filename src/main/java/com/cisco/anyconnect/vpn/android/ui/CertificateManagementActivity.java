/*
 * Shows client, server and system certificates in three tabs, each backed by its own list adapter
 * that is filled from the bound VPN service. Binding the service triggers the first refresh; after
 * that each tab switch, delete or successful import re-enumerates the visible tab's certificates.
 * The service calls run one at a time on a single background thread, and the results are handed
 * back to the UI thread. A progress spinner covers each refresh. Deleting asks for confirmation
 * first, then sends certificate ids to the service. Deleting client certificates also resets saved
 * connections that pointed at a deleted certificate.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ManagedCertificate;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertificateManagementListAdapter;
import com.cisco.anyconnect.vpn.android.ui.helpers.TabInfo;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tab tags map to the integer certificate type passed to the service: user tab is 0, system tab is
 * 1 and server tab is 2; getCurrentCertType is the single place that translates one into the
 * other.
 */
public class CertificateManagementActivity extends ACTabActivity {
    private static final String TAB_TAG_USER = "user_tab";
    private static final String TAB_TAG_SYSTEM = "system_tab";
    private static final String TAB_TAG_SERVER = "server_tab";
    /**
     * Request code for the import screen; onActivityResult only refreshes when a result comes back
     * with this code.
     */
    private static final int IMPORT_CERTIFICATE_REQUEST = 1;
    /**
     * Each entry pairs a header string, the layout container that holds the tab's list, and the
     * tag that getCurrentCertType later compares against. Array order is tab order, so index 0,
     * the tab selected in onCreate, is the user tab.
     */
    private static final TabInfo []mTabInfo = {
        new TabInfo(R.string.cert_management_user_tab_header, R.id.cert_management_ll_anyconnect_container, TAB_TAG_USER),
        new TabInfo(R.string.cert_management_server_tab_header, R.id.cert_management_ll_server_container, TAB_TAG_SERVER),
        new TabInfo(R.string.cert_management_system_tab_header, R.id.cert_management_ll_system_container, TAB_TAG_SYSTEM),
    };
    
    private static final String ENTITY_NAME = "CertificateManagementActivity";

    /**
     * Stays null until OnServiceConnected runs; every service call in this class goes through it.
     */
    private IVpnService mVpnService;
    /**
     * Listeners in this list are unregistered from the service when it is about to disconnect.
     */
    private final List<ICertificateListener> mCertificateListeners = new LinkedList<ICertificateListener>();
    private ServiceConnectionManager mVPNServiceConnection =
        new ServiceConnectionManager(new ServiceConnectionCB(this) {

            // Stores the bound service and immediately enumerates certificates for whichever tab
            // is showing, which is how the first list gets filled.
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME,
                        "ServiceConnectionManager.OnServiceConnected");
                mVpnService = vpnService;
                updateCertLists();
            }

            // Walks every listener and asks the service to drop it; a failed unregister is only
            // logged, but a RemoteException ends the loop, so later listeners in the list are not
            // attempted.
            @Override
            public void OnServiceWillDisconnect(IVpnService vpnService,
                    boolean isForcedShutdown, String shutdownMsg) {
                AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");
                try {
                    for (ICertificateListener listenr : mCertificateListeners) {
                        if (!vpnService.UnregisterCertificateListener(listenr)) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                                "UnregisterCertificateListener failed");
                        }
                    }
                } catch (RemoteException ex) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "RemoteException occurred while unregistering callbacks");
                }
            }
        });

    private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
        // Refreshes the clear button against the adapter's current rows first, then starts a fresh
        // enumeration whose completion calls updateClearButton again once the new rows arrive.
        @Override
        public void onTabChanged(String arg0) {
            
            // disable the import button if necessary
            updateClearButton();
            updateCertLists();

            // Import is allowed only on the user tab (type 0); the server and system tabs disable
            // it.
            switch(getCurrentCertType()) {
                case 1:
                    mImportButton.setEnabled(false);
                    break;

                case 0:
                    mImportButton.setEnabled(true);
                    break;

                case 2:
                    mImportButton.setEnabled(false);
                    break;

                default:
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected " +
                        "cert type for display: " + getCurrentCertType());
            }
        }
    };

    /**
     * Shared by both buttons and dispatched on view id; any other id is ignored.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch(view.getId()) {
            case R.id.cert_management_btn_import:
                // The result of this launch arrives in onActivityResult under
                // IMPORT_CERTIFICATE_REQUEST.
                startActivityForResult(new Intent("com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT"), 
                        IMPORT_CERTIFICATE_REQUEST);
                break;

            case R.id.cert_management_btn_clear:
                confirmDeleteAllCertificates();
                break;

            default:
                break;
            }
        }
    };

    private TabHost mTabHost;
    private Button mImportButton;
    private Button mClearButton;

    private CertificateManagementListAdapter mAnyConnectList;
    private CertificateManagementListAdapter mServerList;
    private CertificateManagementListAdapter mSystemList;
    
    /**
     * Single-thread executor, so queued enumerations run strictly in submission order and never
     * overlap.
     */
    private ExecutorService mExecutorService;
    
    /**
     * The one progress dialog shared by all refreshes; it is created lazily and replaced when the
     * old one is no longer showing.
     */
    private ProgressDialog mSpinner;
    
    /**
     * Every failed view lookup reports a terminal error and returns at once, leaving later setup
     * undone; the service is bound only after all views are wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        super.onCreate(savedInstanceState);
        
        // Created before any early return so that onDestroy always finds an executor to shut down.
        mExecutorService = Executors.newSingleThreadExecutor();
        
        LayoutInflater inflater = ThemeManager.GetLayoutInflater(this);
        View mainView = inflater.inflate(R.layout.cert_management, null);
        if (null != mainView) {
            setContentView(mainView);
        } else {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        mTabHost = getTabHost();

        // Add the tabs specified in mTabInfo
        for (TabInfo ti : mTabInfo) {
            // A null spec from any entry aborts creation entirely rather than showing a partial
            // set of tabs.
            TabHost.TabSpec tabSpec = ti.getTabSpec(mTabHost, inflater, getResources(), getTabWidget());
            if (null == tabSpec) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to " +
                    "create tab spec for tab");
                Globals.OnTerminalError(this,
                        UITranslator.getString(R.string.error_view_not_found));
                return;
            } else {
                mTabHost.addTab(tabSpec);
            }
        }
        
        // The listener is registered before the first tab is selected, so selecting the tab goes
        // through the same enable-and-refresh path as a user switch.
        mTabHost.setOnTabChangedListener(mTabChangeListener);
        mTabHost.setCurrentTab(0);

        mImportButton = (Button) findViewById(R.id.cert_management_btn_import);
        if (null == mImportButton) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get import button");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        } else {
            mImportButton.setOnClickListener(mButtonClickListener);
        }

        mClearButton = (Button) findViewById(R.id.cert_management_btn_clear);
        if (null == mClearButton) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get clear button");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        } else {
            mClearButton.setOnClickListener(mButtonClickListener);
        }

        ListView anyConnectList = (ListView) findViewById(R.id.cert_management_lv_anyconnect_content);
        if (null == anyConnectList) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get AnyConnect list");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        
        View anyConnectListEmpty = findViewById(R.id.cert_management_tv_anyconnect_empty);
        if (null == anyConnectListEmpty) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get AnyConnect empty view");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        // Each list gets its own adapter and its own context menu instance bound to that adapter;
        // the same pattern repeats below for the system and server lists.
        mAnyConnectList = new CertificateManagementListAdapter(this);
        anyConnectList.setAdapter(mAnyConnectList);
        anyConnectList.setOnCreateContextMenuListener(new CertificateContextMenu(mAnyConnectList));
        // The ListView shows this placeholder view instead of rows whenever the adapter is empty.
        anyConnectList.setEmptyView(anyConnectListEmpty);
        
        ListView systemList = (ListView) findViewById(R.id.cert_management_lv_system_content);
        if (null == systemList) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get System list");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        View systemListEmpty = findViewById(R.id.cert_management_tv_system_empty);
        if (null == systemListEmpty) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get System empty view");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        
        mSystemList = new CertificateManagementListAdapter(this);
        systemList.setAdapter(mSystemList);
        systemList.setOnCreateContextMenuListener(new CertificateContextMenu(mSystemList));
        systemList.setEmptyView(systemListEmpty);
        
        ListView serverList = (ListView) findViewById(R.id.cert_management_lv_server_content);
        if (null == serverList) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get Server list");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }

        View serverListEmpty = findViewById(R.id.cert_management_tv_server_empty);
        if (null == serverListEmpty) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "failed to get Server empty view");
            Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
            return;
        }
        
        mServerList = new CertificateManagementListAdapter(this);
        serverList.setAdapter(mServerList);
        serverList.setOnCreateContextMenuListener(new CertificateContextMenu(mServerList));
        serverList.setEmptyView(serverListEmpty);

        // Applied after all views exist so the theme reaches the lists and buttons just set up.
        ThemeManager.ApplyExternalTheme(mainView);
        
        // On failure the activity reports the error and finishes, because no list could ever be
        // filled without the service.
        boolean stat = mVPNServiceConnection.Activate();
        if (!stat) {
            Globals.OnTerminalError(this,
                    UITranslator.getString(R.string.failed_to_connect_to_service));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service connection is released first, then any open confirmation dialog and the
        // progress dialog are closed, and finally the executor stops taking new work.
        mVPNServiceConnection.Deactivate();
        clearPopups();
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
        mExecutorService.shutdown();
    }

    /**
     * Wraps the certificate's DER bytes in a VpnCertificate and hands it to the summary screen
     * under the "VpnCertificate" extra. It always returns true, so the menu click counts as
     * handled.
     */
    private boolean viewCertficateDetails(ManagedCertificate managedCert) {
        VpnCertificate cert = new VpnCertificate(managedCert.GetDerBlob());

        Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
        i.putExtra("VpnCertificate", cert);
        startActivity(i);

        return true;
    }

    /**
     * Enumerates certificates for the visible tab on the background executor and pushes the result
     * into that tab's adapter on the UI thread. The spinner is requested before submission and
     * dismissed when the task ends, whether it succeeded, got null or threw.
     */
    private void updateCertLists() {
        showSpinner();
        
        // Captured now, on the calling thread, so the result goes to the tab that was visible when
        // the refresh started even if the user switches tabs before it finishes.
        final int certType = getCurrentCertType();

        // now that we are connected, enumerate the certificates
        // and stick them in the list adapter
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    // Blocking service call; this is why it runs off the UI thread.
                    final List<ManagedCertificate> certList =
                        mVpnService.EnumerateCertificates(certType);
                    // A null list is treated as failure: nothing is posted and the adapter keeps
                    // its previous rows.
                    if (null == certList) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "EnumerateCertificates failed.");
                        dismissSpinner();
                        return;
                    }
                    // Adapters may only be touched on the UI thread, so the update is posted
                    // rather than applied here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Routes by the captured type: for example a refresh started on the
                            // server tab (type 2) always fills the server adapter.
                            switch(certType) {
                                case 0:
                                    mAnyConnectList.updateCertificateList(certList);
                                    break;
                            
                                case 2:
                                    mServerList.updateCertificateList(certList);
                                    break;
                            
                                case 1:
                                    mSystemList.updateCertificateList(certList);
                                    break;
                                    
                                default:
                                    break;
                            }
                            // Runs after the adapter update so the clear button reflects the rows
                            // just loaded.
                            updateClearButton();
                        }
                    });
                } catch (RemoteException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "EnumerateCertificates failed", e);
                }
                // Posted after the update runnable, so on the UI thread the list is filled before
                // the spinner goes away.
                dismissSpinner();
            }
        };
        // The returned Future is not kept; a task still queued when onDestroy shuts the executor
        // down still runs, because shutdown only stops new submissions.
        mExecutorService.submit(task);
    }
    
    /**
     * Safe to call from any thread because the work is posted to the UI thread. A new dialog is
     * created only when none is showing, so back-to-back refreshes share one spinner.
     */
    private void showSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSpinner == null || !mSpinner.isShowing()) {
                    mSpinner = ProgressDialog.show(CertificateManagementActivity.this,
                        null, UITranslator.getString(R.string.please_wait), true);
                }
            }
        });
    }
    
    /**
     * Leaves the reference in place; showSpinner's isShowing check is what decides whether a new
     * dialog is needed next time.
     */
    private void dismissSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSpinner != null) {
                    mSpinner.dismiss();
                }
            }
        });
    }

    /**
     * One instance is attached per list. It builds the long-press menu for a row and handles the
     * two item clicks against the adapter it was constructed with.
     */
    private class CertificateContextMenu implements
            View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        private final CertificateManagementListAdapter mAdapter;

        CertificateContextMenu(CertificateManagementListAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * Returns true for both recognised items so the framework stops further dispatch, and
         * false for anything else.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = false;

            AdapterView.AdapterContextMenuInfo info = 
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The menu info's position indexes into this instance's own adapter, which is the list
            // that was long-pressed.
            ManagedCertificate cert = (ManagedCertificate) mAdapter.getItem(info.position);

            switch (item.getItemId()) {
            case R.id.certificate_details:
                result = viewCertficateDetails(cert);
                break;

            case R.id.certificate_delete:
                confirmDeleteCertificate(cert);
                result = true;
                break;

            default:
                break;
            }

            return result;
        }

        /**
         * Reads the pressed row through the visible tab's adapter to decide whether the delete
         * item should appear at all.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = 
                (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Only visible lists can be long-pressed, so the visible tab's adapter is the one
            // holding this position.
            ManagedCertificate cert = 
                (ManagedCertificate) getCurrentCertListAdapter().getItem(info.position);

            getMenuInflater().inflate(R.menu.certificate_management_context_menu, menu);

            menu.setHeaderTitle(UITranslator.getString(R.string.certificate_context_menu_title));

            MenuItem certDetails = menu.findItem(R.id.certificate_details);
            if (null != certDetails) {
                certDetails.setOnMenuItemClickListener(this);
                certDetails.setTitle(UITranslator.
                        getString(R.string.certificate_details_label));
            }

            MenuItem certDelete = menu.findItem(R.id.certificate_delete);
            if (null != certDelete) {
                certDelete.setTitle(UITranslator.
                        getString(R.string.certificate_delete_label));
                // Read-only certificates have their delete item hidden and get no click listener,
                // so a delete can only start for a deletable row.
                if (cert.isReadOnly()) {
                    certDelete.setVisible(false);
                } else {
                    certDelete.setOnMenuItemClickListener(this);
                }
            }
        }
    }

    /**
     * Enables clear only when the visible tab's adapter holds at least one deletable certificate;
     * an empty list or a list of read-only entries disables it.
     */
    private void updateClearButton() {
        switch(getCurrentCertType()) {
            case 0:
                mClearButton.setEnabled(mAnyConnectList.hasDeletableCerts());
                break;
            
            case 2:
                mClearButton.setEnabled(mServerList.hasDeletableCerts());
                break;
                
            case 1:
                mClearButton.setEnabled(mSystemList.hasDeletableCerts());
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Holds whichever confirmation dialog is open so onDestroy can cancel it; both buttons null it
     * after dismissing.
     */
    private AlertDialog mDialog;
    /**
     * Builds a yes/no dialog naming the certificate. The delete itself happens in the positive
     * callback, not here.
     */
    private void confirmDeleteCertificate(final ManagedCertificate cert) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String alertText;
        // Key-chain certificates get their own confirmation text; both variants insert the subject
        // short name through String.format.
        if (cert.isKeyChainCert()) {
            alertText = String.format(
                UITranslator.getString(R.string.cert_delete_dialog_keychain_confirm), 
                cert.getSubjectShortName());
        } else {
            alertText = String.format(
                UITranslator.getString(R.string.cert_delete_dialog_confirm), 
                cert.getSubjectShortName());
        }
        builder.setMessage(alertText);
        builder.setTitle(UITranslator.getString(R.string.cert_delete_dialog_title));
        builder.setCancelable(true);
        builder.setPositiveButton(UITranslator.getString(R.string.yes),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed and forgotten before the delete starts, so a later
                    // error popup does not sit under it.
                    dialog.dismiss();
                    mDialog = null;
                    
                    List<ManagedCertificate> certList = new LinkedList<ManagedCertificate>();
                    certList.add(cert);
                    // The tab is re-read at click time. User (0) and server (2) deletes go to
                    // their own paths; the system tab has no delete path and only logs.
                    switch(getCurrentCertType()) {
                    case 0:
                        deleteClientCerts(certList);
                        break;
                    
                    case 2:
                        deleteServerCerts(certList);
                        break;
                        
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                            "Unexpected cert type to delete: " + getCurrentCertType());
                        break;
                    }
                }
            });
        builder.setNegativeButton(UITranslator.getString(R.string.no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog = null;
                }
            });

        // Kept in mDialog before showing so clearPopups can reach it if the activity is destroyed
        // while it is open.
        mDialog = builder.create();
        mDialog.show();
    }

    // cert types: 0 = user, 1 = system, 2 = server
    private int getCurrentCertType() {
        // Server tag gives 2, user tag gives 0, and every other tag, which here is only the system
        // tab, falls through to 1.
        return TAB_TAG_SERVER.equals(mTabHost.getCurrentTabTag()) ?
            2 :
            TAB_TAG_USER.equals(mTabHost.getCurrentTabTag()) ?
                0 : 1;
    }

    /**
     * Maps the current type to its adapter, with null reserved for a type outside 0 to 2.
     */
    private CertificateManagementListAdapter getCurrentCertListAdapter() {
        CertificateManagementListAdapter result;
        switch(getCurrentCertType()) {
            case 0:
                result = mAnyConnectList;
                break;
            
            case 2:
                result = mServerList;
                break;
                
            case 1:
                result = mSystemList;
                break;
            
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Same confirm-then-act pattern as the single delete, but the positive button deletes every
     * deletable row on the visible tab.
     */
    private void confirmDeleteAllCertificates() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String alertText = UITranslator.getString(R.string.cert_delete_all_dialog_confirm);
        builder.setMessage(alertText);
        builder.setTitle(UITranslator.getString(R.string.cert_delete_dialog_title));
        builder.setCancelable(true);
        builder.setPositiveButton(UITranslator.getString(R.string.yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog = null;
                    // Runs after mDialog is cleared; the tab is evaluated inside
                    // deleteAllCertificates, at click time.
                    deleteAllCertificates();
                }
            });
        builder.setNegativeButton(UITranslator.getString(R.string.no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mDialog = null;
                }
            });

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Read-only rows are skipped, so if every row is read-only an empty list is passed on, which
     * deleteCertificates reports as success.
     */
    private void deleteAllCertificates() {
        List<ManagedCertificate> certList = new LinkedList<ManagedCertificate>();
        switch(getCurrentCertType()) {
            // Every row currently in the adapter that is not read-only is sent. The
            // system tab (type 1) has no delete path and only logs.
            case 2:
                for (int i = 0; i < mServerList.getCount(); ++i) {
                    ManagedCertificate cert = (ManagedCertificate) mServerList.getItem(i);
                    if (!cert.isReadOnly()) {
                        certList.add(cert);
                    }
                }
                deleteServerCerts(certList);
                break;
            case 0:
                for (int i = 0; i < mAnyConnectList.getCount(); ++i) {
                    ManagedCertificate cert = (ManagedCertificate) mAnyConnectList.getItem(i);
                    if (!cert.isReadOnly()) {
                        certList.add(cert);
                    }
                }
                deleteClientCerts(certList);
                break;
            default:
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "Cannot delete unknown certificate tyep: " + getCurrentCertType());
                break;
        }
    }

    /**
     * A failed delete shows an error and leaves the list as it was; a successful one re-enumerates
     * so removed rows disappear.
     */
    private void deleteServerCerts(List<ManagedCertificate> certList) {
        boolean result = deleteCertificates(2, certList);
        if (!result) {
            Globals.PopupError(this,
                    UITranslator.getString(R.string.cert_delete_result_failed));
        } else {
            updateCertLists();
        }
    }

    /**
     * After a successful delete, every saved connection is checked for a pointer to a removed
     * certificate before the list is refreshed. These service calls run on the UI thread, unlike
     * the background enumeration.
     */
    private void deleteClientCerts(List<ManagedCertificate> certList) {
        boolean result = deleteCertificates(0, certList);
        if (!result) {
            Globals.PopupError(this,
                    UITranslator.getString(R.string.cert_delete_result_failed));
        } else {
            // check to see if any of our connections were using the one we just deleted
            try {
                
                // Fetches the saved connection list and iterates it by name, looking each
                // connection up again; a name that returns null is skipped.
                IVpnConnectionList connectionList = mVpnService.GetConnectionList();
                List<String> connlist = connectionList.GetAllNames();
                for (String name : connlist) {
                    VpnConnection conn = connectionList.GetConnection(name);
                    // Only connections set to Manual certificate auth store a chosen certificate,
                    // so only those can point at a deleted one.
                    if ((conn != null) && CertAuthMode.Manual == conn.GetCertAuthMode()) {
                        String cName = conn.GetCertCommonName();
                        byte[] cHash = conn.GetCertHash();
                        // see if we deleted a cert that was referenced by this connection
                        for (ManagedCertificate cert : certList) {
                            if (cert.getSubjectShortName().equals(cName) &&
                                    Arrays.equals(cert.GetHash(), cHash)) {
                                // we deleted referenced cert -- reset and save connection
                                conn.SetCertAuthMode(CertAuthMode.Automatic);
                                conn.SetCertCommonName(null);
                                conn.SetCertHash(null);
                                connectionList.Save(conn);
                                break;
                            }
                        }
                    }
                }
                
                // The success toast is reached only if the whole connection scan succeeds. A
                // RemoteException in the scan still refreshes the list, then reports the error.
                updateCertLists();
                Toast.makeText(this,
                        UITranslator.getString(R.string.cert_delete_result_success), 
                        Toast.LENGTH_SHORT).show();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                "failed to fetch new list after delete or failed to fetch the connection list", e);
                updateCertLists();
                Globals.PopupError(this,
                    UITranslator.getString(R.string.cert_unable_to_get_certificates));
            }
        }
    }

    /**
     * Converts the certificates to their ids and asks the service to delete them under the given
     * type, returning the service's answer. A RemoteException is logged and reported as false.
     */
    private boolean deleteCertificates(int type, List<ManagedCertificate> certList) {
        boolean result;

        // Null and empty input skip the service call entirely.
        if (null != certList && certList.size() != 0) {
            try {
                List<String> idList = new LinkedList<String>();
                for (ManagedCertificate cert : certList) {
                    idList.add(cert.GetId());
                }
                // The ids are sent in one call, so for delete-all the whole batch succeeds or
                // fails together as far as this method can tell.
                result = mVpnService.DeleteCertificates(type, idList);
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "remote exception during certificate delete: " + e);
                result = false;
            }
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                "no certificates to delete!");
            // Nothing to delete counts as success, so callers still refresh the list and, for
            // client certificates, run the connection scan over an empty list.
            result = true;
        }

        return result;
    }

    /**
     * Cancels the tracked confirmation dialog if one was recorded; the spinner is handled
     * separately in onDestroy.
     */
    private void clearPopups() {
        if (null != mDialog) {
            mDialog.cancel();
        }
    }

    /**
     * Only the import request is handled here; results with any other request code are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (IMPORT_CERTIFICATE_REQUEST == requestCode) {
            // A cancelled or failed import leaves the lists untouched; only RESULT_OK triggers a
            // refresh of the visible tab.
            if (Activity.RESULT_OK == resultCode) {
                updateCertLists();
            }
        }
    }
}
