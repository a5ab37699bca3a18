/*
 * Stand-in for the Google Analytics v2 SDK in its obfuscated form (com.google.analytics.tracking.android):
 * the client-id callback that the SDK's own al implements.
 */
package com.google.analytics.tracking.android;

interface k {

	void a(String clientId);
}
