/*
 * End-to-end Robolectric tests of the treasure hunt screens, checked from both sides: each test
 * drives the app's activities by clicking views, and then reads the backend through StandIn.get
 * cmd queries that use the same sign. setUp registers and logs in ME and stores the name and sign
 * in Constants before any activity is built, and tearDown stops StandIn. click returns the Intent
 * a click started and open builds that activity, so one flow can walk from the Me screen through
 * the hunt hub to each screen. moveTo puts the phone at a position by sending the location
 * broadcast. collect marks coins as found so a wallet test can start with coins.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MeActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.host.StandIn;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TreasureHuntTest {

	/**
	 * FRIEND is registered only by the tests that need a second account; the address tests use it
	 * merely as a phone number.
	 */
	private static final String ME = "13900000001", FRIEND = "13900000002";
	// coin 1 of assets/money.txt, in the map's (Baidu) coordinates
	private static final double COIN_LAT = 30.598, COIN_LON = 114.31;

	/**
	 * Runs before every test, so each one begins with StandIn started and ME logged in, and every
	 * sign= query below uses ME's session.
	 */
	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.register(ME, "123456");
		Constants.loginname = ME;
		// login's reply is the session sign; it goes into Constants before any activity exists, so
		// the screens and the test's queries share one session.
		Constants.sign = StandIn.login(ME, "123456");
	}

	@After
	public void tearDown() {
		// Paired with start in setUp, so each test gets its own start of StandIn.
		StandIn.stop();
	}

	/**
	 * Walks the whole hunt from the Me screen: open the hub, collect coin 1 on the map, see it in
	 * the wallet and the ranking, then use the intro screen's input, list and WeChat share.
	 */
	@Test
	public void fromMeTheHuntCollectsACoinThatTheWalletAndRankingCount() throws Exception {
		Intent me = new Intent().putExtra("sign", Constants.sign).putExtra("loginname", ME).putExtra("flag", "login").putExtra("owner", ME);
		// hub is whatever activity the TreasureHunt button launched; the next line checks that it
		// is the hunt hub.
		Activity hub = open(click(Robolectric.buildActivity(MeActivity.class, me).setup().get(), R.btn.TreasureHunt));
		assertEquals(TreasureHuntMainActivity.class, hub.getClass());

		final Activity map = open(click(hub, R.btn.hunt_traveling));
		// The test takes a click listener on wa as the sign that the map is ready, and waits for
		// it before sending any position.
		StandIn.waitUntil(() -> map.findViewById(R.id.wa).hasOnClickListeners());
		moveTo(COIN_LAT + 0.001, COIN_LON); // about 110 m north of the coin
		// 0.001 degree of latitude is about 111 m, and at that distance the collect input shows;
		// the 560 m in the next test hides it.
		assertEquals(View.VISIBLE, map.findViewById(R.id.inputContainer).getVisibility());
		map.findViewById(R.id.hunt).performClick();
		// The success toast alone is not enough: the qgold reply must also list coin 1 under n1,
		// which shows the backend recorded it.
		StandIn.waitUntil(() -> "恭喜您获得一枚金币".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", StandIn.get("/?cmd=qgold&sign=" + Constants.sign).getJSONObject("n1").getString("id"));

		// The hub is still open, so its buttons can be clicked again; hunt_in1 holds the coin
		// count, 1 after one collect.
		final Activity wallet = open(click(hub, R.btn.hunt_money));
		StandIn.waitUntil(() -> "1".equals(text(wallet, R.id.hunt_in1)));

		final Activity ranking = open(click(hub, R.btn.hunt_prize));
		// The ranking line must show rank 1 and a total of 1 coin, both counted from the single
		// collect above.
		StandIn.waitUntil(() -> "我在全省排名1位，金币总数为1个".equals(text(ranking, R.id.totalTxt)));

		Activity intro = open(click(hub, R.btn.hunt_activity));
		intro.findViewById(R.id.hunt1).performClick();
		// hunt1 on the intro screen shows the same inputContainer view id, and hunt5 opens a list
		// that must hold 3 rows.
		assertEquals(View.VISIBLE, intro.findViewById(R.id.inputContainer).getVisibility());
		assertEquals(3, ((ListView) open(click(intro, R.id.hunt5)).findViewById(R.id.addlist)).getCount());
		intro.findViewById(R.id.share).performClick();
		intro.findViewById(R.id.share_friend).performClick();
		// share, then share_friend, sends a request to WeChat; getLastReq returns it so the test
		// can check the chat-session scene and the invitation title.
		SendMessageToWX.Req req = WXAPIFactory.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("车联网邀您一起寻宝藏", req.message.title);
	}

	/**
	 * A position about 560 m from coin 1 shows the distance text and keeps the collect input
	 * hidden.
	 */
	@Test
	public void tooFarFromACoinShowsTheDistanceButNoCollect() throws Exception {
		// Built directly, with no Intent extras, so it has only the session stored in Constants by
		// setUp.
		final Activity map = Robolectric.buildActivity(HuntOrderActivity.class).setup().get();
		StandIn.waitUntil(() -> map.findViewById(R.id.wa).hasOnClickListeners());
		moveTo(COIN_LAT + 0.005, COIN_LON); // about 560 m
		// 0.005 degree is about 0.005 × 111 km ≈ 555 m, so the pattern 5\d\d accepts anything from
		// 500 to 599 m.
		assertTrue(text(map, R.id.wei1).matches("你与金币相隔5\\d\\d 米，加油哦"));
		assertEquals(View.GONE, map.findViewById(R.id.inputContainer).getVisibility());
	}

	/**
	 * The map ignores coins already collected: with coin 1 gone, the distance is to coin 4, and
	 * with coins 1 to 6 all collected, the collect input stays hidden.
	 */
	@Test
	public void theMapPointsOnlyAtCoinsLeftToCollect() throws Exception {
		// Coin 1 is collected on the backend before the map is built.
		collect(1);
		final Activity map = Robolectric.buildActivity(HuntOrderActivity.class).setup().get();
		StandIn.waitUntil(() -> map.findViewById(R.id.wa).hasOnClickListeners());
		moveTo(COIN_LAT + 0.001, COIN_LON); // by coin 1, collected; coin 4 is some 4.4 km away
		map.findViewById(R.id.wa).performClick();
		// The click on wa refreshes wei1, which must now give a distance of 4400 to 4499 m to coin
		// 4, not about 110 m to coin 1.
		assertTrue(text(map, R.id.wei1).matches("你与金币相隔44\\d\\d 米"));

		collect(2, 3, 4, 5, 6);
		// A fresh activity is built after the backend changes, so it starts from the new set of
		// collected coins.
		final Activity all = Robolectric.buildActivity(HuntOrderActivity.class).setup().get();
		StandIn.waitUntil(() -> all.findViewById(R.id.wa).hasOnClickListeners());
		moveTo(COIN_LAT + 0.001, COIN_LON);
		all.findViewById(R.id.wa).performClick();
		assertEquals(View.GONE, all.findViewById(R.id.inputContainer).getVisibility());
	}

	/**
	 * The timeout stops the run if the screen blocks while the coin rests; the 20 s check below
	 * requires the rest message to come promptly as well.
	 */
	@Test(timeout = 60000)
	public void aCoinStillRestingShowsItsWaitAndTheScreenGoesOn() throws Exception {
		final Activity map = Robolectric.buildActivity(HuntOrderActivity.class).setup().get();
		StandIn.waitUntil(() -> map.findViewById(R.id.wa).hasOnClickListeners());
		StandIn.register(FRIEND, "123456");
		// FRIEND takes coin 1 first (getgold answers b = "0"), so for ME the coin is still resting
		// when ME tries to collect it.
		assertEquals("0", StandIn.get("/?cmd=getgold&sign=" + StandIn.login(FRIEND, "123456") + "&id=1").getString("b"));
		moveTo(COIN_LAT + 0.001, COIN_LON);
		long start = System.currentTimeMillis();
		map.findViewById(R.id.hunt).performClick();
		StandIn.waitUntil(() -> "宝藏需再过30分后可领取".equals(ShadowToast.getTextOfLatestToast()));
		// The elapsed time is measured from the click, so a screen that stalls before the toast
		// fails here even within the timeout.
		assertTrue(System.currentTimeMillis() - start < 20000);
	}

	/**
	 * Covers the wallet's four actions in turn: redeem a voucher, cancel it, give a coin to
	 * FRIEND, and share to the WeChat timeline.
	 */
	@Test
	public void theWalletRedeemsCancelsGivesAndShares() throws Exception {
		// Three coins is exactly the price of row 5, so redeeming it brings the count to 3 − 3 =
		// 0.
		collect(1, 2, 3);
		StandIn.register(FRIEND, "123456");
		final Activity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().visible().get();
		StandIn.waitUntil(() -> "3".equals(text(wallet, R.id.hunt_in1)));

		// 8元洗车券 (row 5) costs 3 coins and needs no address
		redeemLink(wallet, 5).performClick();
		StandIn.waitUntil(() -> "0".equals(text(wallet, R.id.hunt_in1)));
		assertEquals("兑换成功：8元洗车券", ShadowToast.getTextOfLatestToast());

		wallet.findViewById(R.id.buttonlinear1).performClick();
		final ListView redeemed = (ListView) wallet.findViewById(R.id.mymoneylist);
		StandIn.waitUntil(() -> redeemed.getCount() == 1);
		redeemed.getAdapter().getView(0, null, redeemed).findViewById(R.id.cancel).performClick();
		StandIn.waitUntil(() -> redeemed.getCount() == 0);
		// buttonlinear1 lists redeemed prizes, and cancelling the one voucher returns its 3 coins,
		// as initgold's r confirms.
		assertEquals(3, StandIn.get("/?cmd=initgold&sign=" + Constants.sign).getInt("r"));

		wallet.findViewById(R.id.buttonlinear).performClick();
		final ListView coins = (ListView) wallet.findViewById(R.id.deatilmoneylist);
		// buttonlinear lists the coins themselves; the coins return with the cancel, so there are
		// 3 rows again.
		StandIn.waitUntil(() -> coins.getCount() == 3);
		((CheckBox) coins.getAdapter().getView(0, null, coins).findViewById(R.id.left)).setChecked(true);
		wallet.findViewById(R.id.hunt_prize).performClick();
		((EditText) wallet.findViewById(R.id.m1)).setText(FRIEND);
		wallet.findViewById(R.id.tijiao).performClick();
		// Giving the checked coin to the number typed in m1 shrinks the list from 3 to 2; FRIEND's
		// qgold n becomes 1.
		StandIn.waitUntil(() -> coins.getCount() == 2);
		assertEquals("赠送成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, StandIn.get("/?cmd=qgold&sign=" + StandIn.login(FRIEND, "123456")).getInt("n"));

		wallet.findViewById(R.id.share).performClick();
		wallet.findViewById(R.id.share_circle).performClick();
		// share_circle first asks for confirmation; the test presses the positive button and idles
		// the main looper so the queued send runs before the request is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(wallet.getMainLooper()).idle();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.getLastReq().scene);
		assertEquals("车联网寻宝有礼，分享也快乐", WXAPIFactory.getLastReq().message.title);
	}

	/**
	 * Rows act only on what they show: a row the user cannot afford has no click listener, spent
	 * coins cannot be given, and giving with nothing checked is refused.
	 */
	@Test
	public void aRowRedeemsOrGivesOnlyWhatItShows() throws Exception {
		collect(1, 2, 3, 4);
		StandIn.register(FRIEND, "123456");
		final Activity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().visible().get();
		StandIn.waitUntil(() -> "4".equals(text(wallet, R.id.hunt_in1)));
		ListView prizes = (ListView) wallet.findViewById(R.id.moneylist);
		View row = prizes.getAdapter().getView(5, null, prizes); // 3 coins: a red link
		// Row 5's view is passed as convertView for row 0, so this proves the adapter clears the
		// listener on a reused view, not just that it never set one.
		assertFalse(prizes.getAdapter().getView(0, row, prizes).findViewById(R.id.huo1).hasOnClickListeners()); // 6 coins
		redeemLink(wallet, 5).performClick(); // coins 1 to 3 are spent
		// Four coins minus the 3-coin voucher leaves 1.
		StandIn.waitUntil(() -> "1".equals(text(wallet, R.id.hunt_in1)));

		wallet.findViewById(R.id.buttonlinear).performClick();
		final ListView coins = (ListView) wallet.findViewById(R.id.deatilmoneylist);
		// The coin list still shows all 4 coins, the spent ones included.
		StandIn.waitUntil(() -> coins.getCount() == 4);
		((CheckBox) coins.getAdapter().getView(3, null, coins).findViewById(R.id.left)).setChecked(true);
		wallet.findViewById(R.id.hunt_prize).performClick();
		((EditText) wallet.findViewById(R.id.m1)).setText(FRIEND);
		wallet.findViewById(R.id.tijiao).performClick();
		StandIn.waitUntil(() -> coins.getCount() == 3);
		// The rows left are spent coins, so their checkboxes don't respond, and hunt_prize with
		// none checked gives the "please choose a coin" toast.
		assertFalse(coins.getAdapter().getView(0, null, coins).findViewById(R.id.left).isClickable());
		wallet.findViewById(R.id.hunt_prize).performClick();
		assertEquals("请选择赠送金币", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Two coins cannot buy the 3-coin row: qprize records no prize and initgold still reports 2.
	 */
	@Test
	public void tooLittleGoldIsRefused() throws Exception {
		collect(1, 2);
		final Activity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		StandIn.waitUntil(() -> "2".equals(text(wallet, R.id.hunt_in1)));
		redeemLink(wallet, 5).performClick(); // 3 coins
		// No toast or count change marks the refusal, so the test sleeps briefly and drains the
		// main looper, giving any request time to arrive before it checks the backend.
		Thread.sleep(300);
		shadowOf(wallet.getMainLooper()).idle();
		assertEquals(0, StandIn.get("/?cmd=qprize&sign=" + Constants.sign).getInt("n"));
		assertEquals(2, StandIn.get("/?cmd=initgold&sign=" + Constants.sign).getInt("r"));
	}

	/**
	 * Submitting with the address field shou3 empty gives the "cannot be empty" toast and leaves
	 * qaddr's b at 1; once shou3 is filled, the same submit saves.
	 */
	@Test
	public void anEmptyAddressFieldIsRefused() throws Exception {
		Activity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		// buttonlinear2 opens the address form whose shou to shou3 fields are filled below.
		wallet.findViewById(R.id.buttonlinear2).performClick();
		((EditText) wallet.findViewById(R.id.shou)).setText("Li");
		((EditText) wallet.findViewById(R.id.shou1)).setText(FRIEND);
		((EditText) wallet.findViewById(R.id.shou2)).setText("430000");
		wallet.findViewById(R.id.tijiao1).performClick();
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("1", StandIn.get("/?cmd=qaddr&sign=" + Constants.sign).getString("b"));

		((EditText) wallet.findViewById(R.id.shou3)).setText("武汉市洪山区");
		wallet.findViewById(R.id.tijiao1).performClick();
		StandIn.waitUntil(() -> "收货地址已保存".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("武汉市洪山区", StandIn.get("/?cmd=qaddr&sign=" + Constants.sign).getString("myaddr"));
	}

	/**
	 * The name's space and the address's spaces and & must reach the backend unchanged; an
	 * unencoded & in a query string would start a new parameter and cut the address.
	 */
	@Test
	public void anAddressKeepsItsSpacesAndAmpersandAndAFailedSaveSaysSo() throws Exception {
		Activity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		wallet.findViewById(R.id.buttonlinear2).performClick();
		((EditText) wallet.findViewById(R.id.shou)).setText("Li Lei");
		((EditText) wallet.findViewById(R.id.shou1)).setText(FRIEND);
		((EditText) wallet.findViewById(R.id.shou2)).setText("430000");
		((EditText) wallet.findViewById(R.id.shou3)).setText("洪山区 珞喻路 1&2号");
		wallet.findViewById(R.id.tijiao1).performClick();
		StandIn.waitUntil(() -> "收货地址已保存".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject saved = StandIn.get("/?cmd=qaddr&sign=" + Constants.sign);
		assertEquals("Li Lei", saved.getString("myname"));
		assertEquals("洪山区 珞喻路 1&2号", saved.getString("myaddr"));

		StandIn.stop(); // no network: the last reply must not pass for this one
		wallet.findViewById(R.id.tijiao1).performClick();
		// The toast must be the network error, not a second "address saved" taken from the earlier
		// reply.
		StandIn.waitUntil(() -> "网络异常，请检查".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The user has collected these coins before. */
	private static void collect(int... ids) throws Exception {
		// Each getgold must answer b = "0"; any other reply fails the test at once, so a refused
		// collect is never passed over silently.
		for (int id : ids) {
			assertEquals("0", StandIn.get("/?cmd=getgold&sign=" + Constants.sign + "&id=" + id).getString("b"));
		}
	}

	/** The phone is at this (Baidu) point: the position LocationTools2 broadcasts, in GCJ-02. */
	private static void moveTo(double lat, double lon) {
		// First guess for the GCJ-02 point: the wanted Baidu point minus a fixed offset, which the
		// loop then refines.
		double gLat = lat - 0.006, gLon = lon - 0.0065;
		// Inverts fromGcjToBaidu step by step: each pass converts the guess, measures how far the
		// result misses the wanted point and shifts the guess by that error. For example, if the
		// guess converts to latitude 30.5991 but 30.599 is wanted, the guess moves down by 0.0001.
		for (int i = 0; i < 5; i++) {
			// GeoPoint holds micro-degrees, so the (int) cast truncates the guess to 1E-6 degree.
			GeoPoint b = CoordinateConvert.fromGcjToBaidu(new GeoPoint((int) (gLat * 1E6), (int) (gLon * 1E6)));
			gLat += lat - b.getLatitudeE6() / 1E6;
			gLon += lon - b.getLongitudeE6() / 1E6;
		}
		// Sends the same action and lat/lon extras that LocationTools2 broadcasts, with an empty
		// addr, so the app handles it as a real position.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.renrevia.webcarnet.location.queryUserLocation")
				.putExtra("lat", gLat).putExtra("lon", gLon).putExtra("addr", ""));
		// Idling the main looper delivers the broadcast before the caller looks at the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row view from the prize list's adapter and returns its huo1 link; the view is
	 * never attached, so a click acts only through a listener the adapter set.
	 */
	private static View redeemLink(Activity wallet, int row) {
		ListView list = (ListView) wallet.findViewById(R.id.moneylist);
		return list.getAdapter().getView(row, null, list).findViewById(R.id.huo1);
	}

	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Takes the next started Intent off Robolectric's queue, giving null if the click started
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The intent goes to the new activity, so its extras reach the screen the same way they
		// would on a device.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
