// Stand-in for a network of the Android Social Networks library: signing in and
// posting are not done for real; a post is logged under the tag "SocialNetwork".
package com.androidsocialnetworks.lib;

import android.util.Log;

import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;

import java.io.File;

public class SocialNetwork {

	private static final String TAG = "SocialNetwork";

	private final int id;

	private boolean connected;

	SocialNetwork(int id) {
		this.id = id;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLogin(OnLoginCompleteListener listener) {
		connected = true;
		listener.onLoginSuccess(id);
	}

	public void requestPostMessage(String message, OnPostingCompleteListener listener) {
		Log.i(TAG, "network " + id + " posts: " + message);
		listener.onPostSuccessfully(id);
	}

	public void requestPostPhoto(File photo, String message, OnPostingCompleteListener listener) {
		Log.i(TAG, "network " + id + " posts " + photo + ": " + message);
		if (photo.canRead()) {
			listener.onPostSuccessfully(id);
		} else {
			listener.onError(id, "post_photo", photo + " can't be read: could not construct request body", null);
		}
	}
}
