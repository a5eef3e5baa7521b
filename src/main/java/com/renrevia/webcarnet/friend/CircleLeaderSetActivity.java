/*
 * Shows one circle's members in two lists and lets the user change who takes part. One list holds
 * the user's own location and devices, the other holds other people's devices. initSet fetches the
 * circle from the server on a worker thread, sorts each member into one of those two groups, adds
 * the user's cars that are not yet members, and posts the rows to the adapters. Row toggles call
 * URLUtill on new threads to add or remove a device or the user's location, or to set or cancel
 * the center device. Setting a center re-runs the parse through init on the main thread, and
 * results are reported in toasts that read the shared desc field.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.CircleSet;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls run on new Threads, and every view or adapter change is posted through handler.
 * The handler belongs to the main thread because the field is initialized while the activity is
 * being constructed there.
 */
public class CircleLeaderSetActivity extends Activity {

	//圈子群主设置可操作的视图列表
	private ListView myCarcirclesetlist;
	//他人设备列表视图
	private ListView otherCarsetlist;
	//传递过来的圈子实体类对象
	private CarGroup group;
	//主线程
	private Handler handler = new Handler();
	//该圈子的车辆列表
	private ArrayList<CircleSet> circles = new ArrayList<CircleSet>();
	private String localCenter = "no";
	//圈子中属于用户自己的车辆设备号
	private ArrayList<String> circleMyCar = new ArrayList<String>();
	//用户所有的车辆设备号与车辆别名的映射
	private Map<String, String> carmaps = new HashMap<String, String>();

	//用户自己的车辆设备适配器
	private CircleAdapter mySelfCaradapter;
	//用户的他人的车辆设备适配器
	private OtherCircleAdapter otherCircleAdapter;

	//用来控制说明布局的显示和隐藏
	private LinearLayout meLinear1;
	/**
	 * Both intro layouts start out visible, so the first tap on introduct or introduct1 hides its
	 * layout and the next tap shows it again.
	 */
	private boolean myIntroShown = true;
	private boolean otherIntroShown = true;
	private boolean isCheck;
	private String first = "one";

	//自己设备的说明布局
	private LinearLayout mylinear;
	private ToggleButton melocation;
	private String localItename;
	private String creater;
	private ToggleButton meCenter;
	private TextView meTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circleleadersetlist);

		Intent intent = getIntent();
		// The launching Intent must carry a Bundle with a parcelable "group". getExtras() returns
		// null when there are no extras, and every request below uses group.getGid().
		group =  intent.getExtras().getParcelable("group");

		//返回
		findViewById(R.btn.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens FriendOrderPanellActivity with the same group. finish() then removes
				// this screen instead of leaving it under the new one.
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putParcelable("group", group);

				intent.putExtras(b);
				intent.setClass(CircleLeaderSetActivity.this, FriendOrderPanellActivity.class);
				startActivity(intent);
				finish();
			}
		});

		//设置简单说明
		mylinear = (LinearLayout) findViewById(R.id.meLinear);
		myCarcirclesetlist = (ListView) findViewById(R.id.myCarcirclesetlist);
		// The adapters start with a null list and substitute their own ArrayList. Rows added later
		// through add() only appear after successUI notifies the adapters.
		mySelfCaradapter = new CircleAdapter(this, R.layout.circleleaderset, null);
		myCarcirclesetlist.setAdapter(mySelfCaradapter);

		otherCarsetlist = (ListView) findViewById(R.id.otherCarsetlist);
		otherCircleAdapter = new OtherCircleAdapter(this, R.layout.circleleaderset1, null);
		otherCarsetlist.setAdapter(otherCircleAdapter);

		// Rebuilds the device-number to vehicle-name map from Constants.carsall1. Member rows
		// owned by the user take their label from this map.
		if (carmaps != null) {
			carmaps.clear();
		}
		for (Car car : Constants.carsall1) {
			carmaps.put(car.getVnum(), car.getVname());
		}

		if (!myIntroShown) {
			mylinear.setVisibility(View.VISIBLE);
			myIntroShown = true;
		}
		findViewById(R.id.introduct).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myIntroShown) {	
					mylinear.setVisibility(View.GONE);
					myIntroShown = false;
				} else {
					mylinear.setVisibility(View.VISIBLE);
					myIntroShown = true;
				}
			}
		});

		//设置他人所在圈子说明
		meLinear1 = (LinearLayout) findViewById(R.id.meLinear1);

		if (!otherIntroShown) {
			meLinear1.setVisibility(View.VISIBLE);
			otherIntroShown = true;
		}
		findViewById(R.id.introduct1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (otherIntroShown) {	
					meLinear1.setVisibility(View.GONE);
					otherIntroShown = false;
				} else {
					meLinear1.setVisibility(View.VISIBLE);
					otherIntroShown = true;
				}
			}
		});

		// This must run after the adapters and carmaps are set up, because the worker reads
		// carmaps and the posted Runnable fills both adapters.
		initSet();

	}

	/**
	 * 初始化车辆设备数据
	 */
	public void initSet() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				URLUtill util = new URLUtill();
				// A reply counts as success only when "b" is "0". It then holds "creater", "cen"
				// (the center device number), the count "mn", and members "m1".."mn". Each member
				// is read as text and parsed again for mdn, itname, ower and, for the user's own
				// entry, mypos.
				String circleJson = util.getCircleSetInfo(Constants.sign, group.getGid());
				if (circleJson != null) {
					try {
						String b = new JSONObject(circleJson).getString("b");
						if (b.equals("0")) {
							//圈子群主（必须）
							creater = new JSONObject(circleJson).getString("creater");
							//中心设备（必须）
							String cen = new JSONObject(circleJson).getString("cen");
							//圈子成员数（必须）
							int mn = new JSONObject(circleJson).getInt("mn");

							// These lists are reset so that loading again does not pile up entries
							// from an earlier response.
							if (circles != null) {
								circles.clear();
							}
							if (circleMyCar != null) {
								circleMyCar.clear();
							}
							//两个列表的行，在主线程加入适配器
							final ArrayList<CircleSet> mine = new ArrayList<CircleSet>();
							final ArrayList<CircleSet> others = new ArrayList<CircleSet>();

							// Members are numbered from 1 to mn inclusive; for example, mn = 3
							// reads m1, m2 and m3. With mn = 0 the loop is skipped, and only the
							// user's cars outside the circle are listed.
							for (int i = 1; i <= mn; i++) {
								String mjson = new JSONObject(circleJson).getString("m" + i);
								CircleSet set = new CircleSet();
								//设备号
								String mdn = new JSONObject(mjson).getString("mdn");
								set.setMdn(mdn);

								//设备别名号
								String itname = new JSONObject(mjson).getString("itname");
								set.setItname(itname);

								//设备的位置
								set.setIsLocation("0");

								//设备的中心
								if (mdn.equals(cen)) {
									set.setIsCenter("0");
								} else {
									set.setIsCenter("1");
								}

								//拥有者
								String ower = new JSONObject(mjson).getString("ower");
								set.setOwer(ower);
								// The checks run in order. An entry whose mdn is the login name is
								// the user's own location, and its toggle follows mypos. An entry
								// owned by the login name is one of the user's devices: it is
								// recorded in circleMyCar and labeled from carmaps, or left
								// without a car name when the map has none. Anything else belongs
								// to someone else and is labeled with its itname.
								if (Constants.loginname.equals(mdn)) { //我的位置
									String mypos = new JSONObject(mjson).getString("mypos");
									if (mypos.equals("yes")) {
										set.setIsLocation("0");
									} else {
										set.setIsLocation("1");
									}
									// getView labels position 0 of the own list "我的位置" whatever
									// that row holds, so the label matches only when this entry is
									// the first of the user's rows in the response.
									mine.add(set);
								} else if (Constants.loginname.equals(ower)) { //自己的设备
									circleMyCar.add(mdn);
									if (carmaps.get(mdn) != null) {
										set.setCarName(carmaps.get(mdn));
									}
									mine.add(set);
									circles.add(set);
								} else { //他人的设备
									set.setCarName(itname);
									others.add(set);
								}
							}

							//将当前用户自己尚未加入圈子的设备添加到mySelfCaradapter设备集合中
							//先将Constants.carsall1数据复制给allcar
							ArrayList<Car> allCar = new ArrayList<Car>();
							for (int i = 0; i < Constants.carsall1.size(); i++) {
								allCar.add(Constants.carsall1.get(i));
							}
							ArrayList<Car> comCar = new ArrayList<Car>();
							for (int i = 0; i < allCar.size(); i++) {
								for (int j = 0; j < circleMyCar.size(); j++) {
									if (allCar.get(i).getVnum().equals(circleMyCar.get(j))) {
										comCar.add(allCar.get(i));
									}
								}
							}
							allCar.removeAll(comCar);
							for (int i = 0; i < allCar.size(); i++) {
								// Cars whose name starts with "模拟" are never offered in the list.
								if (!allCar.get(i).getVname().startsWith("模拟")) {
									CircleSet set = new CircleSet();
									// Non-members start with an unchecked location toggle and no
									// center. itname is set to the device number here, and the
									// carUpdate view that shows it stays hidden while isLocation
									// is "1".
									set.setIsLocation("1");
									set.setIsCenter("1");
									set.setItname(allCar.get(i).getVnum());
									set.setMdn(allCar.get(i).getVnum());
									set.setOwer(Constants.loginname);
									set.setCarName(allCar.get(i).getVname());
									mine.add(set);
									circles.add(set);
								}
							}
							// The rows reach the adapters only inside this posted Runnable, so the
							// adapters' lists are changed on the main thread. successUI runs
							// afterwards to redraw both lists.
							handler.post(new Runnable() {

								@Override
								public void run() {
									for (CircleSet set : mine) mySelfCaradapter.add(set);
									for (CircleSet set : others) otherCircleAdapter.add(set);
									successUI.run();
								}
							});
						} else {
							handler.post(failUI);
						}
					} catch (JSONException e) {
						// A malformed reply is only printed. No toast appears, and the adapters
						// keep their previous rows.
						e.printStackTrace();
					}
				} else {
					// A null reply from URLUtill is treated as a network failure.
					handler.post(netUI);
				}
			}
		}).start();
	}

	/**
	 * Same parsing as initSet, but it runs on the caller's thread, which must be the main thread,
	 * and clears both adapters first, so a refresh does not duplicate rows. successUI notifies
	 * them before the list can draw again.
	 */
	public void init(final String circleJson) {
		if (mySelfCaradapter != null) {
			mySelfCaradapter.clear();
		}

		if (otherCircleAdapter != null) {
			otherCircleAdapter.clear();
		}

		// The branches below match initSet, except that rows go straight into the adapters because
		// this already runs on the main thread.
		if (circleJson != null) {
			try {
				String b = new JSONObject(circleJson).getString("b");
				if (b.equals("0")) {
					//圈子群主（必须）
					creater = new JSONObject(circleJson).getString("creater");
					//中心设备（必须）
					String cen = new JSONObject(circleJson).getString("cen");
					//圈子成员数（必须）
					int mn = new JSONObject(circleJson).getInt("mn");

					if (circles != null) {
						circles.clear();
					}
					if (circleMyCar != null) {
						circleMyCar.clear();
					}

					for (int i = 1; i <= mn; i++) {
						String mjson = new JSONObject(circleJson).getString("m" + i);
						CircleSet set = new CircleSet();
						//设备别名号
						String itname = new JSONObject(mjson).getString("itname");
						set.setItname(itname);

						String mdn = new JSONObject(mjson).getString("mdn");
						set.setMdn(mdn);

						//设备的位置
						set.setIsLocation("0");

						//设备的中心
						if (cen.equals(mdn)) {
							set.setIsCenter("0");
						} else {
							set.setIsCenter("1");
						}

						//拥有者
						String ower = new JSONObject(mjson).getString("ower");
						set.setOwer(ower);

						if (Constants.loginname.equals(mdn)) {
							String mypos = new JSONObject(mjson).getString("mypos");
							if (mypos.equals("yes")) {
								set.setIsLocation("0");
							} else {
								set.setIsLocation("1");
							}

							mySelfCaradapter.add(set);
						} else if (Constants.loginname.equals(ower)) {
							circleMyCar.add(mdn);
							if (carmaps.get(mdn) != null) {
								set.setCarName(carmaps.get(mdn));
							}
							mySelfCaradapter.add(set);
							circles.add(set);
						} else {
							set.setCarName(itname);
							otherCircleAdapter.add(set);
						}
					}

					//将当前用户自己尚未加入圈子的设备添加到mySelfCaradapter设备集合中
					//先将Constants.carsall1数据复制给allcar
					ArrayList<Car> allCar = new ArrayList<Car>();
					for (int i = 0; i < Constants.carsall1.size(); i++) {
						allCar.add(Constants.carsall1.get(i));
					}
					ArrayList<Car> comCar = new ArrayList<Car>();
					for (int i = 0; i < allCar.size(); i++) {
						for (int j = 0; j < circleMyCar.size(); j++) {
							if (allCar.get(i).getVnum().equals(circleMyCar.get(j))) {
								comCar.add(allCar.get(i));
							}
						}
					}
					allCar.removeAll(comCar);
					for (int i = 0; i < allCar.size(); i++) {
						if (!allCar.get(i).getVname().startsWith("模拟")) {
							CircleSet set = new CircleSet();
							set.setIsLocation("1");
							set.setIsCenter("1");
							// Non-member rows get an empty itname here, which is also the "update"
							// extra CarUpdateListener would send for such a row.
							set.setItname("");
							set.setMdn(allCar.get(i).getVnum());
							set.setOwer(Constants.loginname);
							set.setCarName(allCar.get(i).getVname());
							mySelfCaradapter.add(set);
							circles.add(set);
						}
					}
					// successUI runs directly because the caller is on the main thread, whereas
					// failUI and netUI are posted and run after the current message finishes.
					successUI.run();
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

	//修改设备
	private class CarUpdateListener implements OnClickListener {

		/**
		 * itname and mdn are captured when the row is bound, so the click sends the values of the
		 * row as it was last drawn.
		 */
		private String itname;
		private String mdn;

		public CarUpdateListener(String itname, String mdn) {
			this.itname = itname;
			this.mdn = mdn;
		}

		@Override
		public void onClick(View v) {
			// Opens UpdateActivity with the group, the device number as "mdn" and the current
			// alias as "update". finish() closes this list, and onCreate rebuilds it from the
			// server when it is opened again.
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putParcelable("group", group);
			b.putString("mdn", mdn);
			b.putString("update", itname);

			intent.putExtras(b);
			intent.setClass(CircleLeaderSetActivity.this, UpdateActivity.class);
			startActivity(intent);

			finish();
		}

	}

	//设置中心设备单击事件监听器
	private class CenterClickListener implements OnClickListener {

		/**
		 * ToggleButton flips its checked state before calling this click listener. isChecked()
		 * therefore gives the new state: checked sends setCenter, unchecked sends cancleCenter.
		 */
		private String mdn;
		private ToggleButton carcenter;

		public CenterClickListener(String mdn, ToggleButton carcenter) {
			this.mdn = mdn;
			this.carcenter = carcenter;
		}

		@Override
		public void onClick(View v) {
			if (carcenter.isChecked()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.setCenter(Constants.sign, mdn, group.getGid());
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								// desc is stored in the shared activity field, and the toast
								// Runnables read it only when they run on the main thread.
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									//设置成功后重新获取圈子列表信息
									final String circleJson = util.getCircleSetInfo(Constants.sign, group.getGid());
									// Refetches on this worker thread; init parses on the main
									// thread, where the lists are read, and successUI redraws the
									// center toggles from the new cen.
									handler.post(new Runnable() {

										@Override
										public void run() {
											init(circleJson);
										}
									});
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
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						// A successful cancel only shows a toast. The row's isCenter value is left
						// as it was until the next full reload.
						String json = util.cancleCenter(Constants.sign, mdn, group.getGid());
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									handler.post(carSuccess);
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

	//车辆设备列表项视图控件
	public class ViewHolder {
		/**
		 * Caches a row's views in its tag. carUpdate stays null in rows from OtherCircleAdapter,
		 * which never looks it up.
		 */
		private ToggleButton carcenter;
		private ToggleButton carlocation;
		private TextView carname;
		private TextView carUpdate;// 修改车辆
	}

	//设置位置按钮单击事件监听器(远程控制车辆设备)
	private class LocalClickListener implements OnClickListener {

		/**
		 * Holds the row's views and its CircleSet, so a successful request can update both the
		 * model and the visible row without reloading the list.
		 */
		private ToggleButton carlocal;
		private String mdn;
		private TextView update;
		private TextView carname;
		private ToggleButton center;
		private CircleSet set;

		public LocalClickListener(String mdn, ToggleButton carlocal, ToggleButton center, TextView update, TextView carname, CircleSet set) {
			this.carlocal = carlocal;
			this.mdn = mdn;
			this.center = center;
			this.update = update;
			this.carname = carname;
			this.set = set;
		}

		@Override
		public void onClick(View v) {

			// The new checked state decides the direction of the request. A row whose label starts
			// with "我的位置" switches the user's own location with setPeopleLocation; any other row
			// adds or removes a device.
			if (carlocal.isChecked()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();

						String json;
						if (carname.getText().toString().startsWith("我的位置")) {
							json = util.setPeopleLocation(Constants.sign, group.getGid(), "yes");
						} else {
							json = util.addCircleCar(Constants.sign, mdn, group.getGid());
						}

						Log.i("web", "成功添加设备或者授权人的位置：  "+ json);
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									// On success, a previous successful removal
									// (uncheckCenterOnAdd) first unchecks this row's center toggle
									// once and clears the flag. The row is then marked as a
									// member, and its update and center views are shown.
									Runnable carSuccess = new Runnable() {

										@Override
										public void run() {
											if (uncheckCenterOnAdd) {
												center.setChecked(false);
												uncheckCenterOnAdd = false;
											}
											set.setIsLocation("0");
											update.setVisibility(View.VISIBLE);
											center.setVisibility(View.VISIBLE);
											Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
										}
									};
									handler.post(carSuccess);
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
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						
						String json;
						if (carname.getText().toString().startsWith("我的位置")) {
							json = util.setPeopleLocation(Constants.sign, group.getGid(), "no");
						} else {
							json = util.removeCar(Constants.sign, mdn, group.getGid());
						}
						Log.i("web", "成功删除设备或者取消授权人的位置：  "+ json);
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									Runnable carSuccess1 = new Runnable() {

										@Override
										public void run() {
                                            // After any successful removal, the next successful
                                            // add, on whichever row, starts with its center toggle
                                            // unchecked.
                                            CircleLeaderSetActivity.this.uncheckCenterOnAdd = true;
											// Setting isLocation to "1" makes a later getView draw
											// this row unchecked with its center and update views
											// hidden.
											set.setIsLocation("1");
											update.setVisibility(View.GONE);
											center.setVisibility(View.GONE);
											Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
										}
									};
									handler.post(carSuccess1);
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

	//用户自己车辆设备Adapter数据集合
	private class CircleAdapter extends ArrayAdapter<CircleSet> {

		private int textViewResourceId;
		private List<CircleSet> objects;

		public CircleAdapter(Context context, int textViewResourceId, List<CircleSet> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// The overridden add, clear, getCount and getItem all use this list, and none of them
			// notifies, so callers must run successUI afterwards.
			this.objects = objects == null ? new ArrayList<CircleSet>() : objects;
		}

		/**
		 * Adds only to the private list and does not notify. Callers fill the list on the main
		 * thread and then run successUI to refresh the ListView.
		 */
		@Override
		public void add(CircleSet object) {
			objects.add(object);
		}

		@Override
		public void clear() {
			objects.clear();
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public CircleSet getItem(int position) {
			return objects.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row view is inflated and its holder built only when there is no view to
				// recycle; recycled views reuse the holder stored in their tag.
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				ViewHolder holder = new ViewHolder();
				holder.carcenter = (ToggleButton) convertView.findViewById(R.id.carCenter);
				holder.carlocation = (ToggleButton) convertView.findViewById(R.id.carLocation);
				holder.carname = (TextView) convertView.findViewById(R.id.carname);
				holder.carUpdate = (TextView) convertView.findViewById(R.txt.carUpdate);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			CircleSet m = getItem(position);
			if (position == 0) {
				holder.carname.setText("我的位置");
			} else {
				holder.carname.setText(m.getCarName());
			}
			holder.carUpdate.setText(m.getItname());
			// Location "0" means the row is a member: the location toggle is checked, the center
			// and update views are shown, and the center toggle is checked only for the center
			// device. Location "1" unchecks the toggle and hides both views.
			if (m.getIsLocation().equals("0")) {
				holder.carlocation.setChecked(true);
				holder.carcenter.setVisibility(View.VISIBLE);
				holder.carUpdate.setVisibility(View.VISIBLE);
				if (m.getIsCenter().equals("0")) {
					holder.carcenter.setChecked(true);
				} else {
					holder.carcenter.setChecked(false);
				}
			} else {
				holder.carlocation.setChecked(false);
				holder.carcenter.setVisibility(View.GONE);
				holder.carUpdate.setVisibility(View.GONE);
			}
			//修改自己设备
			holder.carUpdate.setOnClickListener(new CarUpdateListener(m.getItname(), m.getMdn()));
			//设置远程控制车辆按钮单击事件监听器
			holder.carlocation.setOnClickListener(new LocalClickListener(m.getMdn(), holder.carlocation, holder.carcenter, holder.carUpdate, holder.carname, m));
			//设置切换到中心车辆按钮单击事件监听器
			holder.carcenter.setOnClickListener(new CenterClickListener(m.getMdn(), holder.carcenter));
			return convertView;
		}
	}

	//用来控制远程操作设备位置时控制车辆中心设备的位置分别作出响应(用于改变boolean值)
	private boolean uncheckCenterOnAdd = false;
	//1.用户设置位置（1--false,0--true）
	private class LocalTogCheckListener implements OnCheckedChangeListener {

		private String mdn;
		private ToggleButton carcenter;

		public LocalTogCheckListener(String mdn, ToggleButton carcenter) {
			this.mdn = mdn;
			this.carcenter = carcenter;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// onCheckedChanged fires on every change of the checked state, including setChecked
			// calls made from code. Checking adds the device to the circle, and unchecking removes
			// it.
			if (isChecked) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.addCircleCar(Constants.sign, mdn, group.getGid());
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									handler.post(carSuccess);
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
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.removeCar(Constants.sign, mdn, group.getGid());
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									handler.post(carSuccess);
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

	//2.用户设置中心设备按钮监听器(1--false,0--true)
	private class TogCheckListener implements OnCheckedChangeListener {

		private String mdn;
		private ToggleButton carcenter;

		public TogCheckListener(String mdn, ToggleButton carcenter) {
			this.mdn = mdn;
			this.carcenter = carcenter;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only checking sends a request, which makes this device the center. Unchecking just
			// logs the device number.
			if (isChecked) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();
						String json = util.setCenter(Constants.sign, mdn, group.getGid());
						if (json != null) {
							try {
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0")) {
									handler.post(carSuccess);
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
			} else {
				Log.i("web", "取消点击的选项：  "+ mdn);
			}
		}

	}

	//他人在圈子中的车辆设备Adapter数据集合
	private class OtherCircleAdapter extends ArrayAdapter<CircleSet> {

		private int textViewResourceId;
		private List<CircleSet> objects;

		public OtherCircleAdapter(Context context, int textViewResourceId, List<CircleSet> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<CircleSet>() : objects;
		}

		@Override
		public void add(CircleSet object) {
			objects.add(object);
		}

		@Override
		public void clear() {
			objects.clear();
		}

		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public CircleSet getItem(int position) {
			return objects.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows for other people's devices look up only the center toggle, the location
				// toggle and the name.
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				ViewHolder holder = new ViewHolder();
				holder.carcenter = (ToggleButton) convertView.findViewById(R.id.carCenter);
				holder.carlocation = (ToggleButton) convertView.findViewById(R.id.carLocation);
				holder.carname = (TextView) convertView.findViewById(R.id.carname);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			CircleSet m = getItem(position);
			holder.carname.setText(m.getCarName());
			// The location toggle is hidden here, so only the center toggle can be used on these
			// rows.
			holder.carlocation.setVisibility(View.GONE);
			if (m.getIsCenter().equals("0")) {
				holder.carcenter.setChecked(true);
			} else {
				holder.carcenter.setChecked(false);
			}
			//设置中心车辆按钮单击事件监听器
			holder.carcenter.setOnClickListener(new CenterClickListener(m.getMdn(), holder.carcenter));
			return convertView;
		}

	}

	//主线程UI
	Runnable successUI = new Runnable() {

		// Must run on the main thread after the adapters' lists change, because add and clear do
		// not notify on their own.
		@Override
		public void run() {
			otherCircleAdapter.notifyDataSetChanged();
			mySelfCaradapter.notifyDataSetChanged();
		}
	};
	Runnable netUI = new Runnable() {

		@Override
		public void run() {
			// Shown when URLUtill returns null for a request.
			Toast.makeText(getApplicationContext(), "网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
	};
	Runnable failUI = new Runnable() {

		@Override
		public void run() {
			// Shown when the server replies with a "b" other than "0".
			Toast.makeText(getApplicationContext(), "操作失败，请重新操作", Toast.LENGTH_SHORT).show();
		}
	};

	//服务器返回的操作描述信息
	private String desc;
	Runnable carSuccess = new Runnable() {

		@Override
		public void run() {
			// Shows the desc of the most recent reply that stored one, read at the moment this
			// Runnable runs.
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	Runnable carSuccess1 = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};

}
