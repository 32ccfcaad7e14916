package com.dravalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;
import com.gamepay.server.PayServer;
import com.unity3d.player.UnityPlayer;
import com.vstargame.sdks.game.VstarGameSDK;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: does what a Unity game does with the plug-in, against the pay server
 * stand-in, and prints each Unity callback and each recorded stand-in call. Run it with
 * mvn test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/** Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most). */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	static boolean waitForMessages(int count) throws InterruptedException {
		return waitFor(() -> UnityPlayer.messages.size() >= count);
	}

	@Test
	public void run() throws Exception {
		PayServer payServer = PayServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Funcell123PluginInterface.init(activity, "GameRoot");
		Funcell123PluginInterface.onStart();
		Funcell123PluginInterface.onResume();

		PlatformInterface.doLogin();
		waitForMessages(1);
		PlatformInterface.SetGameInfo("Dawn", "12", "role-7", "Ayla", 30, "Lions", 500, "mage", 4200, 800);
		PlatformInterface.doSdkNotifyZone();
		PlatformInterface.doIntoGameStaticstics();
		PlatformInterface.doLevelChange();
		PlatformInterface.doBBS();
		PlatformInterface.doFacebookShare("title", "text", "http://game.example/", "picture", "tag");
		PlatformInterface.doFacebookInvitation();
		PlatformInterface.doSdkPay("cash", "gem_60", "60 gems", 1, 0.99f, (short) 1, "example", "");
		waitForMessages(2);
		PlatformInterface.doLogout();

		Funcell123PluginInterface.onPause();
		Funcell123PluginInterface.onStop();
		Funcell123PluginInterface.onDestroy();
		payServer.stop();

		print("Unity callbacks", UnityPlayer.messages);
		print("Channel SDK calls", VstarGameSDK.calls);
		print("App events", AppEventsLogger.events);
		print("Pay server requests", payServer.requests);
	}

	private static void print(String title, List<String> lines) {
		System.out.println(title + ":");
		for (String line : lines) {
			System.out.println("  " + line);
		}
	}
}
