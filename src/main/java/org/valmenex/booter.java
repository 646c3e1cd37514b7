/*
 * On any broadcast it receives, starts the pusher service through the application context.
 */
package org.valmenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class booter extends BroadcastReceiver  
{  	
    @Override  
    public void onReceive(Context context, Intent intent)
    {     	
   	  Intent pusher=new Intent(context.getApplicationContext(), pusher.class);   	  
   	  context.getApplicationContext().startService(pusher);		   	  
    }  
}
