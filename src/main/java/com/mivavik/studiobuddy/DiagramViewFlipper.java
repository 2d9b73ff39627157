package com.mivavik.studiobuddy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The editor's page flipper (layout diagram_edit_flipper): the diagram, the BTS photo
 * and the result photo pages.
 */
public class DiagramViewFlipper extends ViewFlipper {
	public DiagramViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
