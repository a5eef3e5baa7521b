/*
 * Shows two lists on one screen: a swipeable list of the user's cars backed by the shared
 * Constants.carsall1 list, and a fixed expandable catalog of device kinds grouped by category.
 * Tapping a car or a catalog entry opens a detail screen and forwards the mdn, sign, loginname,
 * jsonStr and owner values this activity received, plus a fixed "login" flag. Swiping a car left
 * reveals a delete button that asks for confirmation, removes the local image, calls the server on
 * a worker thread and posts every UI change back through the shared Handler. A broadcast with the
 * car-header action rebuilds the car list so header images are read again.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.Device;
import com.renrevia.webcarnet.util.URLUtill;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationActivity extends Activity{
	/* 车辆关联设备列表 */  
    private String startmdn ;
    /**
     * Together with startmdn, login_name and owner, this is only forwarded to the screens started
     * from here; sign is also sent with the server delete request.
     */
    private String sign ;
    private String login_name ;
    private  String owner;
    private CarAdapter carAdapter; 
	/**
	 * Kept only to pass on unchanged to the detail screens.
	 */
	private String jsonStr;
	private ExpandableListView expandablelist;
	private ExpandableListAdapter mAdapter;
	/**
	 * Written on the UI thread when a delete is confirmed and read later by that delete's worker
	 * thread when it stores the header path.
	 */
	private String tempFile;
	/**
	 * Raw pixel size of the default display, used for the swipe offset and to scale catalog rows.
	 */
	private int width;
	private int height;
	private ImageView line;
	private SwipeListView swipeListView;

	String deviceName[] = {"护车卫士电摩安防版(湖北众景)","车卫士电摩安防版(华创信通)","护车卫士汽车安防版(湖北众景)","行车无忧汽车安防版(艾伯资讯)",
			"汽车网络诊断版(GOLO2)","汽车网络诊断版(汽车360)","汽车出行版(阳光宝盒)","汽车出行版(行车记录仪)"};
	/**
	 * deviceType, deviceHeader and the pairs in deviceUrl line up by index: the device at index i
	 * uses deviceType[i], deviceHeader[i] and the URLs at deviceUrl[2i] and deviceUrl[2i+1].
	 */
	String deviceType[]= {"04","07","98","96","93","95","91","97"};
	String deviceHeader[]={"","","","","","","",""};
	//功能页面
	String deviceUrl[] = {CarNetTool.serverHost + "/img/11.html",
			CarNetTool.serverHost + "/img/12.html",CarNetTool.serverHost + "/img/21.html",CarNetTool.serverHost + "/img/22.html",
			CarNetTool.serverHost + "/img/31.html",CarNetTool.serverHost + "/img/32.html",CarNetTool.serverHost + "/img/41.html",
			CarNetTool.serverHost + "/img/42.html",CarNetTool.serverHost + "/img/51.html",CarNetTool.serverHost + "/img/52.html",
			CarNetTool.serverHost + "/img/61.html",CarNetTool.serverHost + "/img/62.html",CarNetTool.serverHost + "/img/71.html",
			CarNetTool.serverHost + "/img/72.html",CarNetTool.serverHost + "/img/81.html",CarNetTool.serverHost + "/img/82.html"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.relation);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Assumes the launching intent carries an extras bundle; getExtras returning null would
		// throw on this line.
		startmdn = bundle.getString("mdn");
		sign = Constants.sign;
		jsonStr = bundle.getString("jsonStr");
		login_name = bundle.getString("loginname");
		owner = bundle.getString("owner");
		//获取手机分辨率
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Both dimensions are stored before initMyDevice and the catalog adapter run, because each
		// of them derives sizes from these fields.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		initMyDevice();
		
		//获取位置提示图
		Bitmap tipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position);
		expandablelist = (ExpandableListView) findViewById(R.id.expandablelist);
		// The adapter receives the screen size so it can scale each child row from a 480 by 800
		// proportion.
		mAdapter = new MyExpandableListAdapter(RelationActivity.this, width,height, tipBitmap);
		//不显示指示器图片
		expandablelist.setGroupIndicator(null);
		expandablelist.setAdapter(mAdapter);
		registerForContextMenu(expandablelist);
		
		// The field keeps the receiver so onDestroy can unregister the same instance that is
		// registered here.
		updateCarHeaderReceiver = new UpdateCarHeaderReceiver();
		IntentFilter filter = new IntentFilter("com.renrevia.webcarnet.car.updateCarHeader");
		registerReceiver(updateCarHeaderReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		// Guards the unregister call, which throws for a receiver that is not registered.
		if(null != updateCarHeaderReceiver){
			unregisterReceiver(updateCarHeaderReceiver);
		}
		super.onDestroy();
	}


	/**
	 * 车辆管理
	 */
	private void initMyDevice() {
		// Each call builds a new adapter and listener over Constants.carsall1, so running it again
		// from the broadcast receiver redraws every row and reads header paths fresh.
		swipeListView = (SwipeListView) findViewById(R.id.carlistView);		
		// The front view stops sliding two thirds of the screen from the left; at a width of 720
		// pixels the offset is 720 * 2 / 3 = 480.
		swipeListView.setOffsetLeft(width * 2 /3);
		//设置左滑显示背景
		swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		//定义一个Adapter  
		carAdapter = new CarAdapter(this, R.layout.list_caradapter, Constants.carsall1);
		// The adapter and the swipe listener both hold the list that Constants.carsall1 refers to,
		// so a position from the swipe list picks the same car the row shows.
		swipeListView.setAdapter(carAdapter);
		//swipeListView初始化事件
		swipeListView.setSwipeListViewListener(new SwipeListener(Constants.carsall1));
	}

	/**
	 * Handles swipe-list events; only front-view taps do work, and the choice and back-view
	 * callbacks only log.
	 */
	private class SwipeListener extends BaseSwipeListViewListener{
		
		private List<Car> objects ;
		
		public SwipeListener(List<Car> objects){
			this.objects = objects;
		}
		
		@Override
		public void onChoiceChanged(int position, boolean selected) {
			Log.i("web", "onChoiceChanged:" + position +", "+ selected);
		}
		@Override
		public void onClickBackView(int position) {
			Log.i("web", "点击删除View:" + position);
		}
		
		@Override
		public void onClickFrontView(int position) {
			// Positions index into the shared list, so it must still match what the adapter last
			// drew.
			Car car = objects.get(position);
			Intent intent = new Intent(RelationActivity.this,DetailDeviceActivity .class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("car", car);
			intent.putExtras(bundle);
			// The same extras this activity received are passed on, together with a fixed "login"
			// flag.
			intent.putExtra("mdn", startmdn);
			intent.putExtra("sign", sign);
			intent.putExtra("loginname", login_name);
			intent.putExtra("jsonStr", jsonStr);
			intent.putExtra("flag", "login");
			intent.putExtra("owner", owner);
			startActivity(intent);
		}

	}
	
	/**
	 * Keeps its own reference to the car list; getCount and getItem read only that list, and add
	 * and clear change it without notifying the view.
	 */
	private class CarAdapter extends ArrayAdapter<Car>{

		private List<Car> objects;
		private int textViewResourceId;

		public CarAdapter(Context context, int textViewResourceId,
				List<Car> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// A null list becomes a new empty list, so the car list is shown empty instead of
			// failing in getCount.
			this.objects = objects  == null ? new ArrayList<Car>() : objects ;
		}
		
		public void add(Car object) {
			this.objects.add(object);
		}
		
		public void clear() {
			this.objects.clear();
		}
		
		@Override
		public int getCount() {
			return this.objects.size();
		}
		
		@Override
		public Car getItem(int position) {
			return this.objects.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs
			// only when a row is first inflated.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(this.textViewResourceId, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.txt.gnametxt);
				viewHolder.button = (Button) convertView.findViewById(R.id.remove);
				viewHolder.head = (ImageView) convertView.findViewById(R.id.left);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Car car = getItem(position);
			viewHolder.name.setText(car.getVname());
			//默认显示图片
			String header = Shared.getString(RelationActivity.this, login_name+"_"+car.getVnum() + "_headerFile");
			File file = new File(header);
			// When the stored path names no existing file, the bundled default header is shown
			// instead.
			if(file.exists()){
				Bitmap bm = BitmapFactory.decodeFile(header);
				viewHolder.head.setImageBitmap(bm);
			}else{
				viewHolder.head.setImageResource(R.drawable.device_default_header);
			}
			//删除
			viewHolder.button.setOnClickListener(new ButtonListener(car, position));
			return convertView;
		}
		
	}
	
	/**
	 * Shows cars by name and header image; each row's tag holds its Car, and a tap opens the
	 * detail screen with that car.
	 */
	private class CarListAdapter extends BaseAdapter{

		private ArrayList<Car> cars = new ArrayList<Car>();
		
		public CarListAdapter(ArrayList<Car> cars){
			this.cars = cars;
		}
		
		@Override
		public int getCount() {
			
			return this.cars.size();
			
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Car; the click handler reads the car from the row tag
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.adapter_driver, null);
			}
			TextView name =(TextView) convertView.findViewById(R.txt.name);
			name.setText( this.cars.get(position).getVname());
			//默认显示图片
			String header = Shared.getString(RelationActivity.this, login_name+ "_" + this.  cars.get(position).getVnum() + "_headerFile");
			File file = new File(header);
			if(file.exists()){
			  ImageView head = (ImageView) convertView.findViewById(R.id.header);
			  Bitmap bm = BitmapFactory.decodeFile(header);
			  head.setImageBitmap(bm);
			}else{
			  ((ImageView) convertView.findViewById(R.id.header)).setImageDrawable(null);
			}
			// The tag is reset on every bind, so the click handler sends the car now shown in the
			// row.
			convertView.setTag(this.cars.get(position));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new  Intent(RelationActivity.this,DetailDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("car",(Car)v.getTag());
					intent.putExtras(bundle);
					intent.putExtra("mdn", startmdn);
					intent.putExtra("sign", sign);
					intent.putExtra("loginname", login_name);
					intent.putExtra("jsonStr", jsonStr);
					intent.putExtra("flag","login");
					intent.putExtra("owner", owner);
					startActivity(intent);
				}
			});
			
			
			return convertView;
		}
	}
	
	
	//删除车辆
	private class ButtonListener implements View.OnClickListener {
		/**
		 * Confirms deleting one car, then removes its local image, asks the server to delete the
		 * device and, on success, deletes the server photo too.
		 */
		private Car car;
		private int position;
		
		public ButtonListener(Car car,int position) {
			this.car = car;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(RelationActivity.this);
			alert.setMessage("确定删除此车辆");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The local image at Constants.imgPath plus the car number and ".jpg" is
					// deleted as soon as the user confirms, before the server answers.
					tempFile = Constants.imgPath+car.getVnum()+".jpg";
					File file = new File(tempFile);
					if(file.exists()){
						file.delete();
					}
					// Network calls run off the UI thread; every toast and list change goes back
					// through handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							//删除服务器数据
							final URLUtill util = new URLUtill();
							String content = util.deleteDevice(sign,car.getVnum());
							// A null reply is treated as a network failure and only shows a toast;
							// the car stays in the list.
							if(content == null){
								handler.post(showNetworkErrorToast);
							}else{
								JSONObject d;
								try {
									d = new JSONObject(content);
								
									String b = d.getString("b");
									// A "b" value of "0" means the server deleted the device; any
									// other value shows the failure toast.
									if(b.equals("0")){
										// Removes this car itself on the UI thread, just before
										// refreshAfterDelete redraws the list.
										handler.post(new Runnable() {
											public void run() {
												Constants.carsall1.remove(car);
											}
										});
										// Posted after the removal runnable, and the handler runs
										// posts in order, so the refresh sees the list without the
										// car.
										handler.post(refreshAfterDelete);
										//删除服务器图片
										content = util.deletePhoto(car.getVnum());
										if(content != null && content.indexOf("ok") >= 0){
											// The saved path is the local image deleted above, so
											// the existence check in CarAdapter.getView finds no
											// file unless one is written there again.
											Shared.put(RelationActivity.this, login_name+"_" +car.getVnum()+"_headerFile", tempFile);
										}
									}else{
										handler.post(showDeleteFailedToast);
									}
								} catch (JSONException e) {
									// A reply that is not valid JSON or has no "b" key is only
									// logged; no toast is shown.
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
			});
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		}
	};
	
	/**
	 * Created when the activity is constructed on the main thread, so the runnables posted to it
	 * from worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	Runnable showNetworkErrorToast = new Runnable(){
		@Override
		public void run() {
			Toast.makeText(RelationActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	
	Runnable showDeleteFailedToast = new Runnable(){
		@Override
		public void run() {
			Toast.makeText(RelationActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Shows the success toast, redraws the car list and closes any row left swiped open, such as
	 * the one whose delete button was tapped.
	 */
	Runnable refreshAfterDelete = new Runnable(){
		@Override
		public void run() {
			Toast.makeText(RelationActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			carAdapter.notifyDataSetChanged();
			swipeListView.closeOpenedItems();
		}
	};
	
	/**
	 * CarAdapter fills only name, button and head; the other fields are never set there.
	 */
	public class ViewHolder{
		ImageView type;
		TextView name;
		TextView time;
		TextView content;
		Button button;
		RelativeLayout deleteRe;
		ImageView head;
	}
	

	/**
	 * Supplies the fixed catalog: five group titles, each with child labels from the matching row
	 * of children.
	 */
	class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private String[] groups = {"电摩安防版设备", "汽车安防版设备", "汽车网络版设备", "汽车出行版设备","家庭关爱设备"};

		/**
		 * Child labels are matched by prefix in relationListener, so changing a label here changes
		 * which device data a tap sends.
		 */
		private String[][] children = { { "护车卫士电摩安防版(湖北众景)", "车卫士电摩安防版(华创信通)" }, { "护车卫士汽车安防版(湖北众景)", "行车无忧汽车安防版(艾伯资讯)" },{"汽车网络诊断版(汽车360)"},
			{"汽车出行版(阳光宝盒)","汽车出行版(行车记录仪)"},{"随意找设备"}};

		private Context mContext;
		private int width;
		private int height;
		private Bitmap tipBitmap;

		MyExpandableListAdapter(Context context, int width, int height, Bitmap tipBitmap) {
			mContext = context;
			this.width = width;
			this.height = height;
			this.tipBitmap = tipBitmap;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];

		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.relationq, null);
			}
			LinearLayout she1 = (LinearLayout) convertView.findViewById(R.id.test);
			LinearLayout.LayoutParams testParameters = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Sizes scale from a 480 by 800 reference; at 720 by 1280 the row is 720*440/480 = 660
			// wide, 1280*58/800 = 92 high, and margins are 720*15/480 = 22 after integer division.
			testParameters.width = width*440/480;
			testParameters.height = height*58/800;
			testParameters.leftMargin = width*15/480;
			testParameters.rightMargin=width*15/480;
			she1.setLayoutParams(testParameters);

			TextView image_sys11 = (TextView) convertView.findViewById(R.id.image_test1);
			LinearLayout.LayoutParams image_parameters = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			image_parameters.leftMargin = width*20/480;
			image_parameters.topMargin = height*12/800;
			image_sys11.setLayoutParams(image_parameters);
			image_sys11.setText("\t"+ children[groupPosition][childPosition]);
			image_sys11.setLayoutParams(image_parameters);
			// The whole row handles the tap and carries the label that picks the device data.
			convertView.setOnClickListener(new relationListener(children[groupPosition][childPosition]));
			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		public int getGroupCount() {
			return groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.adapter_driver, null);
			}
			TextView name =(TextView) convertView.findViewById(R.txt.name);
			name.setText( getGroup(groupPosition).toString());
			// Stored in an activity field that is overwritten on each group bind; only the view
			// just found is changed here.
			line = (ImageView) convertView.findViewById(R.id.line);
			// The divider is hidden only under the last group, index 4 of the five.
			if(groupPosition == groups.length-1){
				line.setVisibility(View.INVISIBLE);
			}else{
				line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Ids are positions in fixed arrays, so they stay stable while the catalog does not
		 * change.
		 */
		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}


	/**
	 * Turns a catalog label into a Device and opens the detail screen for it.
	 */
	private class relationListener  implements View.OnClickListener {

		private String childname;

		
		private relationListener(String childname) {
			super();
			this.childname = childname;
		}

		   
		@Override
		public void onClick(View v) {
			Device device = new Device();
			device.setName(childname);
			// Each branch picks one device index by label prefix; for example the branch using
			// index 6 sends deviceUrl[12], deviceUrl[13] and deviceType[6]. A label matching no
			// prefix, such as the last group's entry, sends a Device with only its name set.
			if(childname.startsWith("护车卫士电摩安防版")){
				device.setHeader(deviceHeader[0]);
				device.setUrl(deviceUrl[0]);
				device.setUrl1(deviceUrl[1]);
				device.setType(deviceType[0]);
			}else if(childname.startsWith("车卫士电摩安防版")){
				device.setHeader(deviceHeader[1]);
				device.setUrl(deviceUrl[2]);
				device.setUrl1(deviceUrl[3]);
				device.setType(deviceType[1]);
			}else if(childname.startsWith("护车卫士汽车安防版")){
				device.setHeader(deviceHeader[2]);
				device.setUrl(deviceUrl[4]);
				device.setUrl1(deviceUrl[5]);
				device.setType(deviceType[2]);
			}else if(childname.startsWith("行车无忧汽车安防版")){
				device.setHeader(deviceHeader[3]);
				device.setUrl(deviceUrl[6]);
				device.setUrl1(deviceUrl[7]);
				device.setType(deviceType[3]);
			}else if(childname.startsWith("汽车网络诊断版(汽车360)")){
				device.setHeader(deviceHeader[5]);
				device.setUrl(deviceUrl[10]);
				device.setUrl1(deviceUrl[11]);
				device.setType(deviceType[5]);
			}else if(childname.startsWith("汽车出行版(阳光宝盒)")){
				device.setHeader(deviceHeader[6]);
				device.setUrl(deviceUrl[12]);
				device.setUrl1(deviceUrl[13]);
				device.setType(deviceType[6]);
			}else if(childname.startsWith("汽车出行版(行车记录仪)")){
				device.setHeader(deviceHeader[7]);
				device.setUrl(deviceUrl[14]);
				device.setUrl1(deviceUrl[15]);
				device.setType(deviceType[7]);
			}
			
			// The same extras as a car tap are forwarded, with the Device in place of a Car.
			Intent intent = new Intent(RelationActivity.this,DetailMoreDeviceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("device", device);
			intent.putExtras(bundle);
			intent.putExtra("mdn", startmdn);
			intent.putExtra("sign", sign);
			intent.putExtra("loginname", login_name);
			intent.putExtra("jsonStr", jsonStr);
			intent.putExtra("flag", "login");
			intent.putExtra("owner", owner);
			startActivity(intent);
		}

	}
	
	/**
	 * Shared by both exit dialog buttons; only the positive button finishes the activity.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				finish();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			}

		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens an exit confirmation instead of leaving at once; setButton fills the
		// positive button and setButton2 the negative one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog isExit = new AlertDialog.Builder(this).create();
			isExit.setTitle("系统提示");
			isExit.setMessage("确定要退出系统吗");
			isExit.setButton("确定", listener);
			isExit.setButton2("取消", listener);
			isExit.show();
		}
		// False is returned for every key, including back, so the event also goes on to the
		// default handling.
		return false;
	}

	private UpdateCarHeaderReceiver updateCarHeaderReceiver;
	/**
	 * Rebuilds the car list on the UI thread whenever the header-update broadcast arrives.
	 */
	private class UpdateCarHeaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initMyDevice();
		}
	}
}
