package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.IServiceStateListener;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.ILogUpdateListener;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;

/** Main interface of the VPN service; the Stub is VpnService.mVpnServiceImpl. */
interface IVpnService {
    boolean RegisterServiceStateListener(IServiceStateListener cb);
    boolean UnregisterServiceStateListener(IServiceStateListener cb);
    boolean RegisterStatsListener(IStatsListener cb);
    boolean UnregisterStatsListener(IStatsListener cb);
    boolean RegisterLogListener(ILogUpdateListener cb);
    boolean UnregisterLogListener(ILogUpdateListener cb);
    boolean RegisterConnectionListener(IConnectionListener cb);
    boolean UnregisterConnectionListener(IConnectionListener cb);
    boolean RegisterCertificateListener(ICertificateListener cb);
    boolean UnregisterCertificateListener(ICertificateListener cb);
    boolean RegisterImportListener(IImportListener cb);
    boolean UnregisterImportListener(IImportListener cb);
    boolean RegisterInfoListener(IInfoListener cb);
    boolean UnregisterInfoListener(IInfoListener cb);
    boolean RegisterPromptHandler(IPromptHandler cb);
    boolean UnregisterPromptHandler(IPromptHandler cb);

    boolean Connect(in VpnConnection conn);
    boolean ConnectWithPrefill(in VpnConnection conn, in JniHashMapParcel prefill);
    void Disconnect();
    String GetDefaultHostname();
    List<String> GetHostnames();
    PreferenceInfoParcel GetPreferences();
    boolean IsConnected();
    boolean IsVpnServiceAvailable();
    boolean SavePreferences(in PreferenceInfoParcel prefs);
    void SetBannerResponse(boolean bAccepted);
    void SetCertBannerResponse(boolean bContinue, boolean bImport);
    void UserSubmit(in ConnectPromptInfoParcel prompts);
    void SetNewTunnelGroup(String groupName);
    List<NoticeInfo> GetAppMessages();
    void ClearAppMessages();
    IVpnConnectionList GetConnectionList();
    IVpnLogger GetVpnLogger();
    boolean GetClientCertificates();
    void EnableStateNotifications(boolean isEnable);
    VPNStatsParcel GetLastStats();
    VpnServiceResult RequestImportPKCS12(in byte[] pkcs12Blob);
    VpnServiceResult ImportPKCS12WithPassword(in byte[] pkcs12Blob, String pkcs12Password);
    void ShutdownService(String userMsg);
    boolean DeleteCurrentProfile();
    String GetCurrentProfileContents();
    boolean ImportProfile(String profileName, String profContent);
    List<ManagedCertificate> EnumerateCertificates(int certType);
    boolean DeleteCertificates(int certType, in List<String> certThumbprints);
    int GetVpnServiceVersion();
    String GetAnyConnectVersion();
    VpnServiceResult RestoreDefaultL10nData();
    VpnServiceResult ImportServerL10nData(String fqdn, String language);
    boolean IsOperatingMode(in OperatingModeParcel operatingMode);
    List<String> GetAvailableLocales();
    String GetActiveLocale();
    boolean SetFipsMode(boolean FipsMode);
}
