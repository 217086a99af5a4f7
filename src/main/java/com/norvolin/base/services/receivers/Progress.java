/*
 * Defines the numeric result codes and matching bundle keys shared by the ResultReceiver classes.
 * A sender passes a code with a bundle that stores its message under the matching key, and getKey
 * maps a code to that key.
 */
package com.norvolin.base.services.receivers;

public class Progress {
	/**
	 * Progress codes
	 */
	public final static int START = 0;
	public final static int UPDATE = 1;
	public final static int FINISH = 2;
	public final static int ERROR = 3;
	public final static int SUCCESS = 4;
	public final static int FAILURE = 5;

	/**
	 * Progress keys
	 */
	public static final String MESSAGE_START = "START";
	public static final String MESSAGE_UPDATE = "UPDATE";
	public static final String MESSAGE_FINISH = "FINISH";
	public static final String MESSAGE_ERROR = "ERROR";
	public static final String MESSAGE_SUCCESS = "SUCCESS";
	public static final String MESSAGE_FAILURE = "FAILURE";

	/**
	 * Returns Progress key from progress code
	 * @param code progress code
	 * @return String - Progress key
	 */
	public static String getKey(int code) {
		switch (code){
			case Progress.START:
				return Progress.MESSAGE_START;
			case Progress.UPDATE:
				return Progress.MESSAGE_UPDATE;
			case Progress.FINISH:
				return Progress.MESSAGE_FINISH;
			case Progress.ERROR:
				return Progress.MESSAGE_ERROR;
			case Progress.SUCCESS:
				return Progress.MESSAGE_SUCCESS;
			case Progress.FAILURE:
				return Progress.MESSAGE_FAILURE;
		}
		// Codes outside 0 to 5 fall back to the START key rather than failing, so getKey(9)
		// returns "START".
		return Progress.MESSAGE_START;
	}
}
