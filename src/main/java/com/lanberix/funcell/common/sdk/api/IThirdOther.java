/*
 * Every method is abstract and this class declares nothing else, so any concrete subclass must
 * implement all eleven callbacks, even as empty bodies. The parameters are the same Android types
 * that an Activity's own callbacks receive.
 */
package com.lanberix.funcell.common.sdk.api;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The activity lifecycle hooks that the game forwards to a channel's platform.
 */
public abstract class IThirdOther {
	public abstract void onStart();

	public abstract void onRestart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onBackPressed();

	public abstract void onDestroy();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onNewIntent(Intent intent);
}
