package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer: the engine is not here. It holds the current Unity
 * activity and writes each message meant for a game object on one line of the log (tag "Unity"),
 * which is where a run or a test sees what the game was told.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
