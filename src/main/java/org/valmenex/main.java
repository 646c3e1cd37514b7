/*
 * Hosts the native game engine in a full-screen activity. A GLSurfaceView stage calls into cffi
 * each frame, a video view beneath it plays movies on request, and toolkit is told of every
 * lifecycle step. Work crosses threads in two ways. Three Handlers made on the UI thread carry
 * text input, movie playback and arbitrary runnables, and gamestage.queueEvent carries anything
 * that must run on the GL thread, such as touches and Pause/Resume. When the surface is created,
 * it checks a remote version file and may download a newer APK, verify its signer and hand it to
 * the installer before the engine starts.
 */
package org.valmenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class main extends Activity implements GLSurfaceView.Renderer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, toolkit.port
{
    static {
        System.loadLibrary("fmodex");
        System.loadLibrary("valmenex");
    }
    
    /**
     * Message codes for updateHandler, sent by the download thread to report progress, failure or
     * a verified finished file.
     */
    private static final int UPDATE_DOWNLOADING = 1;
    private static final int UPDATE_DOWNLOAD_ERROR = 2;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 3;
    /**
     * running is true between onStart and onStop; onDrawFrame and the screen on/off receiver only
     * touch the engine while it is set.
     */
    private boolean running=false;
    private boolean firstrun=true;
    /**
     * Millisecond stamps from toolkit.now(). lastupdateTick is the previous frame's update time,
     * and lastaliveTick is the last yieldnotify time, with 0 meaning not yet.
     */
    private int lastupdateTick; 
    private int lastaliveTick; 
    private Handler inputhandler;
    private Handler uihandler;
    private Handler moviehandler;    
    private VideoView movie;
    private stage gamestage;    
    private FrameLayout framelayout;
    private ProgressDialog updateProgressDialog;
    private DisplayMetrics dm;
    private BroadcastReceiver screenreceiver;
    /**
     * Percentage written by the download thread and read by updateHandler on the UI thread.
     */
    private int progress;
    /**
     * Last reported point for each pointer index. It is read and written only inside runnables
     * queued to the GL thread and is used to filter tiny moves.
     */
    private SparseArray<touchevent> touchevents = new SparseArray<touchevent>();
    
    /**
     * Called on the UI thread through inputhandler with the initial text; startup answers through
     * toolkit.endInput.
     */
    public abstract void showInput(String txt);
    
    /**
     * Per-pointer record kept in touchevents; only x and y are read back, for the move filter.
     */
    public static class touchevent {
        public int timestamp;
        public int action;
        public int index;
        public float x;
        public float y;

        public touchevent(int timestamp,int action,int index,float x,float y) {
            this.timestamp = timestamp;
            this.action = action;
            this.index = index;
            this.x = x;
            this.y = y;
        }
    }
    
    public class MediaView extends VideoView {
        
        public MediaView(Context context) {
            super(context);
        }
 
        /**
         * getDefaultSize uses the display size only when the spec is UNSPECIFIED and otherwise
         * takes the spec's size, so the view ignores the video's own dimensions and stretches to
         * fill its frame.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(dm.widthPixels, widthMeasureSpec);
            int height = getDefaultSize(dm.heightPixels, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }
    
    /**
     * Created during field initialization, so it is bound to the UI thread's looper. The download
     * thread sends only message codes, and the percentage travels in the progress field.
     */
    private Handler updateHandler = new Handler() {     
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_DOWNLOADING:
                    if (updateProgressDialog != null && updateProgressDialog.isShowing()){
                        updateProgressDialog.setProgress(progress);
                    }
                    break;
                case UPDATE_DOWNLOAD_ERROR:
                    if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();     
                        updateProgressDialog=null;
                    }
                    // After a failed or unverified download, the only choice is to quit; the
                    // analytics agent is told before System.exit ends the process.
                    new AlertDialog.Builder(main.this)
                    .setTitle("")   
                    .setMessage("更新失败！")
                    .setCancelable(false)
                    .setNegativeButton(main.this.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MobclickAgent.onKillProcess(main.this.getActivity());
                                System.exit(0);
                            }
                        })
                      .create()
                      .show();
                    break;       
                case UPDATE_DOWNLOAD_COMPLETED:
                    if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                        updateProgressDialog.dismiss();     
                        updateProgressDialog=null;
                    }
                    // Opens the package installer on the downloaded file in external storage, then
                    // exits the process.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File storage=Environment.getExternalStorageDirectory(); 
                    intent.setDataAndType(Uri.fromFile(new File(storage,String.format("update-%s.apk",main.this.getPackageName()))), "application/vnd.android.package-archive");  
                    main.this.startActivity(intent);
                    System.exit(0);
                    break;       
              }
            }  
          };

        /**
         * Called once from onCreate. It passes paths and the app label to the engine, builds the
         * view tree, and registers the screen receiver that onDestroy unregisters.
         */
        private void init() {

            cffi.SetPathInfo(getPackageCodePath(),getFilesDir().getAbsolutePath());
            cffi.SetAppName(getPackageManager().getApplicationLabel(getApplicationInfo()).toString());
            
            dm = getApplicationContext().getResources().getDisplayMetrics();
            
            ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            framelayout = new FrameLayout(this);
            framelayout.setLayoutParams(layoutparams);
            setContentView(framelayout);
            
            // These Handlers are created on the UI thread, so code on other threads reaches the UI
            // by sending them a Message.
            inputhandler = new Handler() {
                public void handleMessage(Message msg) {
                    showInput((String) msg.obj);
                }
            };
            // Swaps the stage for the video view; onCompletion and onError swap them back.
            moviehandler = new Handler() {
                public void handleMessage(Message msg) {
                    gamestage.setVisibility(View.INVISIBLE);
                    movie.setVisibility(View.VISIBLE);
                    movie.setVideoPath((String) msg.obj);
                    movie.start();
                    movie.requestFocus();
                }
            };
            uihandler= new Handler()
            {
                public void handleMessage(Message msg) {
                    ((Runnable) msg.obj).run();
                }            	
            };

            // The video view is added first and the stage second, so the stage sits on top, and
            // playback works by hiding the stage.
            movie = new MediaView(this);
            movie.setOnCompletionListener(this);
            movie.setOnErrorListener(this);
            movie.setVisibility(View.INVISIBLE);
            movie.setFocusable(true);
            movie.setFocusableInTouchMode(true);
            framelayout.addView(movie);

            gamestage = new stage(this);
            framelayout.addView(gamestage);

            // On emulator product names, the stage asks for an RGBA8888 config with a 16-bit depth
            // buffer and no stencil. This must come before setRenderer, because GLSurfaceView
            // rejects config choosers once a renderer is set.
            if(android.os.Build.PRODUCT.equals("sdk") || android.os.Build.PRODUCT.contains("_sdk") || android.os.Build.PRODUCT.contains("sdk_"))	{	
                gamestage.setEGLConfigChooser(8,8,8,8,16,0);
        	}
            gamestage.setRenderer(this);
            gamestage.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
      	
            // Screen off pauses the engine and screen on resumes it, both on the GL thread, but
            // only while the activity is started.
            getApplicationContext().registerReceiver(screenreceiver = new BroadcastReceiver() {
    	    public void onReceive(Context context, Intent intent) {
    	  	  
    	        if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
    	        {
    	            if(running==true){
    	                gamestage.queueEvent(new Runnable() {
    	                    @Override
    	                    public void run() {
    	                        cffi.Resume();
    	                    }
    	                });
    	            }
    	        }
    	        else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
    	        {
    	            if(running==true){
    	                gamestage.queueEvent(new Runnable() {
    	                    @Override
    	                    public void run() {
    	                        cffi.Pause();
    	                    }
    	                });
    	            }
    	        }
    	    }    	  	  
            }, filter);		
        }

        /**
         * Returns this activity for inner classes that need it as an Activity.
         */
        public Activity getActivity() {
	  
            return this;
        }  
      @Override  
      public void onBackPressed() {
    	toolkit.backpressed(this);
      }
  
    /**
     * When the video ends, restores the stage, gives it focus and tells toolkit the movie is over,
     * just as onError does.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
  	  gamestage.setVisibility(View.VISIBLE);
  	  movie.setVisibility(View.INVISIBLE);
  	  gamestage.requestFocus();
  	  toolkit.endMovie();
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
  	  // An instance launched with FLAG_ACTIVITY_BROUGHT_TO_FRONT is told to finish. The rest of
  	  // onCreate still runs, because finish only schedules the close.
  	  if((getIntent().getFlags() & (Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) != 0)
  	  {
  		finish();
  	  }
      super.onCreate(savedInstanceState); 
      toolkit.init(this);
      // The title feature has to be requested before init calls setContentView, or Android throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
      init();
      // booter also starts the pusher service. Starting a service that is already running only
      // delivers another start command.
      Intent pusher=new Intent(getApplicationContext(), pusher.class);
      getApplicationContext().startService(pusher);    	   	        
    }
    
    @Override
    protected void onDestroy() {
  	  super.onDestroy();
  	  // Undoes the registration made in init on the same application context; without it, the
  	  // receiver would keep this activity referenced.
  	  getApplicationContext().unregisterReceiver(screenreceiver);
  	  toolkit.destroy(this);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Paces frames. The engine gets the milliseconds since the last update, and if the update
        // took under 33 ms, Idle runs and the thread sleeps to the 33 ms mark. Example: an update
        // at 1000 that ends at 1010, with Idle ending at 1020, sleeps 13 ms, so frames run at
        // about 30 per second.
        if(running){

            int ntick=toolkit.now();
            cffi.Update(ntick-lastupdateTick);
            lastupdateTick=ntick;

            // yieldnotify runs on the first frame after the surface is created, since
            // lastaliveTick was reset to 0, and then every 10 seconds.
            if(lastaliveTick==0 || ntick-lastaliveTick>=10000){
                lastaliveTick=ntick;
                toolkit.yieldnotify();
            }

            if(toolkit.now()-ntick<33 ){
                cffi.Idle();

                int end=toolkit.now();

                if( end-lastupdateTick<33 ){

                    try {
                        Thread.sleep(lastupdateTick+33-end);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }                   
                }
            }
	  }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
  	  gamestage.setVisibility(View.VISIBLE);
  	  movie.setVisibility(View.INVISIBLE);
  	  gamestage.requestFocus();
  	  toolkit.endMovie();
  	  return true;
    }
  
    @Override
    protected void onPause() {
      super.onPause();
      toolkit.pause(this);
    }
  
    @Override
    protected void onRestart() {
      super.onRestart();
      toolkit.restart(this);
    }
  
    @Override
    protected void onResume() {
      super.onResume();      
      toolkit.resume(this);
    }
  
    @Override
    protected void onStart() {
      super.onStart();
      toolkit.start(this);  	  
      // Resume is queued on the GL thread on every start; onStop queues the matching Pause.
      running=true;
      if(firstrun)
      {
    	  firstrun=false;
      }
      gamestage.queueEvent(new Runnable() {
      @Override
          public void run() {
              cffi.Resume();
          }
      });
    }
  
    @Override
    protected void onStop() {
  	  // running is cleared before Pause is queued, so onDrawFrame stops updating even if the GL
  	  // thread draws another frame first.
  	  running=false;
  	  gamestage.queueEvent(new Runnable() {
  	  @Override
            public void run() {
          	  cffi.Pause();
            }
          });
  	  toolkit.stop(this);
  	  super.onStop();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }
  
    
    /**
     * Runs on the GL thread, so the blocking version check, with a 3 s connect limit and a 2 s
     * read limit, delays cffi.Start. Checked failures in the check are swallowed, and the engine
     * starts anyway.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {        

	    try
	    {
	        URL url = new URL("http://update.example/game/update/version.xml");
	        URLConnection conn = url.openConnection();
	        conn.setReadTimeout(2000);
	        conn.setConnectTimeout(3000);
	        InputStream is = conn.getInputStream();
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(is);
	        is.close();
	        Element root = doc.getDocumentElement();
	        // require is the minimum versionCode; a missing or empty attribute leaves it at 0, so
	        // no update is asked for.
	        String attr = root.getAttribute("require");
	        int require = 0;
	        if(null!=attr && !"".equals(attr))
	        	require=Integer.parseInt(attr);
	        PackageInfo packinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    int version = packinfo.versionCode;
		    // Example: an installed versionCode of 5 with require 7 shows the update prompt, while
		    // 7 with 7 does not.
		    if(version<require){
		        final String apk=root.getAttribute("url");
		
		        // Dialogs must be built on the UI thread, so this goes through uihandler. The
		        // method continues at once and starts the engine while the prompt is up.
		        runOnUI(new Runnable() {
		      	  public void run()
		              {
		                    new AlertDialog.Builder(main.this)
		                    .setTitle("")   
		                    .setMessage("当前游戏版本太旧，请下载更新最新版本。")
		                    .setCancelable(false)
		                    .setNegativeButton(main.this.getString(android.R.string.ok),
		                        new DialogInterface.OnClickListener() {
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                                dialog.dismiss();   
		                                updateProgressDialog = new ProgressDialog(main.this);
		                                updateProgressDialog.setMessage("正在下载");
		                                updateProgressDialog.setIndeterminate(false);
		                                updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                                updateProgressDialog.setMax(100);
		                                updateProgressDialog.setProgress(0);
		                                updateProgressDialog.show();
		                                updateProgressDialog.setCancelable(false);
		                                // Downloads on a worker thread into update-<package>.apk
		                                // in external storage, replacing any older file. It
		                                // reports progress after each read and, at end of stream,
		                                // checks the signer before reporting completion.
		                                new Thread(){              
		                                  public void run(){
		                                        // 获得存储卡的路径
		                                        File storage=Environment.getExternalStorageDirectory(); 
		            	                        File apkfile =new File(storage,String.format("update-%s.apk",getPackageName()));
		            	                        if(apkfile.exists())
		            	                        {
		            	                        	apkfile.delete();
		            	                        }
			                                    FileOutputStream fos;
			                                    try {
			                                        fos = new FileOutputStream(apkfile);                                                                                                    
			                                        HttpURLConnection conn = (HttpURLConnection) new URL(apk).openConnection();
			                                        conn.connect();
			                                        int max = conn.getContentLength();
			                                        InputStream is = conn.getInputStream();
			                                        byte[] buffer = new byte[4*1024];
			                                        int total = 0;
			                                        while (true) {
			                                            int length = is.read(buffer);
			                                            total += length;
			                                            // Progress is the percentage of Content-Length; for
			                                            // example, 2048 of 4096 bytes gives 50.
			                                            progress = (int) (100.0f * ((float) total / max));
			                                            updateHandler.sendEmptyMessage(UPDATE_DOWNLOADING);
			                                            if (length <= 0) {
			                                                fos.close();
			                                                // Only an APK with the same package name and the
			                                                // same signer set as the installed app goes to the
			                                                // installer; any other file is deleted and reported
			                                                // as an error.
			                                                if (isSignedAsThisPackage(apkfile)) {
			                                                    updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
			                                                } else {
			                                                    apkfile.delete();
			                                                    updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_ERROR);
			                                                }
			                                                return;
			                                            }
			                                            fos.write(buffer, 0, length);
			                                        }
			                                    } catch (FileNotFoundException e1) {
			                                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_ERROR);
			                                    } catch (IOException e) {
			                                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_ERROR);
			                                    }
		                                  }                                            
		                                }.start();
		                            }
		                        }).create().show();
		              }});
		    }
	    } 
	    catch (MalformedURLException e)
	    {
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {
	    }
	    catch (ParserConfigurationException e)
	    {
	    }
	    catch (IOException e)
	    {
	    }
	    catch (SAXException e)
	    {
	    }
        cffi.Start();

        lastupdateTick=toolkit.now();
        lastaliveTick=0;
    }

    /**
     * May be called from any thread; the view changes happen on the UI thread in moviehandler.
     */
    public void playMovie(String path) {
        Message msg = Message.obtain();
        msg.obj=path;
        moviehandler.sendMessage(msg);
    }  
    
    /**
     * Runs r on the GL thread, where the engine's cffi calls are made.
     */
    public void runOnGL(Runnable r) {
        gamestage.queueEvent(r);
    }


    /**
     * Runs r on the UI thread through uihandler, after any messages already queued there.
     */
    public void runOnUI(Runnable r) {
        Message msg = Message.obtain();
        msg.obj=r;
        uihandler.sendMessage(msg);
    }

    /**
     * Signers are compared as sets, so order does not matter, but every signer must match. An
     * unreadable archive, an archive with no signatures or one with a different package name
     * yields false.
     */
    private boolean isSignedAsThisPackage(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                && new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * The work is queued to the GL thread, so touchevents and the cffi touch calls stay on the
     * same thread as frame updates. Actions other than down, up, move and cancel are dropped.
     */
    public void sendTouchEvent(final int timestamp,final int action,final int index,final float x,final float y){
        gamestage.queueEvent(new Runnable() {
            @Override
            public void run() {
                switch(action){
                case MotionEvent.ACTION_CANCEL:
                {
                	// Up and cancel forget the pointer, so its next down or move starts a fresh
                	// record.
                	if( touchevents.get(index) != null )
                    {
                		touchevents.remove(index);
                    }
                    cffi.TouchCancel(timestamp, index, x, y);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    if( touchevents.get(index) != null )
                    {
                    	touchevents.remove(index);
                    }

                    cffi.TouchUp(timestamp, index, x, y);
                    
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                {
                	touchevent ev = touchevents.get(index);
                    if( ev == null)
                    {
                        ev = new touchevent(timestamp, action, index, x, y);
                        touchevents.put(index,ev);
                    }
                    else
                    {
                        ev.timestamp=timestamp;
                        ev.action=action;
                        ev.index=index;
                        ev.x=x;
                        ev.y=y;
                    }
                    cffi.TouchDown(timestamp, index, x, y);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                	touchevent ev = touchevents.get(index);
                    if( ev == null)
                    {
                        ev = new touchevent(timestamp, action, index, x, y);
                        touchevents.put(index,ev);
                    }
                    else
                    {
                        // Moves of under 0.05 inch on both axes from the last reported point are
                        // dropped. Example: at 320 dpi, a pointer must travel 16 pixels on one
                        // axis before TouchMove is sent, and the stored point only advances when
                        // it is.
                        if( Math.abs(x-ev.x) / dm.xdpi < 0.05 &&
                            Math.abs(y-ev.y) / dm.ydpi < 0.05)
                        {
                            return ;
                        }
                        ev.timestamp=timestamp;
                        ev.action=action;
                        ev.index=index;
                        ev.x=x;
                        ev.y=y;
                    }
                    cffi.TouchMove(timestamp, index, x, y);
                    break;
                }
                }
            }
        });  	  
    }

  /**
   * Hands the text to showInput on the UI thread through inputhandler.
   */
  public void startInput(String txt) {
      Message msg = Message.obtain();
      msg.obj=txt;
      inputhandler.sendMessage(msg);
  }  
}
