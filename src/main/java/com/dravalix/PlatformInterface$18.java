package com.dravalix;

import android.util.Base64;
import android.util.Log;

import com.lanberix.funcell.common.sdk.api.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 *   获取订单号
 *   YYB 支付结果轮询
 */
class PlatformInterface$18 implements Runnable{

	/**
	 * roleId, serverId, dataMap and isFromSDK are captured once so the run below works on fixed
	 * inputs. When isFromSDK is true, dataMap carries the payment result fields and the caller's
	 * sign key.
	 */
	private final String roleId;
	private final String serverId;
	private final HashMap dataMap;
	private final boolean isFromSDK;

	PlatformInterface$18(String roleId, String serverId, HashMap dataMap, boolean isFromSDK) {
		this.roleId = roleId;
		this.serverId = serverId;
		this.dataMap = dataMap;
		this.isFromSDK = isFromSDK;
	}

	@Override
	public void run() {

		String category = "cash";
		String item = "default";
		String amount = "1";
		String server_id = "";
		// A null roleId is sent as an empty character_id rather than the text "null".
		String character_id = roleId == null ? "" : roleId;
		String ext_data = "";

		if (serverId != null) {
			// serverId is split on "_": "12_gold" gives server_id "12" and item "gold". With no
			// "_", item stays "default". An empty serverId gives server_id "".
			String[] serverInfos = serverId.split("_");
			server_id = serverInfos[0];
			if (serverInfos.length > 1) {
				item = serverInfos[1];
			}

		}

		// A new order is requested only when dataMap is null or its "orderid" is null or blank.
		String billNo = dataMap == null ? null : (String)dataMap.get("orderid");
		if (billNo == null || billNo.trim().length() == 0) {
			String url = PlatformInterface.m_platformConfig.func_pay_url + "charge";
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("category", category);
			// Appending "" turns a null token into the text "null" instead of leaving the field
			// out.
			postData.put("access_token", PlatformInterface.m_platformConfig.func_access_token + "");
			postData.put("item", item + "");
			postData.put("amount", amount + "");
			postData.put("server_id", server_id + "");
			postData.put("character_id", character_id + "");

			// A blank ext_data is sent as ""; otherwise it is Base64 of the string's
			// default-charset bytes.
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
							// getString throws if "error_code" is absent. The catch below aborts
							// only when person is null, so a reply without error_code still goes
							// on to read f_orderid.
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
							HashMap orderMap = dataMap == null ? new HashMap() : new HashMap(dataMap);
							orderMap.put("orderid", orderID);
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

			// With an SDK result, the first poll comes after 3 s and later polls 1 s after each
			// run ends. Otherwise polling starts at once and repeats 30 s after each run.
			long initialDelay = 0L;
			long delay = 30;
			if (isFromSDK) {
				initialDelay = 3L;
				delay = 1;
			}

			HashMap<String, String> mDataMap = new HashMap<String, String>();
			mDataMap.put("access_token", PlatformInterface.m_platformConfig.func_access_token);
			mDataMap.put("client_id", PlatformInterface.m_platformConfig.func_ClientID);
			if (isFromSDK) {
				mDataMap.put("orderid", (String)dataMap.get("orderid"));
				mDataMap.put("credential_type", (String)dataMap.get("credential_type"));
				// A missing result_code becomes the text "null" because of the + "".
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
				// The sign is computed after every other field is set and is put last. The SDK
				// path uses dataMap's "sign" as the key argument; the other path uses appKey.
				String yybPaySin = PlatformInterface.getYYBPaySin(mDataMap, (String) dataMap.get("sign"));
				mDataMap.put("sign", yybPaySin);
			}else{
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
			scheduledFuture = singleExecutorService.scheduleWithFixedDelay(new PlatformInterface.YYBPayTaskRunable(PlatformInterface.m_platformConfig.func_access_token, mDataMap, isFromSDK, server_id, character_id), initialDelay, delay, TimeUnit.SECONDS);
			// put replaces any earlier future stored under the same BillNo.
			PlatformInterface.yybPayResultMap.put(PlatformInterface.BillNo, scheduledFuture);
			Log.i("PlatformInterface", "yyb future is add successed...");
		}
	}

}
