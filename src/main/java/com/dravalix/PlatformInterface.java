/*
 * Bridges a Unity game to a channel platform and a pay server. PlatformInit and setEngineName come
 * first, and LoginSuccess then fills m_platformConfig with the token and pay_url that every later
 * request needs. A purchase runs doSdkPay, then PayOrderCallback, then the platform's doPay,
 * refreshing the token and retrying when the server returns an error code. Finished orders are
 * found by polling the "unfinished" endpoint, and YYB results by posting to "yyb", both on one
 * shared scheduler thread. The polls sit in two maps keyed by order id, and every answer reaches
 * the game through sendToGame.
 */
package com.dravalix;

import android.app.Activity;
import android.os.Bundle;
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
import org.json.JSONTokener;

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
	/**
	 * Base URL for login requests. The chosen host also decides whether alerts use built-in text
	 * or localized string resources.
	 */
	static final String MAINLAND_HOST = "http://eve.gamepay.example/config/";
	static final String GLOBAL_HOST = "http://global.gamepay.example/config/";
	/**
	 * Only this exact area value picks GLOBAL_HOST; any other int, such as 0 or 11, keeps the
	 * mainland host.
	 */
	public static final int AREA_GLOBAL = 10;
	/** Seconds between two polls of an order. */
	static final long ORDER_POLL_DELAY = 3;
	/**
	 * Counts runs of one YYBPayTaskRunable: runs 1 to 6 post, and the seventh cancels the task
	 * without posting.
	 */
	static final int YYB_MAX_POLLS = 6;

	/**
	 * Set by PlatformInit and used as the context of every HTTP call, progress dialog and alert.
	 */
	static Activity sContext = null;
	/**
	 * Channel platform that the do* methods forward to; it is null until PlatformInit, so those
	 * methods throw NullPointerException if called earlier.
	 */
	static IThirdPlatform sDoPlatform = null;
	/**
	 * One shared config object: the login answer fills it, refresh_token replaces only the access
	 * token, and logout clears only the token and platform uid.
	 */
	static PlatformConfig m_platformConfig = new PlatformConfig();
	static String DOMAIN_HOST = MAINLAND_HOST;
	/**
	 * Order id of the latest charge made by YYBPayResultTask; it also keys yybPayResultMap, so a
	 * new charge changes which entry the duplicate check sees.
	 */
	static String BillNo = null;
	/**
	 * Millisecond timestamp text, written by PayOrderCallback just before doPay.
	 */
	static String currentTime = null;

	// Set by a YYB channel; null on this one.
	static String credentialType = null;
	static String userKey = null;
	static String payToken = null;
	static String pf = null;
	static String pfKey = null;
	static String appKey = null;

	/**
	 * Synchronized wrappers, because entries are added and removed both on the scheduler thread
	 * and in HTTP answer callbacks.
	 */
	static Map<String, ScheduledFuture> yybPayResultMap = Collections.synchronizedMap(new HashMap<String, ScheduledFuture>());
	/**
	 * Order polls keyed by order id, or by "all" for getOrderList; startOrderPoll keeps at most
	 * one future per key.
	 */
	static Map<String, ScheduledFuture> payTaskMap = Collections.synchronizedMap(new HashMap<String, ScheduledFuture>());
	/**
	 * Created lazily by getSingleExecutorService. One thread runs every order poll and YYB task in
	 * turn, so a slow run delays the others.
	 */
	private static ScheduledExecutorService singleExecutorService = null;
	/**
	 * Name of the game object that UnitySendMessage targets; setEngineName must set it before any
	 * answer reaches the game.
	 */
	private static String engineName = null;
	/**
	 * Role data from SetGameInfo; doSdkPay reads the area id and role id from it, so it must be
	 * filled before a purchase.
	 */
	private static PlatForm_Current_GameInfo gameInfo = new PlatForm_Current_GameInfo();

	/**
	 * Bound to the main looper, so doPayCallback runs on the UI thread. UnfinishedOrdersCallback
	 * posts what=1 with the order list text; any other what is ignored.
	 */
	static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				doPayCallback((String) msg.obj);
			}
		}
	};

	/**
	 * Pay-server session written by the login answer. func_pay_url is the base onto which
	 * "charge", "refresh_token", "unfinished" and "yyb" are appended.
	 */
	static class PlatformConfig {
		String func_pay_url;
		String func_access_token;
		String func_ClientID;
		String func_platform_uid;
		String chan_ext_data;
		String func_pay_callback;
	}

	/**
	 * Result of newrefresh_token_request; onSuccess runs only after the new token has been stored
	 * in m_platformConfig.
	 */
	public interface RefreshTokenCallback {
		void onSuccess();

		void onFail();
	}

	public static void setEngineName(String name) {
		engineName = name;
	}

	public static void setDomainHost(int area) {
		// Affects only requests made afterwards, such as the next login; pay requests use the
		// pay_url from the login answer, not this host.
		DOMAIN_HOST = area == AREA_GLOBAL ? GLOBAL_HOST : MAINLAND_HOST;
	}

	public static void PlatformInit(final Activity activity, IThirdPlatform platform, final FrameLayout layout) {
		sContext = activity;
		sDoPlatform = platform;
		// addContentView must run on the UI thread, so the layout is added there, while the static
		// fields are set at once.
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
		// Every answer to the game goes through here, and the game tells failure by the message,
		// e.g. an empty string after a refused login.
		UnityPlayer.UnitySendMessage(engineName, method, message);
	}

	/**
	 * Returns a new map on each call, so callers can add fields such as orderid without touching
	 * another request's data.
	 */
	private static HashMap<String, String> tokenFields() {
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("access_token", m_platformConfig.func_access_token);
		postData.put("client_id", m_platformConfig.func_ClientID);
		return postData;
	}

	/**
	 * Posts the channel's login result to the host chosen by setDomainHost. Only a readable answer
	 * with a blank error_code fills m_platformConfig and sends the user id; every other outcome
	 * sends an empty LoginCallback.
	 */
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
					// optString gives "" when error_code is absent, so a missing code counts as
					// success, as does one made only of spaces.
					if (answer.optString("error_code").trim().length() == 0) {
						// access_token and pay_url are required: if either is absent getString
						// throws and the catch reports failure, though a token read before that
						// throw remains stored.
						m_platformConfig.func_access_token = answer.getString("access_token");
						m_platformConfig.func_pay_url = answer.getString("pay_url");
						// The remaining fields are optional and become "" when absent.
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
				// Reached only after a refused or unreadable answer; the return in the success
				// path keeps this from running too.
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
		// Only the token and platform uid are cleared; pay_url and client_id stay until the next
		// login overwrites them.
		m_platformConfig.func_access_token = null;
		m_platformConfig.func_platform_uid = null;
		sendToGame("LogoutCallback", "");
	}

	public static void doLogin() {
		// Each do* method here forwards to the channel platform with no checks, so PlatformInit
		// must have run.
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

	/**
	 * Overwrites all role fields at once; the getters below return whatever was stored last.
	 */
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
	 * Asks the pay server for an order; PayOrderCallback hands it to the platform's doPay.
	 */
	public static void doSdkPay(String payType, String itemID, String itemName, int itemCount,
			float moneyAmount, short lsID, String extData, String multPay) {
		// The progress shown here is ended on each handled exit of PayOrderCallback, except the
		// token refresh path, whose retry shows it again.
		Utils.showProgress(sContext);
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("category", payType);
		postData.put("access_token", m_platformConfig.func_access_token);
		postData.put("item", itemID);
		// The float is sent in Java's text form, e.g. 6f becomes "6.0" and 0.99f becomes "0.99".
		postData.put("amount", moneyAmount + "");
		postData.put("server_id", getGsId());
		postData.put("character_id", GetRoleID());
		postData.put("ext_data",
				extData == null || extData.trim().length() == 0 ? "" : Base64.encodeToString(extData.getBytes(), Base64.DEFAULT));
		// func_pay_url is null until a login succeeds. PayOrderCallback keeps every argument so
		// the same order can be requested again after a token refresh.
		HttpUtils.getInstance(sContext).post("charge", m_platformConfig.func_pay_url + "charge", postData,
				new PayOrderCallback(moneyAmount, lsID, itemID, itemName, itemCount, multPay, payType, extData));
	}

	//获取订单号
	static class PayOrderCallback implements HttpUtils.FuncellResponseCallback {
		/**
		 * Copies of the doSdkPay arguments, kept so a successful refresh can replay doSdkPay
		 * unchanged.
		 */
		private final float moneyAmount;
		private final short lsID;
		private final String itemID;
		private final String itemName;
		private final int itemCount;
		private final String multPay;
		private final String payType;
		private final String extData;

		PayOrderCallback(float moneyAmount, short lsID, String itemID,
				String itemName, int itemCount, String multPay, String payType,
				String extData) {
			this.moneyAmount = moneyAmount;
			this.lsID = lsID;
			this.itemID = itemID;
			this.itemName = itemName;
			this.itemCount = itemCount;
			this.multPay = multPay;
			this.payType = payType;
			this.extData = extData;
		}



		@Override
		public void onResponse(String response) {
			// A null answer means no order was made; the user is alerted with built-in text on the
			// mainland host, and otherwise with the funcell_submitfail resource.
			if (response == null) {
				Utils.dimssProgress(PlatformInterface.sContext);
				if (PlatformInterface.DOMAIN_HOST.equals(PlatformInterface.MAINLAND_HOST)) {
					Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
				} else {
					Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
				}
			} else {
				String billNo;

				JSONTokener jsonParser = new JSONTokener(response);
				JSONObject person = null;
				try {
					// person stays null if parsing throws, which is how the catch below tells an
					// unreadable answer from a missing field.
					person = (JSONObject) jsonParser.nextValue();
					Log.i("PlatformInterface", "person = " + person);
					// A missing error_code makes getString throw, but person is already set, so
					// the catch lets the flow go on as a success.
					String err_code = person.getString("error_code");
					if (err_code != null && err_code.trim().length() > 0) {

						Log.e("platform", "需要重新刷新ＴＯＫＥＮ来处理支付开始");
						// Any non-blank error_code is taken as an expired token. The token is
						// refreshed and, on success, doSdkPay runs again with the stored
						// arguments, so each error answer repeats this cycle while the progress
						// stays up.
						PlatformInterface.newrefresh_token_request(new PlatformInterface.RefreshTokenCallback() {
							@Override
							public void onSuccess() {
								PlatformInterface.doSdkPay(payType, itemID, itemName, itemCount, moneyAmount, lsID, extData, multPay);
							}

							@Override
							public void onFail() {
								Utils.dimssProgress(PlatformInterface.sContext);
								if (PlatformInterface.DOMAIN_HOST.equals(PlatformInterface.MAINLAND_HOST)) {
									Utils.alert("获取订单号失败，请联系客服！", PlatformInterface.sContext);
								} else {
									Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_getorderfail")), PlatformInterface.sContext);
								}
							}
						});

						Log.e("PlatformInterface", "获取订单号失败" + err_code);
						// Returns now; the purchase continues in the retry or ends in onFail.
						return;
					}
				} catch (JSONException e) {
					if (person == null) {
						e.printStackTrace();
						Log.e("PlatformInterface", "读取订单号信息出错了＝＝＝＝＝＝");
						Utils.dimssProgress(PlatformInterface.sContext);
						if (PlatformInterface.DOMAIN_HOST.equals(PlatformInterface.MAINLAND_HOST)) {
							Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
						} else {
							Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
						}

						return;
					}
				}

				try {
					// f_orderid is required; without it the user gets the submit-fail alert and
					// doPay is never called.
					billNo = person.getString("f_orderid");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("PlatformInterface", "读取订单号信息出错了＝＝orderid error＝＝＝＝");
					Utils.dimssProgress(PlatformInterface.sContext);
					if (PlatformInterface.DOMAIN_HOST.equals(PlatformInterface.MAINLAND_HOST)) {
						Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
					} else {
						Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
					}

					return;
				}

				String pOrder = null;
				String pSign = null;
				// Both fields are read in one try, so a missing platform_order also leaves pSign
				// null, while a missing platform_sign leaves only pSign null.
				try {
					pOrder = person.getString("platform_order");
					pSign = person.getString("platform_sign");
				} catch (Exception e1) {
				}

				String transNo = null;
				String accesskey = null;
				// Same pairing: a missing platform_orderNumber also leaves accesskey null.
				try {
					transNo = person.getString("platform_orderNumber");
					accesskey = person.getString("platform_accessKey");
				} catch (Exception e1) {
				}

				String pSubmitTime = null;
				try {
					pSubmitTime = person.getString("platform_submit_time");
				} catch (Exception e1) {
				}

				PlatformInterface.currentTime = PlatformInterface.getCurrentTime();
				Log.i("PlatformInterface", "moneyAmount = " + moneyAmount + " , pOrder = " + pOrder + " , pSign = " + pSign + " , userName = " + PlatformInterface.GetRoleName() + " , roleId = " + PlatformInterface.GetRoleID());
				String roleId = PlatformInterface.GetRoleID();
				// The channel platform's doPay reads this bundle, so its keys must match what that
				// platform expects.
				Bundle bundle = new Bundle();
				String userName = PlatformInterface.GetRoleName();
				bundle.putString("USER_NAME",userName);
				bundle.putFloat("MONEY", moneyAmount);
				bundle.putShort("LS_ID", lsID);
				bundle.putString("GS_ID", PlatformInterface.getGsId());
				bundle.putString("ROLE_ID", roleId);
				bundle.putString("ORDER_STRING", billNo);
				bundle.putString("PAY_ITEM_STRING", itemID);
				bundle.putString("PAY_ITEM_NAME", itemName);
				bundle.putInt("PAY_ITEM_NUM", itemCount);

				bundle.putString("PAY_PLATFORM_ORDER", pOrder);
				bundle.putString("PAY_PLATFORM_SIGN", pSign);
				bundle.putString("PAY_PLATFORM_SUBMIT_TIME", pSubmitTime);

				// Session values from the login answer; each is null if no login has succeeded.
				bundle.putString("STRING_EXT_DATA", PlatformInterface.m_platformConfig.chan_ext_data);
				bundle.putString("PAY_CALLBACK_URL", PlatformInterface.m_platformConfig.func_pay_callback);
				bundle.putString("PAY_PLATFORM_UID",
						PlatformInterface.m_platformConfig.func_platform_uid);
				bundle.putString("ACCESS_TOKEN", PlatformInterface.m_platformConfig.func_access_token);
				bundle.putString("PAY_PLATFORM_MULT_PAY_KEY", multPay);
				bundle.putString("platform_orderNumber", transNo);
				bundle.putString("platform_accessKey", accesskey);
				// The progress ends here, so it is no longer shown while doPay runs.
				Utils.dimssProgress(PlatformInterface.sContext);
				PlatformInterface.sDoPlatform.doPay(bundle);
			}
		}


		@Override
		public void onErrorResponse(String volleyError) {
			// A failed request only logs and ends the progress; the game receives no PayCallback.
			Log.e("PlatformInterface", "pay get order error is " + volleyError);
			Utils.dimssProgress(PlatformInterface.sContext);
		}

	}

	/**
	 * Swaps the stored access token for a new one; the request carries the current token and
	 * client id from tokenFields.
	 */
	public static void newrefresh_token_request(final RefreshTokenCallback callback) {
		HttpUtils.getInstance(sContext).post("refresh_token", m_platformConfig.func_pay_url + "refresh_token", tokenFields(), new HttpUtils.FuncellResponseCallback() {

			@Override
			public void onResponse(String response) {
				String token = null;
				try {
					// optString gives "" when access_token is absent, so such an answer fails just
					// like an unreadable one.
					token = new JSONObject(response).optString("access_token");
				} catch (JSONException e) {
					Log.e("PlatformInterface", "refresh_token answer unreadable " + response);
				}
				if (token != null && token.length() > 0) {
					// Stored before onSuccess, so the retried doSdkPay sends the new token.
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

	/**
	 * Synchronized so that concurrent first calls cannot create two executors; every task in this
	 * class then shares one thread.
	 */
	public static synchronized ScheduledExecutorService getSingleExecutorService() {
		if(singleExecutorService==null){
			singleExecutorService = Executors.newSingleThreadScheduledExecutor();
		}
		return singleExecutorService;
	}

	/** Polls every unfinished order; the answer goes to the game. */
	public static void getOrderList() {
		// "all" is both the key in payTaskMap and the orderid sent to the server; this poll stops
		// after the first empty answer.
		startOrderPoll("all", false);
	}

	/** Polls the unfinished order of an SDK payment. */
	public static void getOrderListWithNoCallBack(String billNo) {
		// Polls with isFromSDK true, so the fifth empty answer tells the game "" and alerts the
		// user.
		startOrderPoll(billNo, true);
	}

	private static void startOrderPoll(String billNo, boolean isFromSDK) {
		// Runs at once, then ORDER_POLL_DELAY seconds after each run ends, until closeTask cancels
		// it.
		ScheduledFuture future = getSingleExecutorService().scheduleWithFixedDelay(
				new PayTaskRunable(billNo, isFromSDK), 0, ORDER_POLL_DELAY, TimeUnit.SECONDS);
		// put returns the future already held for this key, which is cancelled, so a second call
		// for the same order restarts its count at zero.
		cancel(payTaskMap.put(billNo, future));
	}

	public static void closeTask(String billNo) {
		cancel(payTaskMap.remove(billNo));
	}

	/**
	 * cancel(false) lets a run in progress finish but stops later runs; a null future, from an
	 * unknown key, is ignored.
	 */
	private static void cancel(ScheduledFuture future) {
		if(future!=null){
			future.cancel(false);
		}
	}

	/**
	 * Sends the raw order list text, or "" when an SDK payment was not found in time.
	 */
	public static void doPayCallback(String orders) {
		sendToGame("PayCallback", orders);
	}

	public static void doYYBPayResult(String roleId, String serverId, HashMap dataMap, boolean isFromSDK) {
		// Runs on the shared scheduler thread, so it waits behind any poll that is already
		// running.
		getSingleExecutorService().execute(new YYBPayResultTask(roleId, serverId, dataMap, isFromSDK));
	}

	/**
	 *   获取订单号
	 *   YYB 支付结果轮询
	 */
	static class YYBPayResultTask implements Runnable{

		private final String roleId;
		private final String serverId;
		private final HashMap dataMap;
		private final boolean isFromSDK;

		YYBPayResultTask(String roleId, String serverId, HashMap dataMap, boolean isFromSDK) {
			this.roleId = roleId;
			this.serverId = serverId;
			this.dataMap = dataMap;
			this.isFromSDK = isFromSDK;
		}

		@Override
		public void run() {

			// Defaults for an order made here: category "cash", amount "1" and an empty ext_data.
			String category = "cash";
			String item = "default";
			String amount = "1";
			String server_id = "";
			String character_id = roleId == null ? "" : roleId;
			String ext_data = "";

			if (serverId != null) {
				// serverId reads as server_item: "101_gem60" gives server_id "101" and item
				// "gem60", "101" alone keeps item "default", and parts after a second underscore
				// are dropped.
				String[] serverInfos = serverId.split("_");
				server_id = serverInfos[0];
				if (serverInfos.length > 1) {
					item = serverInfos[1];
				}

			}

			// With no orderid, an order is made first through charge; its answer calls
			// doYYBPayResult again with the new id, and only that second run polls.
			String billNo = dataMap == null ? null : (String)dataMap.get("orderid");
			if (billNo == null || billNo.trim().length() == 0) {
				String url = PlatformInterface.m_platformConfig.func_pay_url + "charge";
				HashMap<String, String> postData = new HashMap<String, String>();
				postData.put("category", category);
				// Adding "" turns a null token into the text "null".
				postData.put("access_token", PlatformInterface.m_platformConfig.func_access_token + "");
				postData.put("item", item + "");
				postData.put("amount", amount + "");
				postData.put("server_id", server_id + "");
				postData.put("character_id", character_id + "");

				postData.put("ext_data",
						ext_data == null || ext_data.trim().length() == 0 ? "" : Base64.encodeToString(ext_data.getBytes(), Base64.DEFAULT));

				Log.e("PlatformInterface", "url = " + url);

				HttpUtils.getInstance(PlatformInterface.sContext).post("unfinished", url, postData, new HttpUtils.FuncellResponseCallback() {

					@Override
					public void onResponse(String response) {
						if (response == null) {
							Log.i("PlatformInterface", "获取订单失败");
						} else {
							JSONTokener jsonParser = new JSONTokener(response);
							JSONObject person = null;
							try {
								person = (JSONObject) jsonParser.nextValue();
								Log.i("PlatformInterface", "person = " + person);
								String err_code = person.getString("error_code");
								if (err_code != null && err_code.trim().length() > 0) {
									Log.e("PlatformInterface", "获取订单号失败" + err_code);
									return;
								}
							} catch (JSONException e) {
								if (person == null) {
									e.printStackTrace();
									Log.e("PlatformInterface", "读取订单号地址信息出错了＝＝＝＝＝＝");
									return;
								}
							}

							try {
								String orderID = person.getString("f_orderid");
								// BillNo is shared state and is set only when f_orderid is present;
								// the poll then starts for this order.
								PlatformInterface.BillNo = orderID;
								// The caller's map is copied, not changed; a null one starts empty
								// and then holds only the new orderid.
								HashMap orderMap = dataMap == null ? new HashMap() : new HashMap(dataMap);
								orderMap.put("orderid", orderID);
								// Queues a new run on the executor instead of recursing, so this
								// callback returns at once.
								PlatformInterface.doYYBPayResult(roleId, serverId, orderMap, isFromSDK);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("PlatformInterface", "读取订单号地址信息出错了＝＝");
							}

						}
					}

					@Override
					public void onErrorResponse(String errMsg) {
						Log.i("PlatformInterface", "unfinished error is " + errMsg);
					}
				});
				return;
			}


			ScheduledExecutorService singleExecutorService = PlatformInterface.getSingleExecutorService();
			ScheduledFuture scheduledFuture = null;
			// Polling is reached only with an order id: a new order's charge answer runs this again
			// with it. A new poll is skipped only for an SDK call whose BillNo already has a future.
			if (!PlatformInterface.yybPayResultMap.isEmpty() && isFromSDK && PlatformInterface.yybPayResultMap.containsKey(PlatformInterface.BillNo)) {
				Log.i("PlatformInterface", "yyb future is exist...");
			}else{

				// SDK results are polled after 3 seconds, then every second; other calls poll at
				// once, then every 30 seconds. With YYB_MAX_POLLS at 6, the seventh run ends an
				// SDK poll about 9 seconds after it starts, and other polls after about 180
				// seconds.
				long initialDelay = 0L;
				long delay = 30;
				if (isFromSDK) {
					initialDelay = 3L;
					delay = 1;
				}

				HashMap<String, String> mDataMap = new HashMap<String, String>();
				// access_token and client_id go in before signing, so they are part of the sign.
				mDataMap.put("access_token", PlatformInterface.m_platformConfig.func_access_token);
				mDataMap.put("client_id", PlatformInterface.m_platformConfig.func_ClientID);
				if (isFromSDK) {
					// The payment result fields are copied from dataMap. Null values stay null and
					// drop out of the sign, except result_code, where adding "" makes the text
					// "null".
					mDataMap.put("orderid", (String)dataMap.get("orderid"));
					mDataMap.put("credential_type", (String)dataMap.get("credential_type"));
					mDataMap.put("result_code", (String)dataMap.get("result_code") + "");
					mDataMap.put("result_msg", (String)dataMap.get("result_msg"));
					mDataMap.put("pay_channel", (String)dataMap.get("pay_channel"));
					mDataMap.put("pay_state", (String)dataMap.get("pay_state"));
					mDataMap.put("provide_state", (String)dataMap.get("provide_state"));
					mDataMap.put("save_num", (String)dataMap.get("save_num"));
					mDataMap.put("extend_info", (String)dataMap.get("extend_info"));

					mDataMap.put("openid", (String)dataMap.get("openid"));
					mDataMap.put("openkey", (String)dataMap.get("openkey"));
					mDataMap.put("pay_token", (String)dataMap.get("pay_token"));
					mDataMap.put("pf", (String)dataMap.get("pf"));
					mDataMap.put("pfkey", (String)dataMap.get("pfkey"));
					mDataMap.put("zoneid", (String)dataMap.get("zoneid"));
					// The key is the sign value supplied in dataMap, and the newly computed sign
					// replaces it.
					String yybPaySin = PlatformInterface.getYYBPaySin(mDataMap, (String) dataMap.get("sign"));
					mDataMap.put("sign", yybPaySin);
				}else{
					// Without SDK data the fields come from the static YYB fields, the result
					// fields are blank and zoneid is "1". Null values drop out of the sign, and a
					// null appKey is appended as the text null.
					mDataMap.put("orderid", PlatformInterface.BillNo);
					mDataMap.put("credential_type", PlatformInterface.credentialType);
					mDataMap.put("result_code", "");
					mDataMap.put("result_msg", "");
					mDataMap.put("pay_channel", "");
					mDataMap.put("pay_state", "");
					mDataMap.put("provide_state", "");
					mDataMap.put("save_num", "");
					mDataMap.put("extend_info", "");

					mDataMap.put("openid", PlatformInterface.m_platformConfig.func_platform_uid);
					mDataMap.put("openkey", PlatformInterface.userKey);
					mDataMap.put("pay_token", PlatformInterface.payToken);
					mDataMap.put("pf", PlatformInterface.pf);
					mDataMap.put("pfkey", PlatformInterface.pfKey);
					mDataMap.put("zoneid", "1");
					String yybPaySin = PlatformInterface.getYYBPaySin(mDataMap, PlatformInterface.appKey);
					mDataMap.put("sign", yybPaySin);
				}

				Log.i("PlatformInterface", "m_platformConfig.func_access_token is set = " + (PlatformInterface.m_platformConfig.func_access_token != null));
				// YYBPayTaskRunable adds server_id and character_id after signing, so they are not
				// covered by the sign.
				scheduledFuture = singleExecutorService.scheduleWithFixedDelay(new PlatformInterface.YYBPayTaskRunable(PlatformInterface.m_platformConfig.func_access_token, mDataMap, isFromSDK, server_id, character_id), initialDelay, delay, TimeUnit.SECONDS);
				// The future is stored under BillNo, while YYBPayTaskRunable removes it by the
				// orderid in mDataMap; the two match when BillNo holds that id, as after the
				// charge answer above.
				PlatformInterface.yybPayResultMap.put(PlatformInterface.BillNo, scheduledFuture);
				Log.i("PlatformInterface", "yyb future is add successed...");
			}
		}

	}

	/**
	 * MD5, in lower-case hex, of the non-null params sorted by name as k=v joined with "&", then
	 * "&key=" and the key.
	 */
	public static String getYYBPaySin(Map<String, String> params, String key) {
		StringBuilder text = new StringBuilder();
		// TreeMap orders keys by String.compareTo, so upper-case letters sort before lower-case
		// ones; a null key would throw here.
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			if(param.getValue()!=null){
				// Example: {b=2, a=1, c=null} with key k gives the text "a=1&b=2&key=k".
				text.append(param.getKey()).append('=').append(param.getValue()).append('&');
			}
		}
		text.append("key=").append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as positive, and %032x pads with leading zeros, so the hex
			// is always 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 is an algorithm every Java platform must provide, so this is not expected; it is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each run is one poll of mBillNo; the count lives here so UnfinishedOrdersCallback can read
	 * it.
	 */
	static class PayTaskRunable implements Runnable {
		final String mBillNo;
		final boolean isFromSDK;
		/**
		 * Volatile because the scheduler thread writes it while answer callbacks read it.
		 */
		volatile int currentPollCount = 0;

		PayTaskRunable(String billNo, boolean isFromSDK) {
			this.mBillNo = billNo;
			this.isFromSDK = isFromSDK;
		}

		@Override
		public void run() {
			// Counted before posting, so the answer to the first run sees 1 unless a later run has
			// already started.
			currentPollCount++;
			HashMap<String, String> postData = tokenFields();
			postData.put("orderid", mBillNo);
			HttpUtils.getInstance(sContext).post("unfinished", m_platformConfig.func_pay_url + "unfinished", postData,
					new UnfinishedOrdersCallback(this));
		}
	}

	static class UnfinishedOrdersCallback implements HttpUtils.FuncellResponseCallback{
		final PlatformInterface.PayTaskRunable payTaskRunable;

		UnfinishedOrdersCallback(PlatformInterface.PayTaskRunable payTaskRunable) {
			this.payTaskRunable = payTaskRunable;

		}

		@Override
		public void onResponse(String orderListJsonData) {
			Log.i("PlatformInterface", "unfinished orderListJsonData = " + orderListJsonData);
			// Only a non-empty JSON array text counts as found orders; null, "[]", an error object
			// or any other text falls to the else branch.
			if (orderListJsonData != null && !"[]".equals(orderListJsonData) && orderListJsonData.startsWith("[") && orderListJsonData.endsWith("]")) {
				Log.i("PlatformInterface", "unfinished orderListJsonData is not null");
				Message msg = new Message();
				msg.obj = orderListJsonData;
				msg.what = 1;
				// The list reaches the game 2 seconds later through the main-thread handler, and
				// the poll closes now so no later run reports the same orders.
				PlatformInterface.handler.sendMessageDelayed(msg, 2 * 1000);
				PlatformInterface.closeTask(payTaskRunable.mBillNo);
			}else{

				// A specific order keeps polling after empty answers; "all" or a null id stops
				// after the first one.
				if (payTaskRunable.mBillNo != null && !"all".equals(payTaskRunable.mBillNo)) {
					// Trace: answers with counts 1 to 4 do nothing, count 5 tells an SDK caller ""
					// and alerts, count 6 does nothing, and count 7 closes the poll about 18
					// seconds after it began.
					if (6 < payTaskRunable.currentPollCount) {
						PlatformInterface.closeTask(payTaskRunable.mBillNo);
					}else if(5 == payTaskRunable.currentPollCount) {

						if (payTaskRunable.isFromSDK) {
							//未拿到订单，回调游戏，
							PlatformInterface.doPayCallback("");
							if (PlatformInterface.DOMAIN_HOST.equals(PlatformInterface.MAINLAND_HOST)) {
								Utils.alert("亲，网络延迟可能造成到账时间延迟，请先试玩游戏，感谢支持!", PlatformInterface.sContext);
							} else {
								Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_delaypay")), PlatformInterface.sContext);
							}
							Log.i("PlatformInterface", "unfinished pay task handing....");
						}
					}
				}else{
					PlatformInterface.closeTask(payTaskRunable.mBillNo);
				}
			}

		}

		@Override
		public void onErrorResponse(String volleyError) {
			// An error answer only logs. The poll stays scheduled and keeps counting, and only an
			// empty answer can close it.
			Log.i("PlatformInterface", "unfinished error is " + volleyError);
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
		/**
		 * A plain int suffices, since every run of this task is on the single scheduler thread.
		 */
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
			// Pre-increment: runs 1 to 6 post and run 7 cancels; the answer callback never reads
			// the count.
			if (++pollCount > YYB_MAX_POLLS) {
				closeYYBTask(orderid);
				return;
			}
			// Posts a copy of the signed map, adding access_token again with the same value, plus
			// server_id and character_id.
			HashMap<String, String> postData = new HashMap<String, String>(dataMap);
			postData.put("access_token", accessToken);
			postData.put("server_id", serverId);
			postData.put("character_id", characterId);
			Log.i("PlatformInterface", "yyb poll " + pollCount + " of " + orderid + ", from SDK = " + isFromSDK);
			HttpUtils.getInstance(sContext).post("yyb", m_platformConfig.func_pay_url + "yyb", postData, new HttpUtils.FuncellResponseCallback() {

				@Override
				public void onResponse(String response) {
					try {
						// A blank error_code means the order was provided: the YYB poll stops and
						// an unfinished-order poll with isFromSDK true takes over. A non-blank
						// code or an unreadable answer leaves the poll to run again.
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
					// Errors only log; the next scheduled run retries until the poll limit.
					Log.i("PlatformInterface", "yyb error is " + errMsg);
				}
			});
		}
	}

	private static void closeYYBTask(String orderid) {
		// Removes by order id; cancel ignores a missing entry, so a second call has no further
		// effect.
		cancel(yybPayResultMap.remove(orderid));
	}
}
