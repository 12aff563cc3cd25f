package com.cisco.anyconnect.vpn.jni;

import java.util.ArrayList;
import java.util.List;

/**
 *  IVPNApi defines the java interface to the native vpnapi.
 */
public interface IVpnApi{
	/** Initializes the VPNApi, registering your callback with the API for message
	*  callbacks.<p>
	*  This function must be called before any other Interface functions.
	*  @param callbacks Contains all of your callback functions.
	*  @return True if the initialization was successful, otherwise false.*/
	public boolean Init(IVpnApiCB callbacks);

	/** Destroys the IVPNAPI.*/
	public void Destroy();

	/** Attempt to attach to a running VPN Client instance
	 * @return True if the attach was successful, false if no VPN Client instances
	 * are running.
	*/
	public boolean Attach();

	/** Detach from the VPN Client
	*/
	public void Detach();

	/** Process any messages from the VPN Client.
	*/
	public void ProcessEvents();

	/** Returns true if the VPN client is currently connected.
	@return true if a vpn client is connected.
	*/
	public boolean IsConnected();

	/** Returns true if the VPN Service is available
	@return true if VPN Service is available
	*/
	public boolean IsVpnServiceAvailable();

	/** Get a list of hosts configured in the VPN client.
	@return List of configured hosts.
	*/
	public ArrayList<String> GetHostnames();

	/** Get the VPN client default host. May be an empty string.
	@return The default host name.
	*/
	public String GetDefaultHostname();

	/** Connect to the specified host with provided credentials. The formattedAddress
	 * should be a string representing the remote host that you would like to connect to.
	 * It should be fully formatted according to what would be specified in a profile.
	 * Ex: "vpn.example" or "vpn:443?group=fake;" or "vpn:paramproto:https;server:remote;"
	 * @param host The host entry that we wish to connect to.  It must specify at least
	 * the hostname and supply a transport protocol (SSL or IPsec) select the correct value
	 * from the provided enumeration.
	 * @param credentials Map between login attribute IDs and values, may be null
	 * @return true if there have been no validation errors on the connection details.*/
	public boolean Connect(HostEntry host, JniHashMap credentials);

	/** Disconnect from the remote host and clean up the VPN connection */
	public void Disconnect();

	/** Set the response to the pre-login banner prompt.*/
	public void SetBannerResponse(boolean accepted);

	/**
	* Sets your response to the connection warning banner prompt message.<p>
	* @param accepted Message was accepted.
	* @param workstationCertAuth Certificateauthentication handling */
	public void SetCertBannerResponse(boolean accepted, boolean workstationCertAuth);
	 
	/** Enable or disable the FIPS operation mode.
	* @param enabled When true goes into FIPS mode.
	* @return True if the request was valid and the option was accepted. */ 
	public boolean SetFipsMode(boolean enabled);

	/**
	 * Supply the information for a prompt. This updates the arguments 
	 * previously passed as a prompt.
	 * @param connectPromptInfo The info to be submitted*/
	public void UserSubmit(ConnectPromptInfo connectPromptInfo);

	/**
	* Retrieve the contents of your remote preferences. These preferences
	* correspond to the connection profile.*/
	public PreferenceInfo GetPreferences();

	/**
	* Set your remote preferences. This is the full set of preferences to set as
	* the new current profile.*/
	public boolean SavePreferences(PreferenceInfo prefInfo);

	/** Sets a new group for the returned tunnelGroup parameter. Allows
			setting tunnelgroup string used for connection request from VPNApi client.
			@param tunnelGroup
			Tunnel group name used in connection request from the VPNApi client.*/
	public void SetNewTunnelGroup(String tunnelGroup);

	/** Sets the flag to gather client certificates for submission to the
			backend for authentication and authorization.	*/
	public boolean GetClientCertificates();

	/** Retrieve the list of hosts along with their connection status */
	public HostEntry[] GetHosts();

	/** Attempts to import a PKCS12 certificate file 
		@param pkcs12 A byte array containing the certificate to be imported.*/
	public boolean RequestImportPKCS12(byte[] pkcs12);

	/** Attempts to import a PKCS12 certificate file 
		@param pkcs12 A byte array containing the certificate to be imported.
		@param password string used to submit the password of the PKCS12 file
	*/
	public boolean ImportPKCS12WithPassword(byte[] pkcs12, String password);

	/** Deletes a profile from the profile directory. */
	public boolean DeleteProfileByName(String filename);

	/** Returns the contents of the profile.*/
	public String GetProfileContents(String profileName);

	/** Installs a new or updates an existing profile.
	@param filename name of profile to install.
	@param profileContents contents of the profile.*/
	public boolean ImportProfile(String filename, String profileContents);

	/** Enumerates certificates from the different certificate stores. 
		@param flags specific flag selecting the certificate stores to enumerate.
	*/
	public List<ManagedCertInfo> EnumerateCertificates(int flags);

	/** Delete certificates as specified by the list of certificate IDs.
		@param flags specific flag selecting the certificate stores.
		@param certIdList a String list of certificate IDs, pulled off the list provided from
		EnumerateCertificates(int flags)
	*/
	public boolean DeleteCertificates(int flags, List<String> certIdList);

	/** Retrieve the AnyConnect Logger implementation object
		@return AnyConnect logger implementation object.*/
	public IACLogger GetACLogger();

	/** Create an importer implementation object
		
		@param callbacks implementation callback object
		@return AnyConnect importer implementation object.*/
	public IACImporter CreateACImporter(IACImporter.IACImporterCB callbacks);

	/** Check if in particular AnyConnect mode of operation */
	public boolean IsOperatingMode(OperatingMode mode);

	/** Get list of available locales */
	public List<String> GetAvailableLocales();

	/** Get active locale. The lanugage code is in the format of
	  http://www.gnu.org/software/gettext/manual/html_node/Locale-Environment-Variables.html#Locale-Environment-Variables
	  language[_territory][.codeset][@modifier]
	*/
	public String GetActiveLocale();
}
