/* Stand-in for the channel SDK's store order (see VstarGameSDK). */
package com.vstargame.define;

public class GPOrder {
	private final String amount;

	public GPOrder(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}
}
