// Stand-in for the Unity engine's native player activity: the plain player activity under the native name.
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
