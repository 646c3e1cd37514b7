/*
 * Declares the native apply entry point that Tool calls with a context and a level.
 */
package com.gh.plugin;

import android.content.Context;

/** Its body lives in the plug-in's library libgh_safety, which Tool loads before calling it. */
public class SoManager {
	public static native void apply(Context context, int level);
}
