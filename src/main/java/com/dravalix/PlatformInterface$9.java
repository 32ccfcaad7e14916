package com.dravalix;

import android.os.Bundle;
import android.util.Log;

import com.lanberix.funcell.common.sdk.api.HttpUtils;
import com.lanberix.funcell.common.sdk.api.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//获取订单号
class PlatformInterface$9 implements HttpUtils.FuncellResponseCallback {
	/**
	 * These are the original payment parameters, kept so the payment can be restarted unchanged
	 * after a token refresh.
	 */
	private final float moneyAmount;
	private final short lsID;
	private final String itemID;
	private final String itemName;
	private final int itemCount;
	private final String multPay;
	private final String payType;
	private final String extData;

	PlatformInterface$9(float moneyAmount, short lsID, String itemID,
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
		if (response == null) {
			Utils.dimssProgress(PlatformInterface.sContext);
			// The domain check chooses between an inline message and a localized string resource.
			if (PlatformInterface.DOMAIN_HOST.equals("http://eve.gamepay.example/config/")) {
				Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
			} else {
				Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
			}
		} else {
			String BillNo;

			JSONTokener jsonParser = new JSONTokener(response);
			JSONObject person = null;
			try {
				person = (JSONObject) jsonParser.nextValue();
				Log.i("PlatformInterface", "person = " + person);
				// A missing "error_code" throws with person already set, so parsing goes on to
				// f_orderid.
				String err_code = person.getString("error_code");
				if (err_code != null && err_code.trim().length() > 0) {

					Log.e("platform", "需要重新刷新ＴＯＫＥＮ来处理支付开始");
					// A non-empty error_code starts a token refresh. On success the whole payment
					// runs again through doSdkPay with the same parameters. On failure the
					// progress dialog is closed and an alert is shown.
					PlatformInterface.newrefresh_token_request(new PlatformInterface.RefreshTokenCallback() {
						@Override
						public void onSuccess() {
							PlatformInterface.doSdkPay(payType, itemID, itemName, itemCount, moneyAmount, lsID, extData, multPay);
						}

						@Override
						public void onFail() {
							Utils.dimssProgress(PlatformInterface.sContext);
							if (PlatformInterface.DOMAIN_HOST.equals("http://eve.gamepay.example/config/")) {
								Utils.alert("获取订单号失败，请联系客服！", PlatformInterface.sContext);
							} else {
								Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_getorderfail")), PlatformInterface.sContext);
							}
						}
					});

					Log.e("PlatformInterface", "获取订单号失败" + err_code);
					// Nothing else on this path closes the progress dialog; either the retry or
					// onFail handles it.
					return;
				}
			} catch (JSONException e) {
				if (person == null) {
					e.printStackTrace();
					Log.e("PlatformInterface", "读取订单号信息出错了＝＝＝＝＝＝");
					Utils.dimssProgress(PlatformInterface.sContext);
					if (PlatformInterface.DOMAIN_HOST.equals("http://eve.gamepay.example/config/")) {
						Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
					} else {
						Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
					}

					return;
				}
			}

			try {
				String orderID = person.getString("f_orderid");
				BillNo = orderID;
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("PlatformInterface", "读取订单号信息出错了＝＝orderid error＝＝＝＝");
				Utils.dimssProgress(PlatformInterface.sContext);
				if (PlatformInterface.DOMAIN_HOST.equals("http://eve.gamepay.example/config/")) {
					Utils.alert("提交参数失败了， 请重新提交处理哦！", PlatformInterface.sContext);
				} else {
					Utils.alert(PlatformInterface.sContext.getResources().getString(RUtils.string(PlatformInterface.sContext, "funcell_submitfail")), PlatformInterface.sContext);
				}

				return;
			}

			// These platform fields are optional, and any that are missing stay null in the
			// bundle. Each pair is read in order, so if the first key is missing the second is
			// never read.
			String pOrder = null;
			String pSign = null;
			try {
				pOrder = person.getString("platform_order");
				pSign = person.getString("platform_sign");
			} catch (Exception e1) {
			}

			String transNo = null;
			String accesskey = null;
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
			String roldId = PlatformInterface.GetRoleID();
			Bundle bundle = new Bundle();
			String userName = PlatformInterface.GetRoleName();
			bundle.putString("USER_NAME",userName);
			bundle.putFloat("MONEY", moneyAmount);
			bundle.putShort("LS_ID", lsID);
			bundle.putString("GS_ID", PlatformInterface.getGsId());
			bundle.putString("ROLE_ID", roldId);
			bundle.putString("ORDER_STRING", BillNo);
			bundle.putString("PAY_ITEM_STRING", itemID);
			bundle.putString("PAY_ITEM_NAME", itemName);
			bundle.putInt("PAY_ITEM_NUM", itemCount);

			bundle.putString("PAY_PLATFORM_ORDER", pOrder);
			bundle.putString("PAY_PLATFORM_SIGN", pSign);
			bundle.putString("PAY_PLATFORM_SUBMIT_TIME", pSubmitTime);

			bundle.putString("STRING_EXT_DATA", PlatformInterface.m_platformConfig.chan_ext_data);
			bundle.putString("PAY_CALLBACK_URL", PlatformInterface.m_platformConfig.func_pay_callback);
			bundle.putString("PAY_PLATFORM_UID",
					PlatformInterface.m_platformConfig.func_platform_uid);
			bundle.putString("ACCESS_TOKEN", PlatformInterface.m_platformConfig.func_access_token);
			bundle.putString("PAY_PLATFORM_MULT_PAY_KEY", multPay);
			bundle.putString("platform_orderNumber", transNo);
			bundle.putString("platform_accessKey", accesskey);
			// The progress dialog is closed just before control passes to the platform's doPay.
			Utils.dimssProgress(PlatformInterface.sContext);
			PlatformInterface.sDoPlatform.doPay(bundle);
		}
	}


	@Override
	public void onErrorResponse(String volleyError) {
		// A network error only closes the progress dialog; no alert is shown.
		Log.e("PlatformInterface", "pay get order error is " + volleyError);
		Utils.dimssProgress(PlatformInterface.sContext);
	}

}
