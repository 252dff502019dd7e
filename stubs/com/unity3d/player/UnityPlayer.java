// A plain stand-in for Unity's own com.unity3d.player.UnityPlayer, which the game brings; Unity is
// not rebuilt here. It holds the two members that the plug-in uses and is kept out of its jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** Set by Unity to the game's activity before the game calls the plug-in. */
    public static Activity currentActivity;

    /** Logs what the game object would receive: "object.method(message)" under the tag Unity. */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // Only logs here, unlike Unity, which calls the named object's method.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
