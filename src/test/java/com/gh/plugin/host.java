/*
 * Starts the plug-in the way its host would, then prints each file found in the gh folder and
 * every line logged under the SoManager tag, asserting nothing.
 */
package com.gh.plugin;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valmenex.engine;

/**
 * Example of the host program's part (mvn -q test -Dtest=host): under Robolectric, it starts the
 * plug-in with Tool.getInstance().init(context) on the main thread. The plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class host {
	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		Tool.getInstance().init(context);
		engine.awaitLogged("SoManager", "apply(0)");
		// listFiles gives null when gh does not exist, so the run only gets this far when init
		// made the folder.
		for (File lib : new File(context.getFilesDir(), "gh").listFiles())
			System.out.println("copied and loaded: " + lib);
		for (String line : engine.logged("SoManager"))
			System.out.println("SoManager: " + line);
	}
}
