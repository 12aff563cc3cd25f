/*
 * Collects a problem description and reproduction steps from the user and returns them to the
 * calling activity. Values from the launching intent prefill the two fields, and every exit goes
 * through sendResultBack, which always sets RESULT_OK and reports the outcome in the EMAIL_SUBMIT
 * flag.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;

public class LoggingUserInputActivity extends ACActivity
{
    /**
     * Intent extra keys used both to read the prefilled texts and to return the edited ones;
     * EMAIL_SUBMIT carries a boolean.
     */
    static public final String EMAIL_PROB       = "problem_statement";
    static public final String EMAIL_STEPS      = "reproduce_steps";
    static public final String EMAIL_SUBMIT     = "submit";

    /**
     * Hold the texts from the launching intent until the fields exist, then the texts as they
     * stood when the activity closed.
     */
    private String              mEmailProblem;
    private String              mEmailReproSteps;
    private EditText            mProblemET;
    private EditText            mReproduceET;

    private final String ENTITY_NAME ="LoggingUserInputActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        mEmailProblem = i.getStringExtra(EMAIL_PROB);
        mEmailReproSteps = i.getStringExtra(EMAIL_STEPS);
        initLayout();
    }

    private void initLayout()
    {
        LayoutInflater inflater = ThemeManager.GetLayoutInflater(this);
        View mainView = inflater.inflate(R.layout.user_desc_email_log, null);
        setContentView(mainView);

        mProblemET = (EditText) findViewById(R.id.problem_desc);
        mReproduceET = (EditText) findViewById(R.id.reproduce_steps);

        // Only non-empty values replace the layout's field content.
        if (mEmailProblem != null && mEmailProblem.length() > 0)
        {
            mProblemET.setText(mEmailProblem);
        }
        if (mEmailReproSteps != null && mEmailReproSteps.length() > 0)
        {
            mReproduceET.setText(mEmailReproSteps);
        }

        ButtonBar btnBar = (ButtonBar)findViewById(R.id.logging_user_input);
        btnBar.setPositiveButtonOnClickListener(new View.OnClickListener()
        {       
            @Override
            public void onClick(View v)
            {
                // Submitting needs at least one character in each field; otherwise an info popup
                // asks for the steps and the activity stays open.
                if (mProblemET.getText().toString().length() > 0 && mReproduceET.getText().toString().length() > 0)
                {
                    sendResultBack(true);
                }else
                {
                    Globals.PopupInfo(LoggingUserInputActivity.this, UITranslator.getString(R.string.user_desc_email_log_title),
                            UITranslator.getString(R.string.prompt_user_to_enter_steps));
                }
            }
        });

        btnBar.setNegativeButtonOnClickListener(new View.OnClickListener()
        {           
            @Override
            public void onClick(View v)
            {
                // Cancelling still returns the current texts, so the caller can keep what was
                // typed.
                sendResultBack(false);
            }
        });

        ThemeManager.ApplyExternalTheme(mainView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back reports the same result as the negative button before the default key handling
        // runs.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            sendResultBack(false);
        }

        return super.onKeyDown(keyCode, event);
    }
        
    private void sendResultBack(boolean submit)
    {
        // If a field is unbound, the value from the launching intent is returned unchanged.
        if (mProblemET != null){
            mEmailProblem = mProblemET.getText().toString();
        }
        if (mReproduceET != null){
            mEmailReproSteps = mReproduceET.getText().toString();
        }

        Intent res = new Intent();
        res.putExtra(EMAIL_PROB, mEmailProblem);
        res.putExtra(EMAIL_STEPS, mEmailReproSteps);
        res.putExtra(EMAIL_SUBMIT, submit);

        // RESULT_OK is set even on cancel; the caller reads EMAIL_SUBMIT to tell submit from
        // cancel.
        setResult(RESULT_OK, res);
        finish();
    }
}
