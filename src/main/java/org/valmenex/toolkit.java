/*
 * Bridges game code to the Android host and to the SFOnlineHelper and MobclickAgent libraries
 * through static methods. init must run first, because it stores the port that every other method
 * uses to reach the activity and to post work to the UI or GL thread. Login, logout, payment and
 * commit's role data go out through runOnUI. Library callbacks come back through runOnGL and reach
 * the game as cffi.PostEvent names, sometimes preceded by cffi.EventInput values. Role fields are
 * shared state: commit and analyzeCreaterole write them and analyzeLevelup reuses them, while
 * notifications and timestamps are persisted in a private SQLite database, notifys.db.
 */
package org.valmenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belsanex.cn.ganga.helper.SFOnlineExitListener;
import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlinePayResultListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class toolkit {
	/**
	 * Host callbacks supplied to init; the static helpers use it to reach the activity and to
	 * choose which thread a task runs on.
	 */
	public static interface port {
		Activity getActivity();
		
		void playMovie(String filename);

		void sendTouchEvent(int timestamp, int action, int index, float x, float y);

		void startInput(String text);

		void runOnUI(Runnable task);
		
		void runOnGL(Runnable task);
	}
	
	/**
	 * Captured when the class is loaded, so now() measures elapsed time from that moment rather
	 * than from boot.
	 */
	static private long startTick = System.nanoTime();

	static private boolean umenginited=false;
	
	/**
	 * Keyed by event id, so a second analyzeEvent with the same id replaces the earlier parameter
	 * name.
	 */
	static private HashMap<String,String> umengevents = new HashMap<String,String>();
	static public void analyzeBonus(double cost, int resttime) {
	}
	static public void analyzeBonus(String bc, int b, double price, int resttime) {
	}
	static public void analyzeBuy(String bc, int b, double price) {
	}
	static public void analyzeEvent(String eventid, String paramname){
		umengevents.put(eventid, paramname);
		
	}
	/**
	 * Entries in umengevents are never removed, so each call sends every id/name pair recorded so
	 * far as the event's attributes, not just this event's.
	 */
	static public void analyzeEventFinish(String eventid){
		MobclickAgent.onEvent(transfer.getActivity(),eventid,umengevents);
	}
	static public void analyzeFight(String bc, int i) {
	}
	static public void analyzeFightFinish(int consume) {
	}
	static public void analyzeFightFinish(String bc, int i) {
	}
	static public void analyzeFightStart(String bc) {
	}
	static public void analyzePay(double yuan, double coins) {
	}
	static public void analyzePay(double yuan, String reason, int coins) {
	}
	static public void analyzeUse(String bc, int b, double price) {
	}
	
	public static void endInput() {
		transfer.runOnGL(new Runnable() {
			@Override
			public void run() {
				cffi.PostEvent("EditInput");
			}});
	}
	
	/**
	 * The buffer is pushed with EventInput before EditInput is posted, so both happen in that
	 * order in one GL task.
	 */
	public static void endInput(final String buffer) {
		transfer.runOnGL(new Runnable() {
			@Override
			public void run() {
				cffi.EventInput(buffer);
				cffi.PostEvent("EditInput");
			}});
	}
	
	public static void endMovie() {
		transfer.runOnGL(new Runnable() {
			@Override
			public void run() {
				cffi.PostEvent("MovieComplete");
			}});
	}
	
	/**
	 * Each call rebuilds the whole notify table from the in-memory map, so the table holds only
	 * entries added since this process started.
	 */
	public static void notify(String msg, int hour, int minute) {
		notifydata nd = new notifydata();
		nd.msg = msg;
		nd.hour = hour;
		nd.minute = minute;
		// A time and message pair forms the key, so hour 9, minute 5, "Hi" gives "[9:5]Hi", and
		// scheduling the same pair twice keeps one entry.
		notifys.put(String.format("[%d:%d]%s", hour, minute, msg), nd);
		// Opening the database is tried at most four times, 50 ms apart; after the fourth failure
		// the method returns without writing anything.
		int retry = 0;
		for (;;) {
			SQLiteDatabase db=null;
			try
			{
				db=transfer.getActivity().openOrCreateDatabase("notifys.db",Context.MODE_PRIVATE, null);
			}
			catch(SQLiteException e)
			{
				try {Thread.sleep(50); ++retry;} catch (InterruptedException e1) {}
				if (retry > 3) return;
				continue;
			}
			
			try {
				// Fails once the table exists; the error is swallowed so this acts as
				// create-if-missing.
				db.execSQL("CREATE TABLE times (name TEXT PRIMARY KEY NOT NULL, time INTEGER)");
			} catch (SQLException e) {
			}
			
			try {
				// name is the primary key, so REPLACE keeps a single 'modify' row holding the
				// latest wall-clock time in milliseconds.
				db.execSQL(String.format("REPLACE INTO times (name, time) VALUES ('modify', %d)", System.currentTimeMillis()));
			} catch (SQLException e) {
			}
			
			// Clears old rows before the map is rewritten; on the first run the table does not
			// exist yet and the error is ignored.
			try {
				db.execSQL("delete from notify");
			} catch (SQLException e1) {
			}
			
			try {
				db.execSQL("create table notify(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
						+ "hour INTEGER, minute INTEGER, second INTEGER, title TEXT, content TEXT)");
				} catch (SQLException e) {
			}
			
			// The second and title columns are never set, so they stay NULL in every row.
			for (String k : notifys.keySet()) {
				notifydata n = notifys.get(k);
				ContentValues cv = new ContentValues();
			    cv.put("name", k);
			    cv.put("hour", n.hour);
			    cv.put("minute", n.minute);
			    cv.put("content", n.msg);
			    db.insert("notify", "id", cv);
			}
			
			db.close();
			break;
		}
	}
	
	/**
	 * Milliseconds since startTick; the cast to int wraps after 2^31 ms, about 24.8 days.
	 */
	public static int now() {
		return (int) ((System.nanoTime() - startTick)/1000000);
	}
	
	public static void playMovie(String filename) {
		transfer.playMovie(filename);
	}
	
	public static void reportError(String message) {
		MobclickAgent.reportError(transfer.getActivity(), message);
	}
	
	public static void sendTouchEvent(int timestamp, int action, int index, float x, float y) {
		transfer.sendTouchEvent(timestamp, action, index, x, y);
	}
	
	public static void startInput(String buffer) {
		transfer.startInput(buffer);
	}
	
	/** Device id derived from the IMEI or ANDROID_ID, else random; cached in preferences. */
	public static String udid() {
		SharedPreferences sp = transfer.getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// A cached value short-circuits everything below, so the id stays stable across launches
		// once stored.
		String uuid = sp.getString("udid", null);
		if (uuid == null) {
			TelephonyManager tm = (TelephonyManager) transfer.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei == null || imei.length() <= 0) {
				imei = Settings.Secure.getString(transfer.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				// ignore a known non-unique ANDROID_ID
				if ("9774d56d682e549c".equals(imei))
					imei = null;
			}
			
			if (imei == null)
				uuid = uuid();
			else {
				UUID myuuid = null;
				try {
					// nameUUIDFromBytes is deterministic, so the same IMEI or ANDROID_ID always
					// yields the same id.
					myuuid = UUID.nameUUIDFromBytes(imei.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					myuuid = UUID.randomUUID();
				}
				
				long msb = myuuid.getMostSignificantBits();
				long lsb = myuuid.getLeastSignificantBits();
				// %x on a long prints the two's-complement digits, so each half is exactly 16 hex
				// digits and the id is always 32 characters with no dashes.
				uuid = String.format("%016x%016x", msb, lsb);
			}
			
			SharedPreferences.Editor e = sp.edit();
			e.putString("udid", uuid);
			// commit writes synchronously, so the id is on disk before it is returned.
			e.commit();
		}
		
		return uuid;
	}
	
	/**
	 * Random UUID in the same 32-hex-digit form that udid uses.
	 */
	public static String uuid() {
		UUID u = UUID.randomUUID();
		long msb = u.getMostSignificantBits();
		long lsb = u.getLeastSignificantBits();
		return String.format("%016x%016x", msb, lsb);
	}
	/**
	 * Writes an 'alive' timestamp beside notify's 'modify' row, with the same four-attempt open
	 * loop and create-if-missing table.
	 */
	public static void yieldnotify() {
		int retry = 0;
		for (;;) {
			SQLiteDatabase db=null;
			try {
				db=transfer.getActivity().openOrCreateDatabase("notifys.db",Context.MODE_PRIVATE, null);
			}
			catch(SQLiteException e) {
				++retry;
				try {Thread.sleep(50);} catch (InterruptedException e1) {}
				if (retry > 3) return;
				continue;
			}
			
			try {
				db.execSQL("CREATE TABLE times (name TEXT PRIMARY KEY NOT NULL, time INTEGER)");
			} catch (SQLException e) {
			}
			
			try {
				db.execSQL(String.format("REPLACE INTO times (name, time) VALUES ('alive', %d)", System.currentTimeMillis()));
			} catch (SQLException e) {
			}
			
			db.close();
			break;
		}
	}
	
	/**
	 * Null until init; every other method dereferences it, so calling them before init throws
	 * NullPointerException.
	 */
	static port transfer = null;
	
	/**
	 * Setting the flag lets pause and resume forward to MobclickAgent from now on.
	 */
	public static void analyzeStart() {
		umenginited=true;
		MobclickAgent.updateOnlineConfig(transfer.getActivity());
		MobclickAgent.onResume(transfer.getActivity());
		
	}
	
	public static void analyzeUser(String bc, String b, String price) {
	}
	
	public static void requestUpdate() {
	}
	
	static HashMap<String, notifydata> notifys = new HashMap<String, toolkit.notifydata>();
	
	
	
	static class loginCallback implements SFOnlineLoginListener{

		private loginCallback() {
		}

		@Override
		public void onLoginFailed(String arg0, Object arg1) {
			toolkit.transfer.runOnGL(new Runnable() {
				@Override
				public void run() {
					cffi.PostEvent("LoginFail");
				}});
		}

		/**
		 * The user fields are pushed in a fixed order (product code, channel id, channel user id,
		 * token), each URL-encoded with the platform default charset, and only then is
		 * LoginSuccess posted.
		 */
		@Override
		public void onLoginSuccess(final SFOnlineUser user, Object arg1) {
			toolkit.transfer.runOnGL(new Runnable() {
				@Override
				public void run() {
					Log.e("gamex", "channelid:"+user.getChannelId());
					Log.e("gamex", "uid:"+user.getChannelUserId());
					// Kept in sdkid for later use by the game side.
					toolkit.sdkid = user.getChannelId();
					cffi.EventInput(URLEncoder.encode(user.getProductCode()));
					cffi.EventInput(URLEncoder.encode(user.getChannelId()));
					cffi.EventInput(URLEncoder.encode(user.getChannelUserId()));
					cffi.EventInput(URLEncoder.encode(user.getToken()));
					cffi.PostEvent("LoginSuccess");
				}});
		}

		@Override
		public void onLogout(Object arg0) {
			toolkit.transfer.runOnGL(new Runnable() {
				@Override
				public void run() {
					cffi.PostEvent("Logout");
				}});
		}
		
	}
	/**
	 * Login is started on the UI thread; its outcome arrives through the loginCallback registered
	 * in start.
	 */
	public static void sdkLogin(){
		System.out.print("login succddd");
		transfer.runOnUI(new Runnable()
		{
			public void run()
			{
				SFOnlineHelper.login(transfer.getActivity(), "Login");
			}
		});
	}
	
	public static void sdkLogout(){
		transfer.runOnUI(new Runnable()
		{
			public void run()
			{
				SFOnlineHelper.logout(transfer.getActivity(), "LoginOut");
			}
		});
	}
	
	/**
	 * Maps payment outcomes to PaySuccess and PayFail events; the order number callback is
	 * ignored.
	 */
	static class payCallback implements SFOnlinePayResultListener{

		private payCallback() {
		}

		@Override
		public void onFailed(String arg0) {
			toolkit.transfer.runOnGL(new Runnable() {
				@Override
				public void run() {
					cffi.PostEvent("PayFail");
				}});
		}

		@Override
		public void onOderNo(String arg0) {
			
		}

		@Override
		public void onSuccess(String arg0) {
			toolkit.transfer.runOnGL(new Runnable() {
				@Override
				public void run() {
					cffi.PostEvent("PaySuccess");
				}});
		}
		
	}
	/**
	 * Used by backpressed: the library either shows its own exit flow and reports through
	 * onSDKExit, or calls onNoExiterProvide so a local confirm dialog is shown.
	 */
	static class exitCallback implements SFOnlineExitListener{

		@Override
		public void onNoExiterProvide() {
			 new AlertDialog.Builder(toolkit.transfer.getActivity())
	            .setTitle("")
	            .setMessage("退出游戏？")
	            .setPositiveButton(toolkit.transfer.getActivity().getString(android.R.string.ok),
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					MobclickAgent.onKillProcess(toolkit.transfer.getActivity());
	    					// Runs before System.exit(0), giving the library its exit call before
	    					// the process ends.
	    					SFOnlineHelper.exit(transfer.getActivity(), new exitCallback());
	        				System.exit(0);
	                    }
	            })
	            .setNegativeButton(toolkit.transfer.getActivity().getString(android.R.string.cancel), null)
	            .show();
		}

		@Override
		public void onSDKExit(boolean exit) {
			 // Nothing happens when exit is false, so the game keeps running.
			 if (exit){
					MobclickAgent.onKillProcess(toolkit.transfer.getActivity());
			    	toolkit.transfer.getActivity().finish();
			    	android.os.Process.killProcess(android.os.Process.myPid());
			    	System.exit(0);

		        }
		}
		
	}
	
	public static void charge(final String itemid, final String name, final String orderid, final double money){
		// money is converted to cents and rounded, so 12.5 becomes 1250; the item count passed is
		// always 1.
		transfer.runOnUI(new Runnable()
		{
			public void run()
			{
				
				// amount in cents
				final int tmoney=(int) Math.round(money*100);
				Log.d("gamex", name);
				Log.d("gamex", Integer.toString(tmoney));
				SFOnlineHelper.pay(transfer.getActivity(), tmoney, name, 1, orderid, "", new payCallback());
			}
		});
	}
	/**
	 * Only hands off to the library; the outcome is decided in exitCallback.
	 */
	public static void backpressed(Activity activity)
	{
		SFOnlineHelper.exit(activity, new exitCallback());
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent from the host activity.
	 */
	public static void uri(String url) {
		Intent intentOpen = new Intent();
	    intentOpen.setAction("android.intent.action.VIEW");
	    intentOpen.setData(Uri.parse(url));
	    transfer.getActivity().startActivity(intentOpen);

	}

	/**
	 * Runs on the UI thread and also stores the values in the static role fields so analyzeLevelup
	 * can resend them later.
	 */
	public static void commit(String roleid,String rolename,String rolelv,String zoneid,String zonename,String money,String vipLV,String clanName,String createTime,String levelupTime) {
		transfer.runOnUI(new Runnable()
		{
			public void run()
			{
				Log.e("gamex", "toolkit commit");
				SFOnlineHelper.setRoleData(transfer.getActivity(), roleid, rolename, rolelv, 
						zoneid, zonename);
				JSONObject params = new JSONObject();
				// A non-numeric id, level, zone, money or vip value is caught below.
				try {
				// If one parse throws, the fields before it keep their new values, those after
				// keep old ones, and params holds only the keys put before the failure.
				roleID = Integer.parseInt(roleid);
				roleName = rolename;
				roleLv = Integer.parseInt(rolelv);
				zoneID = Integer.parseInt(zoneid);
				zoneName = zonename;
				balance = Integer.parseInt(money);
				vipLv = Integer.parseInt(vipLV);
				clan = clanName;
				roleCTime= createTime;
				roleLevelMTime=levelupTime;
					params.put("roleId", roleID);
					params.put("roleName",roleName);
					params.put("roleLevel", roleLv);
					params.put("zoneId", zoneID);
					params.put("zoneName", zoneName);
					params.put("balance", balance);
					params.put("vip", vipLv);
					params.put("partyName", clan);
					params.put("roleCTime", roleCTime);
					params.put("roleLevelMTime", roleLevelMTime);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 Log.e("gamex", "进入游戏，提交信息");
				// Sent even when parsing failed, possibly with an empty JSON object.
				SFOnlineHelper.setData(transfer.getActivity(), "enterServer", params.toString());
			}
		});
	}
	/**
	 * Last role snapshot, shared by commit, analyzeCreaterole and analyzeLevelup.
	 */
	static private  int roleID;
	static private  String roleName="";
	static private  int roleLv;
	static private  int zoneID;
	static private  String zoneName="";
	static private  int balance;
	static private  int vipLv;
	static private  String clan="无帮派";
	static private  String roleCTime="21322222";
	static private  String roleLevelMTime="54456556";
	/**
	 * Same parsing and payload as commit, but it runs on the calling thread.
	 */
	public static void analyzeCreaterole(String roleid,String rolename,String rolelv,String zoneid,String zonename,String money,String vipLV,String clanName,String createTime) {
		JSONObject params = new JSONObject();
		try {
		roleID = Integer.parseInt(roleid);
		roleName = rolename;
		roleLv = Integer.parseInt(rolelv);
		zoneID = Integer.parseInt(zoneid);
		zoneName = zonename;
		balance = Integer.parseInt(money);
		vipLv = Integer.parseInt(vipLV);
		clan = clanName;
		roleCTime=createTime;
		// A new role has not levelled yet, so its level time is set to its creation time.
		roleLevelMTime=createTime;
			params.put("roleId", roleID);
			params.put("roleName",roleName);
			params.put("roleLevel", roleLv);
			params.put("zoneId", zoneID);
			params.put("zoneName", zoneName);
			params.put("balance", balance);
			params.put("vip", vipLv);
			params.put("partyName", clan);
			params.put("roleCTime", roleCTime);
			params.put("roleLevelMTime", roleLevelMTime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 Log.e("gamex", "创建角色，提交信息");
		SFOnlineHelper.setData(toolkit.transfer.getActivity(), "createrole", params.toString());
	
	}
	static String sdkid="";
	
	/**
	 * Only level and level time change; every other field comes from the last commit or
	 * analyzeCreaterole, or the defaults if neither has run.
	 */
	public static void analyzeLevelup(int level,String levelupTime){
		JSONObject params = new JSONObject();
		roleLv = level;
		roleLevelMTime=levelupTime;
		try {
			params.put("roleId", roleID);
			params.put("roleName",roleName);
			params.put("roleLevel", roleLv);
			params.put("zoneId", zoneID);
			params.put("zoneName", zoneName);
			params.put("balance", balance);
			params.put("vip", vipLv);
			params.put("partyName", clan);
			params.put("roleCTime", roleCTime);
			params.put("roleLevelMTime", roleLevelMTime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 Log.e("gamex", "升级了，提交信息");
		SFOnlineHelper.setData(toolkit.transfer.getActivity(), "levelup", params.toString());
	
	}
	/**
	 * Must be called before any other method, because it sets transfer.
	 */
	public static void init(final port host)
	{
		transfer = host;
        SFOnlineHelper.onCreate(transfer.getActivity());
	}
	/**
	 * MobclickAgent is paused only after analyzeStart, matching resume.
	 */
	public static void pause(Activity activity)
	{
		SFOnlineHelper.onPause(activity);
		
		if(umenginited==true)
		 MobclickAgent.onPause(activity);
		
	}

	public static void restart(Activity activity)
	{
		SFOnlineHelper.onRestart(activity);   
	}
	
	public static void destroy(Activity activity)
	{

		SFOnlineHelper.onDestroy(activity);
        
	}
	
	public static void start(Activity activity)
	{
		// Registers the listener on the activity from transfer; the activity passed in is unused.
		SFOnlineHelper.setLoginListener(transfer.getActivity(), new loginCallback());
	}
	
	public static void resume(Activity activity)
	{
		SFOnlineHelper.onResume(activity);
		
		if(umenginited==true)
			 MobclickAgent.onResume(activity);
		
	}

	public static void stop(Activity activity)
	{
		SFOnlineHelper.onStop(activity);
	}

	public static void debug(String msg) {
		Log.d("debug", msg);
	}
	/**
	 * Plain holder for one notification: the message and the hour and minute it is due.
	 */
	public static class notifydata {
		public String msg;
		public int hour, minute;
	};
}
