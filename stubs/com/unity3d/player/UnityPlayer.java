// Stand-in for Unity's player (an engine, not rebuilt here): it only logs each message that the
// plug-in sends, under the tag "Unity", so that a run shows what Unity got.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + ": " + method + "(" + message + ")");
    }
}
