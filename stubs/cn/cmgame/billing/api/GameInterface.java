/*
 * Stand-in for the mobile operator's billing SDK, which is not rebuilt here. It holds only the
 * members that UnityPlayerNativeActivity calls and logs each call under the tag "GameInterface".
 * It never takes a payment: doBilling always answers unpaid. The exit dialog is a plain
 * AlertDialog, and whether music is enabled comes from the system property cmgame.music
 * (true unless set to false).
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class GameInterface {
	private static final String TAG = "GameInterface";
	/** The result code of a billing that was not paid; only 1 means paid. */
	private static final int UNPAID = 2;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void initializeApp(Activity activity) {
		Log.i(TAG, "initializeApp " + activity.getClass().getName());
	}

	public static void doBilling(Context context, boolean showUi, boolean repeatable,
			String billingIndex, String cpParam, IPayCallback callback) {
		Log.i(TAG, "doBilling " + showUi + " " + repeatable + " " + billingIndex + " " + cpParam);
		callback.onResult(UNPAID, billingIndex, null);
	}

	public static void viewMoreGames(Context context) {
		Log.i(TAG, "viewMoreGames");
	}

	public static void exit(Activity activity, final GameExitCallback callback) {
		Log.i(TAG, "exit");
		new AlertDialog.Builder(activity)
				.setMessage("退出游戏？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}

	public static boolean isMusicEnabled() {
		return Boolean.parseBoolean(System.getProperty("cmgame.music", "true"));
	}
}
