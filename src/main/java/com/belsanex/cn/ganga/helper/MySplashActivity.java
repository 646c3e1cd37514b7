/*
 * Shows a splash screen on a white background; when it stops, it opens the startup activity and
 * finishes itself so Back does not return here.
 */
package com.belsanex.cn.ganga.helper;

import android.content.Intent;
import android.graphics.Color;

import com.mimeren.guandu.startup;

public class MySplashActivity extends SFOnlineSplashActivity {
 
      @Override   
      public int getBackgroundColor() {
    	  return Color.WHITE;
      }
      @Override
      public void onSplashStop() {
    	  Intent intent = new Intent(this, startup.class);
			startActivity(intent);
			finish();
      }
      
}
