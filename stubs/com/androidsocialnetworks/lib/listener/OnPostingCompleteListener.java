// Stand-in for the Android Social Networks library's posting listener.
package com.androidsocialnetworks.lib.listener;

public interface OnPostingCompleteListener {

	void onPostSuccessfully(int socialNetworkID);

	void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
