package com.mivavik.studiobuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the platform's part that Robolectric leaves out: background work, the diagram's surface and
 * the browser on a sign-in page.
 */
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

	/**
	 * Starts AuthActivity for the caller's sign-in request, plays the browser on its sign-in page
	 * (the service's answer is a redirect to the callback) and hands AuthActivity's result back to
	 * the caller. Returns the sign-in page's URL.
	 */
	static Uri signIn(Activity caller, IntentForResult started) throws IOException {
		assertEquals(123, started.requestCode);
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
		WebView web = auth.findViewById(R.id.web_view);
		idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		assertTrue(auth.isFinishing());
		shadowOf(caller).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		return Uri.parse(shadowOf(web).getLastLoadedUrl());
	}

	/** Turns the phone to landscape while the background work that the action starts waits, then lets it run. */
	static void turnDuring(ActivityController<?> shown, Runnable action) {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		action.run();
		RuntimeEnvironment.setQualifiers("+land");
		shown.configurationChange();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
	}

	/** Waits for the caller to ask for a sign-in and returns that request. */
	static IntentForResult signInRequest(Activity caller) {
		idleUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
		return shadowOf(caller).getNextStartedActivityForResult();
	}
}
