/*
 * Robolectric tests of the account screens' refusals, reusing the launch, open, type, click and
 * activity helpers from AccountsTest. StandIn is started before each test and stopped after it.
 * Each test fills the screen's fields, clicks its button and reads the newest toast. Where the
 * answer needs a round trip, the test waits on the toast count instead of sleeping. It then checks
 * that no further activity was started.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.QFindPwdActivity;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.renrevia.webcarnet.activity.AccountsTest.app;
import static com.renrevia.webcarnet.activity.AccountsTest.click;
import static com.renrevia.webcarnet.activity.AccountsTest.clickUntilStarted;
import static com.renrevia.webcarnet.activity.AccountsTest.launch;
import static com.renrevia.webcarnet.activity.AccountsTest.nextActivity;
import static com.renrevia.webcarnet.activity.AccountsTest.open;
import static com.renrevia.webcarnet.activity.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the account screens refuse: empty fields, a refused login, a wrong code, mismatched passwords. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void loginRefused() throws Exception {
		// The number is registered first, so only the password is wrong. The third toast must
		// therefore be the refusal.
		StandIn.register("13900000001", "pw1");
		Activity login = launch();
		click(login, R.id.Button_test);
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edit_login, "13900000001");
		click(login, R.id.Button_test);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.pwd_edit, "wrong");
		click(login, R.id.Button_test);
		// Two validation toasts came before, so a count of 3 marks the reply.
		StandIn.waitUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast()); // the server's desc
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void registerWrongCode() throws Exception {
		Activity reg = open(RegisterActivity.class, new Intent(app(), RegisterActivity.class));
		type(reg, R.id.edit_login, "13900000002");
		click(reg, R.id.selectYZM);
		type(reg, R.id.edit_login1, "9999");
		Thread.sleep(1000); // the code has come
		click(reg, R.id.Button_register);
		assertEquals("亲，验证码输入不正确,请核查", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.edit_login1, "0002");
		clickUntilStarted(reg, R.id.Button_register);
		Activity pwd = open(RegisterPwdActivity.class, nextActivity());

		StandIn.register("13900000002", "pw2"); // meanwhile, the same phone got registered elsewhere
		type(pwd, R.id.edit_pwd, "pw2");
		click(pwd, R.id.Button_login);
		// The count is captured before the wait, so the wait ends on exactly one new toast.
		int toasts = ShadowToast.shownToastCount();
		StandIn.waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
		assertEquals("该账户已注册", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void resetPasswordsDiffer() throws Exception {
		// The reset screen is opened directly with login_name and code extras, so only its
		// password check runs.
		Intent intent = new Intent(app(), QFindPwdActivity.class).putExtra("login_name", "13900000003").putExtra("code", "0003");
		Activity reset = open(QFindPwdActivity.class, intent);
		type(reset, R.id.edit_pwd, "new3");
		type(reset, R.id.edit_pwd1, "new4");
		click(reset, R.id.Button_login);
		assertEquals("密码不一致，请验证", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void changePasswordChecks() throws Exception {
		// Only the first password field is filled, so the empty-field message must come before the
		// mismatch check.
		Activity user = open(UserActivity.class, new Intent(app(), UserActivity.class).putExtra("sign", "x"));
		type(user, R.id.edit_pwd, "new5");
		click(user, R.id.Button_login);
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		type(user, R.id.edit_pwd1, "new6");
		click(user, R.id.Button_login);
		assertEquals("密码不一致，请保持前后密码一致", ShadowToast.getTextOfLatestToast());
	}
}
