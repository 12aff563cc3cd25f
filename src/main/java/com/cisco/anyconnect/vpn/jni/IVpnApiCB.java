package com.cisco.anyconnect.vpn.jni;

/**
* IVpnApiCB defines your implementation of the callback functions from the VPN API.<p>
* The methods defined in this interface are called by the VPN API in response
* to the VPN Client sending an unprompted message to your application, or
* when the state changes.<p>
* If you receive a prompt event you must provide the necessary reply details
* through the IVpnApi by using the UserSubmit method.
*/
public interface IVpnApiCB 
{

	/** Called by the VPNapi when events in the 
	* queue are ready to be serviced. */
	public void EventAvailable();

	/** The service is ready for client attachment */
	public void ServiceReadyCB();

	/** Called by the VPNapi whenever the agent has terminated. */
	public void AgentDetachedCB();
	
	/** Called by the VPNapi whenever a status change has been detected.
	 * @param newState The new state of the connection.
	 * @param errorMsg Accompanying error message.*/
	public void StateCB(VPNState newState, String errorMsg);
	
	/** Called by the VPNapi whenever stats are delivered.
	 * @param stats The current stats.*/
	public void StatsCB(VPNStats stats);
	
	/** Display the VPN Client connection prompt.
	 * @param promptInfo The record instance which may, if required, be
	 * filled in and returned to the vpnclient via UserSubmit.*/
	public void UserPromptCB(ConnectPromptInfo promptInfo);
	
	/** Called by the VPNapi whenever a balloon hint is required.
	 * @param type The type of balloon hint to display.*/
	public void WMHintCB(WMHint type, WMHintReason reason);

	/** Called by the VPNapi whenever the pre-login banner is required. */
	public void BannerCB(String text);

	/** Called by the VPNapi whenever a server's certificate requires a message box
	* that allows the user to change the way in which client certificate authentication
	* is being performed.
	* @param text The message text.
	* @param certificate A DER encoded X.509 certificate.
	* @param subject Subject of the certificate.
	* @param blockCert Indicating whether the certificate is blocked.
	*/
	public void CertBannerCB(String text, byte[] certificate, 
				String[] subject, boolean blockCert);
	
	/** Called by the VPNapi when the VPN client has terminated.
	 * @param message The message provided with the exit information.
	 * @param messageStatus The status of the message.*/
	public void ExitNoticeCB(String message, int messageStatus);

	/** Called by the VPNapi when a notice is required to be displayed to the user.*/
	public void NoticeCB(String message, MessageType messageType);
	
	/** Indicates a list of client certificates on the local machine that will work for the connection */
	public void ClientCertificateCB(byte[][] certList);

	/** Indicates an host identifier returned in weblaunch scenario */
	public void DeliverWebLaunchHostCB(String weblaunchHost);

	/** Indicates when Scep enrollment has started */
	public void SCEPEnrollStartCB();
	
	/** Indicates when Scep enrollment has completed */
	public void SCEPEnrollExitCB();

	/** Indicates PKSC12 import result. */
	public void ImportPKCS12ResultCB(byte[] pkcs12, String message);
}
