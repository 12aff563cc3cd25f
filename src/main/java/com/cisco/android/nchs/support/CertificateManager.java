package com.cisco.android.nchs.support;

import android.content.Context;
import android.os.Build;

import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Manages the trusted certificate store and the client certificate store under the key store
 * directory, the aliases imported from the system key chain, and the checking of server and
 * code-signing chains. A verification result is RESULT_GOOD (0), RESULT_BAD (-1), or an OR of
 * RESULT_CONFIRM_* bits. Because -1 has every bit set, callers must test for RESULT_BAD before
 * testing single bits. Call setKeystorePath and setPasswordSeed before any store is opened,
 * because file paths and passwords are built from them.
 */
public class CertificateManager {

  /**
   * Certificate verification success.
   */
  public static final int RESULT_GOOD = 0;

  /**
   * Certificate verfication failed.
   */
  public static final int RESULT_BAD = -1;

  /**
   * Certificate verification needs confirmation. Lowest specific bit.
   */
  public static final int RESULT_CONFIRM_UNSPECIFIED = 1 << 0;

  /**
   * Certificate verification needs confirmation. Server name mismatch.
   */
  public static final int RESULT_CONFIRM_NAME_MISMATCH = 1 << 1;

  /**
   * Certificate verification needs confirmation. Certificate expired.
   */
  public static final int RESULT_CONFIRM_EXPIRED = 1 << 2;

  /**
   * Certificate verification needs confirmation. Certificate not valid yet.
   */
  public static final int RESULT_CONFIRM_NOT_VALID_YET = 1 << 3;

  /**
   * Certificate verification needs confirmation. Certificate untrusted.
   */
  public static final int RESULT_CONFIRM_UNTRUSTED_SOURCE = 1 << 4;

  /**
   * Certificate verification needs confirmation. Key usage violation.
   */
  public static final int RESULT_CONFIRM_INVALID_KEY_USE = 1 << 5;

  /**
   * Key usage is used for encryption only.
   */
  public static final int KU_ENCIPHER_ONLY = 1 << 0;
  /**
   * Key usage is used to sign CRLs.
   */
  public static final int KU_CRL_SIGN = 1 << 1;
  /**
   * Key usage is used to sign other certs.
   */
  public static final int KU_KEY_CERT_SIGN = 1 << 2;
  /**
   * Key usage is used for message exchange key agreement.
   */
  public static final int KU_KEY_AGREEMENT = 1 << 3;
  /**
   * Key usage is used for data encryption.
   */
  public static final int KU_DATA_ENCIPHERMENT = 1 << 4;
  /**
   * Key usage is used for key encryption.
   */
  public static final int KU_KEY_ENCIPHERMENT = 1 << 5;
  /**
   * Key usage is used in signing.
   */
  public static final int KU_NON_REPUDIATION = 1 << 6;
  /**
   * Key usage is used to validate digital signatures.
   */
  public static final int KU_DIGITAL_SIGNATURE = 1 << 7;
  /**
   * Key usage is used for decryption only.
   */
  public static final int KU_DECIPHER_ONLY = 1 << 15;

  /**
   * Key usage bits for a server certificate.
   */
  private static final int SERVER_KEY_USAGE = KU_KEY_CERT_SIGN;

  /**
   * File name of the trusted certificate store in the keystore directory.
   */
  private static final String TRUSTED_KEYSTORE_FILENAME =
    "anyconnect_trusted_certs.bks";
  /**
   * File name of the trusted certificate store in the keystore directory.
   * Deprecated.
   */
  private static final String ROOT_KEYSTORE_FILENAME = "anyconnect_certs.bks";
  /**
   * File name of the client certificate/key store in the keystore directory.
   */
  private static final String CLIENT_KEYSTORE_FILENAME =
    "anyconnect_client_certs.bks";
  /**
   * Type to use for the trusted certificate key store.
   */
  protected static final String ROOT_KEYSTORE_TYPE = KeyStore.getDefaultType();
  /**
   * Type to use for the client certificate key store.
   */
  protected static final String CLIENT_KEYSTORE_TYPE = "BKS";

  /**
   * This auth type is passed to checkServerTrusted for every chain, whatever the server key type.
   */
  private static final String AUTH_TYPE = "RSA";

  private static final String TRUST_MANAGER_ALG = "X509";

  /**
   * Seeds are turned into UTF-8 bytes before hashing, so a non-ASCII seed gives the same passwords
   * everywhere.
   */
  private static final String PASSWORD_CHARSET = "UTF-8";

  private final Context mContext;
  private String mKeystorePath;

  private static final String ENTITY_NAME = "CertificateManager";

  static final private int CERT_CHAIN_CACHE_SIZE = 10;

  private static final String KEYCHAIN_ALIAS_FILENAME = "aliases";

  private X509TrustManager mSystemTrustMgr = null;
  private X509HostnameVerifier mHostnameMgr = null;
  private KeyStore mClientKeyStore = null;
  private KeyStore mTrustedKeyStore = null;

  private X509Certificate mCodeSigningCert = null;

  private String mRootStorePassword = null;
  private String mClientStorePassword = null;
  private String mClientPrivKeyPassword = null;

  /**
   * An insertion-ordered LinkedHashMap capped at CERT_CHAIN_CACHE_SIZE: storing an 11th key evicts
   * the earliest inserted one. Lookups do not refresh an entry's position, and putting an existing
   * key again keeps its place. Keys are private key aliases.
   */
  private final HashMap<String, X509Certificate[]> mCertChainCache = new LinkedHashMap<String, X509Certificate[]>() {
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, X509Certificate[]> eldest) {
      // LinkedHashMap calls this after each put; returning true drops the eldest entry.
      return size() > CERT_CHAIN_CACHE_SIZE;
    }
  };

  private final KeyChainAliasList mKeyChainAliasList;

  /**
   * Constructor. Requires context.
   *
   * @param context
   */
  public CertificateManager(Context context) {
    mContext = context;
    // The system key chain alias list lives in the app's private files directory, separate from
    // the key store directory set later.
    File file = new File(mContext.getFilesDir(), KEYCHAIN_ALIAS_FILENAME);
    mKeyChainAliasList = new KeyChainAliasList(file);
  }

  /*
   * For single-use things, create the object. Otherwise returns true/false on
   * whether the object exists. Lazy initialization to avoid performance penalty
   * when not already in use.
   */

  /**
   * If necessary create the hostname verifier.
   *
   * @return true if the verifier was created
   */
  private boolean initializeHostnameVerifier() {
    if (mHostnameMgr == null) {
      mHostnameMgr = new StrictHostnameVerifier();
    }
    return mHostnameMgr != null;
  }

  /**
   * If necessary create the system trust manager.
   *
   * @return true if the manager was created
   */
  private boolean initializeSystemTrustManager() {
    if (mSystemTrustMgr == null) {
      // A null store makes TrustManagerFactory use the platform's default trusted CAs. A failed
      // attempt leaves the field null, so the next call tries again.
      mSystemTrustMgr = createTrustManager(null, "system");
    }
    return mSystemTrustMgr != null;
  }

  /**
   * If necessary open the trusted certificate key store.
   *
   * @return true if the store is available for use
   */
  private boolean initializeTrustedKeyStore() {
    boolean hasStore = true;
    if (mTrustedKeyStore != null) {
      AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
        "initializeTrustedKeyStore: local KeyStore already initialized");
    } else {
      String keystoreFile = getRootKeyStoreFile();
      File f = new File(keystoreFile);
      // A missing file is not an error; it only means nothing has been trusted locally yet. A
      // failed open leaves mTrustedKeyStore null, so the next call retries.
      if (f.exists() && f.isFile()) {
        String password = getRootKeyStorePassword();
        mTrustedKeyStore = openKeyStoreFile(keystoreFile, password,
          ROOT_KEYSTORE_TYPE);
        if (mTrustedKeyStore == null) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "initializeTrustedKeyStore: failed to get local KeyStore");
          hasStore = false;
        }
      } else {
        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "initializeTrustedKeyStore: no existing file for " + keystoreFile);
        hasStore = false;
      }
    }
    return hasStore;
  }

  /**
   * Initialize the signing certificate from the given input stream.
   *
   * @param inStream The stream to read from.
   * @return true if the certificate was successfully created
   */
  public boolean initializeSigningCert(InputStream inStream) {
    boolean hasSignCert = false;
    // Cleared first, so a failed read or parse never leaves a previously set certificate in
    // effect.
    mCodeSigningCert = null;

    if (inStream == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "initializeSigningCert: no input stream provided");
    } else {
      try {
        // read the input stream until there are no more bytes
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // Reads until end of stream (-1). read returns 0 only for a zero-length buffer, so > 0 is
        // enough here.
        while ((len = inStream.read(buf)) > 0) {
          outStream.write(buf, 0, len);
        }
        inStream.close();

        // convert the bytes to a certificate
        mCodeSigningCert = derToX509Certificate(outStream.toByteArray());
      } catch (IOException ioEx) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "initializeSigningCert: got IOException trying to read cert", ioEx);
        return hasSignCert;
      }
      if (mCodeSigningCert == null) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "initializeSigningCert: failed to parse to a cert!");
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
          "initializeSigningCert: " + mCodeSigningCert.getSubjectDN());
        hasSignCert = true;
      }
    }
    return hasSignCert;
  }

  /**
   * Get the path/name of the trusted certificate key store file.
   *
   * @return the absolute path to the key store file
   */
  protected String getRootKeyStoreFile() {
    // mKeystorePath must be set first. A null path would be joined as the text "null" and give a
    // relative path.
    return mKeystorePath + File.separator + TRUSTED_KEYSTORE_FILENAME;
  }

  /**
   * Get the path/name of the deprecated trusted certificate key store file.
   *
   * @return the absolute path to the key store file
   */
  protected String getDeprecatedRootKeyStoreFile() {
    return mKeystorePath + File.separator + ROOT_KEYSTORE_FILENAME;
  }

  /**
   * Get the password for the trusted certificate key store.
   *
   * @return password for the key store
   */
  protected String getRootKeyStorePassword() {
    return mRootStorePassword;
  }

  /**
   * Set the password for the trusted certificate key store.
   *
   * @param newPassword The string representing the password to use.
   * @return true if the password was set.
   */
  protected boolean setRootKeyStorePassword(String newPassword) {
    mRootStorePassword = newPassword;
    return true;
  }

  /**
   * Get the path/name of the client certificate key store file.
   *
   * @return the absolute path to the key store file.
   */
  protected String getClientKeyStoreFile() {
    return mKeystorePath + File.separator + CLIENT_KEYSTORE_FILENAME;
  }

  /**
   * Get the password for the client certificate key store.
   *
   * @return password for the key store.
   */
  protected String getClientKeyStorePassword() {
    return mClientStorePassword;
  }

  /**
   * Set the password for the client certificate key store.
   *
   * @param newPassword The string representing the password to use.
   * @return true if the password was set.
   */
  protected boolean setClientKeyStorePassword(String newPassword) {
    mClientStorePassword = newPassword;
    return true;
  }

  /**
   * Get the password for private keys in the client certificate key store.
   *
   * @return password for the private keys in the key store.
   */
  protected String getClientPrivateKeyPassword() {
    return mClientPrivKeyPassword;
  }

  /**
   * Set the password for private keys in the client certificate key store.
   *
   * @param newPassword The string representing the password to use.
   * @return true if the password was set.
   */
  protected boolean setClientPrivateKeyPassword(String newPassword) {
    mClientPrivKeyPassword = newPassword;
    return true;
  }

  /**
   * Set the directory of the key stores.
   *
   * @param path The absolute path to the directory
   */
  public void setKeystorePath(String path) {
    mKeystorePath = path;
  }

  /**
   * Set the expected code signing certificate. This certificiate will be
   * accepted when verifying certificates for signing.
   *
   * @param signCert The expected certificate.
   * @return true if the certificate was set.
   */
  protected boolean setCodeSigningCertificate(X509Certificate signCert) {
    mCodeSigningCert = signCert;
    return true;
  }

  /**
   * Set the key store passwords based on a seed string. The passwords will be
   * hex hashes of the seed string. The string will be converted from a
   * Java String to byte array using UTF-8 encoding.
   *
   * @param seed String to use as passowrd.
   */
  public void setPasswordSeed(final String seed) {
    try {
      // Different prefixes give three different passwords from one seed. A null seed is joined as
      // the text "null" rather than failing.
      setRootKeyStorePassword(CryptoAlgorithms.hashToHexString((
        "root:" + seed).getBytes(PASSWORD_CHARSET)));
      setClientKeyStorePassword(CryptoAlgorithms.hashToHexString((
        "client:" + seed).getBytes(PASSWORD_CHARSET)));
      setClientPrivateKeyPassword(CryptoAlgorithms.hashToHexString((
        "privkey:" + seed).getBytes(PASSWORD_CHARSET)));
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 support is required of every Java platform. If this path is hit anyway, the first
      // getBytes fails before any password is set, so the earlier passwords remain.
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "setPasswordSeed: got exception: ", ex);
    }
  }

  /**
   * Given the new seed, convert any local key stores to the new passwords.
   *
   * @param oldSeed The original seed.
   * @param newSeed The new seed.
   * @return true if all passwords are updated, false otherwise
   */
  public boolean updatePasswordSeed(String oldSeed, String newSeed) {
    if (newSeed == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "updatePasswordSeed: cannot have null seed");
      return false;
    }

    // The old passwords are captured first because setPasswordSeed overwrites the fields. After
    // the next call, the fields hold the new passwords whether or not the conversion succeeds.
    setPasswordSeed(oldSeed);
    String oldClientStorePassword = getClientKeyStorePassword();
    String oldClientPrivKeyPassword = getClientPrivateKeyPassword();
    String oldRootPassword = getRootKeyStorePassword();

    setPasswordSeed(newSeed);
    // The trusted store is converted without private key passwords. A key entry in it would make
    // the conversion fail.
    boolean success = convertKeystorePasswords(getRootKeyStoreFile(),
                                               ROOT_KEYSTORE_TYPE,
                                               oldRootPassword,
                                               null,
                                               getRootKeyStorePassword(),
                                               null);
    if (!success) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "updatePasswordSeed: failed to convert root store");
      return false;
    }

    // Runs only if the root store converted. If the root store fails, the client file keeps its
    // old passwords. Each conversion first tries the new password, so calling again with the same
    // seeds completes a partial run.
    success = convertKeystorePasswords(getClientKeyStoreFile(),
                                       CLIENT_KEYSTORE_TYPE,
                                       oldClientStorePassword,
                                       oldClientPrivKeyPassword,
                                       getClientKeyStorePassword(),
                                       getClientPrivateKeyPassword());
    if (!success) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "updatePasswordSeed: failed to convert client store");
      return false;
    }

    // The cached stores were opened with the old passwords; dropping them forces a reopen with the
    // new ones.
    mTrustedKeyStore = null;
    mClientKeyStore = null;
    return true;
  }

  /**
   * Create a new key store.
   *
   * @param password Password for the key store.
   * @param keyStoreType Type of key store.
   * @return a reference to the new key store, or null if failed
   */
  protected KeyStore createKeyStore(final String password,
                                    final String keyStoreType) {
    try {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // Loading from a null stream starts an empty store. The password must not be null.
      keyStore.load(null, password.toCharArray());
      return keyStore;
    } catch (final KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "createKeyStore: KeyStoreException: " + ex);
    } catch (final NoSuchAlgorithmException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "createKeyStore: NoSuchAlgorithmException: " + ex);
    } catch (final CertificateException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "createKeyStore: CertificateException: " + ex);
    } catch (final IOException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "createKeyStore: IOException: " + ex);
    }
    return null;
  }

  /**
   * Save the given key store to file.
   *
   * @param keyStore    The key store to write to file.
   * @param filename    The file to write the key store.
   * @param password    The password for the file.
   * @return true if the key store was saved to the file.
   */
  private boolean saveKeyStore(final KeyStore keyStore,
                               final String filename,
                               final String password) {
    try {
      FileOutputStream fos = new FileOutputStream(filename);
      try {
        // Overwrites the file. The password given here is the one needed to reopen it.
        keyStore.store(fos, password.toCharArray());
        fos.flush();
      } finally {
        fos.close();
      }
      return true;
    } catch (final FileNotFoundException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "saveKeyStore: FileNotFoundException: " + ex);
    } catch (final KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "saveKeyStore: KeyStoreException: " + ex);
    } catch (final NoSuchAlgorithmException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "saveKeyStore: NoSuchAlgorithmException: " + ex);
    } catch (final CertificateException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "saveKeyStore: CertificateException: " + ex);
    } catch (final IOException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "saveKeyStore: IOException: " + ex);
    }
    return false;
  }

  /**
   * Open the specified key store.
   *
   * @param filename name of the keystore file
   * @param password the password of the file
   * @param keyStoreType The type of key store to use
   * @return a reference to the opened key store, or null if it could not be
   *         opened
   */
  protected KeyStore openKeyStoreFile(String filename, String password,
                                      String keyStoreType) {
    KeyStore keyStore = null;
    try {
      FileInputStream fis = new FileInputStream(filename);
      // A wrong password, a corrupt file, or a null password all come back as null rather than as
      // an exception. convertKeystorePasswords relies on this to probe which password a file uses.
      keyStore = openKeyStoreStream(fis, password, keyStoreType);
      fis.close();
    } catch (final NullPointerException ex) {
      // thrown for a null file name
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                             "openKeyStoreFile: " + ex);
    } catch (final FileNotFoundException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                             "openKeyStoreFile: " + ex);
    } catch (final IOException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "openKeyStoreFile: failed to read " + filename + " for local keystore: " + ex);
    }
    return keyStore;
  }

  /**
   * Open a new key store from the provided stream.
   *
   * @param fis KeyStore input stream.
   * @param password Password for the input stream.
   * @param keyStoreType Type of key store to generate.
   * @return a reference to the newly generated KeyStore, or null if it could
   *         not be generated.
   */
  private KeyStore openKeyStoreStream(final InputStream fis, final String password,
                                      final String keyStoreType) {
    KeyStore keyStore = null;
    try {
      KeyStore ks = KeyStore.getInstance(keyStoreType);
      // KeyStore.load reports a wrong password as an IOException, which ends here as a null
      // return.
      ks.load(fis, password.toCharArray());
      keyStore = ks;
    } catch (final NoSuchAlgorithmException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
         "openKeyStoreStream: bad algorithm for local keystore: " + ex);
    } catch (final KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
        "openKeyStoreStream: keystore error for local keystore: " + ex);
    } catch (final CertificateException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
        "openKeyStoreStream: certificate error for local keystore: " + ex);
    } catch (final IOException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "openKeyStoreStream: failed to read stream for local keystore: " + ex);
    } catch (final ClassCastException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "openKeyStoreStream: is this DER/CER format? got exception: " + ex);
    } catch (final Exception ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "openKeyStoreStream: unhandled exception: " + ex);
    }
    return keyStore;
  }

  /**
   * Delete a key store entry with the given aliases.
   *
   * @param keyStore The key store to delete the aliases from.
   * @param alias The alias to delete.
   * @param keyStoreName The string description of the key store
   * @return true if the key store was changed
   */
  private boolean deleteKeyStoreEntry(final KeyStore keyStore,
                                      final String alias,
                                      final String keyStoreName) {
    boolean retVal = false;
    try {
      // Returns true only when something was removed, so callers save a file only if it changed.
      if (keyStore.containsAlias(alias)) {
        keyStore.deleteEntry(alias);
        retVal = true;
      }
    } catch (final KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "deleteKeyStoreEntry: exception deleting alias=" + alias + " from "
          + keyStoreName, ex);
    }
    return retVal;
  }

  /**
   * Utility function that converts a keystore to use a different password.
   * This makes sure the keystore will be in the proper state to work with the
   * expected password seed.
   *
   * @param filename The name of the key store
   * @param ksType The key store type
   * @param oldStorePass The old password for the key store entries
   * @param oldPrivatePass The old password for the private entries
   * @param newStorePass The new password for the key store
   * @param newPrivatePass The new password for the private entries
   * @return true if the key store is in the state that we expect
   */
  protected boolean convertKeystorePasswords(String filename, String ksType,
                                             String oldStorePass, String oldPrivatePass,
                                             String newStorePass, String newPrivatePass) {
    boolean retVal = true;
    File f = new File(filename);

    if (!f.exists()) {
      // since the file does not exist, there is nothing to convert
    } else if ((newStorePass == null) || (oldStorePass == null)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "convertKeystorePasswords: cannot have a null password");
      retVal = false;
    } else {
      // The new password is tried first, so a store already converted is left as it is and
      // repeated runs change nothing.
      KeyStore ks = openKeyStoreFile(filename, newStorePass, ksType);
      if (ks != null) {
        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "convertKeystorePasswords: already converted to new password");
      } else {
        // couldn't open it in the new state, now try the old state
        ks = openKeyStoreFile(filename, oldStorePass, ksType);
        if (ks == null) {
          AppLog.logDebugMessage(
            AppLog.Severity.DBG_ERROR,
            ENTITY_NAME,
            "convertKeystorePasswords: failed to open keystore="
              + filename
              + " with old password"
          );
          retVal = false;
        } else {
          try {
            // convert the password of all the entries
            List<String> aliases = Collections.list(ks.aliases());
            for (String alias : aliases) {
              // Only key entries carry their own password. Certificate entries are re-protected
              // just by saving with the new store password.
              if (ks.isKeyEntry(alias)) {
                if ((oldPrivatePass == null) || (newPrivatePass == null)) {
                  AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "convertKeystorePasswords: null private key password"
                      + " for keystore="
                      + filename);
                  retVal = false;
                  // Leaving the loop with retVal false skips the save below, so the file keeps its
                  // old passwords intact.
                  break;
                }
                Certificate[] chain = ks.getCertificateChain(alias);
                Key key = ks.getKey(alias, oldPrivatePass.toCharArray());
                if (key == null) {
                  AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "convertKeystorePasswords:"
                      + " failed to update private key for"
                      + " keystore="
                      + filename);
                  retVal = false;
                  break;
                }
                // Writing under the same alias replaces the entry. The chain is passed again
                // because a private key entry must carry it.
                ks.setKeyEntry(alias, key, newPrivatePass.toCharArray(),
                               chain);
              }
            }

            if (retVal) {
              if (!saveKeyStore(ks, filename, newStorePass)) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                  ENTITY_NAME,
                  "convertKeystorePasswords:"
                    + " failed to save updated keystore="
                    + filename);
                retVal = false;
              } else {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_INFO,
                  ENTITY_NAME,
                  "convertKeystorePasswords: "
                    + "converted keystore with "
                    + aliases.size() + " entries");
              }
            }
          } catch (final KeyStoreException ex) {
            AppLog.logDebugMessage(
              AppLog.Severity.DBG_ERROR,
              ENTITY_NAME,
              "convertKeystorePasswords: KeyStoreException"
                + " updating keystore="
                + filename,
                ex
            );
            retVal = false;
          } catch (final NoSuchAlgorithmException ex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
              ENTITY_NAME,
              "convertKeystorePasswords:"
                + " NoSuchAlgorithmException"
                + " updating keystore="
                + filename,
              ex
            );
            retVal = false;
          } catch (final UnrecoverableKeyException ex) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
              ENTITY_NAME,
              "convertKeystorePasswords:"
                + " UnrecoverableKeyException"
                + " updating keystore="
                + filename,
              ex
            );
            retVal = false;
          }
        }
      }
    }
    return retVal;
  }

  /**
   * Generate a TrustManager from the provided keystore.
   *
   * @param keyStore   The key store for trust checking.
   * @param storeType  The string used in logging describing the key store.
   *
   * @return The first TrustManager for the provided key store, or null if
   *         there was a problem.
   */
  private X509TrustManager createTrustManager(KeyStore keyStore,
                                              String storeType) {
    X509TrustManager retVal = null;
    try {
      TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TRUST_MANAGER_ALG);
      // A null keyStore selects the platform's default trusted CAs. Otherwise only the
      // certificates in the given store are trusted.
      tmf.init(keyStore);
      TrustManager[] tms = tmf.getTrustManagers();
      if ((tms == null) || (tms.length == 0) ||
        !(tms[0] instanceof X509TrustManager)) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "createTrustManager: no " + storeType
            + " TrustManager for "
            + TRUST_MANAGER_ALG
            + " with key store="
            + keyStore);
      } else {
        retVal = (X509TrustManager) tms[0];
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                               "createTrustManager: got first of " + tms.length + " " + storeType
                               + " managers: " + retVal);
      }
    } catch (NoSuchAlgorithmException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "createTrustManager: no TrustManagerFactory for algorithm="
          + TRUST_MANAGER_ALG + ": " + ex);
    } catch (KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "createTrustManager: failed to initialize "
          + storeType
          + " TrustManagerFactory with "
          + TRUST_MANAGER_ALG
          + " keystore: "
          + ex);
    }
    return retVal;
  }

  /**
   * Turn the certificate data provided into an X509Certificate object.
   *
   * This is a wrapper around CertificateFactory.generateCertificate.
   *
   * @param certData the data to be parsed.
   * @return the created certificate, or null if the data could not be parsed.
   */
  public X509Certificate derToX509Certificate(final byte[] certData) {
    X509Certificate cert = null;
    try {
      // generateCertificate accepts both DER bytes and PEM text, whatever the method name says.
      CertificateFactory fact = CertificateFactory.getInstance("X509");
      ByteArrayInputStream bais = new ByteArrayInputStream(certData);
      cert = (X509Certificate) fact.generateCertificate(bais);
      bais.close();
    } catch (CertificateException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "derToX509Certificate: CertificateException"
          + " while parsing certificate: " + ex);
    } catch (IOException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "derToX509Certificate: IOException while parsing certificate: " + ex);
    }
    return cert;
  }

  /**
   * Perform basic verification against the provided trust manager.
   *
   * The trust manager must be created by this object.
   *
   * @param trustMgr The trust manager to check against.
   * @param chainArray The certificate chain to check.
   * @param inStoreName Cosmetic string for logging.
   * @return an integer representing the reason for failure, if any
   */
  private int checkTrustManager(X509TrustManager trustMgr,
                                X509Certificate[] chainArray,
                                String inStoreName) {
    // chainArray must hold at least one certificate; verifyX509Certificate checks this before
    // calling. The result is RESULT_GOOD, RESULT_BAD, or an OR of confirm bits.
    int retVal = RESULT_GOOD;
    // check the leaf for expiration/not-valid-yet
    try {
      // The leaf's dates are checked on their own, so the expired and not-yet-valid bits are known
      // even when the trust manager reports some other failure first.
      chainArray[0].checkValidity();
    } catch (final CertificateExpiredException e) {
      retVal |= RESULT_CONFIRM_EXPIRED;
    } catch (final CertificateNotYetValidException e) {
      retVal |= RESULT_CONFIRM_NOT_VALID_YET;
    }

    try {
      // Success overwrites retVal and drops any validity bits set above, so a chain the manager
      // accepts needs no confirmation.
      trustMgr.checkServerTrusted(chainArray, AUTH_TYPE);
      // trusted by the manager
      retVal = RESULT_GOOD;
    } catch (final CertificateEncodingException e) {
      // Bad encoding does not require confirmation
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
        "checkTrustManager: " + inStoreName +
          " bad certificate encoding: " + e);
      // Replaces rather than ORs; -1 already has every bit set.
      retVal = RESULT_BAD;
    } catch (final CertificateExpiredException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "checkTrustManager: " + inStoreName +
          " confirm because certificate has expired: " + e);
      // These subclass catches must stay above the CertificateException catch. Below it they would
      // never be reached.
      retVal |= RESULT_CONFIRM_EXPIRED;
    } catch (final CertificateNotYetValidException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "checkTrustManager: " + inStoreName +
          " confirm because certificate is not valid yet: " + e);
      retVal |= RESULT_CONFIRM_NOT_VALID_YET;
    } catch (final CertificateException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "checkTrustManager: " + inStoreName +
          " confirm becase certificate verification error: " + e);
      // look through the causes for a validity period problem
      Throwable cause = e.getCause();
      // A validity failure may arrive wrapped in a generic CertificateException, so the cause
      // chain is walked to find it. A wrapper whose cause is CertificateExpiredException adds 4
      // (RESULT_CONFIRM_EXPIRED) and no untrusted-source bit.
      while (null != cause) {
        if (cause instanceof CertificateExpiredException) {
          retVal |= RESULT_CONFIRM_EXPIRED;
          break;
        }
        if (cause instanceof CertificateNotYetValidException) {
          retVal |= RESULT_CONFIRM_NOT_VALID_YET;
          break;
        }
        cause = cause.getCause();
      }
      // if no cause then we don't know what it is-- do be safe, confirm
      if (cause == null) {
        retVal |= RESULT_CONFIRM_UNTRUSTED_SOURCE;
      }
    }
    // Flags add up. An expired leaf under an unknown issuer with no recognised cause returns 4 |
    // 16 = 20.
    return retVal;
  }

  /**
   * Determine if the provided certificate is trusted by the
   * user's trusted key store. Used to check for trusted leaf certificates.
   *
   * @param cert The certificate to check.
   * @return Whether the certificate is in the store or not.
   */
  private boolean isTrustedLeaf(final X509Certificate cert) {
    try {
      // mTrustedKeyStore must already be open, which callers ensure through
      // initializeTrustedKeyStore. getCertificateAlias finds an entry holding an equal
      // certificate, so only exact copies match.
      final String localCertAlias = mTrustedKeyStore.getCertificateAlias(cert);
      if ((localCertAlias != null) && (localCertAlias.length() != 0)) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
          "isTrustedLeaf: alias='" + localCertAlias + "' for cert: "
            + cert.getSubjectDN());
        return true;
      }
    } catch (KeyStoreException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "isTrustedLeaf: problem with keystore: ", ex);
    }
    return false;
  }

  /**
   * Verify the given chain against the system, and optionally, local trust
   * stores. The optional check is performed if the primary check fails.
   *
   * Only a certificate presented by the server may be trusted if it is found
   * in the local store.
   *
   * @param chain to be verified.
   * @param includeLocal Whether to optionally check the local trust store.
   * @return an integer representing whether the chain is valid and if not, the
   *         reason(s) for the failure
   */
  protected int verifyX509Certificate(X509Certificate[] chain,
                                      final boolean includeLocal) {
    if ((chain == null) || (chain.length == 0)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                             "verifyX509Certificate: invalid certificate format");
      return RESULT_BAD;
    }
    if (!initializeSystemTrustManager()) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                             "verifyX509Certificate: system TrustManger intialization failed");
      return RESULT_BAD;
    }

    int x = 0;
    for (X509Certificate cert : chain) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                             "Certificate #" + x);
      AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                             "    Subject : " + cert.getSubjectDN());
      AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                             "    Issuer  : " + cert.getIssuerDN());
      ++x;
    }

    // check if it is trusted by the system store
    int retVal = checkTrustManager(mSystemTrustMgr, chain,
                                   "system");
    if (RESULT_BAD == retVal) {
      return retVal;
    }

    // Don't test any further if everything looks fine with it.
    if (RESULT_GOOD == retVal) {
      return retVal;
    }

    // The local store is consulted only when the system check asked for confirmation. RESULT_GOOD
    // and RESULT_BAD from the system check are final.
    if (!includeLocal) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyX509Certificate: not checking local certificate store");
    } else if (!initializeTrustedKeyStore()) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyX509Certificate: no local key store to try");
    } else {
      boolean isTrusted = false;
      // Only the leaf is looked up, and only as an exact certificate match. An issuer stored
      // locally does not make the certificates it signed trusted.
      X509Certificate leafCert = chain[0];
      if (isTrustedLeaf(leafCert)) {
        isTrusted = true;
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "verifyX509Certificate: " + leafCert.getSubjectDN() + " is trusted");
      }
      // A local match clears every confirm flag, including expired and not-yet-valid. Without a
      // match, the system flags are returned unchanged.
      if (isTrusted) {
        // certificate seems trusted
        retVal = RESULT_GOOD;
      }
    }
    return retVal;
  }

  /**
   * Perform all necessary checks to verify the provided X509 certificate chain.
   *
   * It involves checking that the certificate source is good, and the hostname
   * it was issued to matches the expected hostname.
   *
   * This routine is synchronized because it does lazy initialization on the
   * verifier and doesn't want to fail or return incorrect results by having it
   * set to null on another thread.
   *
   * @param chain Array of X509Certificate objects to be verifiied.
   * @param serverName The expected hostname the certificate refers to.
   * @return an Integer indicating the reason for failure.
   */
  public synchronized int verifyX509ServerCertForHost(X509Certificate[] chain,
                                                      String serverName) {
    // The early return means the ORs below only ever apply to 0 or to confirm bits. The host name
    // is checked even for a trusted chain, so a trusted chain issued for another host still
    // returns RESULT_CONFIRM_NAME_MISMATCH (2).
    int retVal = verifyX509Certificate(chain, true);
    if (RESULT_BAD == retVal) {
      return retVal;
    }
    try {
      if (!initializeHostnameVerifier()) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "verifyX509ServerCertForHost: failed to initialize domain checker");
        retVal |= RESULT_CONFIRM_UNSPECIFIED;
      } else {
        // verify throws an exception when the name does not match
        mHostnameMgr.verify(serverName, chain[0]);
      }
    } catch (SSLException ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyX509ServerCertForHost: confirm because certificate did not "
          + "match server: " + ex);
      retVal |= RESULT_CONFIRM_NAME_MISMATCH;
    }
    return retVal;
  }

  /**
   * Perform all necessary checks to verify the provided X509 certificate chain.
   *
   * It involves checking that the certificate source is good.
   *
   * This routine is synchronized because it does lazy initialization on the
   * manager and doesn't want to fail or return incorrect results by having it
   * set to null on another thread.
   *
   * @param chain Array of X509Certificate objects to be verifiied.
   * @return an Integer indication of success or failure.
   */
  public synchronized int verifyX509CertForSigning(X509Certificate[] chain) {
    // Code signing accepts only the exact certificate held in mCodeSigningCert. No trust store and
    // no validity dates are consulted.
    int status;
    if ((chain == null) || (chain.length == 0)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "verifyX509CertForSigning: no chain provided");
      status = RESULT_BAD;
    } else if (mCodeSigningCert == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "verifyX509CertForSigning: signing cert not initialized");
      status = RESULT_BAD;
    } else {
      chain = getSortedChain(chain);
      // getSortedChain always keeps the first presented certificate at index 0, so the pinned
      // certificate is compared with that one.
      if (!mCodeSigningCert.equals(chain[0])) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
          "verifyX509CertForSigning: presented certificate does not match "
            + "code signing cert");
        status = RESULT_BAD;
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
          "verifyX509CertForSigning: presented valid certificate");
        status = RESULT_GOOD;
      }
    }
    return status;
  }

  /**
   * Get the certificate alias. This is the hex hash of the certificate data.
   *
   * @param cert The certificate to get the alias for.
   * @return the certificate alias for the certificate. This is ostensibly for
   *         purpose of indexing in the keystores.
   */
  protected String getCertAlias(final X509Certificate cert) {
    String alias = null;
    try {
      // The alias is the hex hash of the DER encoding. The same certificate always gets the same
      // alias, which is how repeat imports are recognised.
      alias = CryptoAlgorithms.hashToHexString(cert.getEncoded());
    } catch (CertificateEncodingException ceEx) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "getCertAlias: failed to encode certificate: " + ceEx);
    }
    return alias;
  }

  /**
   * Get the key alias for the given certificate alias.
   *
   * @param certAlias The certificate alias this key is related to.
   * @return the key alias associated with the given certificate alias.
   */
  protected String getKeyAliasForCertAlias(String certAlias) {
    // A certificate stored as "<alias>" has its private key under "<alias>_key". Enumeration,
    // signing and deletion all rely on this pairing.
    return certAlias + "_key";
  }

  /**
   * Import the provided certificate to the Trusted key store, used to
   * identifying trusted certificates/servers. If a certificate with the same
   * alias is already in the store, it will not be overwritten.
   *
   * @param trustCert The certificate to be stored.
   * @return true if the file was updated, false otherwise
   */
  public synchronized boolean importTrustedCertificate(
                                             final X509Certificate trustCert) {
    boolean retVal = false;
    if (trustCert == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "importTrustedCertificate: null certificate provided!");
    } else {
      String keyStoreFilename = getRootKeyStoreFile();
      String keyStorePassword = getRootKeyStorePassword();

      KeyStore keyStore = openKeyStoreFile(keyStoreFilename, keyStorePassword,
        ROOT_KEYSTORE_TYPE);
      if (keyStore == null) {
        keyStore = createKeyStore(keyStorePassword, ROOT_KEYSTORE_TYPE);
        if (keyStore == null) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "importTrustedCertificate: failed to create root store!");
          return retVal;
        }
      }

      final String alias = getCertAlias(trustCert);
      try {
        // An entry that is already present counts as success, and the file is not rewritten.
        if (keyStore.containsAlias(alias)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "importTrustedCertificate: certificate already in the store with" +
              " alias='" + alias + "'!");
          return true;
        }
        keyStore.setCertificateEntry(alias, trustCert);
      } catch (KeyStoreException ex) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "importTrustedCertificate: failed due to KeyStoreException: " + ex);
        return retVal;
      }
      if (!saveKeyStore(keyStore, keyStoreFilename, keyStorePassword)) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "importTrustedCertificate: failed to save root file!");
      } else {
        AppLog.logDebugMessage(
          AppLog.Severity.DBG_INFO,
          ENTITY_NAME,
          "importTrustedCertificate: imported " + trustCert.getSubjectDN()
            + " (" + alias + "), " + "local KeyStore=" + mTrustedKeyStore);
        // make sure that the reference to our key store is null so we don't
        // bypass the newly created version
        mTrustedKeyStore = null;
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Determine whether the provided certificate contains the expected uses.
   *
   * @param cert The certificate to check.
   * @param requiredUses The required uses contain all required key usages.
   * @return true if all the required uses were found
   */
  public boolean verifyKeyUsage(final X509Certificate cert,
                                final int requiredUses) {
    boolean retVal = false;
    if (cert == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyKeyUsage: no certficate");
    } else if (requiredUses == 0) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyKeyUsage: no required uses");
      retVal = true;
    } else {
      // Bit i of requiredUses is checked against usage[i]. A certificate without the key usage
      // extension (null) passes every requirement.
      boolean[] usage = cert.getKeyUsage();
      if (usage != null) {
        int maxUses = Integer.SIZE - Integer.numberOfLeadingZeros(requiredUses);
        int use;
        for (int i = 0; i < maxUses; ++i) {
          use = 1 << i;
          if ((use & requiredUses) != 0) {
            if ((i >= usage.length) || !usage[i]) {
              AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "verifyKeyUsage: missing required use #" + i + " (0x"
                  + Integer.toHexString(use) + ")");
              return retVal;
            }
          }
        }
        AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "verifyKeyUsage: certificate has all required uses (0x"
          + Integer.toHexString(requiredUses) + ")");
        retVal = true;
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "verifyKeyUsage: certificate has no uses specified");
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Determine whether the provided certificate contains the expected extended
   * key uses.
   *
   * @param cert The certificate to check.
   * @param reqEnhKeyUses The required enhanced key uses that must appear in the
   *          certificate.
   * @return true if all the required enhanced key uses are present
   */
  public boolean verifyExtendedKeyUse(final X509Certificate cert,
                                      final X509EnhancedKeyUse[] reqEnhKeyUses) {
    boolean retVal = false;
    if (cert == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyExtendedKeyUse: no certficate");
    } else if ((reqEnhKeyUses == null) || (reqEnhKeyUses.length == 0)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "verifyExtendedKeyUse: no required uses");
      retVal = true;
    } else {
      List<String> certEnhKeyUses = null;
      try {
        certEnhKeyUses = cert.getExtendedKeyUsage();
      } catch (CertificateParsingException ceEx) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "verifyExtendedKeyUse: failed to get extended usages:" + ceEx);
        return retVal;
      }
      // No extended key usage extension means no restriction, so the certificate passes.
      if (certEnhKeyUses == null) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "verifyExtendedKeyUse: certificate has no extended key uses specified");
        retVal = true;
      } else {
        // A certificate listing fewer OIDs than are required cannot contain them all.
        if (reqEnhKeyUses.length > certEnhKeyUses.size()) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "verifyExtendedKeyUse: not enough required elements:"
              + " required = " + reqEnhKeyUses.length
              + ", certificate=" + certEnhKeyUses.size());
        } else {
          for (X509EnhancedKeyUse extKeyUse : reqEnhKeyUses) {
            // Compared by OID string, the form getExtendedKeyUsage returns.
            if (!certEnhKeyUses.contains(extKeyUse.getOid())) {
              // certificate is missing a key use
              AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "verifyExtendedKeyUse: missing required use="
                  + extKeyUse);
              return retVal;
            }
          }
          // if we didn't exit then we have all the required uses
          AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO,
            ENTITY_NAME, "verifyExtendedKeyUse: got all "
            + reqEnhKeyUses.length + " required uses");
          retVal = true;
        }
      }
    }
    return retVal;
  }

  /**
   * Get the provided certificate chain in order.
   *
   * This is a convenience method to get the given certificate chain sorted in
   * the following order:
   *
   * <pre>
   *   certChain[0] = own certificate of presumed subject
   *   certChain[i] = certificate used to sign certChain[i - 1]
   *   certChain[chain.length - 1] = self-signed root certificate, if present
   * </pre>
   *
   * Certificates that do not fit into the chain are left out.
   *
   * @param chainIn the set of certificates that make up a single chain
   * @return the certificates in the correct chain order
   */
  public X509Certificate[] getSortedChain(final X509Certificate[] chainIn) {
    // A chain of 0 or 1 certificates is returned as the same array instance. chainIn must not be
    // null.
    X509Certificate[] chainOut;
    // nothing to do if it's only one long.
    if (1 >= chainIn.length) {
      chainOut = chainIn;
    } else {
      final List<X509Certificate> goodChain = new ArrayList<X509Certificate>();
      final List<X509Certificate> badChain = new ArrayList<X509Certificate>();

      // chainIn[0] is taken as the leaf and always stays first; no other certificate is ever
      // chosen as leaf. For example, [leaf, root, intermediate] becomes [leaf, intermediate,
      // root].
      X509Certificate leaf = chainIn[0];
      goodChain.add(leaf);
      for (int x = 1; x < chainIn.length; ++x) {
        badChain.add(chainIn[x]);
      }

      boolean finished = false;
      X509Certificate pivot = leaf;
      // Each step removes one certificate from badChain, so the loop runs at most chainIn.length -
      // 1 times. It stops at a self-signed certificate, or when no remaining subject matches the
      // current issuer.
      while ((null != pivot) && !finished) {
        final Principal issuerDn = pivot.getIssuerDN();
        X509Certificate newPivot = null;
        for (final X509Certificate check : badChain) {
          // Matching is by distinguished name only, and signatures are not checked. If two
          // certificates share a subject, the first one in input order wins.
          if (check.getSubjectDN().equals(issuerDn)) {
            newPivot = check;
            break;
          }
        }
        if (newPivot != null) {
          goodChain.add(newPivot);
          badChain.remove(newPivot);
          // if the signer is itself then it's the ultimate root. Don't want
          // to search any more
          finished = (newPivot.getIssuerDN().equals(newPivot.getSubjectDN()));
        }
        pivot = newPivot;
      }
      if (!badChain.isEmpty()) {
        // Couldn't get all certificates in the chain. Log the unknown ones.
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "getSortedChain: got " + badChain.size() + " extra certificates");
        for (final X509Certificate unusedCert : badChain) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "     " + unusedCert.getSubjectDN());
        }
      }
      // Certificates still in badChain are left out of the result.
      chainOut = goodChain.toArray(new X509Certificate[goodChain.size()]);
    }
    return chainOut;
  }

  /**
   * Drops the lazily built objects so they are created again on next use. Passwords, the signing
   * certificate and the chain cache are kept.
   */
  protected void reset() {
    mHostnameMgr = null;
    mTrustedKeyStore = null;
    mSystemTrustMgr = null;
    mClientKeyStore = null;
  }

  /**
   * Lazy initialization for the client certificate key store.
   *
   * @return true if the client key store is available.
   */
  protected boolean initializeClientCertStore() {
    boolean retVal = true;
    if (mClientKeyStore == null) {
      String keystoreFile = getClientKeyStoreFile();
      String password = getClientKeyStorePassword();

      File f = new File(keystoreFile);
      if (!f.exists()) {
        // cannot open this file if it doesn't exist
        retVal = false;
      } else {
        // A failed open leaves mClientKeyStore null, so the next call tries again.
        mClientKeyStore = openKeyStoreFile(keystoreFile, password,
          CLIENT_KEYSTORE_TYPE);
        if (mClientKeyStore == null) {
          retVal = false;
        }
      }
    }
    return retVal;
  }

  /**
   * Enumerate the client certificates available for use. This is only certs with
   * keys. Stand-alone certificates are not returned.
   *
   * @return a map of certificates with the alias pointing to their key.
   */
  public synchronized Map<X509Certificate,String> enumerateClientCertificates() {
    // Never returns null; an unusable store gives an empty map. Equal certificates collapse into
    // one map entry.
    final Map<X509Certificate, String> certs =
      new HashMap<X509Certificate, String>();
    if (!initializeClientCertStore()) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
        "enumerateClientCertificates: unable to initialize the client "
          + "certificate store");
    } else {
      try {
        final List<String> aliases = Collections.list(mClientKeyStore
          .aliases());
        for (final String alias : aliases) {
          // Only certificate entries are walked. Each must have a key entry under its alias plus
          // "_key" to be returned, and the map value is that key alias.
          if (mClientKeyStore.isCertificateEntry(alias)) {
            Certificate cert = mClientKeyStore.getCertificate(alias);
            if (cert == null) {
              AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "enumerateClientCertificates: NULL certificate");
            } else if (!(cert instanceof X509Certificate)) {
              AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                ENTITY_NAME,
                "enumerateClientCertificates: '"
                  + alias
                  + "' certificate is unhandled type="
                  + cert.getClass().getName());
            } else {
              String keyAlias = getKeyAliasForCertAlias(alias);
              String certName = ((X509Certificate) cert).getSubjectDN()
                .toString();
              if (!mClientKeyStore.containsAlias(keyAlias)) {
                // make sure there's a key for this certificate. can't use
                // for client auth if there is no key.
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_TRACE,
                  ENTITY_NAME,
                  "enumertateClientCertificate: no private key ("
                    + keyAlias
                    + ")"
                    + " for certificate="
                    + certName
                );
              } else if (!mClientKeyStore.isKeyEntry(keyAlias)) {
                // the alias exists but could be a cert rather than a key
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_ERROR,
                  ENTITY_NAME,
                  "enumerateClientCertificates: '"
                    + keyAlias
                    + "' is NOT a private key for certificate="
                    + certName
                );
              } else {
                // we can add this one to the list we return
                certs.put((X509Certificate) cert, keyAlias);
              }
            }
          }
        }
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "enumerateClientCertificates: got " + certs.size()
            + " client certificates");
      } catch (KeyStoreException e1) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "enumerateClientCertificates: KeyStoreException looking at keystore: "
            + e1.getMessage());
      }
    }

    return certs;
  }

  /**
   * Enumerate the client certificates imported from the system key chain.
   *
   * @return a map of certificates with the alias pointing to their certificate.
   */
  public synchronized Map<X509Certificate,String> enumerateClientCertsFromSystem() {
    final int JELLY_BEAN_API_LEVEL = 16;

    final Map<X509Certificate, String> certs = new HashMap<X509Certificate, String>();
    // From API 16 on, the device key chain is skipped and an empty map is returned. Below that,
    // aliases whose chain can no longer be fetched are removed from the saved list.
    if (Build.VERSION.SDK_INT >= JELLY_BEAN_API_LEVEL) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "Skipping device credential store.");
    } else {
      Set<String> aliases = mKeyChainAliasList.get();
      for (String alias : aliases) {
        X509Certificate[] certChain = getCertChainFromSystem(alias);
        if ((certChain == null) || (certChain.length == 0)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "Removing deleted system client cert.");
          mKeyChainAliasList.delete(alias);
        } else {
          X509Certificate cert = certChain[0];
          certs.put(cert, alias);
        }
      }
    }
    return certs;
  }

  /**
   * Sign the provided message using the given certificate.
   *
   * @param clientCertAlias The alias of the certificate to sign with.
   * @param msgToSign The hash to be signed.
   * @return the signed hash, or null if there was a problem generating the
   *         signature.
   * @throws UnrecoverableKeyException
   */
  public synchronized byte[] signWithClientCertificate(String clientCertAlias,
                                                       byte[] msgToSign)
      throws UnrecoverableKeyException {
    byte[] msgSigned = null;
    if ((clientCertAlias == null) || clientCertAlias.equals("")) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "signWithClientCertificate: no client key alias given");
    } else if (msgToSign == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "signWithClientCertificate: null hash given");
    } else {
      try {
        Key privateKey;
        // Aliases recorded by importCertFromSystem take priority. Their key comes from the system
        // key chain, and the client store is not consulted, even if it holds the same alias.
        if (mKeyChainAliasList.contains(clientCertAlias)) {
          privateKey = getPrivateKeyFromSystem(clientCertAlias);
          if (privateKey == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "Failed to get key from system.");
            return msgSigned;
          }
        } else {
          if (!initializeClientCertStore()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "signWithClientCertificate: failed to initialize client store");
            return msgSigned;
          }
          if (!mClientKeyStore.containsAlias(clientCertAlias)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "signWithClientCertificate: no key for alias=" + clientCertAlias);
            return msgSigned;
          }
          if (!mClientKeyStore.isKeyEntry(clientCertAlias)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "signWithClientCertificate: alias='" + clientCertAlias +
              "' is NOT a key!");
            return msgSigned;
          }

          String clientPrivPass = getClientPrivateKeyPassword();
          // The alias here is the key alias, the certificate alias plus "_key", as handed out by
          // enumerateClientCertificates. A wrong private key password reaches the caller as
          // UnrecoverableKeyException, not as a null return.
          privateKey = mClientKeyStore.getKey(clientCertAlias,
            clientPrivPass.toCharArray());
        }
        final PrivateKey pk = (PrivateKey) privateKey;
        // No digest is computed on any path. msgToSign is signed exactly as given, so the caller
        // must pass the value already hashed. EC keys report their algorithm as either EC or ECDSA
        // depending on the provider, so both names are accepted.
        if (privateKey.getAlgorithm().equals("EC")
          || privateKey.getAlgorithm().equals("ECDSA")) {
          final Signature sig = Signature.getInstance("NONEwithECDSA");
          sig.initSign(pk);
          sig.update(msgToSign);
          msgSigned = sig.sign();
        } else {
          // fall back to raw PKCS#1 encryption if NONEwithRSA is not available
          try {
            // NONEwithRSA applies PKCS#1 v1.5 type 1 padding and the private key, but adds no
            // DigestInfo. The input must fit in the modulus less 11 bytes, for example 256 - 11 =
            // 245 bytes for a 2048-bit key.
            final Signature sigR = Signature.getInstance("NONEwithRSA");
            sigR.initSign(pk);
            sigR.update(msgToSign);
            msgSigned = sigR.sign();
          } catch (NoSuchAlgorithmException e) {
            // With a private key, PKCS1Padding uses the same type 1 padding, so the output matches
            // NONEwithRSA. The same 11-byte limit applies, and an input that is too long ends in
            // IllegalBlockSizeException.
            final String alg = "RSA/ECB/PKCS1Padding";
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            msgSigned = cipher.doFinal(msgToSign);
          }
        }
      } catch (final KeyStoreException e1) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: KeyStoreException:"
            + e1.getMessage());
      } catch (final IllegalBlockSizeException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: IllegalBlockSizeException:"
            + e.getMessage());
      } catch (final BadPaddingException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: BadPaddingException:"
            + e.getMessage());
      } catch (final InvalidKeyException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: InvalidKeyException:"
            + e.getMessage());
      } catch (final NoSuchAlgorithmException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: NoSuchAlgorithmException:"
            + e.getMessage());
      } catch (final SignatureException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: SignatureException:"
            + e.getMessage());
      } catch (final NoSuchPaddingException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "signWithClientCertificate: NoSuchPaddingException:"
            + e.getMessage());
      }
    }
    return msgSigned;
  }

  /**
   * Import the certificate from the PKCS12 blob into the client store.
   *
   * Entries without a private key or an X509 certificate are skipped.
   *
   * @param pkcsBlob    Binary data to be imported, the PKCS blob.
   * @param importPassword Password to use to unlock the certs in the blob.
   * @return the imported client certificates, or null on failure
   * @throws UnrecoverableKeyException
   */
  public synchronized X509Certificate[] importPkcs12ClientCert(byte[] pkcsBlob,
                                                               String importPassword)
      throws UnrecoverableKeyException {
    X509Certificate[] ids = null;
    // Returns null when the blob is empty, holds no aliases, or the client store cannot be opened
    // or saved. Otherwise it returns the certificates whose keys were stored, possibly an empty
    // array. A null password or an unreadable blob throws UnrecoverableKeyException instead.
    if ((pkcsBlob == null) || pkcsBlob.length == 0) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
        "importPkcs12ClientCert: no PKCS blob to import");
    } else if (importPassword == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
        "importPkcs12ClientCert: import password cannot be null");
      throw new UnrecoverableKeyException("import password cannot be null");
    } else {
      InputStream is = new ByteArrayInputStream(pkcsBlob);
      KeyStore pkcsStore = openKeyStoreStream(is, importPassword, "PKCS12");
      if (pkcsStore == null) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
          "importPkcs12ClientCert: failed to open PKCS input");
        throw new UnrecoverableKeyException("failed to open PKCS blob -- "
          + "probably bad password");
      } else {
        List<String> aliases;
        try {
          aliases = Collections.list(pkcsStore.aliases());
        } catch (final KeyStoreException e) {
          AppLog.logDebugMessage(
            AppLog.Severity.DBG_ERROR,
            ENTITY_NAME,
            "importPkcs12ClientCert: KeyStoreException trying to get aliases: "
              + e.getMessage());
          return null;
        }
        if (aliases.size() == 0) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
            "importPkcs12ClientCert: no aliases received");
        } else {
          String filename = getClientKeyStoreFile();
          String keyStorePassword = getClientKeyStorePassword();
          File f = new File(filename);
          List<X509Certificate> importedCerts = new ArrayList<X509Certificate>();

          KeyStore keyStore;

          // An existing file that cannot be opened gives null and ends the import; it is not
          // replaced with a new store.
          if (f.exists()) {
            keyStore = openKeyStoreFile(filename, keyStorePassword,
              CLIENT_KEYSTORE_TYPE);
          } else {
            keyStore = createKeyStore(keyStorePassword, CLIENT_KEYSTORE_TYPE);
          }
          if (keyStore == null) {
            AppLog.logDebugMessage(
              AppLog.Severity.DBG_ERROR,
              ENTITY_NAME,
              "importPkcs12ClientCert: failed to get/create keystore");
          } else {
            int itemsAdded = 0;
            for (String alias : aliases) {
              Key key = null;
              Certificate cert = null;
              Certificate[] chain = null;

              try {
                key = pkcsStore.getKey(alias, importPassword.toCharArray());
              } catch (final KeyStoreException e) {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_INFO,
                  ENTITY_NAME,
                  "importPkcs12ClientCert: failed to get private key due"
                    + " to KeyStoreException: "
                    + e.getMessage());
              } catch (final NoSuchAlgorithmException e) {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_ERROR,
                  ENTITY_NAME,
                  "importPkcs12ClientCert: failed to private key due"
                    + " to NoSuchAlgorithmException: "
                    + e.getMessage());
              }
              // Entries without a private key are skipped, so certificates in the blob that have
              // no key are not imported.
              if (key == null) {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_WARN,
                  ENTITY_NAME,
                  "importPkcs12ClientCert: no private key"
                );
              } else {
                try {
                  cert = pkcsStore.getCertificate(alias);
                } catch (final KeyStoreException e) {
                  AppLog.logDebugMessage(
                    AppLog.Severity.DBG_INFO,
                    ENTITY_NAME,
                    "importPkcs12ClientCert: failed to get client "
                      + "certificate due to"
                        + " KeyStoreException: "
                        + e.getMessage()
                  );
                }
                try {
                  chain = pkcsStore.getCertificateChain(alias);
                  if (chain == null) {
                    AppLog.logDebugMessage(
                      AppLog.Severity.DBG_INFO,
                      ENTITY_NAME,
                      "importPkcs12ClientCert: no chain for '"
                        + alias + "'"
                    );
                  }
                } catch (final KeyStoreException e) {
                  AppLog.logDebugMessage(
                    AppLog.Severity.DBG_INFO,
                    ENTITY_NAME,
                    "importPkcs12ClientCert: got KeyStoreException"
                      + " reading chain: ",
                    e
                  );
                }
                if (cert == null) {
                  AppLog.logDebugMessage(
                    AppLog.Severity.DBG_WARN,
                    ENTITY_NAME,
                    "importPkcs12ClientCert: no client cert"
                  );
                } else if (!(cert instanceof X509Certificate)) {
                  // Only accept X509Certificates.
                  AppLog.logDebugMessage(
                    AppLog.Severity.DBG_ERROR,
                    ENTITY_NAME,
                    "importPkcs12ClientCert: non-X509 certificate"
                      + " class="
                      + cert.getClass().getName()
                  );
                } else {
                  try {
                    String certAlias = getCertAlias((X509Certificate) cert);
                    String privateAlias = getKeyAliasForCertAlias(certAlias);
                    String privateKeyPassword = getClientPrivateKeyPassword();
                    // The certificate and its key are stored as a pair, under the hash alias and
                    // the hash alias plus "_key". The key is protected by the client private key
                    // password. Importing the same certificate again overwrites both entries.
                    keyStore.setCertificateEntry(certAlias, cert);

                    if (key != null) {
                      keyStore.setKeyEntry(privateAlias, key, privateKeyPassword.toCharArray(), chain);
                      // The chain is cached under the key alias, the same key getCertChain looks
                      // up.
                      updateChainCache(privateAlias, chain);
                      importedCerts.add((X509Certificate) cert);
                    }
                    ++itemsAdded;
                  } catch (KeyStoreException ex) {
                    AppLog.logDebugMessage(
                      AppLog.Severity.DBG_ERROR,
                      ENTITY_NAME,
                      "importPkcs12ClientCert: "
                      + "failed update due to"
                        + " KeyStoreException: ",
                        ex
                    );
                  }
                }
              }
            }
            // no need to save the file if nothing was imported
            if ((itemsAdded != 0)
                && !saveKeyStore(keyStore, filename, keyStorePassword)) {
              AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                ENTITY_NAME, "importPkcs12ClientCert: failed to store file");
            } else {
              // Also reached when nothing was imported. The cached client store becomes this
              // in-memory copy, so later lookups see the new entries without reopening the file.
              mClientKeyStore = keyStore;
              ids = importedCerts.toArray(new X509Certificate[importedCerts.size()]);
            }
          }
        }
      }
    }
    return ids;
  }

  private void updateChainCache(String privateAlias,
                                Certificate[] chain) {
    X509Certificate[] x509Chain = new X509Certificate[chain.length];
    for (int x = 0; x < chain.length; ++x) {
      x509Chain[x] = (X509Certificate) chain[x];
    }

    mCertChainCache.put(privateAlias, x509Chain);
  }

  /**
   * Delete the provided certificates from all key stores.
   *
   * @param certAliases the list of certificate aliases to delete.
   * @return true if any certificates were deleted, false otherwise
   */
  public synchronized boolean deleteCertificates(String[] certAliases) {
    // Aliases recorded from the system key chain are only removed from the saved alias list; the
    // key material stays in the system. Any other alias is removed from the trusted store, from
    // the client store, and, under its "_key" name, from the client store.
    boolean overallResult = false;

    KeyStore rootKeyStore = null;
    boolean updateRootStore = false;
    KeyStore clientKeyStore = null;
    boolean updateClientStore = false;

    if ((certAliases == null) || (certAliases.length == 0)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
        "deleteCertificates: empty or null list provided");
    } else {
      // Each store is opened once and saved once after all aliases are processed, not once per
      // alias.
      File f = new File(getRootKeyStoreFile());
      if (f.exists() && f.isFile()) {
        rootKeyStore = openKeyStoreFile(getRootKeyStoreFile(),
          getRootKeyStorePassword(), ROOT_KEYSTORE_TYPE);
        if (rootKeyStore == null) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "deleteCertificates: failed to open root store");
        }
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "deleteCertificates: no existing root store");
      }
      f = new File(getClientKeyStoreFile());
      if (f.exists() && f.isFile()) {
        clientKeyStore = openKeyStoreFile(getClientKeyStoreFile(),
          getClientKeyStorePassword(), CLIENT_KEYSTORE_TYPE);
        if (clientKeyStore == null) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "deleteCertificates: failed to open client store");
        }
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "deleteCertificates: no existing client store");
      }

      for (String certAlias : certAliases) {
        boolean oneResult = false;
        if ((certAlias == null) || (certAlias.length() == 0)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
            "deleteCertificates: given null or empty certificate alias");
        } else if (mKeyChainAliasList.contains(certAlias)) {
          oneResult = mKeyChainAliasList.delete(certAlias);
          overallResult |= oneResult;
        } else {
          if (rootKeyStore != null) {
            final boolean success = deleteKeyStoreEntry(rootKeyStore, certAlias,
                "root store certificate");
            if (success) {
              updateRootStore = true;
              overallResult = true;
              oneResult = true;
              AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "deleteCertificates: deleted cert=" + certAlias + " from root keystore");
            }
          }
          if (clientKeyStore != null) {
            if (deleteKeyStoreEntry(clientKeyStore, certAlias,
                "client store certificate")) {
              updateClientStore = true;
              overallResult = true;
              oneResult = true;
              AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "deleteCertificates: deleted cert=" + certAlias
                + " from client keystore");
            }
            String keyAlias = getKeyAliasForCertAlias(certAlias);
            if (deleteKeyStoreEntry(clientKeyStore, keyAlias, "client store key")) {
              updateClientStore = true;
              overallResult = true;
              oneResult = true;
              AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "deleteCertificates: deleted key=" + keyAlias
                + " from client keystore");
            }
          }
          if (mCertChainCache.containsKey(certAlias)) {
            mCertChainCache.remove(certAlias);
          }
          mCertChainCache.remove(getKeyAliasForCertAlias(certAlias)); // chains are cached by key alias
          if (!oneResult) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
              "deleteCertificates: did not delete alias=" + certAlias);
          }
        }
      }
      if (updateRootStore) {
        if (!saveKeyStore(rootKeyStore, getRootKeyStoreFile(),
                          getRootKeyStorePassword())) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                 "deleteCertificates: failed to save root KeyStore");
        }
        // The cached store is dropped even if the save failed, so the next use reloads whatever is
        // on disk.
        mTrustedKeyStore = null;
      }
      if (updateClientStore) {
        if (!saveKeyStore(clientKeyStore, getClientKeyStoreFile(),
            getClientKeyStorePassword())) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "deleteCertificates: failed to save client KeyStore");
        }
        mClientKeyStore = null;
      }
    }
    return overallResult;
  }

  /**
   * Generate an array of all certificates stored in the root key store.
   *
   * @return a list of the currently stored certificates.
   */
  public synchronized X509Certificate[] getRootCertificates() {
    final X509Certificate[] calist;

    // Returns an empty array, never null, when the store is missing or unreadable or its aliases
    // cannot be listed.
    if (!initializeTrustedKeyStore()) {
      calist = new X509Certificate[0];
    } else {
      // get list of aliases
      List<String> aliases = null;
      try {
        aliases = Collections.list(mTrustedKeyStore.aliases());
      } catch (final KeyStoreException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "getRootCertificates: failed to get aliases for keystore");
      }
      if (aliases == null) {
        calist = new X509Certificate[0];
      } else {
        // get the certificate for each alias
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (String alias : aliases) {
          Certificate ksCert = null;
          X509Certificate x509Cert = null;
          try {
            // check this is a certificate and not a key
            if (!mTrustedKeyStore.isKeyEntry(alias)
              && mTrustedKeyStore.isCertificateEntry(alias)) {
              ksCert = mTrustedKeyStore.getCertificate(alias);
              if (ksCert == null) {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_ERROR,
                  ENTITY_NAME,
                  "getRootCertificates: failed to get certificate"
                    + " for alias=" + alias
                );
              } else if (!(ksCert instanceof X509Certificate)) {
                AppLog.logDebugMessage(
                  AppLog.Severity.DBG_ERROR,
                  ENTITY_NAME,
                  "getRootCertificates: non-X509 certificate"
                    +" for alias=" + alias
                );
              } else {
                x509Cert = (X509Certificate) ksCert;
                certs.add(x509Cert);
              }
            }
          } catch (final KeyStoreException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "getRootCertificates: exception getting certificate "
                + "for alias=" + alias, e);
          }
        }
        // convert the list to a simple array
        calist = certs.toArray(new X509Certificate[certs.size()]);
      }
    }
    return calist;
  }

  /**
   * Generate an array of all certificates stored in the system key store.
   *
   * @return a list of the currently stored certificates.
   */
  public synchronized X509Certificate[] getSystemCertificates() {
    X509Certificate[] calist;
    if (!initializeSystemTrustManager()) {
      calist = new X509Certificate[0];
    } else {
      // These are the CAs the platform trust manager accepts; the local trusted store is not
      // included.
      calist = mSystemTrustMgr.getAcceptedIssuers();
    }
    return calist;
  }

  /**
   * For the given alias owned by this client, return the certificate chain associated
   * with it.
   *
   * @param privateKeyAlias The alias associated with the key which the chain is associated.
   * @return a certificate chain.
   * @throws KeyStoreException
   */
  public synchronized X509Certificate[] getCertChain(String privateKeyAlias) throws KeyStoreException {
    X509Certificate [] x509CertChain;

    // Lookup order is the cache, then the system key chain for aliases recorded there, then the
    // client store file. Whatever is found is cached under privateKeyAlias, so later changes to
    // the file are not seen until the entry is evicted or deleted.
    if (mCertChainCache.containsKey(privateKeyAlias)) {
      x509CertChain = mCertChainCache.get(privateKeyAlias);
    } else {
      if (mKeyChainAliasList.contains(privateKeyAlias)) {
        x509CertChain = getCertChainFromSystem(privateKeyAlias);
      } else {
        String certStoreFile = getClientKeyStoreFile();
        String password = getClientKeyStorePassword();
        KeyStore certStore = openKeyStoreFile(certStoreFile, password, CLIENT_KEYSTORE_TYPE);
        if (null == certStore) {
          // When the file cannot be opened, an empty store is created in memory, so the lookup
          // below throws the does-not-exist exception.
          certStore = createKeyStore(password, CLIENT_KEYSTORE_TYPE);
          if (certStore == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "Failed to create client key store");
            throw new KeyStoreException("Failed to create client key store");
          }
        }

        if (!certStore.containsAlias(privateKeyAlias)) {
          throw new KeyStoreException("Specified certificate does not exist in client store.");
        }

        Certificate[] certChain = certStore.getCertificateChain(privateKeyAlias);
        if (certChain == null) {
          throw new KeyStoreException("No chain found for specified client cert.");
        }

        x509CertChain = new X509Certificate[certChain.length];
        for (int x = 0; x < certChain.length; ++x) {
          x509CertChain[x] = (X509Certificate) certChain[x];
        }
      }
      mCertChainCache.put(privateKeyAlias, x509CertChain);
    }

    return x509CertChain;
  }

  /**
   * Save a reference from an existing cert in the Android KeyStore.
   *
   * @param alias A certificate alias in an Android KeyStore to extract.
   * @return byte array with hash of the certificate.
   */
  public synchronized byte[] importCertFromSystem(String alias) {
    // Returns an empty array when the chain cannot be fetched, and nothing is recorded then.
    // Returns null when the certificate cannot be encoded, and by then the alias has already been
    // recorded.
    X509Certificate[] certChain = getCertChainFromSystem(alias);
    byte[] certHash;
    if ((certChain == null ) || (certChain.length == 0)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "Failed to get cert chain from system.");
      certHash = new byte[0];
    } else {
      mKeyChainAliasList.add(alias);
      X509Certificate cert = certChain[0];
      try {
        VpnCertificate vpnCert = new VpnCertificate(cert.getEncoded());
        certHash = vpnCert.GetHash();
      } catch (CertificateEncodingException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "Failed to get hash.", e);
        certHash = null;
      }
    }
    return certHash;
  }

  private X509Certificate[] getCertChainFromSystem(String alias) {
    X509Certificate[] certChain;
    try {
      // KeyChain is reached by reflection, so this class still loads on platform versions without
      // it. Any failure, including a missing class or method, gives null. The methods are static,
      // so the target object passed to invoke is ignored.
      Class<?> keyChainClass = Class.forName("android.security.KeyChain");
      Class<?>[] paramTypes = {Context.class, String.class};
      Method getCertificateChainMethod = keyChainClass.getMethod("getCertificateChain", paramTypes);
      Object[] paramValues = { mContext, alias };
      certChain = (X509Certificate[]) getCertificateChainMethod.invoke(keyChainClass, paramValues);
    } catch (Exception e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "getCertChainFromSystem failed.", e);
      certChain = null;
    }
    return certChain;
  }

  private PrivateKey getPrivateKeyFromSystem(String alias) {
    PrivateKey privateKey;
    try {
      // Uses the same reflective access as getCertChainFromSystem; any failure gives null.
      Class<?> keyChainClass = Class.forName("android.security.KeyChain");
      Class<?>[] paramTypes = {Context.class, String.class};
      Method getPrivateKeyMethod = keyChainClass.getMethod("getPrivateKey", paramTypes);
      Object[] paramValues = {mContext, alias};
      privateKey = (PrivateKey) getPrivateKeyMethod.invoke(keyChainClass, paramValues);
    } catch (Exception e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
        "getCertChainFromSystem failed.", e);
      privateKey = null;
    }
    return privateKey;
  }
}
