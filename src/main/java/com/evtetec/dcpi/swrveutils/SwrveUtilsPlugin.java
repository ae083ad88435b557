package com.evtetec.dcpi.swrveutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.evtetec.dcpi.swrveutils.gcm.SwrveUtilsGcmDeviceRegistration;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide helper that fetches the advertising ID once per construction and exposes the cached
 * device info. The context and the info map are static, so every instance shares them and the last
 * constructor or setContext call wins.
 */
public class SwrveUtilsPlugin {

    private final static String TAG = "SwrveUtils";

    static SwrveUtilsPlugin instance = null;

    private boolean debugLogging;

    private static Context _context = null;

    private static Map<String,Object> utilsInfo = null;

    /**
     * Built as a field initialiser, so each new instance gets its own thread, started only by the
     * constructor. The lookup runs here rather than on the caller's thread because
     * AdvertisingIdClient.getAdvertisingIdInfo may block and refuses to run on the main thread.
     */
    Thread gidaThread = new Thread(new Runnable() {
        public void run() {
            // Must come before the Handler is created: the no-argument Handler binds to the
            // current thread's Looper and throws if there is none.
            Looper.prepare();
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    Bundle b = msg.getData();
                    // Process the message
                    String gida = b.getString(SwrveUtilsInfo.GIDA);
                    int isLatStatus = b.getInt(SwrveUtilsInfo.ISLAT);
                    // isLatException is the sentinel for "no advertising ID". Any other value
                    // (enabled or disabled) stores the GIDA, which may itself be null.
                    if (isLatStatus != SwrveUtilsInfo.isLatException){
                        // Successfully got the GIDA
                        SwrveUtilsInfo.setGida(_context, gida);
                    } else{
                        // Unsuccessful in getting GIDA, write out an_id instead
                        Log.d(TAG, "isLat Exception, no GIDA available, set AN_ID");
                        // ANDROID_ID is stored only on the sentinel path. A null _context here
                        // throws, so a context must be set first.
                        String an_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        Log.d(TAG,"an_id value is: " + an_id);
                        SwrveUtilsInfo.setAnID(_context,an_id);
                    }
                    // always write out the lat
                    SwrveUtilsInfo.setIsLat(_context, isLatStatus);
                    // Ends the Looper.loop() below, so the thread handles exactly one message and
                    // then exits.
                    Looper.myLooper().quit();
                }
            };
            // The message is queued before loop() starts and is delivered once the loop runs.
            Message msg = new Message();
            Bundle b = new Bundle();
            //Grab the GIDA information, an unavailable client is reported as isLatException in the msg bundle.
            HashMap<String,Object> adInfo = getAdInfo();
            if (!adInfo.isEmpty()){
                // Unboxing is safe only because getAdInfo puts ISLAT on every path it returns
                // from.
                int isLat = (int) adInfo.get(SwrveUtilsInfo.ISLAT);
                b.putInt(SwrveUtilsInfo.ISLAT, isLat);
                if (adInfo.containsKey(SwrveUtilsInfo.GIDA)){
                    String id = (String) adInfo.get(SwrveUtilsInfo.GIDA);
                    b.putString(SwrveUtilsInfo.GIDA, id);
                }
            }else{
                //adInfo is empty, report the error in the Msg.
                Log.e(TAG, "AdvertisingIdClient is not available");
                b.putInt(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
            }
            msg.setData(b);
            handler.sendMessage(msg);
            Looper.loop();
        }
    });



    /**
     * Overwrites the shared static context. getUtilsInfo only loads when the cache is null, so a
     * later construction keeps the map read the first time.
     */
    public SwrveUtilsPlugin(Context context){
        _context = context;
        utilsInfo = getUtilsInfo();
        gidaThread.start();
    }

    /**
     * Calls AdvertisingIdClient.getAdvertisingIdInfo
     * If no exception is thrown, extracts the gida and if the user is lat enabled
     * Puts this in a Hashmap called adInfoMap and sends this back.
     * AS AdvertisingIdClient aka classAdvertisingIdClient is in google-play-services
     * If it's not found, then an exception will happen and isLat will be set to isLatException
     */
    public HashMap<String,Object> getAdInfo(){
        //Contains all the GIDA info
        HashMap<String,Object> adInfoMap = new HashMap<String, Object>();
        // Reflection keeps Play services optional at compile time. A missing library surfaces as
        // ClassNotFoundException and is recorded as isLatException.
        try {
            // Attempt to get the AdvertisingIdClient class. Will throw ClassNotFoundException if it is missing
            Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // Use this class to get the adInfo
            Method getAdvertisingIdInfoMethod = adIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, hence the null receiver. Any failure inside it
            // arrives wrapped in InvocationTargetException.
            Object adInfo = getAdvertisingIdInfoMethod.invoke(null,_context);
            // Class to get the actual Info and GIDA from
            Class<?> adIdClientInfoClass = adInfo.getClass();
            //Grab the GIDA
            Method getIdMethod = adIdClientInfoClass.getDeclaredMethod("getId");
            String adInfoId = (String) getIdMethod.invoke(adInfo);
            //Grab ISLAT status
            Method isLatMethod = adIdClientInfoClass.getDeclaredMethod("isLimitAdTrackingEnabled");
            // The reflective result is a Boolean and is unboxed by the cast.
            boolean isLatStatus = (boolean) isLatMethod.invoke(adInfo);

            Log.d(TAG, "[GIDA] adInfoId -> " + adInfoId);
            //Put in HashMap
            adInfoMap.put(SwrveUtilsInfo.GIDA, adInfoId);

            // Maps the boolean onto the three-state int: enabled, disabled, or exception when
            // nothing could be read.
            if (isLatStatus) {
                adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatEnabled);
            } else {
                adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatDisabled);
            }
        }catch(ClassNotFoundException cnfe){
            Log.e(TAG, "[GIDA] ClassNotFoundException. AdvertisingIdClient not available: "+cnfe.getMessage());
            //Set islat to isLatException indicating that it is unavailable.
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(SecurityException se){
            Log.e(TAG, "[GIDA] SecurityException. AdvertisingIdClient not available: "+se.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(NoSuchMethodException nsme){
            Log.e(TAG, "[GIDA] NoSuchMethodException. AdvertisingIdClient not available: "+nsme.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(IllegalArgumentException iae){
            Log.e(TAG, "[GIDA] IllegalArgumentException. AdvertisingIdClient not available: "+iae.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(IllegalAccessException iae){
            Log.e(TAG, "[GIDA] IllegalAccessException. AdvertisingIdClient not available: "+iae.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(InvocationTargetException ite){
            Log.e(TAG, "[GIDA] InvocationTargetException. AdvertisingIdClient not available: "+ite.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }catch(Exception e){
            Log.e(TAG, "[GIDA] AdvertisingIdClient not available: "+e.getMessage());
            adInfoMap.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }
        //Return the Wrapped value.
        return adInfoMap;
    }

    /* Sets the context from an Activity's application context*/
    public static void setContext(Activity ctx) {
        // Keeps the application context so the Activity itself is not held by the static field.
        _context = ctx.getApplicationContext();
    }
    /* Sets the context from an application Context*/
    public static void setContext(Context applicationContext) {
        _context = applicationContext;
    }

    /**
     * Lazy singleton. setContext must run before the first call, because the constructor and its
     * thread use _context immediately.
     */
    public static SwrveUtilsPlugin instance() {
        if ( instance == null ) {
            instance = new SwrveUtilsPlugin(_context);
        }

        return instance;
    }

    public boolean get() {
        return debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /**
     * Cached after the first non-null result. A null from SwrveUtilsInfo is retried on the next
     * call.
     */
    public static Map<String, Object> getUtilsInfo() {
        if (utilsInfo == null){
            utilsInfo = SwrveUtilsInfo.getUtilsInfo(_context);
        }
        return utilsInfo;
    }

    private void logToConsole(String stuff) {
        if (debugLogging) {
            Log.d(TAG, TAG + ":\n" + stuff);
        }
    }
    /*
        Encrypts using AES with a key derived from the salt.
     */
    private String encrypt(String plainText) {
        try {
            MessageDigest salt = MessageDigest.getInstance("MD5");
            salt.reset();
            salt.update(generateSalt());
            SecretKeySpec skeySpec = new SecretKeySpec(salt.digest(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : encrypted) {
                sb.append(String.format("%02x", b));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        }
        return "";
    }
    /*
    Bit of code that generates the salt that the encryption key is derived from.
     */
    private byte[] generateSalt() {

        byte[] salt = new byte[16];
        int saltIndex = 0;
        // placeholder salt bytes
        byte[] moreData = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

        for(int i = 0; i<20; i++){
            if(i == 1 || i == 4 || i == 11 || i == 19){
                //Skip the junk bytes
            }else {
                salt[saltIndex] = moreData[i];
                saltIndex++;
            }
        }

        return salt;
    }

    /**
     * Returns the Google Advertising ID for the device
     */
    public String gida() {
        // Precedence is GIDA, then ANDROID_ID (only when isLat is the exception sentinel), else
        // defaultGida.
        String retValue = SwrveUtilsInfo.defaultGida;
        if (utilsInfo != null){
            if (utilsInfo.get(SwrveUtilsInfo.GIDA) != null){
                //if GIDA is available
                retValue = (String) utilsInfo.get(SwrveUtilsInfo.GIDA);
            }else if (utilsInfo.get(SwrveUtilsInfo.ANID) != null && isLat() == SwrveUtilsInfo.isLatException){
                //if GIDA is not available, return AN_ID
                retValue = (String) utilsInfo.get(SwrveUtilsInfo.ANID);
                Log.d(TAG, "[GIDA] using an_id value of: " + retValue);
            }
        }
        Log.d(TAG, "[GIDA] retValue from gida(): "+ retValue);
        return retValue;
    }

    /**
     * Returns the IsLat for the device
     */
    public int isLat() {
        int retValue = SwrveUtilsInfo.isLatException;
        if (utilsInfo !=  null) {
            // Requires ISLAT in any non-null utilsInfo; unboxing a missing value throws
            // NullPointerException.
            retValue =  (int) utilsInfo.get(SwrveUtilsInfo.ISLAT);
        }
        return retValue;
    }

    /**
     * Returns if IsJailbroken for the device
     */
    public int isJailBroken() {
        // Reported as 1 when rooted, 0 otherwise.
        int retValue = RootCheckUtil.isDeviceRooted() ? 1 : 0;
        Log.d(TAG, "[isJailBroken] retValue is: " + retValue);
        return retValue;
    }

    /**
     * Passes to SwrveUtilsGcmDeviceRegistration
     */
    public boolean setGcmDeviceRegistration(String gameObject, final String senderId, String appTitle, String  iconId ,String  materialIconId, String  largeIconId,  int accentColor, String appGroupName)
    {
    	// The result only says whether a Unity activity was available to schedule the save on, not
    	// whether saving succeeded.
    	return SwrveUtilsGcmDeviceRegistration.registerDevice(gameObject, senderId, appTitle, iconId, materialIconId, largeIconId, accentColor, appGroupName);
    }
}
