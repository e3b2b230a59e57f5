/*
 * Forwards a launch of this activity to another application named in the activity's manifest
 * meta-data and can hand a ringtone choice back to the caller. onCreate picks one argument, either
 * the intent's data URI or a meta-data value keyed by the intent action, and launches the target
 * with it. For ringtone-picker launches the activity stays open until a broadcast carrying a "uri"
 * extra arrives. setRingtone then returns that URI as the picker result and finishes.
 */
package com.lanretec.silentstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.impl.OSUIApplication;

public class MusicHubAPI extends Activity
{
	public static final String BROADCAST = "com.lanretec.framework.set_ringtone";
	/**
	 * Receives the chosen ringtone from the launched application; a broadcast with no extras is
	 * ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			Bundle bundle = intent.getExtras();
			if(bundle!=null)
			    {
			    String _uri = bundle.getString("uri");
		
			    Uri uri = Uri.parse(_uri);
			    setRingtone(uri);
			    }
			}
		};
	private String LOG_TAG = "MusicHubAPI";
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    	{
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(BROADCAST);
		// Only senders holding this permission can deliver the ringtone broadcast; onDestroy
		// unregisters it.
		registerReceiver(receiver, intentFilter, UtilsOS.BROADCAST_PERMISSION, null);
		OSUIApplication.setCurrentActivity(this);
		
		  Intent intent = getIntent() ; 

	        if(intent != null)
		        	{
		        	String targetName =  getTargetActivityFromMetadata();
		        	if(targetName!=null)
		        		{
		        		String arg = null;
		        		Uri uri = intent.getData();
		        		if(uri!=null)
		        			{
		        			arg = uri.toString();
		        			}
		        		else
		        			{
		        			// Without a data URI, the action string itself is the meta-data key,
		        			// so each action can map to its own argument.
		        			arg  = getMetadataParam(intent.getAction());
		        			}
		        		
				     	if(arg!=null)
						    UtilsOS.runApplication(targetName, new String[] {arg},true);
				     	// A ringtone picker must stay alive to return a result through
				     	// setRingtone; every other action finishes at once.
				     	if(!intent.getAction().equals("android.intent.action.RINGTONE_PICKER"))
				     		finish();
		        		}
		        	}
  }

    
    private String getTargetActivityFromMetadata()
    	{
    	return getMetadataParam("targetActivity");
    	}
    
    private String getActivityNameFromMetadata()
    	{
    	return getMetadataParam("name");
    	}
	
	/**
	 * Looks up this activity's own manifest entry; a missing entry, meta-data bundle or key, and
	 * any exception all yield null.
	 */
	private String getMetadataParam(String param)
		{
		String name = null;
		try
			{
			String formalAppName = getPackageName();
			
			PackageManager pm = getPackageManager();
			ComponentName compName = new ComponentName(formalAppName,getClass().getCanonicalName());
			ActivityInfo ai = pm.getActivityInfo(compName,PackageManager.GET_META_DATA);
			
			if(ai!=null)
				{
				if(ai.metaData!=null)
					{
					name = ai.metaData.getString(param);
					}
				}
			}
		catch (Exception ex)
			{
			}
		return name;
		}
    
    @Override
    protected void onDestroy() 
    	{
        super.onDestroy();
        if(receiver!=null)
    		unregisterReceiver(receiver);
    	}

    /**
     * A null URI sets no result and leaves the activity open.
     */
    public void setRingtone(Uri uri)
    	{
    	if(uri!=null)
    		{
    		 Intent resultIntent = new Intent();
    	    resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
    	    setResult(Activity.RESULT_OK, resultIntent);
    	    finish();
    		}
    	}

    @Override
    protected void onResume() 
    	{
		super.onResume();
		}
    
	}
