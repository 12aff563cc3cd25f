/*
 * Builds an ACTION_SEND intent with a feedback message and optional attachments, then opens a
 * system chooser so the user picks the app that sends it. The constructor fixes the context, the
 * recipient choice and the body, while the two setters must be called before send(), which reads
 * them when it builds the intent.
 */
package com.cisco.anyconnect.vpn.android.io;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;

/**
 * 
 * Launches email intent to open system's email client
 *
 */
public class EmailSender 
{
	public static final String ENTITY_NAME = "EmailSender";
	/**
	 * Put in the intent only when mToCisco is true; otherwise the user fills in the recipient.
	 */
	private final String TO = "feedback@support.example";
	private final String SUBJECT_HEADER = "AnyConnect:Feedback:Android:";
	private String mSubject = "";
	private String mMessage;
	private String mOtherInfo;
	private final boolean mToCisco;
	private final Context mContext;
	private String mAttachedText;
	private File mAttachedFile;
	private String mFileName;
	
	public EmailSender(Context contex, boolean toCisco, String userInput, String otherInfo)
	{		
		mContext = contex;
		mToCisco = toCisco;
		mMessage = userInput;
		mOtherInfo = otherInfo;
	}
	
	public void setFileAttachment(File file)
	{
		mAttachedFile = file; 
	}
	
	public void setTextAttchment(String text)
	{
		mAttachedText = text;
	}
	
	public void send()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text"); 
		mSubject = SUBJECT_HEADER + android.os.Build.MODEL ;
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);	  
		
		// The body is the user's input and the extra info, separated by a newline.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage + "\n" + mOtherInfo);
		if(mToCisco)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{TO});
		}
		if (mAttachedFile != null)
		{
			mFileName =  mAttachedFile.getAbsolutePath(); 
			try
			{
				if ( mAttachedFile.exists() )
				{ 
					// The file is passed as a content URI naming its absolute path, so the
					// receiving app reads it through FileProvider rather than by path.
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.GetUriForFile(mAttachedFile.getAbsolutePath())  );
				}
				else
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, 
										   EmailSender.ENTITY_NAME, 
											"failed to attach file " + mFileName
											);
				}
			}
			catch(SecurityException  e)
			{
				// Any SecurityException from the file checks is only logged, and the email still
				// goes out without the attachment.
				AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, EmailSender.ENTITY_NAME, "failed to attach file", e);
			}
		}
		if (mAttachedText != null)
		{
			// putExtra with the same key replaces the earlier body, so this rebuilds it with the
			// attached text appended.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage + "\n" +  mOtherInfo + "\n" + mAttachedText);
		}
		
		mContext.startActivity(Intent.createChooser(emailIntent, UITranslator.getString(R.string.sending_email)));
	}
}
