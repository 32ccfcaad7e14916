/* Stand-in for the channel SDK's sign-in listener (see VstarGameSDK). */
package com.vstargame.sdks.game;

import com.vstargame.account.po.MobUser;

public interface VstarGameSDKListener {
	void didLoginSuccess(MobUser user);

	void didLogout();
}
