/*
 * Stand-in for the Google Analytics v2 tracker: it sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void setCampaign(String campaign) {
	}

	public void setReferrer(String referrer) {
	}
}
