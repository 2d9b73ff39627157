/*
 * Stand-in for the licensing library's callback interface (com.google.android.vending.licensing),
 * which no registry reached here serves. Only the members that the app calls are declared.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
