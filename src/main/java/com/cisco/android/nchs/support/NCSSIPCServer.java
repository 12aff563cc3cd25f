package com.cisco.android.nchs.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.cisco.android.nchs.NCHSProxyActivity;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.android.nchs.ipc.IPCServerBase;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * IPC server for NCSS.
 *
 * This class inherits from IPCServerBase and provides an implementation of
 * callServiceMethod(). This callback is invoked by the IPC thread when the IPC
 * client has sent a message containing a supported request.
 *
 */
public class NCSSIPCServer extends IPCServerBase {

  /** Prefix for client certificates in AnyConnect KeyStore. */
  public static final String KEYSTORE_PREFIX_ANYCONNECT = "AC/";

  /** Prefix for client certificates imported from system KeyChain. */
  public static final String KEYSTORE_PREFIX_KEYCHAIN = "KEYCHAIN/";

  /** Prefix for system certificates. */
  public static final String KEYSTORE_PREFIX_SYSTEM = "SYS/";

  /** The number of fields per managed certificate. */
  public static final int ELEMENTS_PER_MANAGED_CERT = 4;

  private static final String ENTITY_NAME = "NCSSIPCServer";

  private final CertificateManager mCertMgr;

  private final DeviceInfoManager mDevMgr;

  private final Context mContext;

  private VpnBuilderWrapper mBuilder;

  /**
   * Constructor.
   *
   * @param sockAddr unqualified name of unix domain socket
   * @param certMgr certificate manager wrapper
   * @param devMgr device info manager wrapper
   * @param context android context (e.g. this)
   * @param callback callback to invoke when IPC server thread is started
   */
  public NCSSIPCServer(String sockAddr, CertificateManager certMgr, DeviceInfoManager devMgr, Context context,
      IIPCServer.IIPCServerCB callback) {
    super("NCSS", sockAddr, callback);
    mCertMgr = certMgr;
    mDevMgr = devMgr;
    mContext = context;
    // the builder wrapper gets this server for the synchronization functions
    mBuilder = new VpnBuilderWrapper(mContext, this);
  }

  @Override
  /**
   * Implementation of callback for abstract function in IPCServerBase.
   */
  protected void callServiceMethod(IOpcode iCode, ArrayList<ArgumentMapping> args, LocalSocket socket,
      IPCReturnMessage returnMessage) throws IOException, NCHSClientInteractionFailedException {

    // convert the generic opcode into an NCSS opcode
    NCSSOpcode code = NCSSOpcode.getByCode(iCode.getCode());
    if (returnMessage == null) {
      returnMessage = new IPCReturnMessage();
    } else {
      returnMessage.clearArguments();
    }

    NCHSReturnCode ret = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    switch (code) {
      case VERIFY_CERT_FOR_HOST:
        verifyCertForHost(returnMessage, (int[]) args.get(0).getObjectData(), (byte[]) args.get(1).getObjectData(),
            (String) args.get(2).getObjectData());
        break;
      case IMPORT_TRUSTED_CERT:
        importTrustedCertificate(returnMessage, (byte[]) args.get(0).getObjectData());
        break;
      case CHANGE_HTTP_PROXY:
        changeHttpProxy(returnMessage, (String) args.get(0).getObjectData());
        break;
      case GET_HTTP_PROXY:
        getHttpProxy(returnMessage);
        break;
      case GET_CLIENT_CERTS:
        enumerateClientCertificates(returnMessage);
        break;
      case IMPORT_PKCS12:
        importPKCS12(returnMessage, (byte[]) args.get(0).getObjectData(), (String) args.get(1).getObjectData(),
            (String) args.get(2).getObjectData());
        break;
      case SIGN_HASH:
        signHashWithClientCert(returnMessage, (String) args.get(0).getObjectData(),
            (String) args.get(1).getObjectData(), (byte[]) args.get(2).getObjectData());
        break;
      case MODIFY_FORWARDING_RULE:
        modifyForwardingRule(returnMessage, (String) args.get(0).getObjectData(), (String) args.get(1).getObjectData(),
            (String) args.get(2).getObjectData(), (String) args.get(3).getObjectData(),
            (Integer) args.get(4).getObjectData());
        break;
      case GET_LOCALE:
        getLocale(returnMessage);
        break;
      case GET_CERTIFICATES:
        getCertificates(returnMessage, (Integer) args.get(0).getObjectData());
        break;
      case DELETE_CERTIFICATES:
        deleteCertificates(returnMessage, args);
        break;
      case START_SERVICE:
        startService(returnMessage, (String) args.get(0).getObjectData());
        break;
      case ICS_ADD_ADDRESS: {
        returnMessage.setCode(mBuilder.addAddress((String) args.get(0).getObjectData(),
            (Integer) args.get(1).getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
                : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_ADD_DNS_SERVER: {
        returnMessage.setCode(mBuilder.addDnsServer((String) args.get(0).getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
            : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_ADD_ROUTE: {
        returnMessage.setCode(mBuilder.addRoute((String) args.get(0).getObjectData(), (Integer) args.get(1)
            .getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_ADD_SEARCH_DOMAIN: {
        returnMessage.setCode(mBuilder.addSearchDomain((String) args.get(0).getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
            : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_ESTABLISH: {
        ParcelFileDescriptor pfd = mBuilder.establish();
        if (pfd == null) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "establish was called when we were not prepared");
          returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        } else {
          ParcelFileDescriptor[] fds = { pfd };
          returnMessage.setFileDesciptorsForSend(fds);
          returnMessage.setCloseFdsAfterSend(true);
          returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        }
        break;
      }
      case ICS_PREPARE:
        if (!startAndPrepareICSVpnService(returnMessage)) {
          returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        } else {
          returnMessage.setCode(ret);
        }
        break;
      case ICS_SET_MTU: {
        returnMessage.setCode(mBuilder.setMtu((Integer) args.get(0).getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
            : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_SET_SESSION: {
        returnMessage.setCode(mBuilder.setSession((String) args.get(0).getObjectData()) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
            : NCHSReturnCode.RESULT_OPERATION_FAILED);
        break;
      }
      case ICS_PROTECT_SOCKET:
        if (!startAndPrepareICSVpnService(returnMessage)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "could not start and prepare the VpnService");
        } else {
          FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
          if (fds == null || 1 > fds.length) {
            AppLog
                .logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No FDs passed as part of the call to Protect()");
            returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
          } else {
            boolean protectStatus = true;
            for (FileDescriptor fd : fds) {
              if (!mBuilder.protect(fd)) {
                // we have failed to protect, but keep going so every FD is handled
                protectStatus = false;
              }
            }
            returnMessage.setCode(protectStatus ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
                : NCHSReturnCode.RESULT_OPERATION_FAILED);
          }
        }
        break;
      case ICS_CREATE_STREAM_SOCKET:
        if (!startAndPrepareICSVpnService(returnMessage)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "could not start and prepare the VpnService");
        } else {
          ParcelFileDescriptor streamPfd = mBuilder.CreateStreamSocket();
          if (null != streamPfd) {
            returnMessage.setFileDesciptorsForSend(new ParcelFileDescriptor[] { streamPfd });
            returnMessage.setCloseFdsAfterSend(true);
          }
          returnMessage.setCode(streamPfd != null ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
              : NCHSReturnCode.RESULT_OPERATION_FAILED);
        }
        break;
      case ICS_CREATE_DATAGRAM_SOCKET:
        if (!startAndPrepareICSVpnService(returnMessage)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "could not start and prepare the VpnService");
        } else {
          ParcelFileDescriptor datagramPfd = mBuilder.CreateDatagramSocket();
          if (null != datagramPfd) {
            returnMessage.setFileDesciptorsForSend(new ParcelFileDescriptor[] { datagramPfd });
            returnMessage.setCloseFdsAfterSend(true);
          }
          returnMessage.setCode(datagramPfd != null ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
              : NCHSReturnCode.RESULT_OPERATION_FAILED);
        }
        break;
      case GET_RUNNING_MODE: {
        Prerequisites.Permissions perms = Prerequisites.CheckPrerequisites(mContext);
        returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.BYTE, perms.getCode()));
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        break;
      }
      case MODIFY_SYSTEM_PROPERTY:
        modifySystemProperty(returnMessage, (String) args.get(0).getObjectData(), (String) args.get(1).getObjectData());
        break;
      case GET_DEVICE_ID: {
        returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetDeviceID()));
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        break;
      }
      case GET_DEVICE_TYPE: {
        returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetDeviceType()));
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        break;
      }
      case GET_PLATFORM_VERSION: {
        returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, mDevMgr.GetPlatformVersion()));
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
        break;
      }
      case GET_CERT_CHAIN: {
        getCertChain(returnMessage, (String) args.get(0).getObjectData());
        break;
      }
      case GET_PACKAGE_INFO: {
        PackageInformation packageInformation = new PackageInformation(mContext);
        packageInformation.GetAppOwnerUserId(returnMessage, (String) args.get(0).getObjectData());
        break;
      }
      default: {
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        break;
      }
    }
  }

  private NCHSReturnCode startVpnService() {
    NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_ERROR;
    synchronized (getLockObject()) {
      NCHSReturnCode ret;
      if (mBuilder.startVpnService()) {
        ret = waitForRequestedEvent();
      } else {
        ret = NCHSReturnCode.RESULT_OPERATION_FAILED;
      }
      return ret;
    }
  }

  private boolean startAndPrepareICSVpnService(IPCReturnMessage returnMessage) {
    boolean result = false;
    NCHSReturnCode ret;
    NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_COMPLETED;
    if (!mBuilder.isVpnServiceStarted()) {
      ret = startVpnService();
      if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
        returnMessage.setCode(ret);
        return result;
      }
    }
    Intent i = mBuilder.prepare(mContext);
    if (i == null) {
      // no consent intent needs to be launched
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
          "do not need to launch system intent, we are already prepared");
      result = true;
    } else {
      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Need to launch the Android system intent for VPN");
      Intent intent = new Intent(mContext, NCHSProxyActivity.class);
      intent.putExtra("proxy_action", "start_activity");
      intent.putExtra("intent_key", i);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("KEY_IPC_TARGET_SERVER", "com.cisco.android.ncss");
      mContext.startActivity(intent);
      // we need to wait for an event to be received when the intent start results or the user accepts
      // or declines
      ret = waitForRequestedEvent();
      if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != ret) {
        returnMessage.setCode(ret);
      } else {
        result = true;
      }
    }
    return result;
  }

  @Override
  /**
   * Implementation of callback in IPCServerBase, to produce NCSS opcodes.
   */
  protected IOpcode getNewOpCodeInterface(byte code) {
    return NCSSOpcode.getByCode(code);
  }

  /**
   * Utility function for verifyCertForHost() to convert an array of blobs of bytes to a certificate chain.
   *
   * @param blobSizes length (in bytes) of each DER encoded certificate in chain
   * @param allBlobs one byte array containing back-to-back DER encoded certificates
   * @return chain of X509 certificate objects
   * @throws CertificateParsingException on failure
   * @throws CertificateException on failure
   * @throws IllegalArgumentException on malformed arguments
   */
  private X509Certificate[] parseBlobsIntoCertificates(int[] blobSizes, byte[] allBlobs)
  throws CertificateParsingException, CertificateException, IllegalArgumentException {
    int nCerts = blobSizes.length;
    if (nCerts == 0) {
      throw new CertificateException("bad arguments: no certificates provided");
    }
    int totalRead = 0;
    X509Certificate[] chain = new X509Certificate[nCerts];
    for (int i=0; i < nCerts; i++) {
      int derLen = blobSizes[i];
      if (derLen <= 0) {
        throw new IllegalArgumentException(
          "bad arguments: certificate[" + i + "] has bad length=" + derLen);
      }
      if (totalRead + derLen > allBlobs.length) {
        throw new IllegalArgumentException("bad arguments: total (" + totalRead + ") + next (" + derLen
            + ") is greater than passed length (" + allBlobs.length + ")");
      }
      // TODO: any simple way to reference input array w/o deep copy?
      byte[] derBlob = new byte[derLen];
      System.arraycopy(allBlobs, totalRead, derBlob, 0, derLen);
      totalRead += (derLen); // update read-pointer
      X509Certificate cert = mCertMgr.derToX509Certificate(derBlob);
      if (cert == null) {
        throw new CertificateParsingException(
          "failed to parse certificate #" + i + " of " + nCerts);
      }
      chain[i] = cert;
    }
    if (allBlobs.length > totalRead) {
      throw new IllegalArgumentException(
        "bad arguments: only read " + totalRead + " of " + allBlobs.length + " bytes available");
    }
    return chain;
  }

  /**
   * Process request to build properly sorted X.509 chain, and call to verify
   * server certificate for host.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param blobSizes length (in bytes) of each DER encoded certificate in chain
   * @param allBlobs one byte array containing back-to-back DER encoded certificates
   * @param serverName specified server name to match against CN or subjectAltName
   */
  private void verifyCertForHost(IPCReturnMessage returnMessage, int[] blobSizes, byte[] allBlobs, String serverName)
  throws NCHSClientInteractionFailedException {
    try {
      X509Certificate[] certs = parseBlobsIntoCertificates(blobSizes, allBlobs);
      X509Certificate[] chain = mCertMgr.getSortedChain(certs);
      int rval = mCertMgr.verifyX509ServerCertForHost(chain, serverName);
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.INT, rval));
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    } catch (CertificateParsingException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyCertForHost: " + e.getMessage());
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.INT, -1));
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    } catch (CertificateException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyCertForHost: " + e.getMessage());
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.INT, -1));
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
    } catch (IllegalArgumentException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "verifyCertForHost: " + e.getMessage());
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
      throw new NCHSClientInteractionFailedException(returnMessage, e.getMessage());
    }
  }

  /**
   * Process request to import a trust anchor into our KeyStore.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param derBlob byte array containing DER-encoded X509 Certificate
   */
  private void importTrustedCertificate(IPCReturnMessage returnMessage, byte[] derBlob)
  throws NCHSClientInteractionFailedException {
    X509Certificate cert = mCertMgr.derToX509Certificate(derBlob);
    if (cert == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "importTrustedCertificate: failed to parse certificate");
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
    } else {
      boolean imported = mCertMgr.importTrustedCertificate(cert);
      if (! imported) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "importTrustedCertificate: failed to import certificate");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
      } else {
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
      }
    }
  }

  /**
   * Change the HTTP proxy to the value provided.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param proxyString a string to set as the proxy value.  "" is valid, and disables
   *  proxying.
   */
  private void changeHttpProxy(IPCReturnMessage returnMessage, String proxyString) {
    try {
      String s = proxyString.equals("") ? null : proxyString;
      boolean stat = Settings.Secure.putString(mContext.getContentResolver(),
          Settings.Secure.HTTP_PROXY, s);
      if (stat) {
        mContext.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
      }
      returnMessage.setCode(stat ? NCHSReturnCode.RESULT_OPERATION_COMPLETED
          : NCHSReturnCode.RESULT_OPERATION_FAILED);
    } catch (Exception e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "Exception occurred setting proxy", e);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
    }
  }

  /**
   * Get the currently set HTTP proxy.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void getHttpProxy(IPCReturnMessage returnMessage) {
    try {
      String proxy = Settings.Secure.getString(mContext.getContentResolver(),
          Settings.Secure.HTTP_PROXY);
      if (proxy == null) {
        proxy = "";
      }
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, proxy));
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    } catch (Exception e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "Exception occurred getting proxy", e);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
    }
  }

  /**
   * Get the default locale of the device
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void getLocale(IPCReturnMessage returnMessage) {
    try {
      String lang = Locale.getDefault().getLanguage();
      String country = Locale.getDefault().getCountry();
      String charset = Charset.defaultCharset().displayName(Locale.getDefault());
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, lang));
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, country));
      returnMessage.addArgument(new ArgumentMapping(NCHSArgumentTypeCode.STRING, charset));
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    } catch (Exception e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "Exception occurred getting proxy", e);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
    }
  }

  /**
   * Query our KeyStore and the system for client certificates.
   * These need to be passed back to the caller, so it can parse them looking
   * for certificate filters (e.g. OIDs in ExtendedKeyUsage extensions).
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void enumerateClientCertificates(IPCReturnMessage returnMessage) {
    Map<X509Certificate, String> certMap = new HashMap<X509Certificate, String>();
    certMap.putAll(mCertMgr.enumerateClientCertificates());
    certMap.putAll(mCertMgr.enumerateClientCertsFromSystem());
    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    if (certMap == null || certMap.size() == 0) {
      return;
    }
    for (Map.Entry<X509Certificate, String> entry : certMap.entrySet()) {
      try {
        byte[] clientCertDer = entry.getKey().getEncoded();
        returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, clientCertDer);
        returnMessage.addArgument(NCHSArgumentTypeCode.STRING, entry.getValue());
      } catch (CertificateEncodingException e) {
        // Strange, these were originally parsed as X509
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "enumerateClientCertificates: got encoding exception: " + e.getMessage());
      }
    }
  }

  /**
   * Process request to import PKCS12 client certificate(s) into our KeyStore.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param pkcsBlob PKCS12 byte array
   * @param importPassword password to unlock PKCS12
   * @param privateKeyPassword password to unlock private key (unused)
   */
  private void importPKCS12(IPCReturnMessage returnMessage, byte[] pkcsBlob, String importPassword,
      String privateKeyPassword) {
    try {
      X509Certificate[] clientCerts = mCertMgr.importPkcs12ClientCert(pkcsBlob, importPassword);
      if (clientCerts == null || clientCerts.length == 0) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "importPKCS12: received a NULL cert from cert manager");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);

      } else {
        for (X509Certificate clientCert : clientCerts) {
          String certAlias = mCertMgr.getCertAlias(clientCert);
          String privKeyAlias = mCertMgr.getKeyAliasForCertAlias(certAlias);
          byte[] derBlob = clientCert.getEncoded();
          returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, derBlob);
          returnMessage.addArgument(NCHSArgumentTypeCode.STRING, privKeyAlias);
        }
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
      }
    } catch (UnrecoverableKeyException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "importPKCS12: UnrecoverableKeyException: " + e.getMessage());
      returnMessage.setCode(NCHSReturnCode.RESULT_PERMISSION_DENIED);
    } catch (CertificateEncodingException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "importPKCS12: failed to encode returned cert: " + e.getMessage());
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
    }
  }

  /**
   * Process request to sign a Hash value with a client certificate's private key.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param hash raw hash value to be signed
   */
  private void signHashWithClientCert(IPCReturnMessage returnMessage, String privKeyAlias, String privKeyPassword,
      byte[] hash) {
    try {
      byte[] signature = mCertMgr.signWithClientCertificate(privKeyAlias, hash);
      if (signature == null || signature.length == 0) {
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
      } else {
        returnMessage.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, signature);
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
      }
    } catch (UnrecoverableKeyException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "importPKCS12: UnrecoverableKeyException: " + e.getMessage());
      returnMessage.setCode(NCHSReturnCode.RESULT_PERMISSION_DENIED);
    }
  }

  /**
   * Get the chain of certificates for a particular client certificate.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param privateKeyAlias that corresponds to client certificate
   */
  private void getCertChain(IPCReturnMessage returnMessage, String privateKeyAlias) {
    try {
      X509Certificate[] chain = mCertMgr.getCertChain(privateKeyAlias);
      Map<X509Certificate, String> clientCertMap = mCertMgr.enumerateClientCertificates();
      for (X509Certificate cert : chain) {
        String alias = "";
        String group = "";
        alias = mCertMgr.getCertAlias(cert);
        int type = 0;
        int prop = 0;
        if (clientCertMap.containsKey(cert)) {
          group = "AC/client";
        } else {
          group = "AC/root";
          type = 2;
          boolean isRoot = cert.getIssuerDN().equals(cert.getSubjectDN());
          prop = isRoot ? 2 : 1;
        }

        addCertToMessage(returnMessage, cert, alias, group, type, prop);
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
      }
    } catch (KeyStoreException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "KeyStoreException", e);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
    }
  }

  /**
   * Invokes the private android.net.NetworkUtils routing rule functions via reflection.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param operation 'add' or 'delete'
   * @param from source route
   * @param to dest route
   * @param table routing table number in string format
   * @param pref route preference
   */
  private void modifyForwardingRule(IPCReturnMessage returnMessage, String operation, String from, String to,
      String table, Integer pref) {
    try {
      Class<?> networkUtil = mContext.getClassLoader().loadClass("android.net.NetworkUtils");
      Method modifyForwardingRuleMethod;

      String methodName;
      if (operation.equals("add")) {
        methodName = "addRoutingRule";
      } else if (operation.equals("delete")) {
        methodName = "delRoutingRule";
      } else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid forwarding rule operation \"" + operation
            + "\"");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        return;
      }

      if (!table.matches("\\w+") || !from.matches("[\\w\\.]+") || !to.matches("[\\w\\.]+")) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid forwarding rule arguments \"" + from
            + "\" \"" + to + "\" \"" + table + "\"");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        return;
      }

      modifyForwardingRuleMethod = networkUtil.getMethod(methodName, String.class, String.class, String.class,
          int.class);
      int ret = (Integer) modifyForwardingRuleMethod.invoke(networkUtil, from, to, table, pref);
      if (-1 == ret) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "HTC-private API call failed for operation \""
            + operation + "\"");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
        return;
      }
    } catch (NoSuchMethodException e) {
      returnMessage.setCode(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET);
      return;
    } catch (Exception ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
          "exception occurred while invoking HTC-private API: " + ex.toString());
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
      return;
    }
    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
  }

  /**
   * Utility function for getCertificates function that adds an individual cert
   * and its metadata to the return message.
   */
  private void addCertToMessage(IPCReturnMessage message, X509Certificate cert, String id, String group, int type,
      int prop) {
    try {
      byte[] derBlob = cert.getEncoded();
      message.addArgument(NCHSArgumentTypeCode.BYTE_ARRAY, derBlob);
      message.addArgument(NCHSArgumentTypeCode.STRING, id);
      message.addArgument(NCHSArgumentTypeCode.STRING, group);
      message.addArgument(NCHSArgumentTypeCode.INT, type);
      message.addArgument(NCHSArgumentTypeCode.INT, prop);
    } catch (CertificateEncodingException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "addAnyConnectClientCerts: failed to encode cert: "
          + e);
    }
  }

  /**
   * Utility function for getCertificates that adds any AnyConnect client cert to the message.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void addAnyConnectClientCerts(IPCReturnMessage returnMessage) {
    int type = 0;
    String group = "AC/client";
    int prop = 0; // client certs
    Map<X509Certificate, String> acClientCerts = mCertMgr.enumerateClientCertificates();
    if (acClientCerts != null && !acClientCerts.isEmpty()) {
      for (X509Certificate cert : acClientCerts.keySet()) {
        String alias = mCertMgr.getCertAlias(cert);
        addCertToMessage(returnMessage, cert, alias, group, type, prop);
      }
    }
  }

  /**
   * Utility function for getCertificates that adds any keychain client cert to the message.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void addKeyChainClientCerts(IPCReturnMessage returnMessage) {
    int type = 0;
    String group = KEYSTORE_PREFIX_KEYCHAIN + "client";
    int prop = 0; // client certs
    Map<X509Certificate, String> keyChainClientCerts = mCertMgr.enumerateClientCertsFromSystem();
    if (keyChainClientCerts != null && !keyChainClientCerts.isEmpty()) {
      for (Map.Entry<X509Certificate, String> entry : keyChainClientCerts.entrySet()) {
        addCertToMessage(returnMessage, entry.getKey(), entry.getValue(), group, type, prop);
      }
    }
  }

  /**
   * Utility function for getCertificates that adds any AnyConnect non-client cert to the message.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void addAnyConnectNonClientCerts(IPCReturnMessage returnMessage) {
    X509Certificate[] acRootCerts = mCertMgr.getRootCertificates();
    if (acRootCerts != null && acRootCerts.length != 0) {
      Map<X509Certificate, String> acClientCerts = mCertMgr.enumerateClientCertificates();
      int type = 2;
      String group = "AC/root";
      for (X509Certificate cert : acRootCerts) {
        // only add non-client certificates
        if (acClientCerts != null && acClientCerts.containsKey(cert)) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
              "addAnyConnectNonClientCerts: got client cert=" + cert.getSubjectDN());
        } else {
          // self signed certs are flagged as roots
          boolean isRoot = cert.getIssuerDN().equals(cert.getSubjectDN());
          String alias = mCertMgr.getCertAlias(cert);
          addCertToMessage(returnMessage, cert, alias, group, type, isRoot ? 2 : 1);
        }
      }
    }
  }

  /**
   * Utility function for getCertificates that adds system-level certificates to the message.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   */
  private void addSystemCerts(IPCReturnMessage returnMessage) {
    X509Certificate[] sysCerts = mCertMgr.getSystemCertificates();
    if (sysCerts != null && sysCerts.length != 0) {
      int type = 1;
      String group = "SYS/System";
      String alias = "";

      for (X509Certificate cert : sysCerts) {
        // self signed certs are flagged as roots
        boolean isRoot = cert.getIssuerDN().equals(cert.getSubjectDN());
        addCertToMessage(returnMessage, cert, alias, group, type, isRoot ? 2 : 1);
      }
    }
  }

  /**
   * Generates a ReturnMessage that the caller can then serialize and send back
   * to their client.
   *
   * A sequence of certificates is provided, each of them composed of the
   * following elements:
   *  1. Certificate data as a byte array.
   *  2. Certificate alias as a string.
   *  3. Group as a string (e.g. "AC/client", "KEYCHAIN/client", "AC/root", "SYS/System").
   *  4. Certificate type as an int (0 for client, 1 for system and 2 for AnyConnect non-client).
   *  5. Property flags as an int:
   *   - 0 for client certificates
   *   - 1 for certificates that are not self signed
   *   - 2 for self signed roots
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param certType the type of certificates (0 for MDM/AC, 1 for system trust store)
   */
  private void getCertificates(IPCReturnMessage returnMessage, int certType) {
    switch (certType) {
      case 0:
        addAnyConnectClientCerts(returnMessage);
        addKeyChainClientCerts(returnMessage);
        addAnyConnectNonClientCerts(returnMessage);
        break;
      case 1:
        addSystemCerts(returnMessage);
        break;
      default:
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected certificate type: " + certType);
        break;
    }
    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
  }

  /**
   * Delete certificates by their alias.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param args arguments from client
   * @throws NCHSClientInteractionFailedException on malformed arguments
   */
  private void deleteCertificates(IPCReturnMessage returnMessage, ArrayList<ArgumentMapping> args)
  throws NCHSClientInteractionFailedException {
    try {
      ArrayList<String> aliasList = new ArrayList<String>();
      for (int index=0; index < args.size(); index++) {
        ArgumentMapping arg = args.get(index);

        // every argument must be a string alias
        if (NCHSArgumentTypeCode.STRING != arg.getType()) {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "Illegal arg type=" + arg.getType() + " on argument #" + index);
          throw new IllegalArgumentException();
        }
        String alias = (String) arg.getObjectData();
        aliasList.add(alias);
      }
      String[] aliasArray = aliasList.toArray(new String[aliasList.size()]);
      boolean result = mCertMgr.deleteCertificates(aliasArray);
      returnMessage.addArgument(NCHSArgumentTypeCode.BOOLEAN, result);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);

    } catch (IllegalArgumentException e) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "deleteCertificates: " + e.getMessage());
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
      throw new NCHSClientInteractionFailedException(returnMessage, e.getMessage());
    }
  }

  /**
   * Starts (if possible) the service for the given intent action.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param action intent action of the service to start
   */
  private void startService(IPCReturnMessage returnMessage, String action) {
    ComponentName name = mContext.startService(new Intent(action));
    if (name == null) {
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_FAILED);
    } else {
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }
  }

  /**
   * Sets a system property through the privileged system proxy.
   *
   * @param returnMessage which caller should use to supply result codes back to client
   * @param key property name
   * @param value property value
   */
  private void modifySystemProperty(IPCReturnMessage returnMessage, String key, String value) {
    SystemPrivProxy systemPrivProxy = new SystemPrivProxy(mContext);
    try {
      boolean success = systemPrivProxy.SetProperty(key, value);
      if (!success) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetProperty failed (key = \"" + key
            + "\" value = \"" + value + "\")");
        returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
        return;
      }
    } catch (Exception ex) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "exception occured setting property (key = \""
          + key + "\" value = \"" + value + "\")", ex);
      returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
      return;
    } finally {
      systemPrivProxy.Destroy();
    }
    returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
  }
}
