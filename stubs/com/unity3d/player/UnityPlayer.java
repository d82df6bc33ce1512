// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here).
// It only logs each message under the tag "Unity", so that a run or a test can read what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String method, String arg)
	{
		// Only logs; Unity's own UnitySendMessage calls the method on the named GameObject.
		Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
	}
}
