package com.cisco.android.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for a device's spinner behaviour: a spinner reports its selection when it is laid out,
 * not inside setSelection (Robolectric calls the selection listener at once).
 */
@Implements(AbsSpinner.class)
public class LaidOutSpinner extends ShadowAbsSpinner {
	@RealObject AbsSpinner real;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Spinner.class, real).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Spinner {
		@Direct
		void setSelection(int position);
	}
}
