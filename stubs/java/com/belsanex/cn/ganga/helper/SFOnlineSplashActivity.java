/*
 * Stand-in for the channel SDK's splash screen, which can't be had here: it shows the drawable
 * sfonlie_splash_image_0 on getBackgroundColor() and calls onSplashStop() a moment later.
 */
package com.belsanex.cn.ganga.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public abstract class SFOnlineSplashActivity extends Activity {

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView splash = new ImageView(this);
		splash.setBackgroundColor(getBackgroundColor());
		splash.setImageResource(getResources().getIdentifier("sfonlie_splash_image_0", "drawable", getPackageName()));
		setContentView(splash);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				onSplashStop();
			}
		}, 1500);
	}
}
