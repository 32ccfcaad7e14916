package com.dravalix;

import android.os.Message;
import android.util.Log;

import com.lanberix.funcell.common.sdk.api.HttpUtils;
import com.lanberix.funcell.common.sdk.api.Utils;

class PlatformInterface$PayTaskRunable$1 implements HttpUtils.FuncellResponseCallback{
	final PlatformInterface.PayTaskRunable payTaskRunable;

	PlatformInterface$PayTaskRunable$1(PlatformInterface.PayTaskRunable payTaskRunable) {
		this.payTaskRunable = payTaskRunable;

	}

	@Override
	public void onResponse(String orderListJsonData) {
		Log.i("PlatformInterface", "unfinished orderListJsonData = " + orderListJsonData);
		// Only a non-empty string shaped like a JSON array counts as unfinished orders. It goes to
		// the handler as what = 1 after 2 s, and then this task is closed.
		if (orderListJsonData != null && !"[]".equals(orderListJsonData) && orderListJsonData.startsWith("[") && orderListJsonData.endsWith("]")) {
			Log.i("PlatformInterface", "unfinished orderListJsonData is not null");
			Message msg = new Message();
			msg.obj = orderListJsonData;
			msg.what = 1;
			PlatformInterface.handler.sendMessageDelayed(msg, 2 * 1000);
			PlatformInterface.closeTask(payTaskRunable.mBillNo);
		}else{

			// For a specific bill, an empty reply closes the task only once currentPollCount
			// exceeds 6. At exactly 5, an SDK payment gets one empty-order callback and a delay
			// notice. A null or "all" bill closes on the first empty reply.
			if (payTaskRunable.mBillNo != null && !"all".equals(payTaskRunable.mBillNo)) {
				if (6 < payTaskRunable.currentPollCount) {
					PlatformInterface.closeTask(payTaskRunable.mBillNo);
				}else if(5 == payTaskRunable.currentPollCount) {

					if (payTaskRunable.isFromSDK) {
						//未拿到订单，回调游戏，
						PlatformInterface.doPayCallback("");
						if (PlatformInterface.DOMAIN_HOST.equals("http://eve.gamepay.example/config/")) {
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
		// Errors are only logged; this callback does not close the task.
		Log.i("PlatformInterface", "unfinished error is " + volleyError);
	}
}
