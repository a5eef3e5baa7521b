/*
 * Drives the account flows end to end under Robolectric against StandIn, which each test starts
 * and stops: launching the app the way the launcher does, logging in, registering, resetting and
 * changing a password, and the older login screens. The public static helpers at the end (launch,
 * open, type, click, nextActivity, logIn) do the driving and are reused by other tests. Each
 * screen change is seen as the next intent queued on the shadow application, and the test then
 * builds that activity itself from the intent. Work posted to the main thread only runs when the
 * looper is idled by hand, so waits poll StandIn.waitUntil and clicks idle after themselves.
 * Static fields in CarNetTool and Constants carry values from one screen to the next.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.webcarnet.R;
import com.fennoza.android.framework.store.share.Shared;
import com.renrevia.webcarnet.activity.addVehicle.FindPwdActivity;
import com.renrevia.webcarnet.activity.addVehicle.QFindPwdActivity;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J6: the start and the account screens, each from where a user starts it, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void setUp() {
		// StandIn has to be running before any screen is built, because the launcher's version
		// check and the login calls reach it while the screen is set up.
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
		// isDownload is a static field, so it is put back to "undown" here and a value set by one
		// test does not carry into the next.
		CarNetTool.isDownload = "undown";
	}

	// J1: the launcher's version check offers the update only when the server's version is newer
	@Test
	public void startChecksVersion() throws Exception {
		// Zero marks the local version as not yet read; the wait below relies on the launcher's
		// check storing a value above zero.
		CarNetTool.localVersion = 0;
		Activity login = launch();
		assertTrue(login instanceof LoginActivity);
		assertEquals(View.VISIBLE, login.findViewById(R.id.start).getVisibility()); // the first-run pager
		StandIn.waitUntil(() -> CarNetTool.localVersion > 0);
		// The sleep and the idle give the server's reply time to reach the main thread, so a null
		// dialog means no update was offered, not that the reply was still on its way.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Sets the release StandIn reports to 18, newer than the version stored on the first
		// launch, so the next check has an update to offer.
		StandIn.get("/ddc/release?value=18");
		Activity second = launch();
		// The second launch skips the first-run pager, which the first launch has already shown.
		assertEquals(View.GONE, second.findViewById(R.id.start).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.first).getVisibility()); // the splash
		StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查到有新的车联网版本，现在就更新", shadowOf(update).getMessage().toString());
		// Accepting the prompt starts UpdateService, not an activity, so the intent is read from
		// the started-service queue.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The download url is built from CarNetTool.serverHost, so the assertion follows whatever
		// host StandIn serves on.
		assertEquals(CarNetTool.serverHost + "/ddc/WebCarNet.apk", service.getStringExtra("url"));
	}

	// J2: log in with the user's vehicle; save password and auto login log in at the next start
	@Test
	public void logIn() throws Exception {
		StandIn.register("13800000002", "pw2");
		// The vehicle is added straight on StandIn with the sign that login returns, so the app
		// finds it in the login reply.
		StandIn.addVehicle(StandIn.login("13800000002", "pw2"), "14700000001", "8301");
		Activity login = launch();
		// These views exist in the layout but this screen keeps them GONE; the name goes into
		// edit_login.
		assertHidden(login, R.id.login_edit, R.id.linear_register); // only what it reads shows
		type(login, R.id.edit_login, "13800000002");
		type(login, R.id.pwd_edit, "pw2");
		((CheckBox) login.findViewById(R.id.check_pwd)).setChecked(true);
		((CheckBox) login.findViewById(R.id.zd_pwd)).setChecked(true);
		// The intent to MainTabActivity carries the first vehicle's number as mdn, and the same
		// login fills the static Constants the main screen reads.
		Intent main = logIn(login);
		assertEquals("14700000001", main.getStringExtra("mdn"));
		assertEquals("14700000001", Constants.startmdn);
		assertEquals("护车卫士汽车", Constants.carsall1.get(0).getVname());

		// With both boxes checked, the next launch fills in the name and starts MainTabActivity
		// with no tap.
		Activity again = launch();
		assertEquals("13800000002", text(again, R.id.edit_login));
		assertEquals(MainTabActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	// J2, J6: the password is kept only when a box asks for it; LoginActivity2's auto login logs in at its next start
	@Test
	public void passwordKeptOnlyWhenAsked() throws Exception {
		StandIn.register("13800000007", "pw7");
		Activity login = launch();
		type(login, R.id.edit_login, "13800000007");
		type(login, R.id.pwd_edit, "pw7");
		logIn(login);
		// With no box checked, the "pwd" preference is still empty after a successful login.
		assertEquals("", Shared.getString(app(), "pwd"));

		// LoginActivity2 is not the launcher, so it is opened by an explicit intent; its name
		// field is login_edit, not edit_login.
		Activity two = open(LoginActivity2.class, new Intent(app(), LoginActivity2.class));
		type(two, R.id.login_edit, "13800000007");
		type(two, R.id.pwd_edit, "pw7");
		logIn(two);
		// Waiting until the screen finishes makes sure the login has completed before the
		// preference is read.
		StandIn.waitUntil(two::isFinishing);
		assertEquals("", Shared.getString(app(), "pwd"));

		two = open(LoginActivity2.class, new Intent(app(), LoginActivity2.class));
		type(two, R.id.login_edit, "13800000007");
		type(two, R.id.pwd_edit, "pw7");
		((CheckBox) two.findViewById(R.id.zd_pwd)).setChecked(true);
		logIn(two);
		StandIn.waitUntil(two::isFinishing);
		// This third start follows a login with zd_pwd checked, and it starts MainTabActivity by
		// itself.
		open(LoginActivity2.class, new Intent(app(), LoginActivity2.class));
		assertEquals(MainTabActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	// J3: a code, a password, back at login with the name filled, and that login works
	@Test
	public void register() throws Exception {
		Activity login = launch();
		// On the launcher screen Button_login opens registration; the login tap is Button_test, as
		// in logIn.
		click(login, R.id.Button_login);
		Activity reg = open(RegisterActivity.class, nextActivity());
		type(reg, R.id.edit_login, "13800000003");
		click(reg, R.id.selectYZM);
		type(reg, R.id.edit_login1, "0003"); // the SMS code
		// The register tap is repeated because the code request runs in the background and the
		// first taps can come before the app has the code.
		clickUntilStarted(reg, R.id.Button_register);
		Activity pwd = open(RegisterPwdActivity.class, nextActivity());
		type(pwd, R.id.edit_pwd, "pw3");
		click(pwd, R.id.Button_login);
		Activity back = open(LoginActivity.class, nextActivity());
		// The login screen comes back with the new name filled in, so the name was handed back by
		// the registration screens.
		assertEquals("13800000003", text(back, R.id.edit_login));
		type(back, R.id.pwd_edit, "pw3");
		logIn(back);
	}

	// J4: the forgotten password is reset with the code, and the new one logs in
	@Test
	public void resetPassword() throws Exception {
		StandIn.register("13800000004", "old4");
		Activity login = launch();
		// user_login1 on the launcher screen leads to the forgotten-password flow.
		click(login, R.id.user_login1);
		Activity find = open(FindPwdActivity.class, nextActivity());
		type(find, R.id.edit_login, "13800000004");
		click(find, R.id.selectYZM);
		type(find, R.id.edit_login1, "0004");
		clickUntilStarted(find, R.id.Button_register);
		Activity reset = open(QFindPwdActivity.class, nextActivity());
		type(reset, R.id.edit_pwd, "new4");
		// The new password is typed into both fields, edit_pwd and edit_pwd1.
		type(reset, R.id.edit_pwd1, "new4");
		click(reset, R.id.Button_login);
		Activity back = open(LoginActivity.class, nextActivity());
		assertEquals("13800000004", text(back, R.id.edit_login));
		type(back, R.id.pwd_edit, "new4");
		logIn(back);
	}

	// J5: Me -> account security -> change password; log out; the next login takes the new one
	@Test
	public void changePasswordAndLogOut() throws Exception {
		StandIn.register("13800000005", "old5");
		Activity login = launch();
		type(login, R.id.edit_login, "13800000005");
		type(login, R.id.pwd_edit, "old5");
		((CheckBox) login.findViewById(R.id.check_pwd)).setChecked(true);
		((CheckBox) login.findViewById(R.id.zd_pwd)).setChecked(true);
		// the tab host is not drawn: the live map's car list (another screen) needs avatars to draw
		MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class, logIn(login)).create().start().resume().get();
		click(tab, R.btn.mine);
		// The tabs are plain views; the Me tab's activity is looked up in the LocalActivityManager
		// by its tag "mine".
		Activity me = tab.getLocalActivityManager().getActivity("mine");
		click(me, R.btn.save);
		Activity save = open(SaveActivity.class, nextActivity());
		click(save, R.btn.chpwd);
		Activity user = open(UserActivity.class, nextActivity());
		type(user, R.id.edit_pwd, "new5");
		type(user, R.id.edit_pwd1, "new5");
		click(user, R.id.Button_login);
		StandIn.waitUntil(user::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		click(me, R.btn.logout);
		assertTrue(me.isFinishing()); // on Android its group, MainTabActivity, finishes with it
		// Logging out clears the autoLogin preference, which is why the next launch stays on the
		// login screen.
		assertFalse(Shared.getBoolean(app(), "autoLogin"));
		Activity again = launch(); // the login screen stays: no auto login
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// After the sleep and the idle, an empty started-activity queue shows that no automatic
		// login fired.
		assertNull(shadowOf(app()).peekNextStartedActivity());
		// The saved password shows the changed one, since save password was checked before the
		// change.
		assertEquals("new5", text(again, R.id.pwd_edit));
		logIn(again);
	}

	// J6: the older login screens and the product list's "try it", each opened by an explicit intent
	@Test
	public void otherLoginScreens() throws Exception {
		StandIn.register("13800000006", "pw6");
		Activity one = open(LoginActivity1.class, new Intent(app(), LoginActivity1.class));
		// LoginActivity1 keeps edit_login and user_login1 GONE; its fields are login_edit and
		// pwd_edit.
		assertHidden(one, R.id.edit_login, R.id.user_login1);
		assertEquals("体验", ((Button) one.findViewById(R.id.Button_test)).getText().toString());
		assertEquals("登录", ((Button) one.findViewById(R.id.Button_login)).getText().toString());
		View pwd = one.findViewById(R.id.pwd_edit);
		MessageActivityTest.layout(one.getWindow().getDecorView());
		// layout gives the views real sizes; pwd_edit ending within its parent's height means both
		// rows fit on screen.
		assertTrue(pwd.getBottom() <= ((View) pwd.getParent()).getHeight()); // the two sized rows fit
		type(one, R.id.login_edit, "13800000006");
		type(one, R.id.pwd_edit, "pw6");
		click(one, R.id.Button_login);
		// On LoginActivity1 Button_login is the login, and the intent it starts carries the typed
		// name as loginname.
		assertEquals("13800000006", nextActivity().getStringExtra("loginname"));
		click(one, R.id.Button_test);
		// The "try it" button starts a screen with the owner extra set to "pub".
		assertEquals("pub", nextActivity().getStringExtra("owner"));

		Activity two = open(LoginActivity2.class, new Intent(app(), LoginActivity2.class));
		assertHidden(two, R.id.edit_login, R.id.user_login1, R.id.linear_register);
		type(two, R.id.login_edit, "13800000006");
		type(two, R.id.pwd_edit, "pw6");
		logIn(two);

		// ProductActivity takes the credentials as the login_name and pwd extras; its testcar
		// button logs in with them.
		Intent product = new Intent(app(), ProductActivity.class).putExtra("login_name", "13800000006").putExtra("pwd", "pw6");
		click(open(ProductActivity.class, product), R.id.testcar);
		assertEquals(MainTabActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	/**
	 * The one Robolectric application of the test; its shadow holds the queues of started
	 * activities and services that the helpers read.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the activity the manifest names as the launcher, as the launcher does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		// The launch intent comes from the manifest through the package manager, so launch follows
		// whichever activity is declared as launcher, and Class.forName turns its class name into
		// the class to build.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return open((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
	}

	public static Activity open(Class<? extends Activity> screen, Intent intent) {
		// Fails when the intent targets a different screen than the caller expects, so a wrong
		// screen change is caught before anything is built.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start, resume and visible, so its views exist
		// and are attached to a window.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void assertHidden(Activity a, int... ids) {
		for (int id : ids) {
			// Only GONE passes; an INVISIBLE view fails this check.
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	public static void click(Activity a, int id) {
		// The idle runs what the click posted to the main looper; work on other threads is not
		// waited for here.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the app starts, once it has started one. */
	public static Intent nextActivity() throws Exception {
		// peek waits without taking the intent; getNextStartedActivity then removes it, so the
		// next call sees the following start.
		StandIn.waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Taps until the next screen opens, as a user retries until the SMS code has reached the app. */
	public static void clickUntilStarted(Activity a, int id) throws Exception {
		// Every poll taps again and stops once a start is queued, so taps made before the code
		// arrives must leave the screen where it is.
		StandIn.waitUntil(() -> {
			a.findViewById(id).performClick();
			return shadowOf(app()).peekNextStartedActivity() != null;
		});
	}

	/** Taps the login button of a login screen; gives the MainTabActivity intent it sends. */
	public static Intent logIn(Activity login) throws Exception {
		// Button_test is the login tap on these screens; checking the target shows the login
		// reached the main screen.
		click(login, R.id.Button_test);
		Intent main = nextActivity();
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}
}
