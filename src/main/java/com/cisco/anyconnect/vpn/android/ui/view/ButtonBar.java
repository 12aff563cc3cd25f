/*
 * A LinearLayout that inflates a three-button bar with the theme's inflater, then reads custom
 * attributes in the Globals.XMLNS namespace to decide whether the neutral button shows and what
 * each button's first label is. Each label goes through CustomAttributeValue, so it may be literal
 * text or an "@string/" reference. The public setters then change text, click listeners and
 * neutral visibility on the same three buttons found once in the constructor.
 */
package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;

/**
 * Sets the buttons for a bottom bar in the dialog box based on parameters selected by caller.
 *
 */
public class ButtonBar extends LinearLayout {
	/**
	 * Bound once in the constructor from the inflated layout; every setter below acts on these
	 * references.
	 */
	private final Button mPositiveButton;

	private final Button mNegativeButton;

	private final Button mNeutralButton;

	private static final String POSITIVE_BUTTON_ID_STRING = "positive_button_label";
	private static final String NEGATIVE_BUTTON_ID_STRING = "negative_button_label";
	private static final String NEUTRAL_BUTTON_ID_STRING = "neutral_button_label";

	/**
	 * Constructor.
	 * 
	 * @param context Context.
	 * @param attrs AttributeSet
	 */
	public ButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// attachToRoot is true, so the buttons become children of this view and the findViewById
		// calls below can find them; those lookups must come after this inflate.
		LayoutInflater inflater = ThemeManager.GetLayoutInflater( context );
		inflater.inflate(R.layout.view_button_bar, this, true);

		mPositiveButton = (Button) findViewById(R.id.buttonbar_view_btn_positive);
		mNegativeButton = (Button) findViewById(R.id.buttonbar_view_btn_negative);
		mNeutralButton = (Button) findViewById(R.id.buttonbar_view_btn_neutral);

		// attrs is dereferenced without a check, so the view must be built with a non-null
		// AttributeSet. The attribute defaults to false, so the neutral button is hidden unless
		// the XML sets it true.
		boolean neutralVisible =  attrs.getAttributeBooleanValue( Globals.XMLNS,
														            "neutral_button_visible", false);

		// GONE rather than INVISIBLE, so the hidden button takes no space in the bar.
		if( !neutralVisible )
			mNeutralButton.setVisibility( View.GONE );

		// getAttributeValue returns null when the attribute is absent; that button then keeps the
		// text from the inflated layout.
		String positiveButtonIdString = attrs.getAttributeValue( Globals.XMLNS,
        											 POSITIVE_BUTTON_ID_STRING );
		String negativeButtonIdString = attrs.getAttributeValue( Globals.XMLNS,
        											 NEGATIVE_BUTTON_ID_STRING );
		String neutralButtonIdString = attrs.getAttributeValue( Globals.XMLNS,
        											 NEUTRAL_BUTTON_ID_STRING );

		if( positiveButtonIdString != null ){
			// For example, "@string/ok" is looked up as a string resource and translated; an
			// unknown name gives an empty label.
			CustomAttributeValue val = new CustomAttributeValue( positiveButtonIdString );
			this.setPositiveButtonText( val.getStringValue( context ) );
		}
		
		if( negativeButtonIdString != null ){
			CustomAttributeValue val = new CustomAttributeValue( negativeButtonIdString );
			this.setNegativeButtonText(val.getStringValue( context ));
		}
		
		if( neutralButtonIdString != null ){
			CustomAttributeValue val = new CustomAttributeValue( neutralButtonIdString );
			this.setNeutralButtonText(val.getStringValue( context ));
		}
	}

	public void setNeutralButtonText(CharSequence text) {
		mNeutralButton.setText(text);
	}

	public void setPositiveButtonText(CharSequence text) {
		mPositiveButton.setText(text);
	}

	public void setNegativeButtonText(CharSequence text) {
		mNegativeButton.setText(text);
	}

	public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
		mPositiveButton.setOnClickListener(listener);
	}

	public void setNegativeButtonOnClickListener(View.OnClickListener listener) {
		mNegativeButton.setOnClickListener(listener);
	}

	public void setNeutralButtonOnClickListener(View.OnClickListener listener) {
		mNeutralButton.setOnClickListener(listener);
	}

	/**
	 * true maps to VISIBLE and false to GONE, so callers can show a neutral button that the
	 * constructor hid.
	 */
	public void setNeutralButtonVisibility(boolean visibility) {
		mNeutralButton.setVisibility( visibility ? View.VISIBLE : View.GONE );
	}
}
