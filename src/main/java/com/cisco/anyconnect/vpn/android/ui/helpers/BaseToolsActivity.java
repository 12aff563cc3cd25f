package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.ACListActivity;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter.Tool;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;
import java.util.List;

/**
 * List activity whose rows are Tool entries supplied by the subclass. A click on an enabled row
 * runs that tool's click callback. An OK activity result goes back to the tool whose request id
 * matches.
 */
public abstract class BaseToolsActivity extends ACListActivity {

	private static final String ENTITY_NAME = "BaseToolsActivity";

	private ToolsAdapter mAdapter;
	private List<Tool> mTools;
	private View mMainView;
	private LayoutInflater mInflater;
	private String mTitle;
	/**
	 * Read once in onCreate, so a subclass must call setLayoutResource before calling
	 * super.onCreate for it to take effect.
	 */
	private int mLayoutResource = R.layout.base_tools_activity;

	protected View getMainView() {
		return mMainView;
	}

	protected ToolsAdapter getAdapter() {
		return mAdapter;
	}

	protected List<Tool> getTools() {
		return mTools;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	protected void setLayoutResource(int resource) {
		mLayoutResource = resource;
	}

	protected void setTitle(String title) {
		mTitle = title;
		// mMainView is set only in onCreate, so this must not be called before onCreate has
		// inflated the main view.
		TextView tv_title = (TextView) mMainView.findViewById(R.id.tools_tv_title);
		if (tv_title != null) {
			tv_title.setText(mTitle);
		}
	}

	/**
	 * returns a default implementation of the onClick call back for starting an activity
	 * 
	 * @param intentAction
	 *            the intent action to identify the activity that will be launched
	 * @param intentExtras
	 *            a bundle containing extras to pass to the activity. may be null if no extras should be passed.
	 * @param requestId
	 *            the request id to start the new activity with.
	 * @return the onClick handler
	 */
	protected IToolOnClickCB getDefaultOnClickHander(final String intentAction, final Bundle intentExtras,
			final int requestId) {
		// The Intent is built fresh on every click. requestId should equal the owning Tool's
		// request id, or onActivityResult cannot route the result back to it.
		return new IToolOnClickCB() {
			@Override
			public void onClick() {
				Intent i = new Intent(intentAction);
				if (intentExtras != null) {
					i.putExtras(intentExtras);
				}
				startActivityForResult(i, requestId);
			}
		};
	}

	@Override
	protected final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Tool t = (Tool) mAdapter.getItem(position);
		if (t == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no tool found for position: " + position);
		} else if (t.isEnabled()) {
			t.getOnClickCB().onClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
		// Visibility is reported true here, before the result callback runs.
		onVisibilityChange(true);
		if (resultCode == Activity.RESULT_OK) {
			for (Tool t : mTools) {
				// The first tool with a matching request id takes the result; later tools with the
				// same id never see it. A match without a result callback still ends the search.
				// Results other than RESULT_OK are dropped without a lookup or log.
				if (requestCode == t.getRequestId()) {
					if (t.hasCallback()) {
						t.getResultCB().onResult(requestCode, data);
					}
					return;
				}
			}
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no tool found for result of code: "
					+ requestCode);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
		super.onCreate(savedInstanceState);
		mInflater = ThemeManager.GetLayoutInflater(this);
		mMainView = mInflater.inflate(mLayoutResource, null);
		if (mMainView == null) {
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
		} else {
			// Headers are set up after inflation and before the tool list is requested, because
			// both may use mMainView.
			initializeActivityHeaders();
			mTools = initializeToolList();
			// Only a null list is fatal; an empty list is accepted and gives an empty adapter.
			if (mTools == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
						"no tools were returned from the child class initializeToolList()");
				Globals.OnTerminalError(this, UITranslator.getString(R.string.no_tools_returned));
			} else {
				mAdapter = new ToolsAdapter(this);
				mAdapter.setTools(mTools);
				ThemeManager.ApplyExternalTheme(mMainView);
			}
		}
	}

	/**
	 * This method provides an easy manner to do some standard activity header initialization. If it is not sufficient
	 * for the child class to inherit, the method may be overridden in order to do activity specific header
	 * initialization
	 */
	protected void initializeActivityHeaders() {

		// The default header applies only to the base layout. With a custom layout nothing is set
		// unless this method is overridden. A title already given through setTitle is kept;
		// otherwise the localized tools string is used.
		if (R.layout.base_tools_activity == mLayoutResource) {
			if (mTitle == null) {
				mTitle = UITranslator.getString(R.string.tools);
			}

			TextView title = ((TextView) mMainView.findViewById(R.id.tools_tv_title));
			if (title != null) {
				title.setText(mTitle);
			}
		}
	}

	@Override
	public void onStop() {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onStop");
		super.onStop();
		onVisibilityChange(false);
	}

	@Override
	public void onResume() {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onResume");
		super.onResume();
		onVisibilityChange(true);
	}

	@Override
	public void onDestroy() {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Child classes should override this method to return the set of tools to be populated in the list. The list may be
	 * modified before the list is set to the adapter
	 * 
	 * @return the list of tools to be populated in the options list
	 */
	protected abstract LinkedList<Tool> initializeToolList();

	/**
	 * method is called whenever the activity is stopped and resumed so the visibility of the activity can be tracked
	 * 
	 * @param isVisible
	 *            indicates if the activity is still visible or not
	 */
	protected void onVisibilityChange(boolean isVisible) {
		// Default is a no-op. It is called with true from onResume and onActivityResult and with
		// false from onStop, so true can arrive twice in a row.
		return;
	}

}
