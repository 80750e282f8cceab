package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity, which is not served: a plain Activity, so that
 * MainActivity starts without the Unity engine.
 */
public class UnityPlayerNativeActivity extends Activity {
}
