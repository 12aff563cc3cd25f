/*
 * Click listener that toggles a view between VISIBLE and GONE and swaps the header's arrow to up
 * or down to match. mExpanded carries the state from one click to the next.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.view.View;
import android.widget.ImageView;

import com.cisco.anyconnect.vpn.android.R;

/**
 * Click listener for a header that shows or hides a view and flips the
 * header's arrow image accordingly.
 */
public class ExpansionHandler implements View.OnClickListener
{
	private final ImageView mImage;
	private final View mExpandView;
	private boolean mExpanded;

	public ExpansionHandler(View root, int imageViewId, int expandViewId)
	{
		if (root == null) {
			throw new IllegalArgumentException("null root view");
		}
		// The arrow image is optional; when it is missing, the icon swap is simply skipped.
		mImage = (ImageView) root.findViewById(imageViewId);
		mExpandView = root.findViewById(expandViewId);
		if (mExpandView == null) {
			throw new IllegalArgumentException("expand view not found");
		}
		// Starts from the view's current visibility, so INVISIBLE counts as collapsed.
		mExpanded = (mExpandView.getVisibility() == View.VISIBLE);
	}

	public void onClick(View v)
	{
		setExpanded(!mExpanded);
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}

	public void setExpanded(boolean expanded)
	{
		mExpanded = expanded;
		// GONE rather than INVISIBLE, so the collapsed view takes no layout space.
		mExpandView.setVisibility(expanded ? View.VISIBLE : View.GONE);
		if (mImage != null) {
			mImage.setImageResource(expanded ? R.drawable.arrow_up_float : R.drawable.arrow_down_float);
		}
	}
}
