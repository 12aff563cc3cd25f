package com.cisco.android.nchs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.InvalidParameterException;
import java.security.Principal;

/**
 * An Activity for managing the system cert import flow.
 * The KeyChain methods used are called via reflection.
 */
public class ImportCertFromSystemActivity extends Activity {
    private static final String ENTITY_NAME = "ImportCertFromSystemActivity";
    
    /**
     * This interface is used to intercept method calls to AliasCallback.
     */ 
    private final InvocationHandler mInvocationHandler = new InvocationHandler() {
    	@Override
    	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {    		
    		try {
    			// NOTE: alias is the only method from android.security.KeyChainAliasCallback.
    			if (!method.getName().equals("alias")) {
    				throw new RuntimeException("Invalid callback received: " + method.getName());
    			}
    			if (args == null) {
    				throw new NullPointerException("Unexpected null args.");
    			}
    			if (args.length < 1) {
    				throw new InvalidParameterException("Unexpected args length: " + args.length);
    			}
				onImportSucceeded((String)args[0]);
    		} catch (Exception ex) {
    			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invoke() failed.", ex);
    			onImportFailed();
    		}
    		return null;
    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			requestImport();
		} catch (Exception ex) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to request import.", ex);
			onImportFailed();
		}
	}
	
	/**
	 * Import the system cert.
	 * @throws Exception Thrown if any error occurs during cert import.
	 */
    private void requestImport() throws Exception {
    	// Create a proxy to call KeyChain.choosePrivateKeyAlias() to 
    	// give the end-user the option to add the new cert via the system.
		// KeyChain.choosePrivateKeyAlias method signature...
		// static void choosePrivateKeyAlias(Activity activity, 
		// KeyChainAliasCallback response, String[] keyTypes, Principal[] issuers, String host, int port, String alias)
		Class<?> keyChainAliasCallbackClass = Class.forName("android.security.KeyChainAliasCallback");
		Object keyChainAliasCallbackImpl = Proxy.newProxyInstance(ImportCertFromSystemActivity.class.getClassLoader(), 
				new Class<?>[] {keyChainAliasCallbackClass}, mInvocationHandler);
		Class<?> keyChainClass = Class.forName("android.security.KeyChain");
		Class<?>[] paramTypes = {Activity.class, keyChainAliasCallbackClass, String[].class, 
				Principal[].class, String.class, int.class, String.class};
		Method choosePrivateKeyAliasMethod = 
				keyChainClass.getMethod("choosePrivateKeyAlias", paramTypes);
		String [] keyTypes =  {"RSA"};
		
		Object[] paramValues = {this, keyChainAliasCallbackImpl, keyTypes, null, null, -1, null}; 
		choosePrivateKeyAliasMethod.invoke(keyChainClass, paramValues);
    }
    
    /**
     * Called when the alias callback is received.  A null alias means the user cancelled.
     * @param certAlias Alias for the installed certificate/private key pair.
     */
    private void onImportSucceeded(String certAlias) {
		// Send the return ACTION_CERT_IMPORT_RESULT intent to the NCHS.
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.cisco.android.nchs.ACTION_CERT_IMPORT_RESULT");
		resultIntent.setClass(this, NetworkComponentHostService.class);
    	NCHSReturnCode code = (certAlias == null) ? 
    			NCHSReturnCode.RESULT_OPERATION_USER_CANCELLED : NCHSReturnCode.RESULT_OPERATION_COMPLETED;
		resultIntent.putExtra("success",
				new NCHSReturnCodeParcel(code));
		if (certAlias != null) {
			resultIntent.putExtra("cert_alias", certAlias);
		}
		startService(resultIntent);

		// Close this activity.  We're done.
		finish();
    }

    /**
     * Called when cert import fails.
     */
    private void onImportFailed() {
		// Send the return ACTION_CERT_IMPORT_RESULT intent to the NCHS.
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.cisco.android.nchs.ACTION_CERT_IMPORT_RESULT");
		resultIntent.setClass(this, NetworkComponentHostService.class);
    	NCHSReturnCode retCode = NCHSReturnCode.RESULT_OPERATION_FAILED;
		resultIntent.putExtra("success",
				new NCHSReturnCodeParcel(retCode));
		startService(resultIntent);

		// Close this activity.  We're done.
		finish();
    }
}
