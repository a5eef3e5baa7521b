/*
 * Drives the fourth tab of the main screen end to end against the StandIn server. openMe logs in
 * through LoginActivity, waits for the MainTabActivity intent and a filled version number, builds
 * the tab host and switches to the mine tab; every test but one starts from it. The tests then
 * click links, walk the avatar's context menu through menu, write fake photos with photo, ask the
 * server for the uploaded avatar with image, and read order rows through rows, texts and pull.
 * setUp registers the fixed account and tearDown stops the server, so each test starts on a fresh
 * server.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.broad.UpdateServiceTest;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.friend.MyFriendActivity;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.treasureHunt.TreasureHuntMainActivity;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the fourth tab of the main screen, MeActivity, and what its links open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MeActivityTest {
	/**
	 * The one account every test uses; the tests compare the extras the screens receive against
	 * these values.
	 */
	static final String PHONE = "13900000018", PWD = "pw18";

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.register(PHONE, PWD);
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** Logs in on the launcher screen as the user does, opens the main screen it starts, then its fourth tab. */
	static MeActivity openMe() throws Exception {
		// The wait below ends only once this is above zero, so resetting it keeps a value left by
		// an earlier test from ending the wait early.
		CarNetTool.localVersion = 0; // a fresh start: the launcher's version check fills it
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_login)).setText(PHONE);
		((EditText) login.findViewById(R.id.pwd_edit)).setText(PWD);
		login.findViewById(R.id.Button_test).performClick();
		final Intent[] main = new Intent[1];
		// Each poll drains every started activity, because login may start more than the main
		// screen; only the MainTabActivity intent is kept.
		StandIn.waitUntil(() -> {
			for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null;) {
				if (i.getComponent().getClassName().equals(MainTabActivity.class.getName())) {
					main[0] = i;
				}
			}
			return main[0] != null && CarNetTool.localVersion > 0;
		});
		MainTabActivity tab = Robolectric.buildActivity(MainTabActivity.class, main[0]).create().start().postCreate(null).resume().get();
		tab.findViewById(R.btn.mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tab's activity is looked up in the tab host's local activity manager under the id
		// "mine".
		return (MeActivity) tab.getLocalActivityManager().getActivity("mine");
	}

	@Test
	public void eachLinkOpensItsScreen() throws Exception {
		MeActivity me = openMe();
		int[] links = {R.btn.share, R.btn.buy, R.btn.save, R.btn.myfriends, R.btn.fav, R.btn.TreasureHunt, R.btn.app, R.btn.about};
		Class<?>[] screens = {ListShareActivity.class, ListOrderActivity.class, SaveActivity.class, MyFriendActivity.class,
				MyFavoriteActivity.class, TreasureHuntMainActivity.class, ApplicationActivity.class, SheZhiActivity.class};
		// The extra each screen is expected to carry the phone under, in the same order as links.
		// SaveActivity uses "login_name", and null skips the account check for that screen.
		String[] nameKey = {"loginname", "loginname", "login_name", null, "loginname", null, "loginname", "loginname"};
		Intent app = null;
		// Each started intent is consumed as it is checked, so the next pass reads the intent from
		// the next click.
		for (int i = 0; i < links.length; i++) {
			me.findViewById(links[i]).performClick();
			Intent started = shadowOf(me).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (nameKey[i] != null) {
				assertEquals(PHONE, started.getStringExtra(nameKey[i]));
			}
			if (screens[i] == ApplicationActivity.class) {
				app = started;
			}
		}
		// The test requires Constants.loflag to be true once all the links have been clicked.
		assertTrue(Constants.loflag);

		// applications: a companion app not installed yet is downloaded and offered to install; once installed it opens with the account
		ApplicationActivity apps = Robolectric.buildActivity(ApplicationActivity.class, app).setup().get();
		ListView list = (ListView) apps.findViewById(R.id.application);
		assertEquals("阳光宝盒", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// The first click comes while the app is not installed, so it is expected to start a
		// download service.
		list.performItemClick(null, 0, 0);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Services started during login come first, so they are skipped until the first
		// UpdateService intent.
		while (!download.getComponent().getClassName().equals(UpdateService.class.getName())) {
			download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // those login started
		}
		assertEquals(CarNetTool.serverHost + "/ddc/mapp.apk", download.getStringExtra("url"));
		// UpdateServiceTest.download is expected to return "mapp" for this intent.
		assertEquals("mapp", UpdateServiceTest.download(UpdateService.class, download, true));
		PackageInfo mapp = new PackageInfo();
		mapp.packageName = "com.suntalk.mapp";
		ComponentName account = new ComponentName(mapp.packageName, "com.suntalk.mapp.AccountActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(apps.getPackageManager());
		// Archive info is registered at the path under external storage where the downloaded file
		// is looked for. The package and a launcher activity are then installed, so the next click
		// finds the app present.
		pm.setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "/xiaolong/mapp_1.apk").getPath(), mapp);
		pm.installPackage(mapp);
		pm.addActivityIfNotPresent(account);
		pm.addIntentFilterForActivity(account, launcher);
		// The second click opens the installed app's launcher activity and passes the login name
		// and password.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(apps).getNextStartedActivity();
		assertEquals(account, opened.getComponent());
		assertEquals(PHONE, opened.getStringExtra("login_name"));
		assertEquals(PWD, opened.getStringExtra("password"));
	}

	@Test
	public void albumPhotoBecomesTheAvatarOnTheServerAndRestoreDefaultRemovesIt() throws Exception {
		final MeActivity me = openMe();
		final ImageView header = (ImageView) me.findViewById(R.img.header);
		// Under legacy graphics a bitmap records what it was drawn from, which photoShown reads;
		// the default avatar does not name the phone's file.
		assertFalse(photoShown(header));

		IntentForResult pick = menu(me, 1); // 从相册选取
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		photo(pick.intent); // the gallery crops the chosen photo into the file it was given
		// The result intent is empty, so the screen has to take the photo from the file it asked
		// for, not from the result.
		shadowOf(me).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		assertTrue(photoShown(header));
		// Polls the server's upload folder until it answers 200, since the upload runs in the
		// background.
		StandIn.waitUntil(() -> image(PHONE + ".jpg") == 200);

		menu(me, 2); // 恢复默认图像
		// Both conditions are polled together because the delete on the server and the reset of
		// the avatar both happen asynchronously.
		StandIn.waitUntil(() -> image(PHONE + ".jpg") == 404 && !photoShown(header));
	}

	@Test
	public void cameraShotIsCroppedAndRestoringAnImageNeverUploadedFails() throws Exception {
		MeActivity me = openMe();
		// Registers a content provider under the media store authority, so media store calls the
		// screen makes after a shot reach a provider in this test.
		Robolectric.setupContentProvider(com.renrevia.webcarnet.host.MediaScanner.class, MediaStore.AUTHORITY);
		IntentForResult shot = menu(me, 0); // 拍照
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		photo(shot.intent);
		shadowOf(me).receiveResult(shot.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(me).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop is asked to work on the same file URI that the camera was told to write.
		assertEquals(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		// Cancelling the crop leaves the photo on the phone only, which is what the restore below
		// relies on.
		shadowOf(me).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

		menu(me, 2); // the photo is only on the phone: the server has none to delete
		StandIn.waitUntil(() -> "操作失败，暂无图像或网络异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	// an avatar file left empty shows the default; a camera shot reaches the crop though the screen was recreated meanwhile
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void emptyAvatarFileAndRecreatedScreen() throws Exception {
		// An empty file at the avatar path for the phone, stored under PHONE+"_headerFile" so that
		// MeActivity finds it on start.
		File empty = new File(Constants.imgPath + PHONE + ".jpg");
		empty.getParentFile().mkdirs();
		assertTrue(empty.createNewFile());
		Shared.put(RuntimeEnvironment.getApplication(), PHONE + "_headerFile", empty.getPath());
		// Built directly, with only the login name, so no login or server sign is involved.
		ActivityController<MeActivity> me = Robolectric.buildActivity(MeActivity.class, new Intent().putExtra("loginname", PHONE)).setup();

		me.recreate(); // while the camera app is open
		// The result reaches the recreated instance with null data. The crop request must still
		// point at the stored file, so that target has to outlive recreation.
		shadowOf(me.get()).callOnActivityResult(Constants.CAMERA_WITH_DATA, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(empty), shadowOf(me.get()).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void ordersAreListedAndPullingRefreshesThem() throws Exception {
		MeActivity me = openMe();
		me.findViewById(R.btn.buy).performClick();
		// Setup loads the orders at once; an empty server answers with the no-orders toast.
		final ListOrderActivity orders = Robolectric.buildActivity(ListOrderActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
		StandIn.waitUntil(() -> "暂无订购信息".equals(ShadowToast.getTextOfLatestToast()));
		final ListView list = (ListView) orders.findViewById(R.id.listView);
		assertEquals(0, rows(list).size());

		// Places an order through the buy command with the sign stored at login; product 04 is the
		// one whose name the row is expected to show.
		StandIn.get("/?cmd=buy&sign=" + Constants.sign + "&did=04&contact=Li&phone=" + PHONE + "&memo=m");
		pull(list);
		StandIn.waitUntil(() -> rows(list).size() == 1);
		List<String> row = rows(list).get(0);
		// The row's texts are checked for the product name, a status and the contact; the row
		// itself is the failure message.
		assertTrue(row.toString(), row.contains("护车卫士电摩安防版(湖北众景)") && row.contains("已提交") && row.contains("Li"));
	}

	@Test
	public void ordersCanBePulledAgainAfterANetworkFailure() throws Exception {
		MeActivity me = openMe();
		// The port is kept so that the new server listens where the app still points.
		int port = StandIn.server.getPort();
		StandIn.server.stop();
		me.findViewById(R.btn.buy).performClick();
		ListOrderActivity orders = Robolectric.buildActivity(ListOrderActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
		StandIn.waitUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));

		StandIn.server = StandInServer.start(port); // the network is back (a fresh server: it knows no order)
		// A toast for an empty result after the pull shows that a new request reached the server
		// after the earlier failure.
		pull((ListView) orders.findViewById(R.id.listView));
		StandIn.waitUntil(() -> "暂无订购信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Clicks the avatar, then the context menu's item; gives what it started for a result. */
	private static IntentForResult menu(MeActivity me, int item) {
		me.findViewById(R.img.header).performClick();
		// Idling lets the dialog show before an item is clicked by index; 0 is the camera, 1 the
		// album and 2 the restore, as the tests use them.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(me).getNextStartedActivityForResult();
	}

	/** A red photo written where the camera or the gallery was told to put it. */
	private static void photo(Intent request) throws Exception {
		// Both the camera and the gallery requests carry EXTRA_OUTPUT, and its path is written as
		// a plain file, so a file URI is assumed.
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 200 by 200 bitmap filled solid red and compressed to JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF0000);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		FileOutputStream f = new FileOutputStream(out.getPath());
		f.write(jpeg.toByteArray());
		f.close();
	}

	/** Whether the avatar shows the photo (legacy graphics: a bitmap tells what it was drawn from). */
	private static boolean photoShown(ImageView header) {
		Bitmap b = ((BitmapDrawable) header.getDrawable()).getBitmap();
		// The description of a legacy shadow bitmap names its source, so finding PHONE+".jpg"
		// means the avatar was loaded from the saved photo.
		return shadowOf(b).getDescription().contains(PHONE + ".jpg");
	}

	private static int image(String name) throws Exception {
		// Plain HTTP to the server's upload folder, reading only the status: 200 when the file is
		// there, 404 once it is deleted.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.server.getPort() + "/imgs/upimg/" + name).openConnection();
		return c.getResponseCode();
	}

	/** The texts of each order row as the list shows them. */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Header and footer views are skipped so only order rows count; a count of 3 with one
		// header and one footer gives a single row at index 1.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(list.getAdapter().getView(i, null, list), texts);
			rows.add(texts);
		}
		return rows;
	}

	/**
	 * Collects depth first: a TextView's own text, then its children in order.
	 */
	private static void texts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** A finger drags the list down from its top and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// A press at y 10 is dragged through 200 to 700 and released, a 690-pixel pull downward
		// with steps 50 ms apart.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
	}
}
