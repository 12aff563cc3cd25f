/*
 * Lists component states, each with a priority, and picks the highest-priority state from an
 * array.
 */
package com.cisco.android.nchs.aidl;

public enum NCHSState {
	ACTIVE(3), 
	IDLE(1), 
	ATTENTION(5),
	ERROR(6),
	TRANSITION(4),
	PAUSED(2);
	private int mPriority;

	private NCHSState(int p) {
		mPriority = p;
	}

	public int getPriority() {
		return mPriority;
	}

	/**
	 * Starts from IDLE (1), so a null or empty array gives IDLE. {ACTIVE, ERROR} gives ERROR (6).
	 */
	public static NCHSState getMostImportantState(NCHSState[] states) {
		NCHSState ret = IDLE;
		if (states != null) {
			for (NCHSState s : states) {
				if (s.getPriority() > ret.getPriority()) {
					ret = s;
				}
			}
		}
		return ret;
	}
}
