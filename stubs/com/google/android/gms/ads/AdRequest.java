/*
 * Stand-in for the ads SDK's AdRequest, which no registry here serves: a request that carries
 * nothing, built as the app builds one.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}

	}

}
