/*
 * Unity host activity that checks camera and external storage runtime permissions and reports
 * outcomes to the Unity object "AndroidIntentHandler" through UnitySendMessage. onCreate stores
 * the instance in a static field, and the static check methods use it to request permissions, so
 * they work only after onCreate or Init has run. Each check sends a response message at once if
 * the permission is already granted, or requests it. The answer then arrives in
 * onRequestPermissionsResult, which is matched by request code. A denied storage permission shows
 * a dialog that leads to the app's settings page. Intents carrying notificationData are also
 * passed on to Unity.
 */
package com.prinonor.disneymagicbrushtimer_goo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class CamCheck extends UnityPlayerNativeActivity {

	/**
	 * Shared by the static check methods, which have no instance of their own; it is set in
	 * onCreate and Init.
	 */
	static Activity MyActivity;
	
	/**
	 * Each request code is also the argument string of its response message, so camera responses
	 * carry "2" and storage responses carry "3".
	 */
	static int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 3;
	static int SETTINGS_REQUEST_CODE = 4;

    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		MyActivity = this;


        // Only informs the user. OK has no listener, so dismissing the dialog requests nothing.
        if (ContextCompat.checkSelfPermission(MyActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            new AlertDialog.Builder(this)
                           .setTitle("Magic Timer")
                           .setMessage("This app uses your camera feature to let you scan our products to unlock characters. This app will also save content to your device.")
                           .setPositiveButton("OK", null)
                           .show();
        }

	}
	
	/**
	 * Points MyActivity at this instance for callers on the Unity side. The returned string
	 * carries no result.
	 */
	public String Init() {

        Log.i("SETTING","SETTING UP MYACTIVITY");
		MyActivity = this;
		return " FF";
	}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Unity","New DisneyJuniorMagicPhone Intent");
        HandleNewIntent(intent);
    }


    /**
     * Passes the notificationData extra as the message argument. Intents without that extra are
     * ignored.
     */
    private void HandleNewIntent(Intent intent){

        if (intent.hasExtra("notificationData")){

            UnityPlayer.UnitySendMessage("AndroidIntentHandler", "HandleNewIntent", intent.getStringExtra("notificationData"));
        }
    }
	
	/**
	 * Checks and requests through MyActivity rather than mContext, so MyActivity must already be
	 * set. The outcome is reported only through Unity messages.
	 */
	public static String CheckStorage(Context mContext){

		if (ContextCompat.checkSelfPermission(MyActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            Log.i("Unity","AlertForExternalStorage step1");
            ActivityCompat.requestPermissions(MyActivity, new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        else{
            UnityPlayer.UnitySendMessage("AndroidIntentHandler", "HandleReadExternalResponse", String.valueOf(MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE));
        }

        return "";
	}

	public static String CheckCamera(Context mContext){

		Log.i("Unity","AlertForCamera codename= " + Build.VERSION.CODENAME);

		// Checks with the passed context but requests through MyActivity. It returns an empty
		// string either way.
		if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

            Log.i("Unity","AlertForCamera step2");
            Log.i("Unity","AlertForCamera step4");
            ActivityCompat.requestPermissions(MyActivity, new String[]{ android.Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
        }
        else{
            UnityPlayer.UnitySendMessage("AndroidIntentHandler", "HandleCameraResponse", String.valueOf(MY_PERMISSIONS_REQUEST_CAMERA));
        }

        return "";
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults){

        Log.i("Unity","onRequestPermissionsResult requestCode =" + String.valueOf(requestCode));

    	// The grant result is not read here, so Unity receives "2" whether or not the camera
    	// permission was granted.
    	if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA){

    		UnityPlayer.UnitySendMessage("AndroidIntentHandler", "HandleCameraResponse", String.valueOf(requestCode));
    	}
    	else if  (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE){

    		Log.i("Unity","onRequestPermissionsResult inside MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE");

            // Walks permissions and grantResults in parallel by index. If the arrays are empty,
            // nothing is sent to Unity.
            for (int i=0; i<permissions.length; i++){
                String permission = permissions[i];
                int grantResult = grantResults[i];

                Log.i("Unity","i:permission:grantResult " + i + ":" + permission + ":" + grantResult);
                if (permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)){

                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // call back to Unity, all is good
                        Log.i("Unity","call back to Unity, all is good");
                        UnityPlayer.UnitySendMessage("AndroidIntentHandler", "HandleReadExternalResponse", String.valueOf(requestCode));

                    } else {
                        // tell user he must change settings

                        Log.i("Unity","create settings popup");
                        // Only a denial of the storage permission reaches this popup. A grant
                        // sends "3" instead.
                        createSettingsPopup();
                    }
                }
            }

    	}
        else if (requestCode == SETTINGS_REQUEST_CODE){

        }
    }

    private void createSettingsPopup(){

        new AlertDialog.Builder(this)
                .setTitle("You can upload and save content from this app to your device.")
                .setMessage("This permission is required for this app to function. Please go to Settings and enable Storage.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                        // Opens this app's details page in system settings. Once it is launched,
                        // finish() closes this activity.
                        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                })
                .show();
    }


}
