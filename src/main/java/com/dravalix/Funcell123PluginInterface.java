/*
 * Starts a game's platform layer from an Activity and relays that Activity's lifecycle to it. init
 * stores the Activity, creates a ThirdSdk and hands it to PlatformInterface, then reads
 * funcellconfig.xml from the assets to decide which of the three optional modules (stats, crash,
 * push) to start. The static fields are shared by every method, so init must run first. Until then
 * each lifecycle forwarder finds thirdSdk null and does nothing.
 */
package com.dravalix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanberix.funcell.sdk.crash.api.ThirdCrash;
import com.lanberix.funcell.sdk.push.api.ThirdPush;
import com.lanberix.funcell.sdk.takingdata.api.ThirdStats;
import com.lanberix.funcell.sdk.vstargame.api.ThirdSdk;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Funcell123PluginInterface {
	private static ThirdSdk thirdSdk = null;
	/**
	 * These three flags stay false unless readConfig finds the matching element. They gate the
	 * optional modules in init, onResume and onPause.
	 */
	private static boolean isPackTalkingdata = false;
	private static boolean isPackCrash = false;
	private static boolean isPackPush = false;
	private static Activity mContext = null;

	public static void init(Activity activity, String engineName) {
		// mContext must be set before readConfig, which opens the asset through it.
		mContext = activity;
		PlatformInterface.setEngineName(engineName);
		thirdSdk = new ThirdSdk(activity);
		PlatformInterface.PlatformInit(activity, thirdSdk,
				new FrameLayout(activity));
		// The config is read only after ThirdSdk is built, so these flags affect only the three
		// optional modules and not the platform setup above.
		readConfig();
		if(isPackTalkingdata){
			ThirdStats.init(activity);
		}
		if(isPackCrash){
			ThirdCrash.Instance().init(mContext);
		}
		if(isPackPush){
			ThirdPush.Instance().init(mContext);
		}
	}
	/**
	 * 读取配置文件
	 */
	public static void readConfig() {
		try {
			AssetManager am = mContext.getAssets();
			InputStream ims = am.open("funcellconfig.xml");
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc;
			try {
				doc = builder.parse(ims);
			} finally {
				ims.close();
			}
			// 获取到root节点
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) children.item(i);
					if (child.getNodeName().equals("talkingdata")) {
						// The match is case-sensitive, so status="Enable" leaves the flag false.
						// If an element appears twice, the later one wins.
						isPackTalkingdata = child.getAttribute("status").equals("enable");
					}else if (child.getNodeName().equals("crash")) {
						isPackCrash = child.getAttribute("status").equals("enable");
					}else if (child.getNodeName().equals("push")) {
						isPackPush = child.getAttribute("status").equals("enable");
					}
				}
			}
		} catch (Exception parseErr) {
			// A missing asset or malformed XML is only printed, so flags not yet set stay false
			// and those modules never start.
			System.err.println(parseErr);
		}
	}

	public static void onStart() {
		// The null check makes a lifecycle call that arrives before init a no-op rather than a
		// NullPointerException.
		if(thirdSdk!=null){
			thirdSdk.onStart();
		}
	}

	public static void onRestart() {
		if(thirdSdk!=null){
			thirdSdk.onRestart();
		}
	}

	public static void onResume() {
		if(thirdSdk!=null){
			thirdSdk.onResume();
		}
		// Stats are resumed and paused only when they were enabled, matching the ThirdStats.init
		// call in init.
		if(isPackTalkingdata){
			ThirdStats.onResume();
		}
	}

	public static void onPause() {
		if(thirdSdk!=null){
			thirdSdk.onPause();
		}
		if(isPackTalkingdata){
			ThirdStats.onPause();
		}
	}

	public static void onStop() {
		if(thirdSdk!=null){
			thirdSdk.onStop();
		}
	}

	public static void onBackPressed() {
		if(thirdSdk!=null){
			thirdSdk.onBackPressed();
		}
	}

	public static void onDestroy() {
		if(thirdSdk!=null){
			thirdSdk.onDestroy();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(thirdSdk!=null){
			thirdSdk.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		if(thirdSdk!=null){
			thirdSdk.onConfigurationChanged(newConfig);
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		if(thirdSdk!=null){
			thirdSdk.onSaveInstanceState(outState);
		}
	}

	public static void onNewIntent(Intent intent) {
		if(thirdSdk!=null){
			thirdSdk.onNewIntent(intent);
		}
	}

}
