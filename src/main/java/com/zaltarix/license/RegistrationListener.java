package com.zaltarix.license;

/**
 * Callbacks run on the registration thread. AbstractRegistration reports STATE_CONNECTING, then
 * STATE_RECEIVING once the request is sent.
 */
public interface RegistrationListener {
	/**State after connecting to the server*/
	int STATE_CONNECTING = 1;
	
	/**State after sending the license key request to the server*/
	int STATE_SENDING = 2;
	
	/**State after sending the request to the server*/
	int STATE_RECEIVING = 3;
	
	/**
	 * Called by the registration library as soon as the registration is finished
	 */
	void onRegistrationFinished(IResult result);

	/**
	 * Notifies about the registration progress
	 * @param state {@link #STATE_CONNECTING} or {@link #STATE_RECEIVING} 
	 */	
	void onStateChange(int state);
}
