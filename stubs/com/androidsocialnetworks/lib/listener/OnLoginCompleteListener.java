// Stand-in for the Android Social Networks library's login listener.
package com.androidsocialnetworks.lib.listener;

public interface OnLoginCompleteListener {

	void onLoginSuccess(int socialNetworkID);

	void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
