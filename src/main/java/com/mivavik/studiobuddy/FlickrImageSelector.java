/*
 * Activity that only runs the base Activity setup and sets no content of its own.
 */
package com.mivavik.studiobuddy;

import android.app.Activity;
import android.os.Bundle;

public class FlickrImageSelector extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
}
