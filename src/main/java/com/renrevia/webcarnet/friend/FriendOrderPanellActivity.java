/*
 * Shows a circle (group) of members on a map, keeps a side list of them, and lets the user invite
 * a member by phone number. onCreate wires the views, starts CircleCarServer with the "group"
 * extra and registers LocalServerReceiver for the "com.renrevia.webcarnet.circle.queryAll" action.
 * Each broadcast replaces FriendCars, rebuilds the adapter, the label and marker overlays and
 * showFriendCars, and extends a short trail for the member whose mdn equals cen. showAllInEye then
 * fits the zoom and center to showFriendCars, once after the first broadcast and again whenever
 * the group button is tapped. Network calls run on background threads and report back by posting
 * Runnables to handler.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.CircleCarServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.CircleLocationInfo;
import com.renrevia.webcarnet.entity.FriendCar;
import com.renrevia.webcarnet.util.BMapUtil;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圈子地图页
 * 
 */
public class FriendOrderPanellActivity extends Activity {

	private FriendCar userInfo = new FriendCar();
	private Map<String, Pair<Car, FriendCar>> FriendCarMap = new ConcurrentHashMap<String, Pair<Car, FriendCar>>();
	private ListView carListView;

	private CarAdapter carAdapter;

	private MapView mapView;
	private MapController mapController;

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity, the
	 * main thread. Runnables posted from worker threads therefore show their toasts on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private ItemizedOverlay<OverlayItem> deviceOverlay;
	private ItemizedOverlay<OverlayItem> centerDeviceOverlay;

	private Button wei;
	private Button all;

	private WindowManager wm;
	private int Screen_width;
	private int Screen_height;
	private int did;
	private String creater;
	private String loginname;
	private LinearLayout carListPanel;

	private AlertDialog.Builder builder;

	private MyHandler myHandler;

	private ManagerApplication app;

	private EditText phonenumTxt;
	private EditText beizhuTxt;

	private Button sure;
	private Button refuse;

	/**
	 * Written by worker threads from the server's "desc" field, then read by addFriendSuccessUI or
	 * successUI after the post. It is shared mutable state, so each post must follow the write
	 * that sets it.
	 */
	private String desc;

	private LinearLayout inputContainer;

	private GestureDetector gestureDetector;

	private ItemizedOverlay<OverlayItem> labelOverlay;
	/**
	 * The mdn of the member to highlight, taken from each broadcast's "cen" extra. Icons choose
	 * their "1" variant and the trail is extended only for the member whose mdn equals it.
	 */
	private String cen;

	private GraphicsOverlay circleGraphicsOverlay;
	private TextOverlay textOverlay;

	private CarGroup group;

	private LocalServerReceiver localServerRece;

	private Map<String, String> carmap = new HashMap<String, String>();
	/**
	 * Starts true. The real-time button flips it and broadcasts "300000" when turning following
	 * off and "3000" when turning it on.
	 */
	private boolean following = true;
	private boolean firstSetCar = true;
	private boolean isFirst;

	private GraphicsOverlay lineGraphicsOverlay;

	private String followerclick = "none";
	private GeoPoint[] changPoints = new GeoPoint[2];
	private boolean changFlag = false;
	private String Befollowerclick = "none";

	private boolean ischangCenter = true;

	private Map<String, String> maps = new HashMap<String, String>();

	/**
	 * Lets the receiver auto-fit the map only on the first broadcast that has at least one located
	 * member. After that, fitting happens only through the group button.
	 */
	private boolean isLocation = true;

	private EditText friendeditText;

	/**
	 * Hides the invite form as well as showing the server's desc, so the form closes only after a
	 * reply was parsed.
	 */
	Runnable addFriendSuccessUI = new Runnable() {
		public void run() {
			inputContainer.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT)
					.show();
		}
	};

	Runnable failUI = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "操作失败，请重试",
					Toast.LENGTH_SHORT).show();
		}
	};

	Runnable successUI = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT)
					.show();
		}
	};
	Runnable successUI1 = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT)
					.show();
		}
	};

	Runnable netUI = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检查后重试",
					Toast.LENGTH_SHORT).show();
		}
	};

	/** 地球半径 */
	private double EARTH_RADIUS = 6378.137;

	private double flat;
	private double flon;
	private double slon;
	private double sflat;
	double blat;
	double blon;

	/**
	 * Loads the group's members with getallGroup and appends one CircleLocationInfo per "p1".."pn"
	 * entry to carAdapter. handleMessage does network I/O on whichever looper the handler is bound
	 * to.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			URLUtill util = new URLUtill();

			String json = util.getallGroup(Constants.sign,
					group.getGid());

			if (json != null) {
				try {
					if (new JSONObject(json).getString(json).equals("0")) {

						int pn = new JSONObject(json).getInt("pn");

						// The loop is 1-based and inclusive, so pn = 3 reads keys "p1", "p2" and
						// "p3". Each entry is itself a JSON string holding itname, lon and lat.
						for (int i = 1; i <= pn; i++) {

							CircleLocationInfo car = new CircleLocationInfo();

							String pjson = new JSONObject(json)
									.getString("p" + i);
							String itname = new JSONObject(pjson)
									.getString("itname");

							double lon = new JSONObject(pjson).getDouble("lon");
							double lat = new JSONObject(pjson).getDouble("lat");

							car.setItname(itname);
							car.setLat(lat);
							car.setLon(lon);

							carAdapter.add(car);

						}
						carAdapter.notifyDataSetChanged();

					} else {

						Toast.makeText(getApplicationContext(), "未获取到组信息",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			} else {

				Toast.makeText(getApplicationContext(), "网络连接异常",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Builds every view and listener, then starts the location service and registers the receiver
	 * last. The receiver needs carAdapter, the overlays and group, so it must come after they
	 * exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		app = (ManagerApplication) this.getApplication();
		// The application-wide map manager is created lazily and reused across activities. It is
		// initialised here, before the layout containing the MapView is inflated.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
		}

		setContentView(R.layout.friendordermap);

		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Screen width is cached for the list panel toggle, which opens the panel to two thirds of
		// it, and is also published to Constants.width.
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		Constants.width = Screen_width;
		Intent intent = getIntent();

		// Precondition: the launching intent must carry extras with a "group" parcelable.
		// Otherwise getExtras() or group is null and later calls such as group.getGname() fail.
		group = intent.getExtras().getParcelable("group");

		// 地图设置
		mapView = (MapView) findViewById(R.id.friendmap);

		// Drops any overlays left on the view so only the ones added below are present.
		if (mapView.getOverlays() != null)
			mapView.getOverlays().clear();

		mapController = mapView.getController();
		mapController.setZoom(16);

		// The three marker overlays start with the car drawable as their default marker.
		// buildPointItem, buildTrailItem and the label code replace it per item. onTap returns
		// true, so taps on items are consumed with no action.
		deviceOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.car), mapView) {
			@Override
			protected boolean onTap(int arg0) {

				return true;
			}
		};

		centerDeviceOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.car), mapView) {
			@Override
			protected boolean onTap(int arg0) {
				return true;
			}
		};

		labelOverlay = new ItemizedOverlay<OverlayItem>(getResources()
				.getDrawable(R.drawable.car), mapView) {
			@Override
			protected boolean onTap(int arg0) {

				return true;
			}
		};

		// Registration order: device markers, center trail, name labels, then the circle and line
		// graphics overlays.
		mapView.getOverlays().add(deviceOverlay);
		mapView.getOverlays().add(centerDeviceOverlay);
		mapView.getOverlays().add(labelOverlay);

		circleGraphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(circleGraphicsOverlay);

		lineGraphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(lineGraphicsOverlay);

		wei = (Button) findViewById(R.id.wei);
		wei.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Toggles between satellite and plain map and swaps the button image to match.
				// Traffic is switched on after either branch.
				if (mapView.isSatellite()) {
					mapView.setSatellite(false);
					wei.setBackgroundResource(R.drawable.wei1);

				} else {
					mapView.setSatellite(true);
					wei.setBackgroundResource(R.drawable.ping1);
				}

				mapView.setTraffic(true);
			}
		});

		carListPanel = (LinearLayout) findViewById(R.id.othercarlist);

		carListView = (ListView) findViewById(R.id.allCar);
		// A null list is passed in, and CarAdapter creates its own backing list.
		carAdapter = new CarAdapter(this, R.layout.adapter_device1, null);
		carListView.setAdapter(carAdapter);

		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Collapses the list panel by setting its width to 0, as the other panel-closing
				// handlers do.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carListPanel
						.getLayoutParams();
				lp.width = 0;
				carListPanel.setLayoutParams(lp);

				// The list position indexes FriendCars directly. This works because the receiver
				// adds adapter rows in the same order as FriendCars, one row per entry.
				flat = FriendCars.get(arg2).getLat();
				flon = FriendCars.get(arg2).getLon();

				// A latitude of 0 marks a member without a position, so the map is recentred only
				// for located members. For example, lat 31.2 becomes GeoPoint latitude 31200000.
				if (flat != 0) {

					GeoPoint centerPoint = new GeoPoint((int) (flat * 1e6),
							(int) (flon * 1e6));
					mapController.setCenter(centerPoint);
				}
			}
		});

		all = (Button) findViewById(R.btn.friendall);
		all.setText(group.getGname());
		all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// showAllInEye reads element 0, so it is called only when at least one member has
				// a position.
				if (showFriendCars.size() != 0)
					showAllInEye();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carListPanel
						.getLayoutParams();
				lp.width = 0;
				carListPanel.setLayoutParams(lp);
			}
		});
		mapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carListPanel
						.getLayoutParams();
				lp.width = 0;
				carListPanel.setLayoutParams(lp);
			}
		});

		Button buttonCarlist = (Button) findViewById(R.id.friendcarlist);
		buttonCarlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) carListPanel
						.getLayoutParams();

				// Width 0 means the panel is hidden. For example, a 720-pixel screen opens it to
				// 720*2/3 = 480.
				if (lp.width == 0) {

					lp.width = (Screen_width * 2) / 3;
				} else {

					lp.width = 0;
				}

				carListPanel.setLayoutParams(lp);
			}
		});

		phonenumTxt = (EditText) findViewById(R.txt.phonenum);
		beizhuTxt = (EditText) findViewById(R.txt.beizhu);

		inputContainer = (LinearLayout) findViewById(R.id.inputContainer);

		refuse = (Button) findViewById(R.bnt.refuse);
		sure = (Button) findViewById(R.bnt.sure);
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phonenum = phonenumTxt.getText().toString();
				String beizhu = beizhuTxt.getText().toString();

				// Blank phone numbers are rejected with a toast and no request is sent. A blank
				// remark is sent as "".
				if (!StringUtils.isNullOrBlank(phonenum)) {
					new Thread() {

						private String phonenum;
						private String beizhu;

						// The values are copied into fields before start(), so run() reads them
						// without touching the EditTexts off the UI thread. The daemon flag keeps
						// the thread from holding the process alive.
						public void startThread(String phonenum, String beizhu) {
							this.phonenum = phonenum;
							this.beizhu = beizhu;
							setDaemon(true);
							start();
						}

						@Override
						public void run() {

							if (StringUtils.isNullOrBlank(beizhu)) {
								beizhu = "";
							}
							URLUtill util = new URLUtill();
							String json = util.sendCircleMessage(
									Constants.sign, phonenum, group.getGid(),
									beizhu);

							if (json != null) {
								try {
									// A reply with no "desc" throws JSONException, which is only
									// printed. In that case no toast is shown and the form stays
									// open.
									desc = new JSONObject(json)
											.getString("desc");
									handler.post(addFriendSuccessUI);
								} catch (JSONException e) {

									e.printStackTrace();
								}
							} else {
								handler.post(netUI);
							}

						}
					}.startThread(phonenum, beizhu);
				} else {
					Toast.makeText(getApplicationContext(), "邀请号码不能为空",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		refuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputContainer.setVisibility(View.GONE);

			}
		});

		findViewById(R.id.button_realTime).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();

						intent.setAction("com.renrevia.webcarnet.circle.ctimechange");

						// The intent is broadcast whether following is switched on or off. Only
						// the "data" extra, the button image and the toast differ.
						if (following) {
							intent.putExtra("data", "300000");
							following = false;
							Drawable drawable = getResources().getDrawable(
									R.drawable.flock1);// 获取图片
							findViewById(R.id.button_realTime)
									.setBackgroundDrawable(drawable);
							Toast.makeText(getApplicationContext(), "关闭追随",
									Toast.LENGTH_SHORT).show();
						} else {
							intent.putExtra("data", "3000");
							following = true;
							Drawable drawable = getResources().getDrawable(
									R.drawable.flock);// 获取图片
							findViewById(R.id.button_realTime)
									.setBackgroundDrawable(drawable);
							Toast.makeText(getApplicationContext(), "启动追随",
									Toast.LENGTH_SHORT).show();
						}
						// Both branches fall through to here, so the state change and the
						// broadcast always happen together.
						sendBroadcast(intent);
					}
				});

		findViewById(R.id.button_addfriend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						phonenumTxt.setEnabled(true);
						beizhuTxt.setEnabled(true);

						inputContainer.setVisibility(View.VISIBLE);
					}
				});

		Intent intent1 = new Intent();

		Bundle extras1 = new Bundle();
		extras1.putParcelable("group", group);

		intent1.putExtras(extras1);

		intent1.setClass(this, CircleCarServer.class);
		startService(intent1);

		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FriendOrderPanellActivity.this,
						CircleCarServer.class);

				// Stops the location service explicitly before finishing. onDestroy issues the
				// same stop.
				stopService(intent);
				finish();
			}
		});

		findViewById(R.id.button_shezhi).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The circle's creator opens CircleLeaderSetActivity and every other
						// member opens CircleSetActivity. Both receive the same "group" extra.
						if (group.getCreater().equals(Constants.loginname)) {
							Intent intent = new Intent();

							Bundle extras = new Bundle();
							extras.putParcelable("group", group);

							intent.putExtras(extras);

							intent.setClass(FriendOrderPanellActivity.this,
									CircleLeaderSetActivity.class);
							startActivity(intent);

						} else {

							Intent intent = new Intent();

							Bundle extras = new Bundle();
							extras.putParcelable("group", group);

							intent.putExtras(extras);

							intent.setClass(FriendOrderPanellActivity.this,
									CircleSetActivity.class);
							startActivity(intent);

						}

						// This activity finishes after either settings screen is started.
						FriendOrderPanellActivity.this.finish();

					}
				});

		// Registered without a handler, so onReceive runs on the main thread.
		localServerRece = new LocalServerReceiver();
		registerReceiver(localServerRece, new IntentFilter(
				"com.renrevia.webcarnet.circle.queryAll"));
	}

	/**
	 * Fits the map to every member in showFriendCars by taking the latitude/longitude bounding
	 * box. It converts the box diagonal to metres and picks a zoom from how many multiples of
	 * dismapscreen that distance is. Precondition: showFriendCars must not be empty.
	 */
	private void showAllInEye() {

		// The bounds are seeded from the first element, so they never stay at infinities. The
		// receiver adds only located members to showFriendCars.
		double maxLat = showFriendCars.get(0).getLat();
		double maxLon = showFriendCars.get(0).getLon();
		double minLat = showFriendCars.get(0).getLat();
		double minLon = showFriendCars.get(0).getLon();

		for (CircleLocationInfo info : showFriendCars) {

			if (info.getLat() != 0) {

				if (maxLat < info.getLat()) {
					maxLat = info.getLat();
				}
				if (maxLon < info.getLon()) {
					maxLon = info.getLon();
				}
				if (minLat > info.getLat()) {
					minLat = info.getLat();
				}
				if (minLon > info.getLon()) {
					minLon = info.getLon();
				}
			}
		}

		// GetDistance returns kilometres, so multiplying by 1000 gives the box diagonal in metres.
		double length = GetDistance(maxLat, maxLon, minLat, minLon) * 1000;

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		// Integer division happens before the widening to double. For example, width 720 gives
		// 720/28 = 25, not 25.71.
		double dismapscreen = wm.getDefaultDisplay().getWidth() / 28;


		 // Worked example with dismapscreen 25: a 400 m diagonal is at most 500, giving zoom 18. A
		 // 3000 m diagonal falls in the 2500–5000 band, giving zoom 13. Anything above 1000000
		 // times dismapscreen matches no branch and leaves the zoom unchanged.
		 if (length <= 20 * dismapscreen) {
			 mapController.setZoom(18);
		 } else if (length <= 50 * dismapscreen && length >
		 20 * dismapscreen) {
		 Log.i("web", "20-50倍屏幕大小： " + 20 * dismapscreen + "  " + 50 * dismapscreen);
		 mapController.setZoom(15);
		 } else if (length <= 100 * dismapscreen && length >
		 50 * dismapscreen) {
		 Log.i("web", "100-50倍屏幕大小： " + 100 * dismapscreen + "  " + 50 * dismapscreen);
		 mapController.setZoom(15);
		 } else if (length <= 200 * dismapscreen && length >
		 100 * dismapscreen) {
		 Log.i("web", "200-100倍屏幕大小： " + 200 * dismapscreen + "  " + 100 * dismapscreen);
		 mapController.setZoom(13);
		 } else if (length <= 500 * dismapscreen && length >
		 200 * dismapscreen) {
		 Log.i("web", "500-200倍屏幕大小： " + 500 * dismapscreen + "  " + 200 * dismapscreen);
		mapController.setZoom(13);
		} else if (length <= 1000 * dismapscreen && length > 500 * dismapscreen) {
		Log.i("web", "1000-500倍屏幕大小： " + 1000 * dismapscreen + "  " + 500 * dismapscreen);
		mapController.setZoom(11);
		} else if (length <= 2000 * dismapscreen && length > 1000 * dismapscreen) {
		Log.i("web", "2000-1000倍屏幕大小： " + 2000 * dismapscreen + "  " + 1000 *
		dismapscreen);
		mapController.setZoom(10);
		} else if (length <= 5000 * dismapscreen && length > 2000 * dismapscreen) {
		Log.i("web", "5000-2000倍屏幕大小： " + 5000 * dismapscreen + "  " + 2000 *
		dismapscreen);
		mapController.setZoom(9);
		} else if (length <= 10000 * dismapscreen && length > 5000 *
		dismapscreen) {
		Log.i("web", "10000-5000倍屏幕大小： " + 5000 * dismapscreen + "  " + 10000 *
		dismapscreen);
		mapController.setZoom(9);
		} else if (length <= 20000 * dismapscreen && length > 10000 *
		dismapscreen) {
		mapController.setZoom(9);
		} else if (length <= 25000 * dismapscreen && length > 20000 *
		dismapscreen) {
		mapController.setZoom(8);
		} else if (length <= 50000 * dismapscreen && length > 25000 *
		dismapscreen) {
		mapController.setZoom(7);
		Log.i("web", "50000-25000倍屏幕大小： " + 5000 * dismapscreen + "  " + 2000 *
		dismapscreen);
		} else if (length <= 100000 * dismapscreen && length > 50000 *
		dismapscreen) {
		mapController.setZoom(5);
		} else if (length <= 200000 * dismapscreen && length > 100000 *
		dismapscreen) {
		mapController.setZoom(5);
		} else if (length <= 500000 * dismapscreen && length > 200000 *
		dismapscreen) {
		mapController.setZoom(3);
		} else if (length <= 1000000 * dismapscreen && length > 500000 *
		dismapscreen) {
		mapController.setZoom(3);
		}

		// Centers on the midpoint of the bounding box, scaled to the integer GeoPoint form. For
		// example, latitudes 30.0 and 30.2 give 30100000.
		mapController.setCenter(new GeoPoint((int) ((maxLat + minLat) / 2 * 1e6),
		(int) ((minLon + maxLon) / 2 * 1e6)));
	}

	/**
	 * 圈子成员列表适配器
	 * 
	 */
	private class CarAdapter extends ArrayAdapter<CircleLocationInfo> {

		/**
		 * The adapter's real storage. add, clear, getCount and getItem all use this list, so the
		 * list given to super is never read by them.
		 */
		private List<CircleLocationInfo> objects;
		private int textViewResourceId;

		/**
		 * A null objects argument gets a fresh ArrayList, so add() works without a caller-supplied
		 * list.
		 */
		public CarAdapter(Context context, int textViewResourceId,
				List<CircleLocationInfo> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<CircleLocationInfo>()
					: objects;
		}

		/**
		 * Does not notify the list view. Callers must call notifyDataSetChanged after a batch of
		 * adds, as the receiver and MyHandler do.
		 */
		public void add(CircleLocationInfo object) {
			objects.add(object);
		}

		public void clear() {
			objects.clear();
		}

		public int getCount() {
			return objects.size();
		}

		public CircleLocationInfo getItem(int position) {
			return objects.get(position);
		}

		/**
		 * Reuses the row view and its ViewHolder when one is passed in. Otherwise it inflates the
		 * row layout and caches the two child views in the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.txt.name);

				holder.header = (ImageView) convertView.findViewById(R.id.header);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CircleLocationInfo car = getItem(position);

			holder.name.setText(car.getItname());

			  // The icon family is chosen by vtype "3", "2" or "1". Within a family, an unlocated
			  // member (lat 0) gets the plain icon, the cen member gets variant 1, and everyone
			  // else gets variant 2.
			  if (car.getVtype().equals("3")) {
				 
				    if (car.getLat() == 0)  {
				    	
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.othercircler));
						
					}else if (car.getMdn().equals(cen)) {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.othercircler1));

					}else {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.othercircler2));
					}
			    	
				} else if (car.getVtype().equals("2")) {
					if (car.getLat() == 0)  {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.carcircler));
						
					}else if (car.getMdn().equals(cen)) {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.carcircler1));

					}else {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.carcircler2));
					}
					
				} else if (car.getVtype().equals("1")) {

					if (car.getLat() == 0)  {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.circler));
						
					}else if (car.getMdn().equals(cen)) {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.circler1));

					}else {
						
						holder.header.setImageDrawable(getResources().getDrawable(R.drawable.circler2));
					}
				} 

			return convertView;

		}

		public class ViewHolder {

			TextView name;
			ImageView header;
		}
	}

	@Override
	protected void onPause() {

		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {

		mapView.onResume();
		super.onResume();

	}

	/**
	 * The service is stopped and the receiver unregistered before the map view is destroyed, so no
	 * broadcast reaches overlays of a destroyed map.
	 */
	@Override
	protected void onDestroy() {
		Intent intent = new Intent(this, CircleCarServer.class);
		stopService(intent);
		// The null check guards the case where onCreate did not reach registration.
		if (null != localServerRece)
			unregisterReceiver(localServerRece);
		mapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 申请加好友对话框的确认监听
	 * 
	 */
	private class FriendListener implements android.content.DialogInterface.OnClickListener {

		private EditText friendeditText;

		public FriendListener(EditText friendeditText) {
			this.friendeditText = friendeditText;
		}

		/**
		 * The entered login name is stored in the activity field loginname. The applyFriend
		 * request then runs on a new thread with the group's gid.
		 */
		public void onClick(DialogInterface dialog, int which) {

			if (friendeditText != null) {
				loginname = friendeditText.getText().toString();
			}

			if (loginname == null) {
				Toast.makeText(getApplicationContext(), "输入不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				new Thread(new Runnable() {

					public void run() {
						URLUtill util = new URLUtill();

						String json = util.applyFriend(Constants.sign,
								loginname, group.getGid());

						if (json != null) {
							try {
								// A "b" value of "0" counts as success and any other value as
								// failure. A null reply posts the network-error toast instead.
								if(new JSONObject(json).getString("b").equals("0")){
									handler.post(successUI);
									
								} else {
									
									handler.post(failUI);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							handler.post(netUI);
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Consumes the member position broadcast. Each delivery fully replaces the list, labels and
	 * markers rather than merging with the previous ones.
	 */
	private class LocalServerReceiver extends BroadcastReceiver {
		/**
		 * 接收圈子成员位置广播，刷新地图标注和成员列表
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {

			// Empties the previous list before the reference is replaced with the intent's new
			// list.
			if (FriendCars != null) {
				FriendCars.clear();
			}

			// May be null when the intent lacks "pointInfos". In that case only the "操作失败" toast
			// runs and the map keeps its old overlays.
			FriendCars = intent.getParcelableArrayListExtra("pointInfos");

			creater = intent.getStringExtra("creater");
			cen = intent.getStringExtra("cen");

			if (FriendCars != null) {

				// Labels, markers and circles are cleared here. The center trail overlay is
				// cleared separately, and only when the cen member is found.
				labelOverlay.removeAll();
				deviceOverlay.removeAll();
				circleGraphicsOverlay.removeAll();
				mapView.refresh();

				// Adapter rows and FriendCars stay index-aligned, which the list click handler
				// relies on.
				carAdapter.clear();
				showFriendCars.clear();

				// Each entry is copied into a new CircleLocationInfo, so the adapter and overlays
				// do not hold the broadcast's objects.
				for (int i = 0; i < FriendCars.size(); i++) {

					CircleLocationInfo info = new CircleLocationInfo();

					info.setItname(FriendCars.get(i).getItname());
					info.setLat(FriendCars.get(i).getLat());
					info.setLon(FriendCars.get(i).getLon());
					info.setMdn(FriendCars.get(i).getMdn());
					info.setVtype(FriendCars.get(i).getVtype());

					carAdapter.add(info);

					// Only located members get a label, a marker and a place in showFriendCars.
					// Unlocated ones appear only in the list.
					if (info.getLat() != 0) {

						View popview = getLayoutInflater().inflate(
								R.layout.pop_alarm, null);
						TextView nameLabel = (TextView) popview
								.findViewById(R.id.pname);

						nameLabel.setBackgroundColor(Color.argb(200, 255, 85,
								255));
						// Names shaped like "prefix-name" are labelled with the part after the
						// first dash. For example, "A-Li" shows "Li" and "Li" stays "Li".
						String[] buff = info.getItname().split("-");

						if (buff.length==1) {
							 nameLabel.setText(info.getItname());
						}else {
							nameLabel.setText(buff[1]);
						}

						// The inflated pop_alarm view is rendered to a bitmap so it can serve as
						// an overlay marker.
						Bitmap b = BMapUtil.getBitmapFromView(popview);
						BitmapDrawable bd = new BitmapDrawable(b);

						GeoPoint point = new GeoPoint((int) (info.getLat() * 1e6),
								(int) (info.getLon() * 1e6));

						OverlayItem item = new OverlayItem(point, null, null);
						item.setMarker(bd);

						labelOverlay.addItem(item);

						deviceOverlay.addItem(buildPointItem(info));

						showFriendCars.add(info);

					}

					// The trail updates only for the cen member, and only when that member has a
					// position.
					if (info.getMdn().equals(cen) && info.getLat() != 0) {

						// index is 0 until the first broadcast finishes, so the first delivery
						// draws no trail points.
						if (index == 1) {

							// The trail keeps at most 5 points. At 5 the oldest is dropped before
							// the newest is appended.
							if (centerFriendCars.size() < 5) {

								// With 2 or more points, the last two longitudes are compared. If
								// they differ, the new point is appended. If they are equal, the
								// last point is removed instead and nothing is added. For example,
								// longitudes [120.1, 120.2] plus a new fix give three points,
								// while [120.1, 120.1] shrinks to [120.1].
								if (centerFriendCars.size() >= 2) {

									double flon = centerFriendCars.get(
											centerFriendCars.size() - 2)
											.getLon();
									double llon = centerFriendCars.get(
											centerFriendCars.size() - 1)
											.getLon();

									if (flon != llon) {
										centerFriendCars.add(info);
									} else {
										centerFriendCars.remove(centerFriendCars
												.size() - 1);
									}
								} else {
									centerFriendCars.add(info);
								}

							} else if (centerFriendCars.size() == 5) {
								centerFriendCars.remove(0);
								centerFriendCars.add(info);
							}
						}

						if (centerDeviceOverlay != null) {
							centerDeviceOverlay.removeAll();
						}

						// Draws every trail point except the newest, which is already shown by
						// deviceOverlay. For example, 3 stored points produce 2 purple dots.
						if (centerFriendCars.size() >= 1) {

							for (int i1 = 0; i1 < centerFriendCars.size() - 1; i1++) {
								centerDeviceOverlay
										.addItem(buildTrailItem(centerFriendCars
												.get(i1)));
							}
						}
					}
				}

				if (showFriendCars.size() != 0) {

					// The first non-empty broadcast fits all members into view. Later ones leave
					// the user's zoom and position alone.
					if (isLocation) {
						showAllInEye();
						isLocation = false;

					}
				}

				mapView.refresh();

				// Set after the first complete pass, so the trail logic starts on the second
				// broadcast.
				index = 1;

				// onReceive already runs on the main thread, so this notifies the list view with
				// the rows rebuilt above.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						carAdapter.notifyDataSetChanged();
					}
				});

			} else {

				Toast.makeText(getApplicationContext(), "操作失败",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Converts degrees to radians. For example, 180 becomes π.
	 */
	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 计算两个坐标之间的距离km
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		// Great-circle distance by the haversine form on a sphere of radius EARTH_RADIUS, in
		// kilometres.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// s is the central angle in radians: 2·asin(√(sin²(Δlat/2) + cos lat1·cos
		// lat2·sin²(Δlon/2))).
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to 4 decimal places of a kilometre. For example, 1.234567 becomes 1.2346.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * Builds a filled point graphic of radius 80 around geoPoint. Status 0 gives a faint dark fill
	 * with alpha 30, and any other status gives red with alpha 80.
	 */
	private Graphic buildCircle(GeoPoint geoPoint, int status) {

		Geometry geometry = new Geometry();

		geometry.setPoint(geoPoint, 80);

		Symbol symbol = new Symbol();

		Symbol.Color color = symbol.new Color();

		if (status == 0) {
			color.red = 0;
			color.green = 30;
			color.blue = 30;
			color.alpha = 30;
		} else {
			color.red = 255;
			color.green = 0;
			color.blue = 0;
			color.alpha = 80;
		}

		// 设置图形透明色
		symbol.setPointSymbol(color);

		Graphic graphic = new Graphic(geometry, symbol);

		return graphic;
	}

	/**
	 * Builds a member marker at the member's position, with the name as title. The icon uses the
	 * same vtype and lat/cen rules as the list rows, but with the "f"-prefixed drawables.
	 */
	private OverlayItem buildPointItem(CircleLocationInfo info) {
		OverlayItem item = new OverlayItem(new GeoPoint(
				(int) (info.getLat() * 1E6), (int) (info.getLon() * 1E6)),
				"得到的： " + info.getItname(), null);
		item.setTitle(info.getItname());

		 Drawable drawable = null;

		 // For a vtype other than "1", "2" or "3", drawable stays null and is passed to setMarker
		 // as null.
		 if (info.getVtype().equals("3")) {
				    if (info.getLat() == 0)  {
				    	drawable = getResources().getDrawable(R.drawable.fothercircler);
						
					}else if (info.getMdn().equals(cen)) {
						drawable = getResources().getDrawable(R.drawable.fothercircler1);
					}else {
						drawable = getResources().getDrawable(R.drawable.fothercircler2);
					}
			    	
				} else if (info.getVtype().equals("2")) {
					if (info.getLat() == 0)  {
						drawable = getResources().getDrawable(R.drawable.fcarcircler);
					}else if (info.getMdn().equals(cen)) {
						drawable = getResources().getDrawable(R.drawable.fcarcircler1);

					}else {
						drawable = getResources().getDrawable(R.drawable.fcarcircler2);
					}
				} else if (info.getVtype().equals("1")) {

					if (info.getLat() == 0)  {
						drawable = getResources().getDrawable(R.drawable.fcircler);
						
					}else if (info.getMdn().equals(cen)) {
						drawable = getResources().getDrawable(R.drawable.fcircler1);

					}else {
						drawable = getResources().getDrawable(R.drawable.fcircler2 );
					}
				} 
		item.setMarker(drawable);

		return item;
	}

	/**
	 * A trail dot for a past position of the cen member, always drawn with the purple point
	 * drawable.
	 */
	private OverlayItem buildTrailItem(CircleLocationInfo info) {
		OverlayItem item = new OverlayItem(new GeoPoint(
				(int) (info.getLat() * 1E6), (int) (info.getLon() * 1E6)),
				"得到的： " + info.getItname(), null);

		Drawable drawable = getResources().getDrawable(R.drawable.purplepoint);

		item.setMarker(drawable);

		return item;
	}

	private boolean isfriend = false;

	/**
	 * Builds a map text label for a member's name, offset from the member's position, in black on
	 * a pink-tinted background at font size 18.
	 */
	public TextItem drawText(CircleLocationInfo info) {

		// Shifts the text 0.0014° north and 0.002° east of the member. For example, lat 30.0
		// becomes 30.0014, stored as 30001400.
		double mLat = info.getLat() + 1.4E-3;
		double mLon = info.getLon() + 2E-3;
		int lat = (int) (mLat * 1E6);
		int lon = (int) (mLon * 1E6);
		TextItem item = new TextItem();
		item.pt = new GeoPoint(lat, lon);
		item.text = info.getItname();
		item.fontSize = 18;

		// 设置图形样式
		Symbol symbol = new Symbol();
		// 设置文字背景框的颜色
		Symbol.Color bgColor = symbol.new Color();
		bgColor.red = 255;
		bgColor.blue = 85;
		bgColor.green = 255;
		bgColor.alpha = 250;
		// 设置字体颜色
		Symbol.Color fontColor = symbol.new Color();
		fontColor.alpha = 255;
		fontColor.red = 0;
		fontColor.green = 0;
		fontColor.blue = 0;

		item.align = 2;
		item.fontColor = fontColor; // 设置字体颜色
		item.bgColor = bgColor; // 设置背景颜色

		return item;
	}

	/**
	 * Member list from the latest broadcast. Its order defines the adapter row order, and it is
	 * replaced, not merged, on each delivery.
	 */
	private ArrayList<CircleLocationInfo> FriendCars = new ArrayList<CircleLocationInfo>();
	/**
	 * Only the members with a non-zero latitude from the latest broadcast. showAllInEye fits the
	 * map to these.
	 */
	private ArrayList<CircleLocationInfo> showFriendCars = new ArrayList<CircleLocationInfo>();
	/**
	 * 0 until the first broadcast has been processed, then 1. It gates trail collection.
	 */
	private int index = 0;
	private boolean hasCenter = false;
	/**
	 * Recent fixes of the cen member, oldest first, at most 5, kept across broadcasts.
	 */
	private ArrayList<CircleLocationInfo> centerFriendCars = new ArrayList<CircleLocationInfo>();

	/**
	 * Draws the given points as one polyline 8 units wide in a dark red. setData hands the graphic
	 * to lineGraphicsOverlay.
	 */
	public void buildLine(GeoPoint[] linePoints) {
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(linePoints);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 155;
		lineColor.green = 28;
		lineColor.blue = 18;
		lineColor.alpha = 205;

		lineSymbol.setLineSymbol(lineColor, 8);

		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);

		lineGraphicsOverlay.setData(lineGraphic);
	}

}
