/*
 * Shows one vehicle's detail screen: its name, brand and SIM number, a header photo, its last
 * cached position on a map, and a slide-out panel of remote functions. onCreate reads the Car and
 * session values from the launching intent and builds the panel and the map overlay. initHeader
 * then loads the saved photo path from the Shared store and the cached PointInfo from DbHandler to
 * place the marker. Network work runs on plain threads and reports back by posting the Runnable
 * fields to handler. The photo change and the track query span several activities or dialogs,
 * linked by request codes and by the fields tempFile and timeFlag.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.UpdateMaActivity;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.DriverLine;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.tool.Md5Tool;
import com.renrevia.webcarnet.util.ManagerApplication;
import com.renrevia.webcarnet.util.PhoneUtil;
import com.renrevia.webcarnet.util.URLUtill;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.ImageUtils;
import com.fennoza.android.framework.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the back, share, route, header and name views and dispatches on the view id;
 * the panel rows use their own ClickListener instances.
 */
public class DetailDeviceActivity extends Activity implements OnClickListener {

	/**
	 * First read from the "mdn" extra, then overwritten in onCreate with the car's vnum, so the
	 * share lookup and the wake command both use the car's number.
	 */
	private String startmdn;
	private TextView desc;
	/**
	 * The "desc" text of the last command reply; a worker thread writes it just before posting a
	 * toast runnable that reads it on the main thread.
	 */
	private String replyDesc;
	private ImageView header;
	private Bitmap bg;
	private Car car;
	/**
	 * Row labels of the function panel; filled once in onCreate and shared by reference with
	 * FunctionAdapter.
	 */
	private List<String> functions = new ArrayList<String>();
	private List<App> apps = new ArrayList<App>();
	/**
	 * Maps a key to an APK download URL; ClickListener looks URLs up here and splits them on their
	 * path segment to get the local archive name.
	 */
	private Map<String,String> maps = new HashMap<String,String>();
	private FunctionAdapter functionAdapter;
	private MapView mapView;
	private MapController mapController;
	/**
	 * Path of the header image being captured or picked, always Constants.imgPath + vnum + ".jpg";
	 * it must stay set between startActivityForResult and onActivityResult.
	 */
	private String tempFile;
	/**
	 * Holds the single car marker; init empties it before adding the new item.
	 */
	private ItemizedOverlay<OverlayItem> carItemizedOverlay;
	/**
	 * The slide-out panel; it is hidden by setting its width to 0 and shown by giving it a share
	 * of the screen width.
	 */
	private LinearLayout functionList;
	private ListView listView;
	/**
	 * Options of the route dialog: index 0 opens the trip list, index 1 opens the time-range track
	 * query.
	 */
	private String[] lineChoices ;
	/**
	 * Built on the track-query worker thread from the server reply and read straight back into the
	 * intent for LocusActivity.
	 */
	private DriverLine driverLine; 
	/**
	 * Created along with the activity on the main thread, so runnables that worker threads post
	 * here may touch views and show toasts.
	 */
	private Handler handler = new Handler();
	/**
	 * showDescToast and showDescResultToast both toast replyDesc; they differ only in which reply
	 * branch posts them.
	 */
	Runnable showDescToast = new Runnable(){
		public void run() {
			Toast.makeText(getApplicationContext(), replyDesc, Toast.LENGTH_SHORT).show();
		}
	};
	Runnable showDescResultToast = new Runnable(){
		public void run() {
			Toast.makeText(getApplicationContext(), replyDesc, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Posted when a wake command gets no reply at all.
	 */
	Runnable showNetworkErrorToast = new Runnable(){
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Posted when the server photo delete returns null or a reply without "ok".
	 */
	Runnable showImageFailureToast = new Runnable(){
		public void run() {
			Toast.makeText(getApplicationContext(), "操作失败，暂无图像或网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Re-runs initHeader on the main thread after the server confirms a photo delete.
	 */
	Runnable refreshHeader = new Runnable(){
		public void run() {
			initHeader();
		}
	};
	/**
	 * Posted when the arm command gets no reply.
	 */
	Runnable showNoResponseToast = new Runnable(){
		public void run() {
			Toast.makeText(getApplicationContext(), "操作失败，暂无图像或网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * netTrack is posted when the track request returns null; failTrack is posted when the reply's
	 * "b" is not "0" or parsing throws. Both show the same text.
	 */
	Runnable netTrack = new Runnable(){
		public void run() {
			Toast.makeText(DetailDeviceActivity.this, "尊敬的车联网用户朋友，当前时间段车辆没有行驶记录", Toast.LENGTH_SHORT).show();
		}
	};
	Runnable failTrack = new Runnable(){
		public void run() {
			Toast.makeText(DetailDeviceActivity.this, "尊敬的车联网用户朋友，当前时间段车辆没有行驶记录", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Builds the screen from the "car" Parcelable and the "mdn", "sign", "loginname" and "owner"
	 * extras; the extras Bundle and the car must be present, since both are dereferenced without
	 * checks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ManagerApplication app = (ManagerApplication)this.getApplication();
        // The map manager lives on the application and is created only once, before setContentView
        // inflates the layout that holds the MapView.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            app.mBMapManager.init(new ManagerApplication.MyGeneralListener());
        }
		setContentView(R.layout.activity_detaildevice);		
		mapView = (MapView)findViewById(R.id.map);
		// Clears any overlays so that the car overlay added below is the only one.
		mapView.getOverlays().clear();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		startmdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		login_name = bundle.getString("loginname");
		owner = bundle.getString("owner");
		car = bundle.getParcelable("car");
		name = (EditText)findViewById(R.txt.name);
		// The name field takes no touch focus, so a tap reaches onClick, which opens the rename
		// screen instead of the keyboard.
		name.setFocusableInTouchMode(false);
		name.setOnClickListener(this);
		name.setText(car.getVname());
		detailDevice = (LinearLayout)findViewById(R.id.detailDevice);
		detailDevice.setOnClickListener(this);
		TextView brand = (TextView)findViewById(R.txt.brand);
		brand.setText(car.getTname());
		TextView sim = (TextView)findViewById(R.txt.sim);
		sim.setText(car.getVnum());
		startmdn = car.getVnum();
		View back = findViewById(R.btn.back);
		back.setOnClickListener(this);
		
		View line = findViewById(R.btn.line);
		line.setOnClickListener(this);
		
		View share = findViewById(R.btn.share);
		share.setOnClickListener(this);
		desc = (TextView)findViewById(R.txt.desc);
		header = (ImageView)findViewById(R.img.header);
		// The default drawable goes in as the background; initHeader may later set a bitmap on top
		// of it.
		header.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.device_default_header));
		header.setOnClickListener(this);
		// Registering lets onClick call openContextMenu(header) to show the photo menu built in
		// onCreateContextMenu.
		registerForContextMenu(header);
		apps = getApp();
		maps = getMapApp();
		// ClickListener and FunctionAdapter match these labels by prefix, so changing the text
		// changes which actions and highlights apply.
		String[] functionNames = {"拍照","语聊","唤醒","app","设防","撤防"};
		for(int i=0;i<functionNames.length;i++){
			functions.add(functionNames[i]);
		}
		functionList = (LinearLayout)findViewById(R.id.functionList);
		listView = (ListView)findViewById(R.id.allCar);
		functionAdapter = new FunctionAdapter(this,R.layout.adapter_device,functions);
		listView.setAdapter(functionAdapter);
		// Tapping a row collapses the panel by setting its width to 0.
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)functionList.getLayoutParams();
	        	lp.width = 0;
	        	functionList.setLayoutParams(lp);
			}
			
		});
		Button functionbutton = (Button)findViewById(R.bnt.functionbutton);
		functionbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)functionList.getLayoutParams();
	        	// Toggles the panel: width 0 becomes Constants.width*300/800, so a width of 480
	        	// gives 180; any other width becomes 0.
	        	if(lp.width==0){
	        		lp.width = Constants.width*300/800;
	        	}else{
	        		lp.width = 0;
	        	}
	        	functionList.setLayoutParams(lp);
			}
		});
		// Creates the image folder before the camera or crop activity writes tempFile into it.
		File file=new File(Constants.imgPath);
		if(!file.exists())
			file.mkdirs();

		mapController = mapView.getController();
		mapController.setZoom(14);
		// The offline icon is only the overlay's default; init sets a marker on each item.
		carItemizedOverlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.icon_car_offline), mapView);
		mapView.getOverlays().add(carItemizedOverlay);
	
		// Runs after the overlay and controller exist, because init, reached through initHeader,
		// uses both.
		initHeader();
		lineChoices = new String[]{"行驶路线回放","轨迹查询回放"};
	}

	/**
	 * Hands the URL to whatever activity handles ACTION_VIEW for it; ClickListener uses this for a
	 * custom-scheme login URI.
	 */
	private void start(String url) {

		Intent i = new Intent();

		i.setAction(Intent.ACTION_VIEW);

		i.setData(Uri.parse(url));

		startActivity(i);

}
	/**
	 * Reads the package name from the local archive path + "_1.apk", queries the activities that
	 * can VIEW urlstr inside that package only, and launches the first match as a MAIN/LAUNCHER
	 * component.
	 */
	private void startAnotherApp(String path, String urlstr) {
		PackageManager pm = this.getPackageManager(); 
		// Uses the same "_1.apk" naming as isInstallByread and ClickListener, so path must be
		// given without that suffix.
		PackageInfo pi = pm.getPackageArchiveInfo(path+"_"+1+".apk", PackageManager.GET_ACTIVITIES);
		Uri uri = Uri.parse(urlstr); 
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(pi.packageName);//一些应用中可能存在多个包可以查看提醒信息，加上此句就是显示匹配
//		最佳的应用
		Log.i("web", "packageInfo.packageName="+pi.packageName);
		List<ResolveInfo> resolveInfoList = this.getPackageManager().queryIntentActivities(intent, 0);
		Log.i("web", "resolveInfoList.size()="+resolveInfoList.size());
		ResolveInfo resolveInfo = resolveInfoList.iterator().next();
		if (resolveInfo != null) {
			//取出第一个应用的包名，并启动此应用
			String packageName = resolveInfo.activityInfo.packageName;
			String className = resolveInfo.activityInfo.name;
			Intent intent2 = new Intent(Intent.ACTION_MAIN);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn= new ComponentName(packageName, className);
			intent2.setComponent(cn);
			startActivity(intent2);
		}
	}
	/**
	 * Key to download URL; ClickListener splits these URLs on "/ddc/" or "/clients/", so those
	 * path segments must stay in them.
	 */
	private Map<String, String> getMapApp() {
		String[] name = {"阳光宝盒","GOL02","迪纳OBD"};
		String[] url = {CarNetTool.serverHost + "/ddc/mapp.apk",CarNetTool.serverHost + "/ddc/mapp.apk",CarNetTool.serverHost + "/clients/Vehicle360.apk"};
		Map<String,String> apps = new HashMap<String,String>();
		for(int i=0;i<name.length;i++){
			apps.put(name[i], url[i]);
		}
		return apps;
	}
	/**
	 * Pairs each name with the URL at the same index into an App; the loop runs over the names
	 * array.
	 */
	private List<App> getApp() {
		String[] name = {"阳光道客","GOL02","迪纳OBD"};
		String[] url = {CarNetTool.serverHost + "/ddc/mapp.apk",CarNetTool.serverHost + "/ddc/mapp.apk",CarNetTool.serverHost + "/ddc/mapp.apk",CarNetTool.serverHost + "/clients/Vehicle360.apk"};
		List<App> apps = new ArrayList<App>();
		for(int i=0;i<name.length;i++){
			App app = new App();
			app.setName(name[i]);
			app.setUrl(url[i]);
			apps.add(app);
		}
		return apps;
	}
/**
 * Opens the system package installer for the APK at path; FLAG_ACTIVITY_NEW_TASK is required
 * because callers pass the application context, not an activity.
 */
private void install(Context context, String path) {
		
		File file = new File(path);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}
/**
 * Returns true only when the archive packageName + "_1.apk" can be parsed and the package it names
 * has a launch intent, meaning it is installed; an unreadable archive or a missing package gives
 * false.
 */
private boolean isInstallByread(String packageName,int i) {
		
		PackageManager manager = this.getPackageManager();

		PackageInfo info = manager.getPackageArchiveInfo(packageName+"_"+1+".apk",  
	                PackageManager.GET_ACTIVITIES);
		boolean result = false;
		if (info != null) {

			 ApplicationInfo appInfo = info.applicationInfo;  
		     String appPackageName = appInfo.packageName;

			Intent intentlunch;

			intentlunch = manager

			.getLaunchIntentForPackage(appPackageName);

			if (intentlunch != null) {

				result = true;

				return result;

			} else

				return result;

		} else

			return result;

	}
/**
 * Returns the package name declared in the APK at archiveFilePath, or null when the archive can't
 * be parsed; it overloads, not overrides, Context.getPackageName().
 */
private String getPackageName(String archiveFilePath){
	String appPackageName = null;
	PackageManager manager = this.getPackageManager();
	PackageInfo info = manager.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
	if (info != null) {
		 ApplicationInfo appInfo = info.applicationInfo;  
	     appPackageName = appInfo.packageName;  //得到安装包名称
	}
	return appPackageName;
}
	/**
	 * Sets the header photo from the path stored under login_name + "_" + vnum + "_headerFile",
	 * then places the marker and shows the address from the cached PointInfo.
	 */
	private void initHeader(){
		String fileName = Shared.getString(DetailDeviceActivity.this, login_name+"_"+car.getVnum()+"_headerFile");
		// With no stored path the current image is left as it is, which after onCreate is the
		// default drawable.
		if(!StringUtils.isNullOrBlank(fileName)){
			if(new File(fileName).exists()){
				header.setImageBitmap(BitmapFactory.decodeFile(fileName));
			}else{
				// A stored path whose file is gone, as after the restore-default menu item deletes
				// it, clears the bitmap and falls back to the default background.
				header.setImageBitmap(null);
				header.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.device_default_header));
			}
		}
		DbHandler dbHandler = DbHandler.getInstance(this);
		// Cached by vnum; when null the map and address text stay unchanged.
		PointInfo pointInfo  = dbHandler.getPointInfo(car.getVnum());
		if(pointInfo!=null){
			init(pointInfo);
			desc.setText(pointInfo.getAddress());			
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Item ids 1 to 3 are the cases handled in onContextItemSelected.
		menu.addSubMenu(1, 1, 1, "拍照");
		menu.addSubMenu(1, 2, 2, "从相册选取");
		menu.addSubMenu(1, 3, 3, "恢复默认图像");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The camera writes the full image to tempFile; its result arrives under
			// CAMERA_WITH_DATA, which then starts the crop.
			tempFile = Constants.imgPath+car.getVnum()+".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null); 
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
	                Uri.fromFile(new File(tempFile)));
			startActivityForResult(intent, Constants.CAMERA_WITH_DATA);
			break;
		case 2:
			tempFile = Constants.imgPath+car.getVnum()+".jpg";
			// The album pick is cropped to a 1:1 aspect at 200x200 and written to tempFile; the
			// result arrives under PHOTO_PICKED_WITH_DATA.
			Intent photoPickIntent = ImageUtils.getAlbumImageIntent(Uri.fromFile(new File(tempFile)), 1, 1, 200, 200);
			startActivityForResult(photoPickIntent, Constants.PHOTO_PICKED_WITH_DATA);
			break;
		case 3:
			tempFile = Constants.imgPath+car.getVnum()+".jpg";
			File file = new File(tempFile);
			// The server is asked to delete the photo only when a local copy existed; otherwise
			// this item does nothing.
			if(file.exists()){
				file.delete();
				new Thread(new Runnable(){
					public void run() {
						URLUtill util = new URLUtill();
						String content =util.deletePhoto(car.getVnum());
						if(content!=null){
							if(content.indexOf("ok") >= 0){
								// The stored path now names a deleted file, so the posted
								// initHeader falls back to the default image.
								Shared.put(DetailDeviceActivity.this, login_name+"_"+car.getVnum()+"_headerFile",tempFile );
								handler.post(refreshHeader);
							}else{
								handler.post(showImageFailureToast);
							}
						}else{
							handler.post(showImageFailureToast);
						}
					}
				}).start();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.PHOTO_PICKED_WITH_DATA && resultCode == RESULT_OK){
			// Saves the path, redraws the header and marker, and broadcasts so that other screens
			// can reload the car photo.
			Shared.put(DetailDeviceActivity.this, login_name+"_"+car.getVnum()+"_headerFile",tempFile );
			initHeader();
			Intent intentUpdateHeader = new Intent("com.renrevia.webcarnet.car.updateCarHeader");
			sendBroadcast(intentUpdateHeader);
			new Thread(new Runnable(){
				public void run() {
					PhoneUtil phoneUtil = new PhoneUtil();
					// Constants.imgPath + filepath is the same file as tempFile, so the image just
					// cropped is uploaded under the name vnum.jpg.
					String filepath = car.getVnum()+".jpg";
					String urlStr = CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname="+filepath;
					// 创建表单上传数据dataSource  
			        Map<String, String> textMap = new HashMap<String, String>();  
			        textMap.put("name", "testname");  
			        Map<String, String> fileMap = new HashMap<String, String>();  
			        fileMap.put("userfile", Constants.imgPath+filepath); 
			        String ret = phoneUtil.formUpload(urlStr, textMap, fileMap);
			        Log.i("web", ret);
				}
			}).start();
		}
		
		if (requestCode == Constants.CAMERA_WITH_DATA && resultCode == RESULT_OK) {  
			// Crops the captured file in place and routes the result to the upload branch above.
			Intent intent = ImageUtils.getCropImageIntent(Uri.fromFile(new File(tempFile)), 1, 1, 200, 200);
	        startActivityForResult(intent, Constants.PHOTO_PICKED_WITH_DATA);
		}
	}
	/**
	 * Replaces the single map marker with the car's position and state and centers the map on it.
	 */
	public void init(PointInfo info) {
		GeoPoint point;
		// Both branches convert degrees to integer microdegrees by multiplying by 1E6 and
		// truncating, e.g. a lat of 31.234567 becomes 31234567.
		if(car.getTname().startsWith("阳光"))
			point = new GeoPoint((int)(info.getLat()*1E6), (int)(info.getLon()*1E6));
		else
			point = new GeoPoint((int)(info.getLat()*1E6), (int)(info.getLon()*1E6));
		OverlayItem item = new OverlayItem(point, null, null);
		// Status 1 picks the running icon, 2 the stopped icon and any other value the offline
		// icon; each is combined with the car's saved header photo path.
		if(info.getStatus()==1)
			item.setMarker(com.renrevia.webcarnet.util.ImageUtils.buildMarkerDrawable(DetailDeviceActivity.this, R.drawable.icon_car_run, Shared.getString(this, login_name+"_"+info.getMdn()+"_headerFile")));
		else if (info.getStatus()==2)
			item.setMarker(com.renrevia.webcarnet.util.ImageUtils.buildMarkerDrawable(DetailDeviceActivity.this, R.drawable.icon_car_stop, Shared.getString(this, login_name+"_"+info.getMdn()+"_headerFile")));
		else
			item.setMarker(com.renrevia.webcarnet.util.ImageUtils.buildMarkerDrawable(DetailDeviceActivity.this, R.drawable.icon_car_offline, Shared.getString(this, login_name+"_"+info.getMdn()+"_headerFile")));
		// removeAll keeps at most one marker before the new one is added, centered on and redrawn.
		carItemizedOverlay.removeAll();
		carItemizedOverlay.addItem(item);
		mapController.setCenter(point);
		mapView.refresh();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.btn.back:
			finish();
			break;
		case R.btn.share:
			DbHandler dbHandler = DbHandler.getInstance(this);
			// startmdn equals the car's vnum here, so the share uses that car's cached position.
			PointInfo pointInfo  = dbHandler.getPointInfo(startmdn);
			Intent intent = new Intent(DetailDeviceActivity.this,ShareActivity.class);
			// lat and lon are sent only when a cached position exists; the share screen always
			// gets sign and owner.
			if(pointInfo!=null){
				intent.putExtra("lat", pointInfo.getLat());
				intent.putExtra("lon", pointInfo.getLon());
			}
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			startActivity(intent);
			break;
		case R.btn.line:
			// Opens the route choice; each choice dismisses the dialog before acting.
			new AlertDialog.Builder(DetailDeviceActivity.this).setTitle("行驶路线选择").setIcon(
					android.R.drawable.ic_dialog_info).setSingleChoiceItems(lineChoices, 0, 
			    new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if(which==0){
							Intent intent = new Intent(DetailDeviceActivity.this,DriverLineListActivity.class);
							Bundle bundle1 = new Bundle();
							bundle1.putParcelable("car", car);
							bundle1.putString("sign", sign);
							intent.putExtras(bundle1);
							startActivity(intent);
						}else if(which==1){
							// Builds the time-range dialog from R.layout.selecttime with a date
							// field and start and end time fields.
							View tview = getLayoutInflater().inflate(R.layout.selecttime,null);
							dateYear = (EditText)tview.findViewById(R.id.editselect);
							/* 获取当前日期与时间 */
							final Calendar c = Calendar.getInstance();
							mYear = c.get(Calendar.YEAR);
							mMonth = c.get(Calendar.MONTH);
							mDay = c.get(Calendar.DAY_OF_MONTH);
							mHour = c.get(Calendar.HOUR_OF_DAY);
							mMinute = c.get(Calendar.MINUTE);
							
							dateYear.setText(new StringBuilder().append(mYear).append("-")
								.append((mMonth + 1) < 10 ? ("0" + (mMonth + 1)) : (mMonth + 1)).append("-")
								.append((mDay < 10) ? ("0" + mDay) : mDay));
							LinearLayout linear_selecttime = (LinearLayout)tview.findViewById(R.id.linear_selecttime);
							linear_selecttime.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Each field opens its picker from a row click, a field click
									// or gaining focus; timeFlag tells the shared listeners which
									// field to fill.
									timeFlag = 0;
									hideIM(v);
									showDialog(0);
								}
							});
							dateYear.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									timeFlag = 0;
									hideIM(v);
									showDialog(0);
								}
							});
							dateYear.setOnFocusChangeListener(new OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) {
										timeFlag = 0;
										hideIM(v);
										showDialog(0);
									}
								}
							});
							LinearLayout linear_selecttime1 = (LinearLayout)tview.findViewById(R.id.linear_selecttime1);
							startTime = (EditText)tview.findViewById(R.id.editselect1);
							// The start and end defaults cover the whole chosen day.
							startTime.setText("00:00:00");
							linear_selecttime1.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									timeFlag = 1;
									hideIM(v);
									showDialog(1);
								}
							});
							startTime.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									timeFlag = 1;
									hideIM(v);
									showDialog(1);
								}
							});
							startTime.setOnFocusChangeListener(new OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) {
										timeFlag = 1;
										hideIM(v);
										showDialog(1);
									}
								}
							});
							LinearLayout linear_selecttime2 = (LinearLayout)tview.findViewById(R.id.linear_selecttime2);
							endTime = (EditText)tview.findViewById(R.id.editselect2);
							endTime.setText("23:59:59");
							linear_selecttime2.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									timeFlag = 2;
									hideIM(v);
									showDialog(2);
								}
							});
							endTime.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									timeFlag = 2;
									hideIM(v);
									showDialog(2);
								}
							});
							endTime.setOnFocusChangeListener(new OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus) {
										timeFlag = 2;
										hideIM(v);
										showDialog(2);
									}
								}
							});
							new AlertDialog.Builder(DetailDeviceActivity.this).setTitle("时间选择")
							.setView(tview).setPositiveButton("查询", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new Thread(new Runnable(){
										public void run() {
											// Each bound is built as "date time" and parsed by
											// getTime; the server receives both as Unix seconds.
											dateYearStr = dateYear.getText().toString();
											startTimeStr = startTime.getText().toString();
											endTimeStr = endTime.getText().toString();
											startStr = new StringBuilder().append(dateYearStr)
											.append(" ").append(startTimeStr).toString();
											start = getTime(startStr);
											endStr = new StringBuilder().append(dateYearStr).append(" ")
											.append(endTimeStr).toString();
											end = getTime(endStr);
											URLUtill urlUtil = new URLUtill();
											// Dividing by 1000 turns milliseconds into seconds and
											// drops the millisecond part that getTime leaves from
											// Calendar.getInstance.
											String jsonStr1 = urlUtil.getDriverTrack1(sign,car.getVnum(),String.valueOf(start.getTimeInMillis()/1000),String.valueOf(end.getTimeInMillis()/1000));
											 if(jsonStr1!=null){
												 String b;
												try {
													b = new JSONObject(jsonStr1).getString("b");
													driverLine = new DriverLine();
													 // "b" equal to "0" means points follow: "pn" is
													 // their count, and keys "p1".."pn" each hold a JSON
													 // string with lon and lat; with pn 3, p1 to p3 fill
													 // indexes 0 to 2.
													 if(b.equalsIgnoreCase("0")){
														int i;
														int pn = new JSONObject(jsonStr1).getInt("pn");
														double[] la = new double[pn];
														double[] lo = new double[pn];
														for(i=1;i<=pn;i++){
															String pstr = new JSONObject(jsonStr1).getString("p"+i);
															lo[i-1] = new JSONObject(pstr).getDouble("lon");
															la[i-1] = new JSONObject(pstr).getDouble("lat");
														}
														driverLine.setStartPosition("无开始");
														driverLine.setEndPosition("无结束");
														driverLine.setLa(la);
														driverLine.setLo(lo);
														Intent intent = new Intent();
														intent.putExtra("lo", driverLine.getLo());
														intent.putExtra("la",driverLine.getLa());
														intent.putExtra("startpoint",driverLine.getStartPosition());
														intent.putExtra("endpoint", driverLine.getEndPosition());
														// The Calendar bounds travel as Serializable extras,
														// next to the end time in seconds as text.
														intent.putExtra("startTime", start);
														intent.putExtra("endTime", end);
														intent.putExtra("sign", sign);
														intent.putExtra("mdn", car.getVnum());
														intent.putExtra("endTimestr", String.valueOf(end.getTimeInMillis()/1000));
														intent.setClass(DetailDeviceActivity.this, LocusActivity.class);
														// The track screen is started directly from this
														// worker thread.
														DetailDeviceActivity.this.startActivity(intent);											
													 }else{
														 handler.post(failTrack);
													 }
												} catch (Exception e) {
													handler.post(failTrack);
												}
											 }else{
												 handler.post(netTrack);
											 }
										}
									}).start();
								}
							})
							.setNegativeButton("取消", null).show();
						}
						
					}
			    }).show();
			break;
		case R.img.header:
			// Tapping the header shows the same photo menu as a long press.
			openContextMenu(header);
			Log.i("web", "fuck");
			break;
		case R.txt.name:
			// Opens the rename screen with the current name, sign and the car's number.
			Intent intent1 = new Intent();
			intent1.putExtra("carname", car.getVname());
			intent1.putExtra("sign", sign);
			intent1.putExtra("mdn", car.getVnum());
			intent1.setClass(this, UpdateMaActivity.class);
			startActivity(intent1);
			break;
		}
		
	}
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" into a Calendar, subtracting 1 from the month for Calendar's
	 * 0-based months; "08:30:15" sets hour 8, minute 30, second 15. A missing part throws
	 * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
	 */
	public Calendar getTime(String timeStr) {
		Calendar start = Calendar.getInstance();
		String[] tmp = timeStr.split(" ");
		String[] ymd = tmp[0].split("-");
		String[] hms = tmp[1].split(":");
		start.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
		start.set(Calendar.MONTH, Integer.parseInt(ymd[1])-1);
		start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
		start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
		start.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
		start.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		return start;
	}
	/**
	 * Text and Calendar values of the last track query, written on its worker thread.
	 */
	private String dateYearStr;
	private String startTimeStr;
	private String endTimeStr;
	private Calendar start;
	private Calendar end;
	private String startStr;
	private String endStr;
	private EditText dateYear;
	private EditText startTime;
	private EditText endTime;
	private EditText name;
	private String sign;
	private LinearLayout detailDevice;
	private String login_name;
	private String owner;
	private int secondFlag ;
	private String jsonStr;
	private boolean isOpen;
	/**
	 * Which query field a picker fills: 0 the date, 1 the start time, 2 the end time.
	 */
	private int timeFlag ;
	/**
	 * Current picker values; the route dialog sets them to now, and the picker listeners overwrite
	 * them with the user's choice.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		case 1:
			return new TimePickerDialog(this, timePick, mHour, mMinute, true);
		case 2:
			return new TimePickerDialog(this, timePick, mHour, mMinute, true);
		}
		return dialog;
	}
	/** 日期选择回调 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Stores the picked date and writes it as yyyy-MM-dd into the date field.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear is 0-based; mMonth keeps it 1-based, so picker month 2 becomes 3 and is
			// written as "03".
			mYear = year;
			String mm;
			String dd;
			if (monthOfYear <= 9) {
				mMonth = monthOfYear + 1;
				mm = "0" + mMonth;
			} else {
				mMonth = monthOfYear + 1;
				mm = String.valueOf(mMonth);
			}
			if (dayOfMonth <= 9) {
				mDay = dayOfMonth;
				dd = "0" + mDay;
			} else {
				mDay = dayOfMonth;
				dd = String.valueOf(mDay);
			}
			mDay = dayOfMonth;
			// The date field is written only while timeFlag says the date picker is active.
			if (timeFlag == 0) {
				dateYear.setText(new StringBuilder().append(String.valueOf(mYear)).append("-")
						.append(mm).append("-").append(dd));
			} 
		}
	};

	/**
	 * Fills the start or end field chosen by timeFlag with the picked hour and minute.
	 */
	private TimePickerDialog.OnTimeSetListener timePick = new OnTimeSetListener() {
		/** 时间改变的时候回调方法 */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			/* 用户选择的时间后把这时间付给公共变量 */
			mHour = hourOfDay;
			mMinute = minute;
			String hourStr;
			String minuteStr;
			// Zero-pads hour and minute, so 9:05 gives "09" and "05".
			if (mHour <= 9)
				hourStr = "0" + mHour;
			else
				hourStr = new StringBuilder().append(mHour).toString();
			if (mMinute <= 9)
				minuteStr = "0" + mMinute;
			else
				minuteStr = new StringBuilder().append(mMinute).toString();
			// The start gets second 00 and the end second 59, so the chosen end minute is fully
			// included; 17:05 as an end gives "17:05:59".
			if(timeFlag == 1){
				startTime.setText(new StringBuilder().append(hourStr).append(":")
						.append(minuteStr).append(":")
						.append("00"));
			}else if(timeFlag == 2){
				endTime.setText(new StringBuilder().append(hourStr).append(":")
						.append(minuteStr).append(":")
						.append("59"));
			}
		}
	};
	/**
	 * Hides the soft keyboard for the view's window so that the picker fields, which open dialogs,
	 * do not raise it; a view with no window token is skipped, and any exception is only logged.
	 */
	private void hideIM(View edt) {
        try {
                     InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = edt.getWindowToken();
                    if (windowToken != null) {
                            im.hideSoftInputFromWindow(windowToken, 0);
                      }
               } catch (Exception e) {
                       e.printStackTrace();
               }
        }
	/**
	 * Row action bound to one label; the brand prefix of the car decides whether and how the
	 * action runs, and other brands do nothing.
	 */
	private class ClickListener implements View.OnClickListener{
		private String divName;

		public ClickListener(String divName){
			this.divName = divName;
		}

		public void onClick(View v){
			// Arm command: only one brand prefix sends it, and the reply's "desc" is shown
			// whatever "b" holds.
			if(divName.startsWith("设防")){
				if(car.getTname().startsWith("众景")){
					new Thread(new Runnable(){
						public void run() {
							URLUtill util = new URLUtill();
							String json = util.Fortification(Constants.sign);
							if(json==null)handler.post(showNoResponseToast);
							else{
								try {
									String b = new JSONObject(json).getString("b");
									replyDesc = new JSONObject(json).getString("desc");
									if(b.equals("0")) handler.post(showDescResultToast);
									else handler.post(showDescResultToast);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
					
				}
			}else if(divName.startsWith("唤醒")){
				// Wake command for two brand prefixes; a null reply shows the network toast,
				// otherwise "desc" is toasted.
				if(car.getTname().startsWith("艾伯")||car.getTname().startsWith("众景汽车")){
					new Thread(new Runnable(){
						public void run() {
							URLUtill util = new URLUtill();
							String data = util.getWakedUp(sign,startmdn);
							if(data==null)handler.post(showNetworkErrorToast);
							else{
								try {
									String b = new JSONObject(data).getString("b");
									replyDesc = new JSONObject(data).getString("desc");
									if(b.equalsIgnoreCase("0")) handler.post(showDescToast);
									else handler.post(showDescResultToast);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
					
				}
				
			}else if(divName.startsWith("app")||divName.startsWith("语聊")){
				// Launches the companion app when its downloaded archive is present and installed,
				// installs it when only the archive is present, and downloads it when the archive
				// is missing.
				if(car.getTname().startsWith("阳光")){
					String url = maps.get("阳光宝盒");
					// The split on "/ddc/" leaves the file name, e.g. "mapp.apk".
					String[] addname = url.split("/ddc/");
					// split takes a regex, so "." matches any character; "mapp.apk" still gives
					// "mapp".
					String[] appname = addname[1].split(".apk");
					// The local archive lives at Constants.apppath + name + "_1.apk", the naming
					// that isInstallByread and getPackageName expect.
					File myCaptureFile = new File(Constants.apppath+appname[0]+"_1"+".apk");
					if(myCaptureFile.exists()){
						if(isInstallByread(Constants.apppath+appname[0], 1)){
							Intent intent = new Intent();
							intent.putExtra("login_name", Constants.loginname);// 用户名 
							intent.putExtra("password", Constants.pwd); //密码 
							// The target package is read from the archive itself, and the login
							// name and password go along as extras.
							intent.setComponent(new ComponentName(getPackageName(Constants.apppath+appname[0]+"_1"+".apk"),"com.suntalk.mapp.AccountActivity"));//启动目标应用的某个组件
							intent.setAction(Intent.ACTION_VIEW); 
							startActivity(intent);

						}else{
							install(getApplicationContext(),Constants.apppath+appname[0]+"_1"+".apk");
						}
					}else{
						// UpdateService gets the URL, id 1 and the file name to fetch the archive.
						Intent intent = new Intent(DetailDeviceActivity.this,UpdateService.class);
						intent.putExtra("url", url);
						intent.putExtra("id", 1);
						intent.putExtra("name", addname[1]);
						startService(intent);
					}
				}else if(car.getTname().startsWith("迪纳")){
					String url = maps.get("迪纳OBD");
					String[] addname = url.split("/clients/");
					String[] appname = addname[1].split(".apk");
					File myCaptureFile = new File(Constants.apppath+appname[0]+"_1"+".apk");
					if(myCaptureFile.exists()){
						if(isInstallByread(Constants.apppath+appname[0], 1)){
							String pwd = Constants.pwd;
							// The password is MD5-hashed before it goes into the login URI opened
							// by start.
							pwd = Md5Tool.MD5Encrypt(pwd);
							String urlstr= "com.cpsdna.vehicle360://login?username="+Constants.loginname+"&password="+pwd+"&originator=EXAMPLE_ORIGINATOR";

							start(urlstr);
						}else{
							install(getApplicationContext(),Constants.apppath+appname[0]+"_1"+".apk");
						}
					}else{
						Intent intent = new Intent(DetailDeviceActivity.this,UpdateService.class);
						intent.putExtra("url", url);
						intent.putExtra("id", 1);
						intent.putExtra("name", addname[1]);
						startService(intent);
					}
				}
			}
		}
	}
	@Override
	protected void onPause() {
		// Pause, resume, destroy and instance state are forwarded to the MapView so it follows the
		// activity lifecycle.
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		mapView.destroy();
		// Undoes the registration made in onCreate.
		unregisterForContextMenu(header);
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
	 * A name and download URL pair built by getApp.
	 */
	private class App {
		private String name;
		private String url;
		

		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}


	}
	/**
	 * Feeds the function labels to the panel list and colors each row by whether the car's brand
	 * supports it.
	 */
	private class FunctionAdapter extends BaseAdapter{

		private Context context;
		private int textViewResourceId;
		private List<String> functions;
		
		public FunctionAdapter(Context context, int textViewResourceId, List<String> functions) {
			this.context = context;
			this.textViewResourceId = textViewResourceId;
			this.functions = functions;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return functions.size();
		}

		@Override
		public Object getItem(int position) {
			return functions.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows are reused, so the color and the click listener are reset on every
			// call.
			View v = convertView;
			if(v==null){
				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.adapter_device, null);
			}
			TextView name = (TextView)v.findViewById(R.txt.name);
			String namestr = functions.get(position);
			name.setText(namestr);
			// Every row starts gray; the prefix chain below turns the supported labels blue, and
			// only the first brand prefix that matches applies.
			int color = Resources.getSystem().getColor(android.R.color.darker_gray);
			name.setTextColor(color);

			if(car.getTname().startsWith("众景汽车")){
				if(namestr.startsWith("唤醒")||namestr.startsWith("设防")||namestr.startsWith("撤防")){
					name.setTextColor(Color.argb(255,53,159,217));
				}
			}else if(car.getTname().startsWith("艾伯")){
				if(namestr.startsWith("唤醒")){
					name.setTextColor(Color.argb(255,53,159,217));
				}
			}else if(car.getTname().startsWith("阳光")){
				if(namestr.startsWith("语聊")||namestr.startsWith("app")){
					name.setTextColor(Color.argb(255,53,159,217));
				}
			}else if(car.getTname().startsWith("元征")||car.getTname().startsWith("迪纳")){
				if(namestr.startsWith("app")){
					name.setTextColor(Color.argb(255,53,159,217));
				}
			}else if(car.getTname().startsWith("\u4e1c\u8900\u4fe1")){
				if(namestr.startsWith("拍照")){
					name.setTextColor(Color.argb(255,53,159,217));
				}
			}
			
			// Each call binds a new ClickListener to the current label, so a recycled row never
			// keeps the action of the label it showed before.
			v.setOnClickListener(new ClickListener(functions.get(position)));
			
			return v;
		}

		

	}
	
}
