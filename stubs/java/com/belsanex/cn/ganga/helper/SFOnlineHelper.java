/*
 * Stand-in for the channel SDK's sign-in, pay and exit services, which can't be had here and are
 * not rebuilt. Sign-in answers with a guest user it makes, sign-out with a logout; pay answers
 * unpaid unless a test's own call sets paid; exit has no exit screen of its own; role data is
 * logged; the lifecycle calls do nothing.
 */
package com.belsanex.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper {
	private static final String TAG = "SFOnlineHelper";
	private static final Handler ui = new Handler(Looper.getMainLooper());

	/** Set by a test's own call only. */
	public static boolean loginFails = false;
	/** Set by a test's own call only: the stand-in answers unpaid otherwise. */
	public static boolean paid = false;
	public static SFOnlineLoginListener loginListener;
	public static SFOnlineUser user;

	public static void onCreate(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onRestart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(final Activity activity, final Object customParams) {
		Log.i(TAG, "login(" + customParams + ")");
		ui.post(new Runnable() {
			public void run() {
				if (loginFails) {
					loginListener.onLoginFailed("guest sign-in refused", customParams);
					return;
				}
				String id = UUID.randomUUID().toString().replace("-", "");
				user = new SFOnlineUser(activity.getPackageName(), "guest", id, "guest:" + UUID.randomUUID());
				loginListener.onLoginSuccess(user, customParams);
			}
		});
	}

	public static void logout(Activity activity, final Object customParams) {
		Log.i(TAG, "logout(" + customParams + ")");
		ui.post(new Runnable() {
			public void run() {
				loginListener.onLogout(customParams);
			}
		});
	}

	public static void pay(Context context, final int price, String name, int count, final String orderNo,
			String callbackUrl, final SFOnlinePayResultListener listener) {
		Log.i(TAG, "pay(" + price + ", " + name + ", " + count + ", " + orderNo + ")");
		ui.post(new Runnable() {
			public void run() {
				if (paid)
					listener.onSuccess(orderNo);
				else
					listener.onFailed("unpaid");
			}
		});
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		Log.i(TAG, "exit()");
		listener.onNoExiterProvide();
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData(" + roleId + ", " + roleName + ", " + roleLevel + ", " + zoneId + ", " + zoneName + ")");
	}

	public static void setData(Context context, String key, String value) {
		Log.i(TAG, "setData(" + key + ", " + value + ")");
	}
}
