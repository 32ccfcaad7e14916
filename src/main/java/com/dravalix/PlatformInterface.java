package com.dravalix;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanberix.funcell.common.sdk.api.HttpUtils;
import com.lanberix.funcell.common.sdk.api.IThirdPlatform;
import com.lanberix.funcell.common.sdk.api.Utils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The static façade that the game calls. It drives the channel's platform, talks to the pay server
 * and answers the game through UnitySendMessage.
 */
public class PlatformInterface {
	static final String MAINLAND_HOST = "http://eve.gamepay.example/config/";
	static final String GLOBAL_HOST = "http://global.gamepay.example/config/";
	static final int AREA_GLOBAL = 10;
	/** Seconds between two polls of an order. */
	static final long ORDER_POLL_DELAY = 3;
	static final int YYB_MAX_POLLS = 6;

	static Activity sContext = null;
	static IThirdPlatform sDoPlatform = null;
	static PlatformConfig m_platformConfig = new PlatformConfig();
	static String DOMAIN_HOST = MAINLAND_HOST;
	static String BillNo = null;
	static String currentTime = null;

	// Set by a YYB channel; null on this one.
	static String credentialType = null;
	static String userKey = null;
	static String payToken = null;
	static String pf = null;
	static String pfKey = null;
	static String appKey = null;

	static Map<String, ScheduledFuture> yybPayResultMap = Collections.synchronizedMap(new HashMap<String, ScheduledFuture>());
	static Map<String, ScheduledFuture> payTaskMap = Collections.synchronizedMap(new HashMap<String, ScheduledFuture>());
	private static ScheduledExecutorService singleExecutorService = null;
	private static String engineName = null;
	private static PlatForm_Current_GameInfo gameInfo = new PlatForm_Current_GameInfo();

	static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				doPayCallback((String) msg.obj);
			}
		}
	};

	static class PlatformConfig {
		String func_pay_url;
		String func_access_token;
		String func_ClientID;
		String func_platform_uid;
		String chan_ext_data;
		String func_pay_callback;
	}

	public interface RefreshTokenCallback {
		void onSuccess();

		void onFail();
	}

	public static void setEngineName(String name) {
		engineName = name;
	}

	public static void setDomainHost(int area) {
		DOMAIN_HOST = area == AREA_GLOBAL ? GLOBAL_HOST : MAINLAND_HOST;
	}

	public static void PlatformInit(final Activity activity, IThirdPlatform platform, final FrameLayout layout) {
		sContext = activity;
		sDoPlatform = platform;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	private static void sendToGame(String method, String message) {
		Log.i("PlatformInterface", method + "(" + message + ")");
		UnityPlayer.UnitySendMessage(engineName, method, message);
	}

	private static HashMap<String, String> tokenFields() {
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("access_token", m_platformConfig.func_access_token);
		postData.put("client_id", m_platformConfig.func_ClientID);
		return postData;
	}

	public static void LoginSuccess(String userName, final String userId, final String platformUid,
			String sessionId, String token) {
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("uid", userId);
		postData.put("token", token);
		postData.put("platform_uid", platformUid);
		HttpUtils.getInstance(sContext).post("login", DOMAIN_HOST + "login", postData, new HttpUtils.FuncellResponseCallback() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject answer = new JSONObject(response);
					if (answer.optString("error_code").trim().length() == 0) {
						m_platformConfig.func_access_token = answer.getString("access_token");
						m_platformConfig.func_pay_url = answer.getString("pay_url");
						m_platformConfig.func_ClientID = answer.optString("client_id");
						m_platformConfig.func_pay_callback = answer.optString("pay_callback");
						m_platformConfig.chan_ext_data = answer.optString("ext_data");
						m_platformConfig.func_platform_uid = platformUid;
						sendToGame("LoginCallback", userId);
						return;
					}
					Log.e("PlatformInterface", "login refused " + response);
				} catch (JSONException e) {
					Log.e("PlatformInterface", "login answer unreadable " + response);
				}
				sendToGame("LoginCallback", "");
			}

			@Override
			public void onErrorResponse(String errMsg) {
				Log.e("PlatformInterface", "login error is " + errMsg);
				sendToGame("LoginCallback", "");
			}
		});
	}

	public static void PlatformToGameLogoutNormal() {
		m_platformConfig.func_access_token = null;
		m_platformConfig.func_platform_uid = null;
		sendToGame("LogoutCallback", "");
	}

	public static void doLogin() {
		sDoPlatform.doLogin();
	}

	public static void doLogout() {
		sDoPlatform.GameToPlatformLogout();
	}

	public static void doBBS() {
		sDoPlatform.doBBS();
	}

	public static void doFacebookShare(String arg0, String arg1, String arg2, String arg3, String arg4) {
		sDoPlatform.doFacebookShare(arg0, arg1, arg2, arg3, arg4);
	}

	public static void doFacebookInvitation() {
		sDoPlatform.doFacebookInvitation();
	}

	public static void doSdkNotifyZone() {
		sDoPlatform.doSdkNotifyZone();
	}

	public static void doIntoGameStaticstics() {
		sDoPlatform.doIntoGameStaticstics();
	}

	public static void doLevelChange() {
		sDoPlatform.doLevelChange();
	}

	public static void SetGameInfo(String areaName, String areaID, String roleID, String roleName,
			int roleLevel, String unionName, int goldBalance, String profession, int rolePower, int roleGold) {
		gameInfo.m_areaName = areaName;
		gameInfo.m_areaID = areaID;
		gameInfo.m_roleID = roleID;
		gameInfo.m_roleName = roleName;
		gameInfo.m_roleLevel = roleLevel;
		gameInfo.m_gameUnionName = unionName;
		gameInfo.m_gameGoldBalance = goldBalance;
		gameInfo.m_profession = profession;
		gameInfo.m_rolePower = rolePower;
		gameInfo.m_roleGold = roleGold;
	}

	public static String getGsId() {
		return gameInfo.m_areaID;
	}

	public static String GetZoneName() {
		return gameInfo.m_areaName;
	}

	public static String GetRoleID() {
		return gameInfo.m_roleID;
	}

	public static String GetRoleName() {
		return gameInfo.m_roleName;
	}

	public static int GetLevel() {
		return gameInfo.m_roleLevel;
	}

	public static String GetRoleProfession() {
		return gameInfo.m_profession;
	}

	public static int GetRolePower() {
		return gameInfo.m_rolePower;
	}

	public static int GetRoleGold() {
		return gameInfo.m_roleGold;
	}

	/**
	 * Asks the pay server for an order; PlatformInterface$9 hands it to the platform's doPay.
	 */
	public static void doSdkPay(String payType, String itemID, String itemName, int itemCount,
			float moneyAmount, short lsID, String extData, String multPay) {
		Utils.showProgress(sContext);
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("category", payType);
		postData.put("access_token", m_platformConfig.func_access_token);
		postData.put("item", itemID);
		postData.put("amount", moneyAmount + "");
		postData.put("server_id", getGsId());
		postData.put("character_id", GetRoleID());
		postData.put("ext_data",
				extData == null || extData.trim().length() == 0 ? "" : Base64.encodeToString(extData.getBytes(), Base64.DEFAULT));
		HttpUtils.getInstance(sContext).post("charge", m_platformConfig.func_pay_url + "charge", postData,
				new PlatformInterface$9(moneyAmount, lsID, itemID, itemName, itemCount, multPay, payType, extData));
	}

	public static void newrefresh_token_request(final RefreshTokenCallback callback) {
		HttpUtils.getInstance(sContext).post("refresh_token", m_platformConfig.func_pay_url + "refresh_token", tokenFields(), new HttpUtils.FuncellResponseCallback() {

			@Override
			public void onResponse(String response) {
				String token = null;
				try {
					token = new JSONObject(response).optString("access_token");
				} catch (JSONException e) {
					Log.e("PlatformInterface", "refresh_token answer unreadable " + response);
				}
				if (token != null && token.length() > 0) {
					m_platformConfig.func_access_token = token;
					callback.onSuccess();
				} else {
					callback.onFail();
				}
			}

			@Override
			public void onErrorResponse(String errMsg) {
				Log.e("PlatformInterface", "refresh_token error is " + errMsg);
				callback.onFail();
			}
		});
	}

	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static synchronized ScheduledExecutorService getSingleExecutorService() {
		if(singleExecutorService==null){
			singleExecutorService = Executors.newSingleThreadScheduledExecutor();
		}
		return singleExecutorService;
	}

	/** Polls every unfinished order; the answer goes to the game. */
	public static void getOrderList() {
		startOrderPoll("all", false);
	}

	/** Polls the unfinished order of an SDK payment. */
	public static void getOrderListWithNoCallBack(String billNo) {
		startOrderPoll(billNo, true);
	}

	private static void startOrderPoll(String billNo, boolean isFromSDK) {
		ScheduledFuture future = getSingleExecutorService().scheduleWithFixedDelay(
				new PayTaskRunable(billNo, isFromSDK), 0, ORDER_POLL_DELAY, TimeUnit.SECONDS);
		cancel(payTaskMap.put(billNo, future));
	}

	public static void closeTask(String billNo) {
		cancel(payTaskMap.remove(billNo));
	}

	private static void cancel(ScheduledFuture future) {
		if(future!=null){
			future.cancel(false);
		}
	}

	public static void doPayCallback(String orders) {
		sendToGame("PayCallback", orders);
	}

	public static void doYYBPayResult(String roleId, String serverId, HashMap dataMap, boolean isFromSDK) {
		getSingleExecutorService().execute(new PlatformInterface$18(roleId, serverId, dataMap, isFromSDK));
	}

	/**
	 * MD5, in lower-case hex, of the non-null params sorted by name as k=v joined with "&", then
	 * "&key=" and the key.
	 */
	public static String getYYBPaySin(Map<String, String> params, String key) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			if(param.getValue()!=null){
				text.append(param.getKey()).append('=').append(param.getValue()).append('&');
			}
		}
		text.append("key=").append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static class PayTaskRunable implements Runnable {
		final String mBillNo;
		final boolean isFromSDK;
		volatile int currentPollCount = 0;

		PayTaskRunable(String billNo, boolean isFromSDK) {
			this.mBillNo = billNo;
			this.isFromSDK = isFromSDK;
		}

		@Override
		public void run() {
			currentPollCount++;
			HashMap<String, String> postData = tokenFields();
			postData.put("orderid", mBillNo);
			HttpUtils.getInstance(sContext).post("unfinished", m_platformConfig.func_pay_url + "unfinished", postData,
					new PlatformInterface$PayTaskRunable$1(this));
		}
	}

	/**
	 * Posts a YYB payment result until the pay server has provided the order, then fetches the
	 * order for the game; gives up after YYB_MAX_POLLS polls.
	 */
	static class YYBPayTaskRunable implements Runnable {
		private final String accessToken;
		private final HashMap<String, String> dataMap;
		private final boolean isFromSDK;
		private final String serverId;
		private final String characterId;
		private int pollCount = 0;

		YYBPayTaskRunable(String accessToken, HashMap<String, String> dataMap, boolean isFromSDK,
				String serverId, String characterId) {
			this.accessToken = accessToken;
			this.dataMap = dataMap;
			this.isFromSDK = isFromSDK;
			this.serverId = serverId;
			this.characterId = characterId;
		}

		@Override
		public void run() {
			final String orderid = dataMap.get("orderid");
			if (++pollCount > YYB_MAX_POLLS) {
				closeYYBTask(orderid);
				return;
			}
			HashMap<String, String> postData = new HashMap<String, String>(dataMap);
			postData.put("access_token", accessToken);
			postData.put("server_id", serverId);
			postData.put("character_id", characterId);
			Log.i("PlatformInterface", "yyb poll " + pollCount + " of " + orderid + ", from SDK = " + isFromSDK);
			HttpUtils.getInstance(sContext).post("yyb", m_platformConfig.func_pay_url + "yyb", postData, new HttpUtils.FuncellResponseCallback() {

				@Override
				public void onResponse(String response) {
					try {
						if (new JSONObject(response).getString("error_code").trim().length() == 0) {
							closeYYBTask(orderid);
							getOrderListWithNoCallBack(orderid);
						}
					} catch (JSONException e) {
						Log.e("PlatformInterface", "yyb answer unreadable " + response);
					}
				}

				@Override
				public void onErrorResponse(String errMsg) {
					Log.i("PlatformInterface", "yyb error is " + errMsg);
				}
			});
		}
	}

	private static void closeYYBTask(String orderid) {
		cancel(yybPayResultMap.remove(orderid));
	}
}
