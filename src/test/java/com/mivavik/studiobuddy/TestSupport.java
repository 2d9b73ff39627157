package com.mivavik.studiobuddy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSurfaceView;

/** Plays the platform's part that Robolectric leaves out: background work and the diagram's surface. */
final class TestSupport {
	private TestSupport() {
	}

	/** Runs main-looper work until the condition holds, while AsyncTasks and threads finish. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Creates the diagram's surface at the given size, which starts its drawing thread. */
	static void createSurface(DiagramView view, int width, int height) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, width, height);
	}

	/** Destroys the diagram's surface, which stops its drawing thread. */
	static void destroySurface(DiagramView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}
}
