/*
 * Dialog preference whose content is a single text field filled from the preference's stored
 * string and saved only when the dialog closes through the positive button. onBindDialogView
 * reloads the field and applies any requested input type each time the dialog opens, and the soft
 * keyboard is shown on open.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;

/**
 * AnyConnect implementation of an edit text preference.
 *
 */
public class AnyConnectEditTextPreference extends AnyConnectDialogPreference {

    /**
     * -1 means no input type was requested, so the field keeps the type its layout gives it.
     */
    private static final int UNSET_INPUT_TYPE = -1;
    
    private EditText mEditText;        
    private String mText;
    private int mInputType = UNSET_INPUT_TYPE;

    public AnyConnectEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        setDialogLayoutResource(R.layout.anyconnect_edit_text_preference);
    }

    /**
     * Returns the text last saved from the dialog.
     * 
     * @return The saved text
     */
    public String getText() {
        return mText;
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        mEditText = (EditText) view.findViewById(R.id.anyconnect_edit_text_preference_et_input);
        mEditText.setText(getStringProperty(GetKey(), ""));  //default empty string
        
        if (UNSET_INPUT_TYPE != mInputType) {
            mEditText.setInputType(mInputType);
        }
    }

    @Override
    protected boolean shouldShowSoftKeyboardOnDialogOpen() {
        return true;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // mText is set only here, so getText returns null until the first OK; a cancel leaves
            // the stored value unchanged.
            mText = mEditText.getText().toString();
            persistString(mText);
        }
    }   
    
    /**
     * Kept so that each later dialog gets it in onBindDialogView, and applied at once if a field
     * already exists from an earlier opening.
     */
    public void setInputType(int inputType) {
        
        mInputType = inputType;
        
        if (null != mEditText) {
            mEditText.setInputType(mInputType);
        }
    }
}
