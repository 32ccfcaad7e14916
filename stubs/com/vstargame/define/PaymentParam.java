/* Stand-in for the channel SDK's payment request (see VstarGameSDK). */
package com.vstargame.define;

import java.util.Arrays;

public class PaymentParam {
	public final String areaid, areaname, loginName, roleid, rolename, productid, productname, currency, param;
	public final float amount;

	public PaymentParam(String areaid, String areaname, String loginName, String roleid, String rolename,
			String productid, String productname, float amount, String currency, String param) {
		this.areaid = areaid;
		this.areaname = areaname;
		this.loginName = loginName;
		this.roleid = roleid;
		this.rolename = rolename;
		this.productid = productid;
		this.productname = productname;
		this.amount = amount;
		this.currency = currency;
		this.param = param;
	}

	@Override
	public String toString() {
		return Arrays.asList(areaid, areaname, loginName, roleid, rolename, productid, productname, amount, currency, param).toString();
	}
}
