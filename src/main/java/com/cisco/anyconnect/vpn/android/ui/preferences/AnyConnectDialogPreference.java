package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Simple AnyConnect implementation of a dialog preference.  The dialog is of type AlertDialog by default,
 * and supports layout resource for the inner view.
 *
 */
public class AnyConnectDialogPreference extends AnyConnectPreference implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        AnyConnectPreference.AnyConnectPreferenceOnClickListener {
    /**
     * 0 means no custom layout. onCreateDialogView then returns null and the dialog shows only the
     * title and buttons.
     */
    private int mDialogLayoutResId = 0;
    private Context mContext;
    private AlertDialog.Builder mBuilder;
    private int mWhichButtonClicked;
    /**
     * Set on click and cleared only in onDismiss. This blocks a second dialog from repeated
     * clicks.
     */
    private boolean mIsDialogShowing;

    public AnyConnectDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        SetAnyConnectPreferenceOnClickListener(this);
        setWidgetLayoutResource(R.layout.anyconnect_dialog_preference);
        mIsDialogShowing = false;
    }

    @Override
    public void UpdateFromPersistenceManager() {
        UpdateSummary();
    }

    /**
     * Sets the dialog's layout resource.
     *
     * @param dialogLayoutResId The layout resource used for the content View of the dialog
     */
    public void setDialogLayoutResource(int dialogLayoutResId) {
        mDialogLayoutResId = dialogLayoutResId;
    }

    /**
     * Returns the layout resource that is used as the content View for the dialog.
     * @return The layout resource used for the content View for the dialog,
     * if it is set.
     */
    public int getDialogLayoutResource() {
        return mDialogLayoutResId;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Record which button was clicked so we can get the state in
        // onDismiss(DialogInterface)
        mWhichButtonClicked = which;
    }

    /** {@inheritDoc} */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notify the dialog is closed.
        mIsDialogShowing = false;
        // Back or an outside cancel never reaches onClick. mWhichButtonClicked then keeps the
        // BUTTON_NEGATIVE set in showDialog, and the result is false.
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);

        // Update summary after dialog is closed
        UpdateSummary();
    }

    @Override
    public void onAnyConnectPreferenceClick(AnyConnectPreference pref) {
        // Avoid dual clicks
        if (!mIsDialogShowing) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "AnyConnectDialogPreference",
                    "Onclick");

            mIsDialogShowing = true;
            showDialog(null);            
        }
    }

    /**
     * Sets up and shows the Dialog; {@link #onDialogClosed(boolean)} is called
     * after the Dialog is closed.
     * <p>
     * Can be overridden to customize the Dialog, but constructing the dialog
     * directly is discouraged. Rather a custom layout should be set by calling
     * {@link #setDialogLayoutResource(int)}.
     */
    protected void showDialog(Bundle state) {
        // Reset on every show so that an earlier OK does not count for a dialog that is later
        // cancelled.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

        mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle(GetTitle());
        mBuilder.setPositiveButton(UITranslator.getString(R.string.ok), this);
        mBuilder.setNegativeButton(UITranslator.getString(R.string.cancel), this);

        // onBindDialogView is called only when a content view exists, never with null. It runs
        // before onPrepareDialogBuilder.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);          
            mBuilder.setView(contentView);
        } 

        // Runs after both buttons are set, so a subclass can replace them here.
        onPrepareDialogBuilder(mBuilder);

        final Dialog dialog = mBuilder.create();
        if (state != null) {
            // Saved state is applied after create and before show.
            dialog.onRestoreInstanceState(state);
        }
        if (shouldShowSoftKeyboardOnDialogOpen()) {
            setSoftKeyboard(dialog);
        }

        // onDismiss is the only place that clears mIsDialogShowing. Without this listener the
        // preference could never open again.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    protected boolean shouldShowSoftKeyboardOnDialogOpen() {
        return false;
    }

    private void setSoftKeyboard(Dialog dialog) {
        // The keyboard opens with the dialog, and the window resizes to keep the content above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Creates the content view that will be placed to the Dialog.  
     *
     * @return The content View that will be added to the dialog.  A layout will be used as the root of the content view
     * if it is set {@link #setDialogLayoutResource(int)}.
     */
    protected View onCreateDialogView() {
        return (mDialogLayoutResId != 0) ? ThemeManager.GetLayoutInflater(mContext).inflate(mDialogLayoutResId, null) : null;
    }

    /**
     * Binds views in the content View of the dialog to data.
     *
     * @param view The content View of the dialog, if it is custom.
     */
    protected void onBindDialogView(View view) {}

    /**
     * Callback when the dialog is dismissed. 
     *
     * @param positiveResult Whether the positive button was clicked (true), or
     *        the negative button was clicked or the dialog was canceled (false).
     */
    protected void onDialogClosed(boolean positiveResult) {}

    /**
     * Called after the positive and negative buttons of the dialog have been 
     * configured.
     *
     * @param builder the AlertDialog.Builder that will be used to create the dialog
     */
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {}
}
