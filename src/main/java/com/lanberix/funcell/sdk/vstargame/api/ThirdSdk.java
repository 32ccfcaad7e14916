/*
 * Adapts the VstarGame SDK to the IThirdPlatform contract. The constructor loads the client
 * settings and product ids, either from funcellconfig.xml or from its arguments. doInit then
 * creates the SDK on the UI thread and registers login and payment listeners that report back
 * through PlatformInterface. doPay stores the order string and amount in fields that the later
 * payment callbacks read. A successful login creates the AppEventsLogger used by the purchase,
 * checkout, registration and level events. Most calls move onto the UI thread before using
 * VstarGameSDK.getInstance(), and many interface methods are left empty.
 */
package com.lanberix.funcell.sdk.vstargame.api;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.lanberix.funcell.common.sdk.api.IThirdOther;
import com.lanberix.funcell.common.sdk.api.IThirdPlatform;
import com.dravalix.PlatformInterface;
import com.vstargame.account.po.MobUser;
import com.vstargame.define.GPOrder;
import com.vstargame.define.PaymentParam;
import com.vstargame.payment.VstarGameIABListener;
import com.vstargame.sdks.game.VstarGameSDK;
import com.vstargame.sdks.game.VstarGameSDKListener;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThirdSdk  extends IThirdOther implements IThirdPlatform {
	public static final String TAG = "ThirdSdk";

    /**
     * Assigned only in didLoginSuccess, so every method that logs through it depends on a login
     * having completed first.
     */
    AppEventsLogger mLogger;
    
	private String mClientId;
	
	private Activity mContext = null;

	private VstarGameSDK vstarGameSDK;

	private boolean mIsShowLog = false;

	private boolean mIsThServer = false;
	
	private String mUserId;

	private boolean mIsBuyPlay = true;
	
	/**
	 * Product ids handed to initPayment. readConfig appends to this list, while the second
	 * constructor replaces it with the caller's own list object.
	 */
	private List<String> mItemIds = new ArrayList<String>();
	
	/**
	 * Order string from the latest doPay, reused by paymentSuccess.
	 */
	private String mOrder;
	
	/**
	 * Amount from the latest doPay, logged by otherPaymentFinish.
	 */
	private float mAmount;
	
	public ThirdSdk(Activity context) {
		mContext = context;
		//读配置文件
		readConfig();
		PlatformInterface.setDomainHost(PlatformInterface.AREA_GLOBAL);
		// doInit comes after readConfig so that the posted initSDK task sees the configured client
		// id, flags and item ids.
		doInit();
	}

	public ThirdSdk(Activity context, String clientid, boolean showlog,
			boolean thserver, List<String> items) {
		mContext = context;
		mClientId = clientid;
		mIsShowLog = showlog;
		mIsThServer = thserver;
		mItemIds = items;
		PlatformInterface.setDomainHost(PlatformInterface.AREA_GLOBAL);
		doInit();
	}

	/**
	 * Only the channel element counts. Its clientId attribute sets mClientId, and isshowlog and
	 * isthserver set the two flags when they equal "true" in any case. The id of each element two
	 * levels below channel is appended to mItemIds. For example, <channel><products><item
	 * id="p1"/><item id="p2"/></products></channel> adds p1 then p2. The ELEMENT_NODE checks skip
	 * text and comment nodes at every level. A missing attribute reads as an empty string.
	 */
	public void readConfig() {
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
				// Closing in finally releases the asset stream even when parsing throws.
				ims.close();
			}
			// 获取到root节点
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {// 如果是 元素节点
					Element child = (Element) children.item(i);// 强制转换
					if (child.getNodeName().equals("channel")) {

						mClientId = child.getAttribute("clientId");
						mIsShowLog = child.getAttribute("isshowlog")
								.equalsIgnoreCase("true");
						mIsThServer = child.getAttribute("isthserver")
								.equalsIgnoreCase("true");
						NodeList children2 = child.getChildNodes();

						for (int j = 0; j < children2.getLength(); j++) {

							if (children2.item(j).getNodeType() == Node.ELEMENT_NODE) {

								Element child2 = (Element) children2.item(j);
								NodeList children3 = child2.getChildNodes();
								for (int k = 0; k < children3.getLength(); k++) {

									if (children3.item(k).getNodeType() == Node.ELEMENT_NODE) {
										Element child3 = (Element) children3.item(k);

										String value = child3.getAttribute("id");
										mItemIds.add(value);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception parseErr) {
			// Any failure is printed and swallowed, leaving the fields at their defaults. Ids
			// appended before the failure stay in the list.
			System.err.println(parseErr);
		}
	}


	@Override
	public void doInit() {

		// runOnUiThread runs the task at once when already on the UI thread, and otherwise queues
		// it behind earlier posts. Later tasks that call getInstance() depend on this one having
		// run.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				vstarGameSDK = VstarGameSDK.initSDK(mContext, mClientId,
						mIsShowLog, mIsThServer);
				vstarGameSDK
						.setVstarGameSDKListener(new VstarGameSDKListener() {

							@Override
							public void didLoginSuccess(final MobUser user) {
								// Kept as the login name in doPay's PaymentParam and cleared by
								// didLogout.
								mUserId = user.getUserid();

								// The PlatformInterface callback runs on a new thread, so it may
								// run before or after mLogger is assigned below.
								new Thread(new Runnable() {

									@Override
									public void run() {
										PlatformInterface
												.LoginSuccess(
														"",
														mUserId,
														mUserId,
														"",
														user.getToken());
									}
								}).start();
                                mLogger = AppEventsLogger.newLogger(mContext);
							}

							@Override
							public void didLogout() {
								mUserId = null;

								PlatformInterface.PlatformToGameLogoutNormal();
							}
						});

				// initPayment receives the product ids gathered by readConfig or the constructor.
				vstarGameSDK.initPayment(mItemIds,
						new VstarGameIABListener() {

							@Override
							public void paymentSuccess(GPOrder payment) {
								Log.e(TAG,"paymentSuccess");

                                float price = Float.valueOf(payment.getAmount());

                                // The float's own decimal text is logged, so 0.99 stays 0.99.
                                mLogger.logPurchase(new BigDecimal(String.valueOf(price)),
                                        Currency.getInstance("USD"));

								// Uses mOrder from the most recent doPay, so if two payments
								// overlap, the later order string is sent for both.
								PlatformInterface.getOrderListWithNoCallBack(mOrder);
							}

							@Override
							public void paymentStart(String arg1) {

							}

							@Override
							public void paymentFailed(String arg1) {

								// Failure is reported to the platform as an empty string.
								PlatformInterface.doPayCallback("");
							}

							@Override
							public void otherPaymentFinish() {
								Log.e(TAG,"otherPaymentFinish");
								// This callback carries no amount, so the purchase is logged with
								// mAmount from the latest doPay.
								mLogger.logPurchase(BigDecimal.valueOf(mAmount),
										Currency.getInstance("USD"));
								PlatformInterface.getOrderList();
							}

							@Override
							public void setupHelperFailed() {
								// Records that the billing helper could not be set up.
								mIsBuyPlay = false;
								Log.e(TAG,"setupHelperFailed");
							}

							@Override
							public void onPayType(int arg0) {

							}
						});

			}
		});
	}


	@Override
	public void doLogin() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().popLoginView();
			}
		});
	}

	@Override
	public void doCenter(int id, String param) {

	}

	@Override
	public void doRegister() {

	}

	@Override
	public void doPay(Bundle params) {

		// Order and amount are kept in fields because the payment callbacks arrive later without
		// them.
		mOrder = params.getString("ORDER_STRING");
		
		String areaid = PlatformInterface.getGsId();
		String areaname = PlatformInterface.GetZoneName();
		String loginName = mUserId;
		String roleid = PlatformInterface.GetRoleID();
		String rolename = PlatformInterface.GetRoleName();
		String productid = params.getString("PAY_ITEM_STRING");
		String productname = params.getString("PAY_ITEM_NAME");
		
		// MONEY is read as a float, for example 0.99f, and the currency is always USD.
		mAmount = params.getFloat("MONEY");
		String currency = "USD";
		String param = mOrder;

		// Built on the calling thread and captured as final by the UI-thread task.
		final PaymentParam paymentParam = new PaymentParam(areaid, areaname,
				loginName, roleid, rolename, productid,
				productname, mAmount, currency, param);

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				Bundle parameters = new Bundle();
				parameters.putString("fb_currency", "USD");
				parameters.putString("fb_content_type", "product");
				parameters.putString("fb_content_id",
						productid);

				// The checkout event is logged before the payment view opens and uses mLogger,
				// which exists only after a login.
				mLogger.logEvent(
						AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
						parameters);
				
				VstarGameSDK.getInstance().paymentDefault(mContext, paymentParam);
			}

			
		});
	}

	@Override
	public void GameToPlatformLogout() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().logout();

			}
		});

	}

	@Override
	public void doBBS() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().popCommunityView();
			}
		});
	}

	@Override
	public void doFeedback() {

	}

	@Override
	public void showLogo() {


	}

	@Override
	public String getPlatFormName() {
		return "vstargame";
	}

	@Override
	public int getPlatFormId() {

		return 0;
	}
	
	@Override
	public void startCopyFiles(){
		
	}

	@Override
	public void doAntiAddictionQuery(String uid, String accessToken) {}

	@Override
	public int exitGame() {
		return 0;
	}

	@Override
	public String getDownloadUrl() {

		return null;
	}

	@Override
	public void TotalUI(String arg0) {

	}

	@Override
	public void doSdkStatistics() {

	}

	@Override
	public void doSdkNotifyZone() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
                // Notifying the zone is logged as a completed-registration event.
                mLogger.logEvent(
                        AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
			}
		});

	}

	@Override
	public void doLevelChange() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
                // The level is read when the task runs on the UI thread, not at the moment
                // doLevelChange was called.
                Bundle parameters = new Bundle();
                parameters.putInt("fb_level",
                        PlatformInterface.GetLevel());
                mLogger.logEvent(
                        AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,
                        parameters);
			}
		});
		
		

	}

	@Override
	public void doActivateStaticstics() {

	}

	@Override
	public void doIntoGameStaticstics() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Each value is read once, so both reports get the same snapshot. The first six
				// values go to both calls, while power and gold go only to gameDataUpload.
				final String roleProff =  PlatformInterface.GetRoleProfession();
				final String serverId = PlatformInterface.getGsId();
				final String serverName = PlatformInterface.GetZoneName();
				final String roleId = PlatformInterface.GetRoleID();
				final String roleName =  PlatformInterface.GetRoleName();
				final int roleLevel =  PlatformInterface.GetLevel();
				final int rolePower =  PlatformInterface.GetRolePower();
				final int roleGold =  PlatformInterface.GetRoleGold();
				
				VstarGameSDK.getInstance().roleReport(
						roleProff  			//职业
						,serverId 		//服务器ID
						,serverName		//服务器名称
						,roleId 			//角色ID
						,roleName 		//角色名称
						,roleLevel					//角色等级
						);
				
				VstarGameSDK.getInstance().gameDataUpload(
						roleProff  					//角色类型
						,serverId 			//服务器ID
						,serverName  				//服务器名
						,roleId  					//角色ID
						,roleName  			//角色名
						,roleLevel  					//角色等级
						,rolePower  					//角色战斗力
						,roleGold 					//角色金币
						);

			}
		});

	}

	@Override
	public void doSdkOther(int param, String index) {

	}

	/**
	 * Several lifecycle hooks are empty, so Funcell123PluginInterface's forwarders for them reach
	 * nothing here.
	 */
	@Override
	public void onStart() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onResume() {
		// Forwarding goes through getInstance(), so it relies on doInit's UI-thread task having
		// already run.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().onResume();
			}
		});

	}

	@Override
	public void onPause() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().onPause();
			}
		});

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onDestroy() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().destroy();

			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().handlerResult(requestCode, resultCode, data);

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onNewIntent(Intent intent) {}

	@Override
	public void doFacebookShare(String arg0, String arg1, String arg2,
			String arg3, String arg4) {
		// All five arguments are ignored, and the SDK shows its own Facebook view.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().showFacebook();
			}
		});

	}

	@Override
	public void doFacebookInvitation() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VstarGameSDK.getInstance().facebookFriendsInvite();
			}
		});
	}
}
