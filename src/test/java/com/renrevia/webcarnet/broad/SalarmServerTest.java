/*
 * Exercises the alarm service that a login starts, under Robolectric. Each test seeds accounts,
 * cars and circles through StandIn, logs in with login(), builds MainTabActivity from the intent
 * the login started, and only then starts the SalarmServer controller that login() returned. It
 * then waits on the screen for what the service delivered: a stored alarm message, a notification,
 * the badge and the invitation banner. Finally it reads circle membership back from StandIn after
 * the banner is accepted or refused. StandIn is started before each test and stopped after it, and
 * tearDown destroys any built service before stopping StandIn.
 */
package com.renrevia.webcarnet.broad;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.LoginActivity;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.friend.CircleSetActivity;
import com.renrevia.webcarnet.host.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SalarmServerTest {

	/**
	 * Set only once a test starts the service, so tearDown can destroy it; it stays null if a test
	 * fails before that point.
	 */
	private ServiceController<SalarmServer> service;

	@Before
	public void setUp() {
		StandIn.start();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		StandIn.stop();
	}

	/**
	 * Logs in through the launcher as the user would; gives the started MainTabActivity (set up) and
	 * builds the SalarmServer the login started, as Android would run it.
	 */
	public static List<Object> login(String phone, String pwd, Intent link) throws Exception {
		// setup() takes the screen through create, start and resume, so its views exist before the
		// phone and password are typed in.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
		((EditText) login.findViewById(R.id.edit_login)).setText(phone);
		((EditText) login.findViewById(R.id.pwd_edit)).setText(pwd);
		login.findViewById(R.id.Button_test).performClick();
		// The click's result arrives asynchronously, so this polls for it. peek leaves the started
		// activity queued, so it can still be taken when the result list is built.
		StandIn.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		Intent alarms = null;
		// Drains every service the login started and keeps the last one whose class is
		// SalarmServer. If none was started, alarms stays null and the controller is built with a
		// null intent.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(SalarmServer.class.getName())) {
				alarms = started;
			}
		}
		// Index 0 holds the MainTabActivity intent and index 1 an unstarted ServiceController.
		// Callers cast each back, and they create and resume the activity before they start the
		// service.
		List<Object> r = new ArrayList<Object>();
		r.add(shadowOf(login).getNextStartedActivity());
		r.add(Robolectric.buildService(SalarmServer.class, alarms));
		return r;
	}

	// J15: the service the login started fetches an alarm and a circle invitation: it stores the alarm,
	// notifies, lights the message tab's badge and shows the invitation banner; accepting joins the circle
	@Test
	@SuppressWarnings("unchecked")
	public void alarmAndInvitationReachTheUser() throws Exception {
		// The first account owns car 14700000001 and is the one that logs in. The second account
		// creates the circle and invites the first.
		StandIn.register("13900000001", "123456");
		StandIn.addVehicle(StandIn.login("13900000001", "123456"), "14700000001", "8301");
		StandIn.register("13900000002", "123456");
		String other = StandIn.login("13900000002", "123456");
		String gid = StandIn.get("/?cmd=create&sign=" + other + "&name=family&memo=m").getString("id");

		List<Object> in = login("13900000001", "123456", null);
		// The tab screen is built from the login's intent and taken through create, start and
		// resume by hand.
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, (Intent) in.get(0)).create().start().resume().get();
		// The alarm report and the invitation are made after login but before the service starts,
		// so both are already waiting when it runs.
		StandIn.report("14700000001", 30.5, 114.3, 0, "非法移动");
		StandIn.get("/?cmd=addu&sign=" + other + "&sim=13900000001&id=" + gid + "&memo=come");
		// startCommand(0, 1) means no flags and start id 1.
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);

		final TextView banner = (TextView) main.findViewById(R.id.tmp);
		// Only the banner is waited for; the visibility, alarm and notification checks that follow
		// are made at that moment.
		StandIn.waitUntil(() -> banner.getText().toString().contains("family"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.inputContainer).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.count).getVisibility());
		// Reads owner 13900000001's messages of type 1, the type under which the reported alarm is
		// found here.
		ArrayList<Message> alarms = DbHandler.getInstance(main).listMessage("13900000001", 1);
		assertEquals("非法移动", alarms.get(0).getContent());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).size() > 0);

		// Accepting first opens CircleSetActivity, which is awaited through the started-activity
		// queue.
		main.findViewById(R.bnt.sure).performClick();
		StandIn.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(CircleSetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// After acceptance the circle's member query gives b as "0" and mn as 2: the creator plus
		// the user who accepted.
		assertEquals("0", StandIn.get("/?cmd=friendmember&sign=" + other + "&id=" + gid).getString("b"));
		assertEquals(2, StandIn.get("/?cmd=friendmember&sign=" + other + "&id=" + gid).getInt("mn"));
	}

	// refusing the invitation answers deny: the server's desc as a toast, the banner closes, no membership
	@Test
	@SuppressWarnings("unchecked")
	public void refusingAnInvitation() throws Exception {
		StandIn.register("13900000003", "123456");
		StandIn.register("13900000004", "123456");
		String other = StandIn.login("13900000004", "123456");
		String gid = StandIn.get("/?cmd=create&sign=" + other + "&name=club&memo=m").getString("id");
		// The invitation is sent before login, so it is already pending when the service first
		// runs.
		StandIn.get("/?cmd=addu&sign=" + other + "&sim=13900000003&id=" + gid);

		List<Object> in = login("13900000003", "123456", null);
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, (Intent) in.get(0)).create().start().resume().get();
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);
		final View banner = main.findViewById(R.id.inputContainer);
		// The banner container turning VISIBLE is taken as the sign that the invitation arrived.
		StandIn.waitUntil(() -> banner.getVisibility() == View.VISIBLE);

		main.findViewById(R.bnt.refuse).performClick();
		StandIn.waitUntil(() -> "已拒绝加入club".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, banner.getVisibility());
		// mn stays 1, only the creator, because the refusal added no member.
		assertEquals(1, StandIn.get("/?cmd=friendmember&sign=" + other + "&id=" + gid).getInt("mn"));
	}

	// accepting an invitation whose circle was deleted meanwhile: the server's desc, and no circle opens
	@Test
	@SuppressWarnings("unchecked")
	public void acceptingAnInvitationTheServerRefuses() throws Exception {
		StandIn.register("13900000005", "123456");
		StandIn.register("13900000006", "123456");
		String other = StandIn.login("13900000006", "123456");
		String gid = StandIn.get("/?cmd=create&sign=" + other + "&name=gone&memo=m").getString("id");
		StandIn.get("/?cmd=addu&sign=" + other + "&sim=13900000005&id=" + gid);

		List<Object> in = login("13900000005", "123456", null);
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, (Intent) in.get(0)).create().start().resume().get();
		service = ((ServiceController<SalarmServer>) in.get(1)).create().startCommand(0, 1);
		StandIn.waitUntil(() -> main.findViewById(R.id.inputContainer).getVisibility() == View.VISIBLE);
		// The circle is removed after the banner shows but before the click, so the accept request
		// refers to a circle that no longer exists.
		StandIn.get("/?cmd=remu&sign=" + other + "&id=" + gid);

		main.findViewById(R.bnt.sure).performClick();
		StandIn.waitUntil(() -> "邀请不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The refused accept starts no activity at all, so the started-activity queue is empty.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
