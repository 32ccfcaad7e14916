/*
 * Robolectric tests that drive the plug-in through PlatformInterface and
 * Funcell123PluginInterface, then check what arrived in the static recorders:
 * UnityPlayer.messages, VstarGameSDK.calls, AppEventsLogger.events and the PayServer request log.
 * setUp resets that static state, installs a collecting crash handler, starts PayServer, builds an
 * activity and initialises the plug-in under "GameRoot". tearDown cancels any scheduled polls and
 * restores the JVM state. Answers arrive asynchronously, so the tests wait with waitFor, which
 * also advances the main looper.
 */
package com.dravalix;

import static com.dravalix.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.gamepay.server.PayServer;
import com.lanberix.funcell.sdk.push.api.ThirdPush;
import com.unity3d.player.UnityPlayer;
import com.vstargame.sdks.game.VstarGameSDK;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the Android classes, the main looper, dialogs and logs that these tests
 * inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private PayServer payServer;
	private Activity activity;
	/**
	 * The default handler in place before each test. tearDown puts it back so that the collecting
	 * handler does not reach later tests.
	 */
	private Thread.UncaughtExceptionHandler hostCrashHandler;
	/**
	 * Collects every throwable passed to the default handler installed in setUp. The crash test
	 * expects the plug-in's handler to forward to it.
	 */
	private final List<Throwable> handedOn = new ArrayList<Throwable>();

	/**
	 * The recorders and PlatformInterface's config are static, so each test must start from them
	 * emptied. The collecting crash handler must be installed before init, because ThirdCrash.init
	 * captures the handler current at that moment as the one it hands on to.
	 */
	@Before
	public void setUp() throws Exception {
		UnityPlayer.messages.clear();
		VstarGameSDK.calls.clear();
		AppEventsLogger.events.clear();
		// Payments stay unpaid unless a test picks another outcome.
		VstarGameSDK.paidBy = VstarGameSDK.UNPAID;
		// A fresh config drops the token and pay URL that an earlier test's login left behind.
		PlatformInterface.m_platformConfig = new PlatformInterface.PlatformConfig();
		PlatformInterface.BillNo = null;
		hostCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
		// start points http.proxyHost and http.proxyPort at the local server, so it has to run
		// before init and login make any request.
		payServer = PayServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Unity messages are recorded as "GameRoot.<method>(<message>)", which is the form gameGot
		// matches.
		Funcell123PluginInterface.init(activity, "GameRoot");
	}

	@After
	public void tearDown() {
		// Polls still scheduled from this test would otherwise run against a stopped server or the
		// next test's server. cancel(false) lets a poll that is already running finish.
		for (ScheduledFuture future : PlatformInterface.payTaskMap.values()) {
			future.cancel(false);
		}
		for (ScheduledFuture future : PlatformInterface.yybPayResultMap.values()) {
			future.cancel(false);
		}
		// The maps are static, so they are cleared as well as cancelled.
		PlatformInterface.payTaskMap.clear();
		PlatformInterface.yybPayResultMap.clear();
		// stop also clears the proxy properties that start set.
		payServer.stop();
		Thread.setDefaultUncaughtExceptionHandler(hostCrashHandler);
	}

	/**
	 * Matches the whole recorded line exactly. It returns false on timeout instead of throwing, so
	 * callers wrap it in assertTrue.
	 */
	private boolean gameGot(String message) throws InterruptedException {
		return waitFor(() -> UnityPlayer.messages.contains("GameRoot." + message));
	}

	/**
	 * Returns the first Unity message; that is the login answer only because setUp cleared the
	 * list.
	 */
	private String login() throws InterruptedException {
		PlatformInterface.doLogin();
		assertTrue(waitFor(() -> !UnityPlayer.messages.isEmpty()));
		return UnityPlayer.messages.get(0);
	}

	/**
	 * The SetGameInfo values reappear in the payment, for example area "12", area name "Dawn",
	 * role "role-7" and name "Ayla", together with product gem_60 at 0.99.
	 */
	private void pay() {
		PlatformInterface.SetGameInfo("Dawn", "12", "role-7", "Ayla", 30, "Lions", 500, "mage", 4200, 800);
		PlatformInterface.doSdkPay("cash", "gem_60", "60 gems", 1, 0.99f, (short) 1, "", "");
	}

	/**
	 * ProgressDialog is a subclass of AlertDialog, so while the progress dialog is the latest one
	 * it is skipped. Only the message of the next real alert counts.
	 */
	private String alertShown() throws InterruptedException {
		assertTrue(waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// The jobs, each started as the game starts it.

	@Test
	public void initHandsConfigToChannelSdkAndStartsModules() {
		// init makes exactly these two SDK calls, so later tests read SDK calls starting from
		// index 2.
		assertEquals(List.of("initSDK[10086, true, false]", "initPayment[[gem_60, gem_300]]"), VstarGameSDK.calls);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Proves that init ran the push module's channel setup.
		assertNotNull(notifications.getNotificationChannel(ThirdPush.CHANNEL_ID));
	}

	@Test
	public void crashModuleLogsCrashAndHandsItOn() {
		RuntimeException crash = new RuntimeException("boom");
		// Calls the handler directly instead of throwing, so no thread dies. The handler must log
		// the very same throwable under ThirdCrash and hand it on exactly once.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(List.of(crash), handedOn);
		assertTrue(ShadowLog.getLogsForTag("ThirdCrash").stream().anyMatch(log -> log.throwable == crash));
	}

	@Test
	public void lifecycleReachesChannelSdkAndStats() {
		Funcell123PluginInterface.onResume();
		Funcell123PluginInterface.onPause();
		Funcell123PluginInterface.onActivityResult(7, Activity.RESULT_OK, null);
		Funcell123PluginInterface.onDestroy();
		// RESULT_OK is -1, so onActivityResult(7, RESULT_OK, null) appears as handlerResult[7, -1,
		// null]. subList(2, 6) skips the two init calls.
		assertEquals(List.of("onResume[]", "onPause[]", "handlerResult[7, -1, null]", "destroy[]"), VstarGameSDK.calls.subList(2, 6));
		// The resume/pause pair must make ThirdStats log a session length.
		assertTrue(ShadowLog.getLogsForTag("ThirdStats").stream().anyMatch(log -> log.msg.startsWith("session 1 lasted")));
	}

	@Test
	public void loginAnswersGameWithChannelUser() throws Exception {
		String callback = login();
		// The third SDK call, for example popLoginView[a, b], is rewritten to "a, b)". The game's
		// callback must therefore be LoginCallback(a, b): the channel user's fields, unchanged.
		assertEquals("GameRoot.LoginCallback(" + VstarGameSDK.calls.get(2).replaceAll("popLoginView\\[(.*)\\]", "$1)"), callback);
		assertNotNull(PlatformInterface.m_platformConfig.func_access_token);
		// PayServer builds pay_url from the request's Host header. This value shows that the login
		// reached the server through the proxy with that host intact.
		assertEquals("http://global.gamepay.example/pay/", PlatformInterface.m_platformConfig.func_pay_url);
	}

	@Test
	public void loginRefusedByPayServerAnswersEmpty() throws Exception {
		// PayServer refuses a login whose uid or token field is empty. The game must then get an
		// empty LoginCallback, and no token may be kept.
		PlatformInterface.LoginSuccess("", "user-1", "user-1", "", "");
		assertTrue(gameGot("LoginCallback()"));
		assertEquals(null, PlatformInterface.m_platformConfig.func_access_token);
	}

	@Test
	public void logoutClearsTokenAndAnswersGame() throws Exception {
		login();
		PlatformInterface.doLogout();
		assertTrue(VstarGameSDK.calls.contains("logout[]"));
		// Index 1, because the login answer is at 0.
		assertEquals("GameRoot.LogoutCallback()", UnityPlayer.messages.get(1));
		assertEquals(null, PlatformInterface.m_platformConfig.func_access_token);
	}

	@Test
	public void roleReportsAndEventsCarryGameInfo() throws Exception {
		login();
		PlatformInterface.SetGameInfo("Dawn", "12", "role-7", "Ayla", 30, "Lions", 500, "mage", 4200, 800);
		PlatformInterface.doIntoGameStaticstics();
		PlatformInterface.doSdkNotifyZone();
		PlatformInterface.doLevelChange();
		assertTrue(VstarGameSDK.calls.contains("roleReport[mage, 12, Dawn, role-7, Ayla, 30]"));
		assertTrue(VstarGameSDK.calls.contains("gameDataUpload[mage, 12, Dawn, role-7, Ayla, 30, 4200, 800]"));
		// An exact list: these calls must log only the registration and level events, with the
		// level 30 passed to SetGameInfo.
		assertEquals(List.of("fb_mobile_complete_registration", "fb_mobile_level_achieved fb_level=30"), AppEventsLogger.events);
	}

	@Test
	public void communityAndFacebookReachChannelSdk() {
		PlatformInterface.doBBS();
		PlatformInterface.doFacebookShare("title", "text", "link", "picture", "tag");
		PlatformInterface.doFacebookInvitation();
		// The share arguments are not forwarded; the SDK call carries no values.
		assertEquals(List.of("popCommunityView[]", "showFacebook[]", "facebookFriendsInvite[]"), VstarGameSDK.calls.subList(2, 5));
	}

	@Test
	public void unpaidPaymentAnswersGameEmpty() throws Exception {
		login();
		pay();
		assertTrue(gameGot("PayCallback()"));
		String payment = VstarGameSDK.calls.get(VstarGameSDK.calls.size() - 1);
		// The fields follow PaymentParam.toString order: area id 12, area name Dawn, login name
		// 10086-guest-N, role, name, product, product name, amount 0.99, currency USD, and last
		// the server's order id order-N.
		assertTrue(payment, payment.matches("paymentDefault\\[\\[12, Dawn, 10086-guest-\\d+, role-7, Ayla, gem_60, 60 gems, 0.99, USD, order-\\d+\\]\\]"));
	}

	@Test
	public void paidPaymentBringsOrderBackFromPoll() throws Exception {
		login();
		// With a store payment the plug-in schedules a poll keyed by the order id. The server
		// lists the order only after markPaid, and the game must then get it as JSON along with a
		// purchase event for 0.99 USD.
		VstarGameSDK.paidBy = VstarGameSDK.PAID_IN_STORE;
		pay();
		assertTrue(waitFor(() -> PlatformInterface.payTaskMap.size() == 1));
		String order = PlatformInterface.payTaskMap.keySet().iterator().next();
		payServer.markPaid(order);
		assertTrue(waitFor(() -> UnityPlayer.messages.size() == 2));
		assertTrue(UnityPlayer.messages.get(1), UnityPlayer.messages.get(1).matches("GameRoot.PayCallback\\(\\[\\{\"orderid\":\"" + order + "\".*\"item\":\"gem_60\".*\\]\\)"));
		assertTrue(AppEventsLogger.events.contains("purchase 0.99 USD"));
	}

	@Test
	public void otherPaymentBringsEarlierPaidOrdersBack() throws Exception {
		login();
		pay();
		assertTrue(gameGot("PayCallback()"));
		// Takes the order id from the last field of the first paymentDefault call.
		String earlier = VstarGameSDK.calls.get(VstarGameSDK.calls.size() - 1).replaceAll(".*(order-\\d+).*", "$1");
		payServer.markPaid(earlier);
		VstarGameSDK.paidBy = VstarGameSDK.PAID_OTHER_WAY;
		pay();
		// Three messages: the login, the empty answer to the first payment, and then the earlier
		// order brought back by the second payment. No poll task may be left behind.
		assertTrue(waitFor(() -> UnityPlayer.messages.size() == 3));
		assertTrue(UnityPlayer.messages.get(2).startsWith("GameRoot.PayCallback([{\"orderid\":\"" + earlier + "\""));
		assertTrue(PlatformInterface.payTaskMap.isEmpty());
	}

	@Test
	public void yybResultPollProvidesPaidOrder() throws Exception {
		login();
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("sign", "sign-key");
		// "12_gold" must reach the charge request split as server_id=12 and item=gold. The new
		// order id appears in BillNo.
		PlatformInterface.doYYBPayResult("role-7", "12_gold", result, true);
		assertTrue(waitFor(() -> PlatformInterface.BillNo != null));
		String charge = payServer.requests.stream().filter(r -> r.startsWith("/pay/charge")).findFirst().get();
		assertTrue(charge, charge.contains("server_id=12") && charge.contains("item=gold") && charge.contains("character_id=role-7"));
		String order = PlatformInterface.BillNo;
		payServer.markPaid(order);
		assertTrue(waitFor(() -> UnityPlayer.messages.size() == 2));
		assertTrue(UnityPlayer.messages.get(1).startsWith("GameRoot.PayCallback([{\"orderid\":\"" + order + "\""));
		// Once the paid order has been delivered, its poll entry must be gone.
		assertFalse(PlatformInterface.yybPayResultMap.containsKey(order));

		// A payment without an order id polls its own new order, not the one before it.
		PlatformInterface.doYYBPayResult("role-7", "12_gold", null, false);
		// Even with a null result map, a new charge must replace BillNo, and the yyb check must
		// ask about that new id. Its poll stays registered because the order is still unpaid.
		assertTrue(waitFor(() -> !order.equals(PlatformInterface.BillNo)));
		String next = PlatformInterface.BillNo;
		assertTrue(waitFor(() -> payServer.requests.stream().anyMatch(r -> r.startsWith("/pay/yyb") && r.contains("orderid=" + next))));
		assertTrue(PlatformInterface.yybPayResultMap.containsKey(next));
	}

	// The rules that the payment rests on.

	@Test
	public void expiredTokenIsRefreshedAndPaymentRetried() throws Exception {
		login();
		String expired = PlatformInterface.m_platformConfig.func_access_token;
		// The server rejects the old token but still accepts it for refresh_token when the
		// client_id matches. The expected traffic is a failed charge, a refresh and a retried
		// charge, three requests in all, ending with a new token.
		payServer.expireTokens();
		pay();
		assertTrue(gameGot("PayCallback()"));
		assertNotEquals(expired, PlatformInterface.m_platformConfig.func_access_token);
		assertEquals(3, payServer.requests.stream().filter(r -> r.startsWith("/pay/charge") || r.startsWith("/pay/refresh")).count());
	}

	@Test
	public void refusedRefreshAlertsGetOrderFail() throws Exception {
		login();
		// The server knows this token neither as live nor as expired, so the refresh is refused.
		// The payment must stop with the get-order-fail alert, before any paymentDefault call.
		PlatformInterface.m_platformConfig.func_access_token = "forged";
		pay();
		assertEquals(activity.getString(R.string.funcell_getorderfail), alertShown());
		assertTrue(VstarGameSDK.calls.stream().noneMatch(call -> call.startsWith("paymentDefault")));
	}

	@Test
	public void chargeAnswerWithoutOrderAlertsSubmitFail() throws Exception {
		// A success answer that carries no f_orderid must count as a failed submit.
		new PlatformInterface.PayOrderCallback(0.99f, (short) 1, "gem_60", "60 gems", 1, "", "cash", "").onResponse("{\"error_code\":\"\"}");
		assertEquals(activity.getString(R.string.funcell_submitfail), alertShown());
	}

	@Test
	public void emptyPollsOfSdkPaymentNotifyAtFifthAndCloseAfterSixth() throws Exception {
		// A count of 5 with an empty result must send one empty PayCallback and show the delay
		// alert.
		PlatformInterface.PayTaskRunable task = new PlatformInterface.PayTaskRunable("order-9", true);
		task.currentPollCount = 5;
		new PlatformInterface.UnfinishedOrdersCallback(task).onResponse("[]");
		assertEquals(List.of("GameRoot.PayCallback()"), UnityPlayer.messages);
		assertEquals(activity.getString(R.string.funcell_delaypay), alertShown());

		// A do-nothing task scheduled an hour ahead stands as the order's poll, so that its
		// cancellation can be seen. A count of 7 must cancel it without sending the game another
		// message.
		ScheduledFuture future = PlatformInterface.getSingleExecutorService().schedule(() -> { }, 1, TimeUnit.HOURS);
		PlatformInterface.payTaskMap.put("order-9", future);
		task.currentPollCount = 7;
		new PlatformInterface.UnfinishedOrdersCallback(task).onResponse("[]");
		assertTrue(future.isCancelled());
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void yybSignIsMd5OfSortedNonNullParamsAndKey() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pf", "qq");
		params.put("openid", "u1");
		params.put("pay_token", null);
		// Null values are dropped and the keys are sorted, openid before pf. "&key=" plus the key
		// is appended, and the MD5 digest is compared as 32 lowercase hex digits; %032x keeps any
		// leading zeros.
		byte[] digest = MessageDigest.getInstance("MD5").digest("openid=u1&pf=qq&key=k9".getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, digest)), PlatformInterface.getYYBPaySin(params, "k9"));
	}
}
