package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.DialogInterface;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that asks the user whether to trust a server certificate
 * that is untrusted by the system.
 */
class CustomTrustManager implements X509TrustManager
{
    /** Entity name for AppLog calls. */
    private static final String ENTITY_NAME = "TrustManager";

    /** Callback instance for asynchronous operations. */
    private IImportOperationCB mCallback;

    /** Context to use for string resource lookups. */
    private Context mContext;

    /**
     * Local attribute use to synchronize threads for dealing with the user
     * having to accept a certificate that is untrusted by the server.
     */
    private final Object mTrustPromptLock = new Object();

    /**
     * Attribute used to store the value of the callback action. True if the
     * server certificate was accepted and false otherwise.
     */
    private boolean mCertTrusted = false;

    /**
     * True once a click handler has answered the current trust prompt.
     */
    private boolean mPromptAnswered = false;

    /**
     * Server certificate the user is currently being asked to trust. If the
     * user trusts it, mLastTrustedServerCert is updated and mCertTrusted is
     * true; otherwise mCertTrusted is false and checkServerTrusted throws a
     * CertificateException.
     */
    private X509Certificate mPromptServerCert;

    // -------------------------------------------------------------------------
    /**
     * Server certificate last trusted by the user. If checkServerTrusted is
     * given a chain starting with this certificate it returns without
     * prompting.
     */
    private X509Certificate mLastTrustedServerCert;

    /**
     * Onclick listener to assign to the positive response for the trust server
     * prompt. Updates the class variable mLastTrustedServerCert and sets the
     * local mCertTrusted variable to true.
     */
    private DialogInterface.OnClickListener positiveResponseHandler =
        new DialogInterface.OnClickListener() {
            // Runs on the thread that delivers dialog clicks. Fields are written under
            // mTrustPromptLock so the thread waiting in checkServerTrusted sees them once
            // notifyAll wakes it.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Trust the requested certificate.
                synchronized (mTrustPromptLock) {
                    // Only the leaf certificate is remembered; a later chain starting with it
                    // skips both the system check and the prompt.
                    mLastTrustedServerCert = mPromptServerCert;
                    mCertTrusted = true;
                    mPromptAnswered = true;
                    mTrustPromptLock.notifyAll();
                }
            }
    };

    /**
     * Onclick listener to assign to the negative response for the trust server
     * prompt. Cancels the dialog and updates the mCertTrusted attribute to
     * false.
     */
    private DialogInterface.OnClickListener negativeResponseHandler =
        new DialogInterface.OnClickListener() {
            // mLastTrustedServerCert is left as is, so a certificate accepted earlier stays
            // trusted after a refusal.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                synchronized (mTrustPromptLock) {
                    mCertTrusted = false;
                    mPromptAnswered = true;
                    mTrustPromptLock.notifyAll();
                }
            }
    };

    /**
     * Constructor.
     *
     * @param c Not null context to use for things like string resources.
     * @param cb Not null callback to use for prompting the user for actions.
     */
    public CustomTrustManager(Context c, IImportOperationCB cb) {
        // Both are used from the TLS thread without further checks.
        if (c == null || cb == null) {
            throw new IllegalArgumentException(
                    "Unexpected null args passed to CustomTrustManager");
        }

        mContext = c;
        mCallback = cb;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Not expected to be called; defer to the system trust managers.

        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "unexpected CustomTrustManager.checkClientTrusted call.");

        // Client chains are never shown to the user; they pass only if a system trust manager
        // accepts them.
        TrustManager[] sysTrustManagers = getSystemTrustManagers();
        if (sysTrustManagers == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "null systemtrustmanagers");
            throw new CertificateException("could not get the"
                    + " trustmanagers required to validate cert");
        }

        if (!isCertTrusted(sysTrustManagers, chain, authType, false)) {
            throw new CertificateException();
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        // Rejected before chain[0] is read.
        if (chain == null || chain.length == 0) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME, "Unexpected null/empty chain");
            throw new CertificateException("Unexpected null/empty chain");
        } else if (!chain[0].equals(mLastTrustedServerCert)) {
            // First check if the we trust this cert based on the system trust
            // manager.
            TrustManager[] sysTrustManagers = getSystemTrustManagers();
            // A trust store that cannot be loaded leads to the user prompt, not to a rejection.
            if (sysTrustManagers == null
                    || !isCertTrusted(sysTrustManagers, chain, authType, true)){
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                        ENTITY_NAME,
                        "Server certificate not trusted by system trust manager.");
                // Set before the prompt so the positive handler records this exact certificate.
                synchronized (mTrustPromptLock) {
                    mPromptServerCert = chain[0];
                    mCertTrusted = false;
                    mPromptAnswered = false;
                }
                // Call the callback action for asking the user if they trust
                // the cert.
                mCallback.ImportAlertCB(
                        mContext.getString(R.string.untrusted_server_prompt),
                        positiveResponseHandler,
                        negativeResponseHandler);

                // Wait for the user's response to be set by the
                // corresponding click handler.
                while (true) {
                    try {
                        synchronized (mTrustPromptLock) {
                            // Blocks the calling thread until a click handler notifies. It must
                            // not run on the thread that delivers the clicks, or the wait never
                            // ends. Interrupts are logged and the wait resumes, so only a click
                            // releases it.
                            while (!mPromptAnswered) {
                                mTrustPromptLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                                ENTITY_NAME,
                                "Wait for on user to trust cert has " +
                                "been interrupted", e);
                        continue;
                    }
                    break;
                }
                // Read after the wait; the handler that woke this thread has just set it.
                if (!mCertTrusted) {
                    throw new CertificateException(
                            "Certificate trust prompt not accepted.");
                }
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                        ENTITY_NAME,
                        "User trusted the server certificate.");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Union of the issuers of every system X509 manager; an empty array when the trust store
        // cannot be loaded.
        List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
        TrustManager[] managers = getSystemTrustManagers();
        if (managers == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "no trust managers returned, returning empty list");
        } else {
            for (TrustManager manager : managers) {
                if (manager instanceof X509TrustManager) {
                    acceptedIssuers.addAll(
                        Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
                }
            }
        }
        return acceptedIssuers.toArray(new X509Certificate[0]);
    }

    /**
     * Gets the trust managers of the system trust store.
     *
     * @return Returns an array of trust managers or null on any failure.
     */
    private TrustManager[] getSystemTrustManagers() {
        TrustManagerFactory trustFactory = null;
        try {
            trustFactory = TrustManagerFactory.getInstance("X509");
            trustFactory.init((KeyStore) null); // This is the system
                                                // trust manager, not
                                                // the ac trust
                                                // manager
        } catch (NoSuchAlgorithmException ex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                    ENTITY_NAME, "No X509 provider on system.", ex);
            return null;
        } catch (KeyStoreException kex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                    ENTITY_NAME,
                    "Failed to initialize trust factory.", kex);
            return null;
        }
        return trustFactory.getTrustManagers();
    }

    /**
     * Checks if the given cert chain is trusted by any of the given trust
     * managers.
     *
     * @param trustManagers Not null array.
     * @param chain The chain to check is trusted by any of the trust managers.
     * @param authType The auth type parameter to pass to the trust managers.
     * @param isServerCert Indicates if the chain represents a server cert or
     *            not.
     * @return Returns true if the cert chain is trusted by any trust managers.
     */
    private boolean isCertTrusted(TrustManager[] trustManagers,
            X509Certificate[] chain, String authType, boolean isServerCert) {
        // The first X509 manager that accepts the chain wins; a rejection only moves on to the
        // next. Non-X509 managers are skipped, and an empty array gives false.
        for (TrustManager manager : trustManagers) {
            if (manager instanceof X509TrustManager) {
                try {
                    if (isServerCert) {
                        ((X509TrustManager) manager).checkServerTrusted(
                                chain, authType);
                    } else {
                        ((X509TrustManager) manager).checkClientTrusted(
                                chain, authType);
                    }
                } catch (CertificateException e) {
                    continue;
                }
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Certificate chain trusted by the system trust manager.");
                return true;
            }
        }
        return false;
    }
}
