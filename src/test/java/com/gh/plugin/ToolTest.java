/*
 * Checks under Robolectric that one init call copies both native libraries into the gh folder
 * under the files directory, and that SoManager.apply is then reached with level 0.
 */
package com.gh.plugin;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valmenex.engine;

/** The plug-in's start, as its host program calls it (job 16). */
@RunWith(RobolectricTestRunner.class)
public class ToolTest {
	@Test
	public void initCopiesAndLoadsBothLibrariesThenApplies() {
		Context context = RuntimeEnvironment.getApplication();
		Tool.getInstance().init(context);
		// Waits up to 5 s, idling the main looper, until the SoManager tag has logged apply(0).
		engine.awaitLogged("SoManager", "apply(0)");
		File gh = new File(context.getFilesDir(), "gh");
		// length() gives 0 for a missing file, so these checks also prove that both copies exist.
		assertTrue(new File(gh, "libgh_safety.so").length() > 0);
		assertTrue(new File(gh, "libcwxjlXY_v1d3_0309.so").length() > 0);
	}
}
