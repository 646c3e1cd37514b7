/*
 * Keeps one shared instance that, once init is called, copies two native libraries from the app's
 * assets into a gh folder under the files directory and then loads them. init posts the copy to
 * the Handler built in the constructor, so the copy runs on the looper of the thread that first
 * called getInstance. The loads then run on a new thread. They must follow a successful copy,
 * since they read the paths that copyfile writes into the static soPath.
 */
package com.gh.plugin;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Tool {
	
	private static Tool mTool = null;
	private boolean mStart;
	
	private float[] speedLevels = new float []{
			-500.0f,-300.0f,-100.0f,-80.0f,-50.0f,-30.0f,-15.0f,-10.0f,
			-5.0f,-3.0f,-2.0f,-1.0f,-0.5f,0.0f,0.5f,1.0f,2.0f,3.0f,5.0f,
			10.0f,15.0f,30.0f,50.0f,80.0f,100.0f,300.0f,500.0f};
	
	private final int MaxSpeed = 10;
	private int mCurrentSpeed;
	private int mCurrentLevel;
	private boolean mIsFineAdjust;
	
	private Handler mHandler;
	
	static String[] soPath={"",""};
	String[] defaultSo={"libgh_safety.so","libcwxjlXY_v1d3_0309.so"};

	public Tool(){		
		mCurrentLevel = 13;
		mCurrentSpeed = 1;		
		mIsFineAdjust = false;		
		mStart = false;
		handler = new Handler();
	}

	/**
	 * Lazy creation without locking. The first caller's thread must have a Looper, because the
	 * constructor builds a Handler.
	 */
	public static Tool getInstance(){
		if(mTool == null){
			mTool = new Tool();
		}
		return mTool;
	}
	

	public void Destroy(){

	}
	
	private boolean copyfile(Context context)
	{
		  String path=context.getFilesDir().getAbsolutePath()+"/gh";
		  File file =new File(path);
		  if (!file.exists()) {
            file.mkdirs();
          }
		  for(int i=0;i<defaultSo.length;i++)
		  {
			  soPath[i] = path+"/"+defaultSo[i];
			  try (InputStream tInputStreamAsset = context.getAssets().open(defaultSo[i]);
				  FileOutputStream fos=new FileOutputStream(soPath[i])) {
				  byte[] buffer=new byte[1024];
		          int length=tInputStreamAsset.read(buffer); 
		          //通过循环写数据 
		          while(length > 0){ 
		        	  fos.write(buffer, 0, length); 
		                length=tInputStreamAsset.read(buffer); 
		            } 
		          fos.flush(); 
		    		
		      } catch (IOException e) {
		          e.printStackTrace();
		          // One failed copy stops the loop and returns false, so init loads nothing.
		          return false;
		      }  
		  }
		  return true;
	}
	
	Handler handler;
	public void init(final Context context)
	{
		handler.post(new Runnable(){

			@Override
			public void run() {
				if (!copyfile(context)) return;
				new Thread(new Runnable() {
					public void run() {						
						System.load(Tool.soPath[0]);
						System.load(Tool.soPath[1]);
						SoManager.apply(context,0);					
					}
				}).start();
			}
		});
	}
}
