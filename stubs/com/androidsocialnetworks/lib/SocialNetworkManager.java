// Stand-in for the Android Social Networks library, which no registry here serves:
// the fragment that holds the Twitter (id 1) and Facebook (id 4) networks.
package com.androidsocialnetworks.lib;

import android.app.Activity;
import android.app.Fragment;

public class SocialNetworkManager extends Fragment {

	private SocialNetwork twitter;
	private SocialNetwork facebook;

	public SocialNetwork getTwitterSocialNetwork() {
		return twitter;
	}

	public SocialNetwork getFacebookSocialNetwork() {
		return facebook;
	}

	public static class Builder {

		private final SocialNetworkManager manager = new SocialNetworkManager();

		public static Builder from(Activity activity) {
			return new Builder();
		}

		public Builder twitter(String consumerKey, String consumerSecret) {
			manager.twitter = new SocialNetwork(1);
			return this;
		}

		public Builder facebook() {
			manager.facebook = new SocialNetwork(4);
			return this;
		}

		public SocialNetworkManager build() {
			return manager;
		}
	}
}
