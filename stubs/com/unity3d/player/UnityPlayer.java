/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It holds only the members
 * that UnityPlayerNativeActivity calls, and each writes one android.util.Log line with its name
 * and arguments under the tag "UnityPlayer", so a run shows what the engine received.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	private static final String TAG = "UnityPlayer";

	private final Bundle settings = new Bundle();
	private final View view;

	public UnityPlayer(Context context) {
		view = new View(context);
		// A plain black surface where the engine would render.
		view.setBackgroundColor(Color.BLACK);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		Log.i(TAG, "UnityPlayer " + context.getClass().getName());
	}

	/** The player settings; empty here, so the callers' defaults apply. */
	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init " + glesMode + " " + trueColor8888);
	}

	public View getView() {
		return view;
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Log.i(TAG, "onKeyMultiple " + keyCode + " " + repeatCount);
		// The engine takes every multiple-key event it is handed.
		return true;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
