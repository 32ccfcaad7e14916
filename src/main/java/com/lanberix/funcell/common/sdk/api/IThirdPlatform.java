/*
 * An implementing class must supply every method. Only four return a value: the platform name and
 * id, an int from exitGame, and a download URL string. The rest are void, so their outcome cannot
 * come back through the return value. doPay takes its order details as a Bundle whose keys this
 * interface does not fix.
 */
package com.lanberix.funcell.common.sdk.api;

import android.os.Bundle;

/**
 * The calls that PlatformInterface makes on a channel's platform.
 */
public interface IThirdPlatform {
	void doInit();

	void doLogin();

	void doCenter(int id, String param);

	void doRegister();

	void doPay(Bundle params);

	void GameToPlatformLogout();

	void doBBS();

	void doFeedback();

	void showLogo();

	String getPlatFormName();

	int getPlatFormId();

	void startCopyFiles();

	void doAntiAddictionQuery(String uid, String accessToken);

	int exitGame();

	String getDownloadUrl();

	void TotalUI(String param);

	void doSdkStatistics();

	void doSdkNotifyZone();

	void doLevelChange();

	void doActivateStaticstics();

	void doIntoGameStaticstics();

	void doSdkOther(int param, String index);

	void doFacebookShare(String arg0, String arg1, String arg2, String arg3, String arg4);

	void doFacebookInvitation();
}
