/* Stand-in for the channel SDK's billing listener (see VstarGameSDK). */
package com.vstargame.payment;

import com.vstargame.define.GPOrder;

public interface VstarGameIABListener {
	void paymentSuccess(GPOrder payment);

	void paymentStart(String message);

	void paymentFailed(String message);

	void otherPaymentFinish();

	void setupHelperFailed();

	void onPayType(int payType);
}
