/*
 * Stand-in for the channel's sign-in and billing SDK, which no registry serves. popLoginView signs
 * a guest in at once; logout signs out; paymentDefault answers unpaid unless a test's own call has
 * set paidBy; every call is recorded in calls, with its values, and logged.
 */
package com.vstargame.sdks.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.vstargame.account.po.MobUser;
import com.vstargame.define.GPOrder;
import com.vstargame.define.PaymentParam;
import com.vstargame.payment.VstarGameIABListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VstarGameSDK {
	public static final int UNPAID = 0;
	/** Paid through the store: paymentSuccess. */
	public static final int PAID_IN_STORE = 1;
	/** Paid another way: otherPaymentFinish. */
	public static final int PAID_OTHER_WAY = 2;

	/** How the next payments end; only a test sets it. */
	public static int paidBy = UNPAID;
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static VstarGameSDK sInstance = null;
	private static int sGuestCount = 0;

	private final String mClientId;
	private VstarGameSDKListener mListener;
	private List<String> mItemIds;
	private VstarGameIABListener mPaymentListener;

	private VstarGameSDK(String clientId) {
		mClientId = clientId;
	}

	public static VstarGameSDK initSDK(Activity activity, String clientId, boolean showLog, boolean thServer) {
		record("initSDK", clientId, showLog, thServer);
		sInstance = new VstarGameSDK(clientId);
		return sInstance;
	}

	public static VstarGameSDK getInstance() {
		return sInstance;
	}

	private static void record(String call, Object... values) {
		String line = call + Arrays.toString(values);
		calls.add(line);
		Log.i("VstarGameSDK", line);
	}

	public void setVstarGameSDKListener(VstarGameSDKListener listener) {
		mListener = listener;
	}

	public void initPayment(List<String> itemIds, VstarGameIABListener listener) {
		record("initPayment", itemIds);
		mItemIds = itemIds;
		mPaymentListener = listener;
	}

	public void popLoginView() {
		String userId = mClientId + "-guest-" + (++sGuestCount);
		record("popLoginView", userId);
		mListener.didLoginSuccess(new MobUser(userId, UUID.randomUUID().toString()));
	}

	public void logout() {
		record("logout");
		mListener.didLogout();
	}

	public void paymentDefault(Activity activity, PaymentParam param) {
		record("paymentDefault", param);
		if (!mItemIds.contains(param.productid)) {
			mPaymentListener.paymentFailed("unknown item " + param.productid);
		} else if (paidBy == PAID_IN_STORE) {
			mPaymentListener.paymentSuccess(new GPOrder(String.valueOf(param.amount)));
		} else if (paidBy == PAID_OTHER_WAY) {
			mPaymentListener.otherPaymentFinish();
		} else {
			mPaymentListener.paymentFailed("unpaid");
		}
	}

	public void popCommunityView() {
		record("popCommunityView");
	}

	public void roleReport(String profession, String serverId, String serverName, String roleId,
			String roleName, int roleLevel) {
		record("roleReport", profession, serverId, serverName, roleId, roleName, roleLevel);
	}

	public void gameDataUpload(String profession, String serverId, String serverName, String roleId,
			String roleName, int roleLevel, int rolePower, int roleGold) {
		record("gameDataUpload", profession, serverId, serverName, roleId, roleName, roleLevel, rolePower, roleGold);
	}

	public void onResume() {
		record("onResume");
	}

	public void onPause() {
		record("onPause");
	}

	public void destroy() {
		record("destroy");
	}

	public void handlerResult(int requestCode, int resultCode, Intent data) {
		record("handlerResult", requestCode, resultCode, data);
	}

	public void showFacebook() {
		record("showFacebook");
	}

	public void facebookFriendsInvite() {
		record("facebookFriendsInvite");
	}
}
