/*
 * Hosts a tabbed main screen as an ActivityGroup. onCreate reads login data from the launching
 * intent and indexes cars by vnum. It then wires the four menu icons and the popup buttons,
 * registers the broadcast receivers and embeds the device tab. startActivity(int) replaces the
 * container's content with the decor view of a child activity started through the
 * LocalActivityManager, and resetMenu keeps the icons' normal and selected images in step. Child
 * screens and services talk back through broadcasts that fill the overlay, toggle the count badge,
 * switch tabs or show a friend-circle invitation whose accept and refuse buttons call the server
 * on worker threads.
 */
package com.renrevia.webcarnet.activity.demo;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.MeActivity;
import com.renrevia.webcarnet.activity.MessageActivity;
import com.renrevia.webcarnet.activity.RelationActivity;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.friend.CircleSetActivity;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainDemoActivity extends ActivityGroup implements View.OnClickListener {
	/**
	 * Maps each menu icon to its (normal, selected) drawable pair; resetMenu gives the clicked
	 * icon the second image and every other icon the first. Each icon is set on its own, so
	 * iteration order does not matter.
	 */
	private Map<ImageView, Pair<Integer, Integer>> menuMap = new ConcurrentHashMap<ImageView, Pair<Integer, Integer>>();
	private View menu;
	private LinearLayout container;
	private View overlayContainer;
	private ShowOverlayContainerReceiver showOverlayContainerReceiver;
	private HideOverlayContainerReceiver hideOverlayContainerReceiver;
	private UpdateMessageReceiver updateMessageReceiver;
	private OrderStopReceiver orderStopReceiver;
	private HideMessageCountReceiver hideMessageCountReceiver;
	private ShowDeviceReceiver showDeviceReceiver;
	private FriendMessageReceiver friendMessageReceiver;
	/**
	 * Filled once in onCreate with cars keyed by vnum. ShowOverlayContainerReceiver looks cars up
	 * by the reported device's mdn, so a car name only appears when those two values match.
	 */
	private Map<String, Car> carMap = new ConcurrentHashMap<String, Car>();
	private PopMenuClickListener popMenuClickListener;
	/**
	 * The login values below come from the launching intent and are passed unchanged to every
	 * child tab and back to MainTabActivity.
	 */
	private String jsonStr;
	private String pwd;
	private String loginname;
	private String mdn;
	private String sign;
	private String owner;
	private String flag;
	/**
	 * When true, the next share click shows the stop image and broadcasts "start"; each click
	 * flips it. issound below works the same way for the sound button.
	 */
	private boolean isstart = true;
	private boolean issound = true;

	/**
	 * These lists are only read from the intent when flag is "message"; otherwise they stay null
	 * and the message tab receives null lists.
	 */
	private ArrayList<String> sys;
	private ArrayList<String> shes;
	private ArrayList<String> friends;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			jsonStr = intent.getStringExtra("jsonStr");
			mdn = intent.getStringExtra("mdn");
			sign = intent.getStringExtra("sign");
			loginname = intent.getStringExtra("loginname");
			pwd = intent.getStringExtra("pwd");
			flag = intent.getStringExtra("flag");
			owner = intent.getStringExtra("owner");
			// Calls equalsIgnoreCase on flag itself, so any intent that launches this screen must
			// carry a "flag" extra.
			if (flag.equalsIgnoreCase("message")) {
				sys = intent.getStringArrayListExtra("sys");
				shes = intent.getStringArrayListExtra("shes");
				friends = intent.getStringArrayListExtra("friends");
			}
			// If the parse gives null or an empty list, carMap stays empty. When two cars share a
			// vnum, the later one replaces the earlier.
			ArrayList<Car> cars = ParseJSON.parseLoginStr(jsonStr);
			if (cars != null && !cars.isEmpty()) {
				for (Car car : cars) {
					carMap.put(car.getVnum(), car);
				}
			}
		}

		// The layout must be set before any findViewById call below, and the handler must exist
		// before a worker thread posts to it.
		setContentView(R.layout.iammain1);
		handler = new MessageHandler(this);
		container = (LinearLayout) findViewById(R.id.container);
		inputContainer = findViewById(R.id.inputContainer);
		// The invitation panel starts hidden and only FriendMessageReceiver makes it visible.
		inputContainer.setVisibility(View.GONE);
		tmpTxt = (TextView) findViewById(R.id.tmp);
		// clickRight closes the panel without sending an answer to the server.
		findViewById(R.id.clickRight).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inputContainer.setVisibility(View.GONE);
					}
				});
		overlayContainer = findViewById(R.id.overlayContainer);
		// The empty listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views underneath.
		overlayContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		menu = findViewById(R.id.menu);
		ImageView device = (ImageView) findViewById(R.btn.shebei);
		ImageView msg = (ImageView) findViewById(R.btn.message);
		ImageView me = (ImageView) findViewById(R.btn.mine);
		ImageView relation = (ImageView) findViewById(R.btn.relation);

		device.setOnClickListener(this);
		msg.setOnClickListener(this);
		me.setOnClickListener(this);
		relation.setOnClickListener(this);

		menuMap.put(device, new Pair<Integer, Integer>(R.drawable.shebei_normal,
				R.drawable.shebei_select));
		menuMap.put(msg, new Pair<Integer, Integer>(R.drawable.message_normal,
				R.drawable.message_select));
		menuMap.put(me, new Pair<Integer, Integer>(R.drawable.mine_normal,
				R.drawable.mine_select));
		menuMap.put(relation, new Pair<Integer, Integer>(
				R.drawable.relation_normal, R.drawable.relation_select));

		// One listener serves all overlay and invitation buttons and tells them apart by view id.
		popMenuClickListener = new PopMenuClickListener();
		findViewById(R.btn.share).setOnClickListener(
				popMenuClickListener);
		findViewById(R.btn.fav).setOnClickListener(popMenuClickListener);
		findViewById(R.btn.msg).setOnClickListener(popMenuClickListener);
		findViewById(R.btn.msg1).setOnClickListener(popMenuClickListener);
		findViewById(R.bnt.refuse).setOnClickListener(popMenuClickListener);
		findViewById(R.bnt.sure).setOnClickListener(popMenuClickListener);

		// Every receiver registered here is unregistered in onDestroy; they listen for
		// app-specific broadcast actions sent by child screens and services.
		showOverlayContainerReceiver = new ShowOverlayContainerReceiver();
		registerReceiver(
				showOverlayContainerReceiver,
				new IntentFilter(
						"com.renrevia.webcarnet.container.showOverlayContainer"));

		hideOverlayContainerReceiver = new HideOverlayContainerReceiver();
		registerReceiver(
				hideOverlayContainerReceiver,
				new IntentFilter(
						"com.renrevia.webcarnet.container.hideOverlayContainer"));

		updateMessageReceiver = new UpdateMessageReceiver();
		registerReceiver(updateMessageReceiver, new IntentFilter(
				"com.renrevia.webcarnet.message.updateMessage"));

		orderStopReceiver = new OrderStopReceiver();
		registerReceiver(orderStopReceiver, new IntentFilter(
				"com.renrevia.webcarnet.order.stopDevice"));

		hideMessageCountReceiver = new HideMessageCountReceiver();
		registerReceiver(hideMessageCountReceiver, new IntentFilter(
				"com.renrevia.webcarnet.message.hideMessageCount"));

		showDeviceReceiver = new ShowDeviceReceiver();
		registerReceiver(showDeviceReceiver, new IntentFilter(
				"com.renrevia.webcarnet.demo.showDevice"));
		friendMessageReceiver = new FriendMessageReceiver();
		registerReceiver(friendMessageReceiver, new IntentFilter("com.renrevia.webcarnet.device.friendMessageTitle"));
		// Opens the device tab first. The menu images are not reset here, so they keep their
		// layout defaults until the first click.
		startActivity(R.btn.shebei);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.putExtra("jsonStr", this.jsonStr);
			intent.putExtra("mdn", this.mdn);
			intent.putExtra("sign", this.sign);
			intent.putExtra("pwd", this.pwd);
			intent.putExtra("loginname", this.loginname);
			intent.putExtra("flag", "login");
			intent.putExtra("owner", this.owner);
			intent.setClass(this, MainTabActivity.class);
			startActivity(intent);
			finish();// 结束退出
			flag = true;
		} else {

			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Unregisters each receiver from onCreate. The null checks cover a receiver that was never
		// created because onCreate stopped early.
		super.onDestroy();
		if (showOverlayContainerReceiver != null) {
			unregisterReceiver(showOverlayContainerReceiver);
		}
		if (hideOverlayContainerReceiver != null) {
			unregisterReceiver(hideOverlayContainerReceiver);
		}
		if (updateMessageReceiver != null) {
			unregisterReceiver(updateMessageReceiver);
		}
		if (hideMessageCountReceiver != null) {
			unregisterReceiver(hideMessageCountReceiver);
		}
		if (showDeviceReceiver != null) {
			unregisterReceiver(showDeviceReceiver);
		}
		if (orderStopReceiver != null) {
			unregisterReceiver(orderStopReceiver);
		}
		if (friendMessageReceiver != null) {
			unregisterReceiver(friendMessageReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		// The device, relation and message cases fall through to mine. Those three also hide the
		// count badge, and all four then highlight the clicked icon and switch the embedded
		// activity. Clicking mine leaves the badge as it is.
		switch (v.getId()) {
		case R.btn.shebei:
		case R.btn.relation:
		case R.btn.message:
			findViewById(R.id.count).setVisibility(View.GONE);
		case R.btn.mine:
			resetMenu(v.getId());
			startActivity(v.getId());
			break;
		}
	}

	/**
	 * The selected icon gets its second drawable and the Menu_BG background, and all others get
	 * their first drawable and a transparent background. For the relation icon the background is
	 * set on its parent, so the layout must keep that ImageView directly inside a LinearLayout or
	 * the cast fails.
	 */
	private void resetMenu(int id) {
		for (ImageView iv : menuMap.keySet()) {
			Pair<Integer, Integer> resource = menuMap.get(iv);
			if (iv.getId() == id) {
				iv.setImageResource(resource.second);
				if (iv.getId() == R.btn.relation) {
					LinearLayout r = (LinearLayout) iv.getParent();
					r.setBackgroundResource(R.color.Menu_BG);
				} else {
					iv.setBackgroundResource(R.color.Menu_BG);
				}
			} else {
				iv.setImageResource(resource.first);
				if (iv.getId() == R.btn.relation) {
					LinearLayout r = (LinearLayout) iv.getParent();
					r.setBackgroundResource(android.R.color.transparent);
				} else {
					iv.setBackgroundResource(android.R.color.transparent);
				}
			}
		}
	}

	/**
	 * This private overload of startActivity is different from Activity.startActivity(Intent).
	 * Each case builds an intent with login extras, clears the container, starts the child under a
	 * fixed id and adds its decor view. Only the device case checks the current id; the other tabs
	 * are started and re-added on every call.
	 */
	private void startActivity(int id) {
		String currentId = getLocalActivityManager().getCurrentId();
		Intent intent;
		Bundle bundle;
		switch (id) {
		case R.btn.shebei:
			// The overlay becomes visible whenever the device tab is chosen, even when that tab is
			// already showing.
			overlayContainer.setVisibility(View.VISIBLE);

			// On the first call the current id is null, so the device activity is built. When the
			// current id is already "shebei", nothing is restarted and the container is left as it
			// is.
			if (StringUtils.isNullOrBlank(currentId)
					|| !currentId.equals("shebei")) {
				intent = new Intent(this, OrderPanellDemoActivity.class);
				bundle = new Bundle();
				bundle.putString("sign", sign);
				bundle.putString("mdn", mdn);
				bundle.putString("owner", owner);
				bundle.putString("flag", "start");
				bundle.putString("jsonStr", jsonStr);
				bundle.putString("loginname", loginname);
				intent.putExtras(bundle);
				container.removeAllViews();
				Window window = getLocalActivityManager().startActivity(
						"shebei", intent);
				View decorView = window.getDecorView();
				container.addView(decorView);
			}
			break;
		case R.btn.relation:
			intent = new Intent(this, RelationActivity.class);
			bundle = new Bundle();
			bundle.putString("sign", sign);
			bundle.putString("mdn", mdn);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("owner", owner);
			bundle.putString("pwd", pwd);
			intent.putExtras(bundle);
			container.removeAllViews();
			Window window1 = getLocalActivityManager().startActivity("relation",
					intent);
			View decorView1 = window1.getDecorView();
			container.addView(decorView1);
			break;
		case R.btn.message:
			intent = new Intent(this, MessageActivity.class);
			bundle = new Bundle();
			bundle.putString("mdn", mdn);
			bundle.putString("sign", sign);
			bundle.putStringArrayList("sys", sys);
			bundle.putStringArrayList("shes", shes);
			bundle.putStringArrayList("friends", friends);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("pwd", pwd);
			intent.putExtras(bundle);
			container.removeAllViews();
			Window window2 = getLocalActivityManager().startActivity("message",
					intent);
			View decorView2 = window2.getDecorView();
			container.addView(decorView2);
			break;
		case R.btn.mine:
			intent = new Intent(this, MeActivity.class);
			bundle = new Bundle();
			bundle.putString("sign", sign);
			bundle.putString("mdn", mdn);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("pwd", pwd);
			// flag and owner go straight onto the intent, and putExtras then merges in the bundle.
			// The keys do not overlap, so nothing is overwritten.
			intent.putExtra("flag", "login");
			intent.putExtra("owner", owner);
			intent.putExtras(bundle);
			container.removeAllViews();
			Window window3 = getLocalActivityManager()
					.startActivity("mine", intent);
			View decorView3 = window3.getDecorView();
			container.addView(decorView3);
			break;
		}
	}

	/**
	 * Shows the unread count badge. HideMessageCountReceiver below hides it, and so do the tab
	 * clicks for device, relation and message.
	 */
	private class UpdateMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.count).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private class HideMessageCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.count).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Fills the overlay from the parcelable "device" extra. When flag is 0 (also the value if the
	 * extra is missing), it shows only the address and the person icon and hides the divider
	 * lines, msg button and name. Any other flag also shows the speed, time, divider lines, msg
	 * button, car icon and, if one is found, the car name. If device is null, only the overlay's
	 * visibility changes.
	 */
	private class ShowOverlayContainerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			overlayContainer.setVisibility(View.VISIBLE);
			Bundle bundle = intent.getExtras();
			int flag = bundle.getInt("flag");
			PointInfo device = bundle.getParcelable("device");
			if (device != null) {
				// The fav and share buttons carry the current device as their tag.
				findViewById(R.btn.fav)
						.setTag(device);
				findViewById(R.btn.share)
						.setTag(device);
				ImageView header = (ImageView) findViewById(R.id.header);
				if (flag == 0) {
					TextView addressTxt = (TextView) findViewById(R.txt.address);
					addressTxt.setText(device.getAddress());
					findViewById(R.id.address).setVisibility(View.VISIBLE);
					findViewById(R.line.device)
							.setVisibility(View.GONE);
					findViewById(R.line.msg).setVisibility(View.GONE);
					findViewById(R.btn.msg)
							.setVisibility(View.GONE);
					findViewById(R.txt.name).setVisibility(View.GONE);
					header.setImageResource(R.drawable.icon_big_persion);
				} else {
					TextView addressTxt = (TextView) findViewById(R.txt.address);
					addressTxt.setText(device.getAddress());
					findViewById(R.id.address).setVisibility(View.VISIBLE);
					TextView speedTxt = (TextView) findViewById(R.txt.speed);
					// The speed is shown with the unit appended, so a speed of 60 displays as "60
					// km/h".
					speedTxt.setText(device.getSpeed() + " km/h");
					findViewById(R.id.speed).setVisibility(View.VISIBLE);
					TextView timeTxt = (TextView) findViewById(R.txt.time);
					timeTxt.setText(device.getTime());
					findViewById(R.id.time).setVisibility(View.VISIBLE);
					findViewById(R.line.device)
							.setVisibility(View.VISIBLE);
					findViewById(R.line.msg)
							.setVisibility(View.VISIBLE);
					findViewById(R.btn.msg)
							.setVisibility(View.VISIBLE);
					// carMap is keyed by vnum but looked up here by the device's mdn. When nothing
					// matches, the name row is hidden rather than left with an old value.
					Car car = carMap.get(device.getMdn());
					TextView carname = (TextView) findViewById(R.txt.name);
					if (car != null) {
						carname.setText(car.getVname());
						carname.setVisibility(View.VISIBLE);
					} else {
						carname.setVisibility(View.GONE);
					}
					header.setImageResource(R.drawable.icon_big_car);
				}
			}
		}
	}

	private TextView tmpTxt;

	/**
	 * Switches to the relation tab and highlights its icon. Unlike a tab click, this path does not
	 * hide the count badge.
	 */
	private class ShowDeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startActivity(R.btn.relation);
			resetMenu(R.btn.relation);
		}
	}

	private class HideOverlayContainerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Expects a "data" extra on the intent. Only the value "stop" changes anything, and it puts
	 * the start image back on the toggle.
	 */
	private class OrderStopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("data");
			if (msg.equals("stop")) {
				ImageView startimage = (ImageView) findViewById(R.img.imagestart);
				startimage.setImageResource(R.drawable.start);
			}
		}
	}

	/**
	 * Stops LocalCarServer every time this screen leaves the foreground, for example after the
	 * back key opens MainTabActivity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent(MainDemoActivity.this, LocalCarServer.class);
		this.stopService(intent);
	}

	private class PopMenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Toggles the device between running and stopped. While isstart is true, this click
			// shows the stop image and broadcasts "start", then flips the flag; the next click
			// does the reverse with "stop".
			case R.btn.share:
				Intent intent = new Intent();
				intent.setAction("com.renrevia.webcarnet.demo.stopDevice");
				ImageView startimage = (ImageView) findViewById(R.img.imagestart);
				if (isstart) {
					startimage.setImageResource(R.drawable.stop);
					intent.putExtra("data", "start");
					isstart = false;
				} else {
					startimage.setImageResource(R.drawable.start);
					intent.putExtra("data", "stop");
					isstart = true;
				}
				sendBroadcast(intent);
				break;

			// Always broadcasts "restart" and shows the stop image. isstart is left unchanged.
			case R.btn.fav:
				ImageView startimage1 = (ImageView) findViewById(R.img.imagestart);
				startimage1.setImageResource(R.drawable.stop);
				Intent intent1 = new Intent();
				intent1.setAction("com.renrevia.webcarnet.demo.restartDevice");
				intent1.putExtra("data", "restart");
				sendBroadcast(intent1);
				break;
			// Returns to MainTabActivity with the same extras the back key sends, then finishes.
			case R.btn.msg:
				Intent intent2 = new Intent();
				intent2.putExtra("jsonStr", jsonStr);
				intent2.putExtra("mdn", mdn);
				intent2.putExtra("sign", sign);
				intent2.putExtra("pwd", pwd);
				intent2.putExtra("loginname", loginname);
				intent2.putExtra("flag", "login");
				intent2.putExtra("owner", owner);
				intent2.setClass(MainDemoActivity.this, MainTabActivity.class); // 跳轉至主菜單
				startActivity(intent2);
				finish();// 結束退出
				break;
			// Toggles sound. While issound is true, this click shows the music image and
			// broadcasts "success"; otherwise it shows the mute image and broadcasts "fail". The
			// flag flips each time.
			case R.btn.msg1:
				Intent intent3 = new Intent();
				intent3.setAction("com.renrevia.webcarnet.demo.soundchange");
				ImageView startimage2 = (ImageView) findViewById(R.img.music);
				if (issound) {
					startimage2.setImageResource(R.drawable.music);
					intent3.putExtra("data", "success");
					issound = false;
				} else {
					startimage2.setImageResource(R.drawable.mute);
					intent3.putExtra("data", "fail");
					issound = true;
				}
				sendBroadcast(intent3);
				break;
			// Sends the refusal for the invitation id last set by FriendMessageReceiver. The
			// network call runs off the UI thread, and results come back through handler.post. A
			// null reply shows the network error, and a JSONException is only printed, so the user
			// sees nothing.
			case R.bnt.refuse:
				new Thread(new Runnable() {
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.refuse(Constants.sign, id);
						if (json != null) {
							try {
								// The reply must hold "b" and "desc". desc is stored before any
								// post so that successUI can show the server's text; a "b" of "0"
								// means success.
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									handler.post(successUI);
								} else {
									handler.post(failUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							handler.post(networkErrorUI);
						}
					}
				}).start();
				break;
			// Sends the acceptance the same way as refuse. On success it also opens
			// CircleSetActivity for the group named by gname and gid, and stops both background
			// services.
			case R.bnt.sure:
				new Thread(new Runnable() {
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.sure(Constants.sign, id);
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								// Any "b" other than "0" shows the failure toast and returns
								// early, so no group screen opens and the services keep running.
								if (!b.equals("0")) {
									handler.post(failUI);
									return;
								}
								handler.post(successUI);
								CarGroup cg = new CarGroup();
								cg.setGname(gname);
								cg.setGid(gid);
								// Marks the user as a member who did not create the group, since
								// the invitation came from someone else.
								cg.setCreater("no");
								Intent oi = new Intent();
								Bundle bh = new Bundle();
								bh.putParcelable("group", cg);
								oi.putExtras(bh);
								oi.setClass(MainDemoActivity.this,
										CircleSetActivity.class);
								startActivity(oi);
								Intent stop = new Intent(MainDemoActivity.this,LocalCarServer.class);
								stopService(stop);
						    	Intent stop1 = new Intent(MainDemoActivity.this,PhotoServer.class);
								stopService(stop1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							handler.post(networkErrorUI);
						}
					}
				}).start();
				break;
			}

		}
	}

	/**
	 * Built in onCreate and used only through post, so worker threads can run the toast runnables
	 * on the UI side.
	 */
	private MessageHandler handler;

	/**
	 * Generic failure toast, shown when the server answers with a non-zero "b".
	 */
	Runnable failUI = new Runnable() {
		public void run() {
			Toast.makeText(MainDemoActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Shown when the server call returns null.
	 */
	Runnable networkErrorUI = new Runnable() {
		public void run() {
			Toast.makeText(MainDemoActivity.this, "网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Hides the invitation panel and shows the desc text from the server's last reply.
	 */
	Runnable successUI = new Runnable() {
		public void run() {
			inputContainer.setVisibility(View.GONE);
			Toast.makeText(MainDemoActivity.this, desc, Toast.LENGTH_SHORT).show();
		}
	};

	private View inputContainer;

	/**
	 * Shows the invitation panel and replaces fmessages with the "msgs" list. Each message in the
	 * loop overwrites gname, gid, id and the prompt text, so only the last message is shown and
	 * answered. A null list leaves those fields from the previous broadcast.
	 */
	private class FriendMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			inputContainer.setVisibility(View.VISIBLE);
			if (fmessages != null) {
				fmessages.clear();
			}
			fmessages = intent.getParcelableArrayListExtra("msgs");
			if (fmessages != null) {
				for (FriendMessage friend : fmessages) {
					gname = friend.getName();
					gid = friend.getId();
					// When hisname differs from username, that name appears in brackets on a
					// second line as the inviter; otherwise only username is named. A content of
					// "void" means no note, so the note line is left out.
					if (!friend.getHisname().equals(friend.getUsername())) {
						if (friend.getContent().equals("void")) {
							tmpTxt.setText("您好,好友"
									+ friend.getUsername()
									+ "\n【"
									+ friend.getHisname()
									+ "】邀请您加入车友圈"
									+ friend.getName() + "，是否加入？");
						} else {
							tmpTxt.setText("您好,好友"
									+ friend.getUsername()
									+ "\n【"
									+ friend.getHisname()
									+ "】邀请您加入车友圈"
									+ friend.getName()
									+ "\n\n备注： "
									+ friend.getContent() + "，是否加入？");
						}
					} else {
						if (friend.getContent().equals("void")) {
							tmpTxt.setText("您好,好友"
									+ friend.getUsername() + ",邀请您加入车友圈"
									+ friend.getName() + "，是否加入？");
						} else {
							tmpTxt.setText("您好,好友"
									+ friend.getUsername() + ",邀请您加入车友圈【"
									+ friend.getName() + "】" + "\n\n备注： "
									+ friend.getContent() + "，是否加入？");
						}

					}
					// id takes the same getId value as gid, so the answer is sent for the group
					// that the text shows.
					id = friend.getId();
				}
			}
		}
	}

	private ArrayList<FriendMessage> fmessages = new ArrayList<FriendMessage>();
	/**
	 * Shared between FriendMessageReceiver, which writes them, the worker threads in
	 * PopMenuClickListener, and successUI, which reads desc.
	 */
	private String id, desc, gname, gid;
}
