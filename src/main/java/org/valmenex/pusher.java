/*
 * Runs a background service that polls the app's private SQLite database "notifys.db" every 15
 * seconds and posts daily reminder notifications. Each poll reads the "times" table: a "modify"
 * row newer than the last seen value causes the reminders in the "notify" table to be reloaded
 * into a map keyed by reminder name, and an "alive" row written within the last 60 seconds
 * suppresses posting. When posting is not suppressed, each reminder whose hour and minute match
 * the current time, and that has not already fired today, gets a notification that opens the
 * startup activity. The map and the last-load timestamp are written by the polling thread.
 */
package org.valmenex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.IBinder;

import com.mimeren.guandu.startup;

import java.util.Date;
import java.util.HashMap;

public class pusher extends Service implements Runnable {

	/**
	 * One reminder; lastday holds the day key of its last posting so it fires at most once per
	 * day, and index is its notification id.
	 */
	public static class notifydata
	{
		public int hour;
		public int minute;
		public String content;
		public int lastday;
		public int index;
	}
	
	Thread thread;
	/**
	 * Keyed by reminder name; replaced as a whole on each reload rather than edited in place.
	 */
	HashMap<String, notifydata> notifys;
	/**
	 * Last "modify" time seen; starting at 0 means the first positive "modify" value triggers a
	 * load.
	 */
	long notifyloadtime;
	bindresult binder;

	public class bindresult extends Binder
	{
		public pusher getService()
		{
			return pusher.this;
		}
	}

	/**
	 * The thread is only created here and is started in onCreate, because a Thread can be started
	 * once.
	 */
	public pusher()
	{
		binder = new bindresult();
		thread = new Thread(this);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		notifys = new HashMap<String, notifydata>();
		notifyloadtime = 0;
		
		// START_STICKY plus this loop keeps polling until the service is destroyed.
		thread.start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		thread.interrupt();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// Asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void run() {

		while( true )
		{
			try
			{
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				// Interrupted by onDestroy: this service's polling ends.
				return;
			}
			
			// The do-while(true) is a block that break leaves; continue re-tests the always-true
			// condition, so a failed open is retried after a 50 ms pause.
			do {
				
				SQLiteDatabase db;
				try
				{
					db = this.openOrCreateDatabase("notifys.db", MODE_PRIVATE, null);
				}
				catch( SQLiteException e )
				{
					try {
						Thread.sleep(50);
						continue;
					} catch (InterruptedException e1) {
						continue;
					}
				}
				
			    try
			    {
			    	// Fails with SQLException once the table exists; the error is ignored so the
			    	// query below always has a table.
			    	db.execSQL("CREATE TABLE times (name TEXT PRIMARY KEY NOT NULL, time INTEGER)");
			    }
			    catch( SQLException e1 )
			    {
			    }
			    
				Cursor cursor = db.query("times", null, null, null, null, null, null);
				
				boolean alive = false;
				boolean modify = false;
				
				// An empty times table ends this poll with nothing posted.
				if( !cursor.moveToFirst() )
				{
					cursor.close();
					db.close();
					break;
				}
				
				do {
					
					String name  = cursor.getString(cursor.getColumnIndex("name"));
					if( name.equals("modify") )
					{
						long time = cursor.getLong(cursor.getColumnIndex("time"));
						// Example: notifyloadtime 0 and a "modify" value of 1000 gives a reload;
						// the next poll with the same 1000 gives none.
						modify = time>notifyloadtime;
						notifyloadtime = time;
					}
					else
						if( name.equals("alive") )
						{
							long time = cursor.getLong(cursor.getColumnIndex("time"));
							// Example: a heartbeat at t read at t+59000 counts as alive and
							// nothing is posted; at t+61000 posting resumes.
							alive = ((System.currentTimeMillis())<=(time+60*1000));
						}
					
					cursor.moveToNext();
				} while( !cursor.isAfterLast() );

				cursor.close();
				cursor = null;
				
				if( modify )
				{
					HashMap<String, notifydata> dict = new HashMap<String, notifydata>();

				    try
				    {
				    	db.execSQL("create table notify(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, hour INTEGER, minute INTEGER, second INTEGER, title TEXT, content TEXT)");
				    }
				    catch( SQLException e1 )
				    {
				    }
					
					
					Cursor c = db.query("notify", null, null, null, null, null, null);
					if( c==null )
					{
						db.close();
						db = null;
						// On a failed notify query the previous map is kept.
						break;
					}
					
					if( !c.moveToFirst() )
					{
						c.close();
						c=null;
						// No rows left: the reminders were all deleted.
						notifys = dict;
						db.close();
						db = null;
						break;
					}
					
					while( true )
					{
						String name = c.getString( c.getColumnIndex("name") );
						// Reusing the existing entry keeps its lastday across reloads, so an edit
						// does not make a reminder fire twice on the same day.
						notifydata data = notifys.get( name );
						if( data==null )
						{
							data = new notifydata();
							data.lastday = 0;
						}
						data.hour = c.getInt( c.getColumnIndex("hour") );
						data.minute = c.getInt( c.getColumnIndex("minute") );
						data.content = c.getString( c.getColumnIndex("content") );
						// Position in reload order (0, 1, 2, ...), giving each reminder its own
						// notification slot.
						data.index = dict.size();
						dict.put(name, data);
						
						if( !c.moveToNext() )
							break;
					}
					
					c.close();
					
					notifys = dict;
					dict = null;
				}
				
				db.close();
				db = null;
				
				// notifications are only posted while the app has not reported itself alive recently
				if( !alive )
				{
					Date cur = new Date(System.currentTimeMillis());
					// getYear counts from 1900 and getMonth is zero-based, so this is a date key
					// rather than a calendar date, for example 124, 4, 9 gives 1240409; month and
					// day each fit two digits, so different dates give different keys.
					int day = cur.getYear()*10000+cur.getMonth()*100+cur.getDate();
					
					PackageManager packages = getPackageManager();
					ApplicationInfo app = null;

				    try {
						app = packages.getApplicationInfo(getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
					
					String title = ((String) packages.getApplicationLabel(app));
					// Looks up a drawable named "app" by name; the result is 0 if none exists.
					int icon = getResources().getIdentifier("app", "drawable", getPackageName());
					
					for( notifydata msg : notifys.values() )
					{
						// A minute spans about four polls, and the lastday check stops the later
						// ones from posting again.
						if( day!=msg.lastday && msg.hour==cur.getHours()&&msg.minute==cur.getMinutes() )
						{
							msg.lastday = day;
							
							NotificationManager notify = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							
						    long when = System.currentTimeMillis(); // send time
						    Notification notification = new Notification(icon, title, when);

						    notification.defaults = Notification.DEFAULT_ALL;
						    notification.flags = Notification.FLAG_AUTO_CANCEL;
						    
						    Intent notificationIntent = new Intent(getApplicationContext(), startup.class);
						    // Request code 0 means every reminder shares one PendingIntent, and
						    // FLAG_UPDATE_CURRENT refreshes its extras.
						    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						    
						    notification.setLatestEventInfo(getApplicationContext(), title, msg.content, contentIntent);

						    if( notification != null )
						    {
						        // Posting with the same id replaces that reminder's earlier
						        // notification.
						        notify.notify(msg.index, notification);
						    }
						}
					}
				}
				
				break;
			}
			while(true);
		}
	}
	
}
