// Stand-in for Unity's activity (an engine, not rebuilt here): a plain Activity.
package com.google.unity;

import android.app.Activity;

public class GoogleUnityActivity extends Activity {
}
