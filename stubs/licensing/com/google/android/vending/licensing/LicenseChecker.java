/*
 * Stand-in for the licensing library's LicenseChecker (com.google.android.vending.licensing),
 * which no registry reached here serves. It holds no licence server: the app only releases it in
 * onDestroy, so that is the one member it has.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {
	public synchronized void onDestroy() {
	}
}
