package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.FileListAdapter;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.util.Stack;

/**
 * A file picker shown as a list view. A user can navigate through directories
 * and select files from any directory they can access. A title appears near
 * the top that indicates the current directory. A user can use the Back button
 * to back out of all directories opened to get to that directory. Pressing the
 * Back button from the top level returns no choice.
 */
public class FilePickerActivity extends ACListActivity
{

    private final static String ENTITY_NAME = "FilePickerActivity";

    private FileListAdapter mAdapter;

    private TextView mTitle;

    private LayoutInflater mInflater;

    /**
     * Directory history. The top is always the directory shown in the list. An entry is pushed
     * only after its listing succeeds, so a failed open leaves the stack unchanged.
     */
    private final Stack<File> mHistory = new Stack<File>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");

        final String TERMINAL_ERROR_MSG;

        super.onCreate(savedInstanceState);

        mInflater = ThemeManager.GetLayoutInflater(this);
        View mainView = mInflater.inflate(R.layout.file_picker_activity, null);
        if (mainView == null)
        {
            TERMINAL_ERROR_MSG = UITranslator
                    .getString(R.string.error_view_not_found);
            Globals.OnTerminalError(this, TERMINAL_ERROR_MSG);
            setResult(RESULT_CANCELED);
        }
        else
        {
            setContentView(mainView);

            // set a reference to the title view
            mTitle = (TextView) mainView
                    .findViewById(R.id.file_picker_tv_title);
            if (mTitle == null)
            {
                TERMINAL_ERROR_MSG = UITranslator
                        .getString(R.string.error_view_not_found);
                Globals.OnTerminalError(this, TERMINAL_ERROR_MSG);
                setResult(RESULT_CANCELED);
            }
            else
            {
                TextView instructionView = (TextView) mainView
                        .findViewById(R.id.file_picker_tv_instruction_text);
                if (instructionView == null)
                {
                    TERMINAL_ERROR_MSG = UITranslator
                            .getString(R.string.error_view_not_found);
                    Globals.OnTerminalError(this, TERMINAL_ERROR_MSG);
                    setResult(RESULT_CANCELED);
                }
                else
                {
                    // INSTRUCTION_TEXT is an optional caller extra. When it is absent, the
                    // instruction view is hidden.
                    String instructionText = getIntent().getStringExtra(
                            "INSTRUCTION_TEXT");
                    if (instructionText != null)
                    {
                        instructionView.setText(instructionText);
                        instructionView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        instructionView.setVisibility(View.GONE);
                        instructionView.setText("");
                    }

                    mAdapter = new FileListAdapter(this);

                    // get a handle to the sdcard
                    String state = Environment.getExternalStorageState();
                    File root = Environment.getExternalStorageDirectory();

                    // Can we read the sdcard?
                    // If not, fall back to the filesystem root
                    if (!root.canRead()
                            || (!state.equals(Environment.MEDIA_MOUNTED)
                                    && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,
                                ENTITY_NAME,
                                "Cannot read sdcard, using filesystem root: "
                                        + state);
                        root = new File("/");
                    }

                    // The first listing uses finishOnError, so failing on the starting directory
                    // is terminal. The adapter and theme are applied only on success.
                    if (populateFiles(root, true, true) == true)
                    {
                        setListAdapter(mAdapter);
                        ThemeManager.ApplyExternalTheme(mainView);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Fill the list with files in the requested directory.
     * 
     * @param dir
     * @param addToHistory
     *            true if the populated directory is pushed to the history stack
     * @return true if the populate was successful, else false
     */
    private boolean populateFiles(File dir, boolean addToHistory)
    {
        return populateFiles(dir, addToHistory, false);
    }
    
    
    /**
     * Fill the list with files in the requested directory.
     * 
     * @param dir
     * @param addToHistory
     *            true if the populated directory is pushed to the history stack
     * @param finishOnError
     *            true if the activity result should be set to canceled and a
     *            terminal error raised, false if a simple dialog may be shown instead
     * @return true if the populate was successful, else false
     */
    private boolean populateFiles(File dir, boolean addToHistory,
            boolean finishOnError)
    {
        // On failure the title, listing and history are left as they were. RESULT_CANCELED is set
        // for a null or non-directory argument, and for a null listing only when finishOnError is
        // true.
        boolean success = true;

        if (dir == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "null directory passed");
            success = false;
            setResult(RESULT_CANCELED);
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                    "populateFiles(): " + dir.getAbsolutePath());

            if (!dir.isDirectory())
            {
                AppLog
                        .logDebugMessage(
                                AppLog.Severity.DBG_ERROR,
                                ENTITY_NAME,
                                "could not populate the file list"
                                        + " because a non-dir was passed : "
                                        + dir.getName());
                success = false;
                setResult(RESULT_CANCELED);

            }
            else
            {
                File[] files = dir.listFiles();
                
                if (files == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "could not populate the file list"
                                    + " because system returned null file list");
                    success = false;
                    String errorMessage;
                    String state = Environment.getExternalStorageState();
                    
                    // attempt to tell user what exactly they're trying to get
                    String defaultMessage = UITranslator.getString(R.string.could_not_list_files_in_dir);
                    // The localized message takes the directory path as its format argument.
                    errorMessage = String.format(defaultMessage, dir.getAbsolutePath());

                    // if we tried to read the entire SD card
                    if ((dir.getAbsolutePath()).equals(Environment.getExternalStorageDirectory().getAbsolutePath()) ||
                        (dir.getAbsolutePath()).equals("/sdcard"))
                    {
                    	if (state.equals(Environment.MEDIA_SHARED))
                    	{
                    		String message = UITranslator.getString(R.string.could_not_list_files_in_dir_mounted);
                    		errorMessage = String.format(message, dir.getAbsolutePath());
                    	}
                    	else if (getPackageName().equals("com.cisco.anyconnect.vpn.android.htc"))
                    	{
                    		String message = UITranslator.getString(R.string.could_not_list_files_in_dir_htc);
                    		errorMessage = String.format(message, dir.getAbsolutePath());
                    	}
                    }

                    if (finishOnError)
                    {
                        setResult(RESULT_CANCELED);
                        Globals.OnTerminalError(this, errorMessage);
                    }
                    else
                    {
                        Globals.PopupError(this, errorMessage);
                    }
                }
                else
                {
                    if (addToHistory)
                    {
                        mHistory.push(dir);
                    }

                    // The parent directory is passed with the listing. A click on it is caught by
                    // isParentOfCurrentDirectory before the directory branch.
                    mTitle.setText(dir.getAbsolutePath());
                    mAdapter.setFiles(files, dir.getParentFile());
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        return success;
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the history stack instead of closing the activity directly.
        goBackDirectory();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        File f = (File) mAdapter.getItem(position);

        if (f == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "null file returned from FileListAdapter");
            setResult(RESULT_CANCELED);
        }
        else if (isParentOfCurrentDirectory(f))
        {
            goUpDirectory();
        }
        else if (f.isDirectory())
        {
            // A subdirectory is pushed only if its listing succeeds. A failure shows a popup
            // rather than ending the picker.
            populateFiles(f, true);
        }
        else
        {
            // Done. Send the file back.
            Intent data = new Intent();
            // Callers read the chosen absolute path from the PICKED_FILE extra.
            data.putExtra("PICKED_FILE", f.getAbsolutePath());
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Go back one directory level
     */
    private void goBackDirectory()
    {
        // remove the current directory
        File currentDir = mHistory.pop();

        // For example, with history [/sdcard, /sdcard/a], Back pops /sdcard/a and relists /sdcard.
        // From [/sdcard], it cancels.
        if (!mHistory.isEmpty())
        {
            File parent = mHistory.peek();
            // Not pushed again because the entry is already on top of the stack.
            if (!populateFiles(parent, false)) // not adding to history
            {
                mHistory.push(currentDir);
            }
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Go up a directory level using the concept of the 'current directory
     * parent'
     */
    private void goUpDirectory()
    {
        // Up uses the entry below the top as the parent. Only when the history runs out does it
        // use the real parent on disk. For example, [/sdcard] becomes [/], and at "/" the picker
        // cancels.
        File currentDir = mHistory.pop();
        File parent;

        // then switch to parent by getting the file's parent
        if (mHistory.isEmpty())
        {
            parent = currentDir.getParentFile();
            if (parent == null)
            {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        else
        {
            parent = mHistory.peek();
        }

        // go to parent; the current directory stays on the history if that fails
        if (!populateFiles(parent, mHistory.isEmpty()))
        {
            mHistory.push(currentDir);
        }
    }

    /**
     * Test to see if passed in file is the parent of the current directory
     * 
     * @param f
     *            to test
     * @return true if f is parent of current directory, else false
     */
    private boolean isParentOfCurrentDirectory(File f)
    {
        boolean isParent = false;
        if (f == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "file passed to isParentOfCurrentDirectory was null");
        }
        else
        {
            File currentDir = mHistory.peek();
            if (currentDir == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "current directory was null");
            }
            else
            {
                // A directory with no parent, such as "/", never matches. The comparison uses
                // File.equals, which compares paths as given.
                File parent = currentDir.getParentFile();
                if (parent != null)
                {
                    isParent = f.equals(parent);
                }
            }
        }
        return isParent;
    }
}
