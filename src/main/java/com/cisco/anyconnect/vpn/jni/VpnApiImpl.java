/*
 * Implements the VPN API by holding one native handle, which Init creates from the callback
 * object, and passing that handle to a native method on every call. Init must come before any
 * other method. Destroy deletes the native instance and zeroes the handle, and any later call
 * passes 0 to native code. Results that arrive as arrays are wrapped into lists, and the logger
 * and importer objects returned are built on the native side.
 */
package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides the Java implementation of the VPN API, and
 * serves as the primary connection and data marshaling facility between
 * the native libraries and Java applications.
 */
public class VpnApiImpl implements IVpnApi {

    static {
        // These libraries load once at class initialization, in this fixed order, and a native
        // method below links only after its defining library is loaded. A missing library throws
        // UnsatisfiedLinkError, which fails class initialization.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("acciscocrypto");
        System.loadLibrary("acciscossl");
        System.loadLibrary("vpncommon");
        System.loadLibrary("vpncommoncrypt");
        System.loadLibrary("vpnapi");
        System.loadLibrary("vpnagentutilities");
        System.loadLibrary("acjni");
    }

    @Override
    public boolean Init(IVpnApiCB callbacks) {
        // A zero handle from vpnCreate means creation failed, so Init returns false and the handle
        // stays 0.
        m_vpnHandle = vpnCreate(callbacks);
        return (m_vpnHandle != 0);
    }

    @Override
    public boolean Attach() {
        return vpnAttach(m_vpnHandle);
    }

    @Override
    public void Detach() {
        vpnDetach(m_vpnHandle);
    }

    @Override
    public void Destroy() {
        // The native instance is freed first and the field zeroed after, so a repeated Destroy
        // passes 0 rather than a freed handle.
        vpnDelete(m_vpnHandle);
        m_vpnHandle = 0;
    }

    @Override
    public boolean IsConnected() {
        return vpnIsConnected(m_vpnHandle);
    }

    @Override
    public boolean IsVpnServiceAvailable() {
        return vpnIsServiceAvailable(m_vpnHandle);
    }

    @Override
    public ArrayList<String> GetHostnames() {
        String[] hostNames = vpnGetHostnames(m_vpnHandle);
        // Copying into a new ArrayList gives the caller a resizable list, unlike the fixed-size
        // view from Arrays.asList; a null array from native code would throw NullPointerException
        // here.
        return new ArrayList<String>(Arrays.asList(hostNames));
    }

    @Override
    public String GetDefaultHostname() {
        return vpnGetDefaultHostname(m_vpnHandle);
    }

    @Override
    public boolean Connect(HostEntry host, JniHashMap credentials) {
        // The credentials arrive as the JniHashMap Mapping array wrapper, and the interface allows
        // them to be null.
        return vpnConnect(m_vpnHandle, host, credentials);
    }

    @Override
    public void Disconnect() {
        vpnDisconnect(m_vpnHandle);
    }

    @Override
    public void SetBannerResponse(boolean accepted) {
        vpnSetBannerResponse(m_vpnHandle, accepted);
    }

    @Override
    public void SetCertBannerResponse(boolean accepted, boolean workstationCertAuth) {
        vpnSetCertBannerResponse(m_vpnHandle, accepted, workstationCertAuth);
    }

    @Override
    public boolean SetFipsMode(boolean enabled) {
        return vpnSetFipsMode(m_vpnHandle, enabled);
    }

    @Override
    public void UserSubmit(ConnectPromptInfo connectPromptInfo) {
        vpnUserSubmit(m_vpnHandle, connectPromptInfo);
    }

    @Override
    public PreferenceInfo GetPreferences() {
        return vpnGetPreferences(m_vpnHandle);
    }

    @Override
    public boolean SavePreferences(PreferenceInfo prefInfo) {
        return vpnSavePreferences(m_vpnHandle, prefInfo);
    }

    @Override
    public void ProcessEvents() {
        // Queued messages from the VPN client are handled only when this is called; EventAvailable
        // on the callback object signals that events are waiting.
        vpnProcessEvents(m_vpnHandle);
    }

    @Override
    public void SetNewTunnelGroup(String tunnelGroup) {
        vpnSetNewTunnelGroup(m_vpnHandle, tunnelGroup);
    }

    @Override
    public boolean GetClientCertificates() {
        return vpnGetClientCertificates(m_vpnHandle);
    }

    @Override
    public HostEntry[] GetHosts() {
        return vpnGetHosts(m_vpnHandle);
    }
    
    @Override
    public boolean RequestImportPKCS12(byte[] certData) {
        // Both PKCS12 import methods share one native call, and its flag says whether a password
        // is supplied; here the flag is false and the password null.
        return vpnRequestImportPKCS12(m_vpnHandle, certData, false, null);
    }

    @Override
    public boolean ImportPKCS12WithPassword(byte[] certData, String password) {
        // Passes true so the native side uses the given password.
        return vpnRequestImportPKCS12(m_vpnHandle, certData, true, password);
    }

    @Override
    public boolean DeleteProfileByName(String profileName) {
        return vpnDeleteProfileByName(m_vpnHandle, profileName);
    }

    @Override
    public String GetProfileContents(String profileName) {
        return vpnGetProfileContents(m_vpnHandle, profileName);
    }

    @Override
    public boolean ImportProfile(String profileName, String profileContents) {
        return vpnImportProfile(m_vpnHandle, profileName, profileContents);
    }

    @Override
    public List<ManagedCertInfo> EnumerateCertificates(int flags) {

        ManagedCertInfo[] certArray = vpnEnumerateCertificates(m_vpnHandle, flags);
        // Unlike GetHostnames, this returns the fixed-size view from Arrays.asList, backed by the
        // native array, so add or remove throws UnsupportedOperationException.
        return Arrays.asList(certArray);
    }

    @Override
    public boolean DeleteCertificates(int flags, List<String> certIdList) {
        // The list is converted to a String array sized to the list. An empty list gives an empty
        // array, and a null list throws NullPointerException.
        return vpnDeleteCertificates(m_vpnHandle, flags,
                certIdList.toArray(new String[certIdList.size()]));
    }

    @Override
    public IACLogger GetACLogger() {
        // The native side returns an ACLoggerImpl built around its own logger handle, whose
        // release goes through that object's Invalidate.
        return vpnGetLogger(m_vpnHandle);
    }

    @Override
    public IACImporter CreateACImporter(IACImporter.IACImporterCB callbacks) {
        // Returns an ACImporterImpl built natively from the handle and the callbacks.
        return vpnCreateImporter(m_vpnHandle, callbacks);
    }

    @Override
    public boolean IsOperatingMode(OperatingMode mode) {
        return vpnIsOperatingMode(m_vpnHandle, mode);
    }

    @Override
    public List<String> GetAvailableLocales() {

        String[] locales = vpnGetAvailableLocales(m_vpnHandle);
        // Copied into a resizable ArrayList, as GetHostnames does.
        return new ArrayList<String>(Arrays.asList(locales));
    }

    @Override
    public String GetActiveLocale() {
        return vpnGetActiveLocale(m_vpnHandle);
    }

    private native boolean vpnAttach(long vpnHandle);

    private native boolean vpnConnect(long vpnHandle, HostEntry host, JniHashMap credentials);

    private native long vpnCreate(IVpnApiCB callbacks);

    private native ACImporterImpl vpnCreateImporter(long vpnHandle, IACImporter.IACImporterCB callbacks);

    private native void vpnDelete(long vpnHandle);

    private native boolean vpnDeleteCertificates(long handle, int flags, String[] certIdList);

    private native boolean vpnDeleteProfileByName(long vpnHandle, String profileName);

    private native void vpnDestroy();

    private native void vpnDetach(long vpnHandle);

    private native void vpnDisconnect(long vpnHandle);

    private native ManagedCertInfo[] vpnEnumerateCertificates(long handle, int flags);

    private native String vpnGetActiveLocale(long vpnHandle);

    private native String[] vpnGetAvailableLocales(long vpnHandle);

    private native boolean vpnGetClientCertificates(long vpnHandle);

    private native String vpnGetDefaultHostname(long vpnHandle);

    private native String[] vpnGetHostnames(long vpnHandle);

    private native HostEntry[] vpnGetHosts(long vpnHandle);

    private native ACLoggerImpl vpnGetLogger(long vpnHandle);

    private native PreferenceInfo vpnGetPreferences(long vpnHandle);

    private native String vpnGetProfileContents(long vpnHandle, String profileName);

    private native boolean vpnImportProfile(long vpnHandle, String profileName, String profileContents);

    private native boolean vpnIsConnected(long vpnHandle);

    private native boolean vpnIsOperatingMode(long vpnHandle, OperatingMode mode);

    private native boolean vpnIsServiceAvailable(long vpnHandle);

    private native void vpnProcessEvents(long vpnHandle);

    private native boolean vpnRequestImportPKCS12(long vpnHandle, byte[] pkcs12, boolean withPassword, String password);

    private native boolean vpnSavePreferences(long vpnHandle, PreferenceInfo prefInfo);

    private native void vpnSetBannerResponse(long vpnHandle, boolean accepted);

    private native void vpnSetCertBannerResponse(long vpnHandle, boolean accepted, boolean workstationCertAuth);

    private native boolean vpnSetFipsMode(long vpnHandle, boolean enabled);

    private native void vpnSetNewTunnelGroup(long vpnHandle, String newTunnelGroup);

    private native void vpnUserSubmit(long vpnHandle, ConnectPromptInfo connectPromptInfo);

    /**
     * Native instance handle: 0 before Init succeeds and after Destroy.
     */
    private long m_vpnHandle;
}
