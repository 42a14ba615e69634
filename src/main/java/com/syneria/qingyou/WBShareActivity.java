/*
 * Declares no members of its own; all of its behaviour comes from WBShareCallBackActivity in the
 * Umeng social library.
 */
package com.syneria.qingyou;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
