/*
 * Stand-in for Umeng share: the screen Sina Weibo returns to after a share; a plain Activity.
 */
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
