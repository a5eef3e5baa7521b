package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.friend.MyFriendActivity;
import com.renrevia.webcarnet.treasureHunt.TreasureHuntMainActivity;
import com.renrevia.webcarnet.util.ImageUtils;
import com.renrevia.webcarnet.util.PhoneUtil;
import com.renrevia.webcarnet.util.URLUtill;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.Log;
import com.fennoza.android.framework.utils.StringUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MeActivity extends Activity implements View.OnClickListener{

	private String sign; 
	private String pwd;
	private String mdn;
	private String owner;
	private String jsonStr;
	private String login_name;
	private IWXAPI api;
	private ImageView header;
	private String tempFile;
	private String flag;
	private Handler handler = new Handler();
	private boolean isDelete = false;
	private Bitmap bg, tmp = null;
	private ArrayList<CarGroup> groups = new ArrayList<CarGroup>();
	private UpdateSharedReceiver updateSharedReceiver;
	private TextView shareCount;
	private TextView buyCount;
	Runnable netUI = new Runnable() {
    	public void run(){
    	   	   Toast.makeText(getApplicationContext(), "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
    		}
    	 
    };		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me);
		Intent intent = getIntent();
		this.sign = intent.getStringExtra("sign");
		this.pwd = intent.getStringExtra("pwd");
		this.login_name = intent.getStringExtra("loginname");
		this.mdn = intent.getStringExtra("mdn");
		this.flag = intent.getStringExtra("flag");
		this.owner = intent.getStringExtra("owner");
		this.jsonStr = intent.getStringExtra("jsonStr");
		this.tempFile = Constants.imgPath + login_name + ".jpg";
		
		this.findViewById(R.btn.save).setOnClickListener(this);
		this.findViewById(R.btn.fav).setOnClickListener(this);
		this.findViewById(R.btn.app).setOnClickListener(this);
		this.findViewById(R.btn.about).setOnClickListener(this);
		this.findViewById(R.btn.logout).setOnClickListener(this);
		this.findViewById(R.btn.share).setOnClickListener(this);
		this.findViewById(R.btn.buy).setOnClickListener(this);
		this.findViewById(R.btn.myfriends).setOnClickListener(this);
		this.findViewById(R.btn.TreasureHunt).setOnClickListener(this);
		header = (ImageView) this.findViewById(R.img.header);
		header.setOnClickListener(this);
		
		registerForContextMenu(header);
		bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.me_header_default);
		int nw = bg.getWidth() - 25;

		tmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.me_header_default);
		tmp = Bitmap.createScaledBitmap(tmp, nw, nw, true);
		tmp = ImageUtils.toRoundCorner(tmp, nw / 2);
		header.setImageBitmap(tmp);
		
		this.initHeader();
		
		updateSharedReceiver = new UpdateSharedReceiver();
		this.registerReceiver(updateSharedReceiver, new IntentFilter(                      
	                "com.renrevia.webcarnet.share.updateShare"));
		
		File file = new File(Constants.imgPath);
		if (!file.exists())
			file.mkdirs();
		this.shareCount = (TextView) this.findViewById(R.txt.shareCount);
		this.initShare();
	}
	private void initShare(){
		DbHandler db = DbHandler.getInstance(this);
		int num = db.getUnReadMessageCount(login_name, 3);
		if(num > 0){
			this.shareCount.setText(String.valueOf(num));
			this.shareCount.setVisibility(View.VISIBLE);
		}else
			this.shareCount.setVisibility(View.GONE);
		
	}
	private void initHeader(){
		String filePath = Shared.getString(this, login_name+"_headerFile");
		if(!StringUtils.isNullOrBlank(filePath)){
			File file = new File(filePath);
			if(file.exists()){
				bg = BitmapFactory.decodeResource(getResources(),
						R.drawable.me_header_default);
				int nw = bg.getWidth() - 25;

				tmp = BitmapFactory.decodeFile(filePath);
				if (tmp == null)
					tmp = bg;
				tmp = Bitmap.createScaledBitmap(tmp, nw, nw, true);
				tmp = ImageUtils.toRoundCorner(tmp, nw / 2);
				header.setImageBitmap(tmp);
			}else{
				bg = BitmapFactory.decodeResource(getResources(),
						R.drawable.me_header_default);
				int nw = bg.getWidth() - 25;

				tmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.me_header_default);
				tmp = Bitmap.createScaledBitmap(tmp, nw, nw, true);
				tmp = ImageUtils.toRoundCorner(tmp, nw / 2);
				header.setImageBitmap(tmp);
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.btn.share:{
				this.shareCount.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.putExtra("sign", sign);
				intent.putExtra("loginname", login_name);
				intent.setClass(this, ListShareActivity.class);
				this.startActivity(intent);
			}break;
			case R.btn.buy:{
				Intent intent = new Intent();
				intent.putExtra("sign", sign);
				intent.putExtra("loginname", login_name);
				intent.setClass(this, ListOrderActivity.class);
				this.startActivity(intent);
			}break;
			case R.btn.save:{
				Intent intent = new Intent();
				intent.putExtra("sign", sign);
				intent.putExtra("login_name", login_name);
				intent.putExtra("pwd", pwd);
				intent.setClass(this, SaveActivity.class);
				this.startActivity(intent);
			}break;
			case R.btn.myfriends:{
				Intent intent = new Intent();		
				intent.putParcelableArrayListExtra("msgs", Constants.fmessages);
				intent.setClass(this, MyFriendActivity.class);
				this.startActivity(intent);
				Intent intentLoc = new Intent(this,LocalCarServer.class);
				this.stopService(intentLoc);
				Intent intentTel = new Intent(this,PhotoServer.class);
				this.stopService(intentTel);
			}break;
			case R.btn.fav:{
				Intent intent = new Intent();		
				intent.putExtra("loginname", login_name);
				intent.putExtra("pwd", pwd);
				intent.setClass(this, MyFavoriteActivity.class);
				this.startActivity(intent);
			}break;
			case R.btn.TreasureHunt:{
				Intent intent = new Intent();		
				intent.setClass(this, TreasureHuntMainActivity.class);
				this.startActivity(intent);
				Intent intenttr = new Intent(MeActivity.this,LocalCarServer.class);
				this.stopService(intenttr);
				Intent intentPhoto = new Intent(MeActivity.this,PhotoServer.class);
				this.stopService(intentPhoto);
				Constants.loflag = true;
			}break;
			case R.btn.app:{
				Intent intent = new Intent();		
				intent.putExtra("loginname", login_name);
				intent.putExtra("pwd", pwd);
				intent.setClass(this, ApplicationActivity.class);
				this.startActivity(intent);
			}break;
			case R.btn.about:{
				Intent intent = new Intent(this, SheZhiActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign", this.sign);
				bundle.putString("mdn", this.mdn);
				bundle.putString("jsonStr", this.jsonStr);
				bundle.putString("loginname", this.login_name);
				bundle.putString("pwd", this.pwd);
				intent.putExtra("flag", "login");
				intent.putExtra("owner", this.owner);
				intent.putExtras(bundle);
				this.startActivity(intent);
				
			}break;
			case R.btn.logout:{
				
				Shared.remove(this,"autoLogin");
				Intent intentLoc = new Intent(this,LocalCarServer.class);
				this.stopService(intentLoc);
				Intent intentTel = new Intent(this,SalarmServer.class);
				this.stopService(intentTel);
				Intent intentPhoto = new Intent(this,PhotoServer.class);
				this.stopService(intentPhoto);
				this.finish();
				
				}break;
			case R.img.header:{
				openContextMenu(header);
			}break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.addSubMenu(1, 1, 1, "拍照");
		menu.addSubMenu(1, 2, 2, "从相册选取");
		menu.addSubMenu(1, 3, 3, "恢复默认图像");
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:{
			tempFile = Constants.imgPath + login_name + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFile)));
			startActivityForResult(intent, Constants.CAMERA_WITH_DATA);
			break;
		}
		case 2:{
			tempFile = Constants.imgPath + login_name + ".jpg";
			Intent intent = com.fennoza.android.framework.utils.ImageUtils.getAlbumImageIntent(Uri.fromFile(new File(tempFile)),1,1,200,200);
			startActivityForResult(intent, Constants.PHOTO_PICKED_WITH_DATA);
			break;
		}
		case 3:{
			tempFile = Constants.imgPath + login_name + ".jpg";
			File file = new File(tempFile);
			if(file.exists()){
				file.delete();
				new Thread(new Runnable(){
					@Override
					public void run() {
						URLUtill url = new URLUtill();
						String result = url.deletePhoto(login_name);
						if(result != null){
							if(result.indexOf("ok") >= 0){
								isDelete = true;
								Shared.put(MeActivity.this, login_name+"_headerFile", tempFile);
								handler.post(refreshHeaderUI);
							}else
								handler.post(deleteFailUI);
						}else
							handler.post(deleteFailUI);
					}
					
				}).start();
			}

			break;
		}

		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		this.unregisterForContextMenu(header);
		if(this.updateSharedReceiver != null)
    		this.unregisterReceiver(updateSharedReceiver);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == Constants.PHOTO_PICKED_WITH_DATA && resultCode == RESULT_OK){
			Shared.put(MeActivity.this, login_name+"_headerFile", tempFile);
			this.initHeader();
			Intent intent = new Intent("com.renrevia.webcarnet.user.updateUserHeader");
			this.sendBroadcast(intent);
			new Thread(new Runnable(){
				@Override
				public void run() {
					//上传新的用户头像

					PhoneUtil phoneUtil = new PhoneUtil();
					String filepath = login_name + ".jpg";     //被上传的文件
					String urlStr = CarNetTool.serverHost + "/imgs/upimg?actname=up&imgname=" + filepath;
					Map<String, String> params = new HashMap<String, String>();
					params.put("name", "testname");
					Map<String, String> files = new HashMap<String, String>();
					files.put("userfile", Constants.imgPath + filepath);
					String resultStr = phoneUtil.formUpload(urlStr, params, files);
					Log.i("web", resultStr);
				}
			}).start(); 
		}
		if (requestCode == Constants.CAMERA_WITH_DATA && resultCode == RESULT_OK) {
			Intent intent = com.fennoza.android.framework.utils.ImageUtils.getCropImageIntent(Uri.fromFile(new File(tempFile)),1,1,200,200);
			this.startActivityForResult(intent, Constants.PHOTO_PICKED_WITH_DATA);
			

		}
		if(requestCode == Constants.PHOTO_PICKED_WITH_DATA1 && resultCode == RESULT_OK){
			Shared.put(MeActivity.this, login_name+"_headerFile", tempFile);
			this.initHeader();
			Intent intent = new Intent("com.renrevia.webcarnet.user.updateUserHeader");
			this.sendBroadcast(intent);
		}
		
	}
	Runnable deleteFailUI=new Runnable(){
    	
    	public void run(){
    		Toast.makeText(getApplicationContext(), "操作失败，暂无图像或网络异常", Toast.LENGTH_SHORT).show();
    	}
    	
    };
    Runnable refreshHeaderUI=new Runnable(){
    	
    	public void run(){
    		initHeader();
    	}
    	
    };
	
	
    Runnable pui2 = new Runnable(){
		public void run(){
			Toast.makeText(getApplicationContext(), "操作失败，暂无图像或网络异常", Toast.LENGTH_SHORT).show();
		}
	};
	Runnable fpui = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "暂无圈子，请建立",
					Toast.LENGTH_SHORT).show();
		}
	};
	private class UpdateSharedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//初始化数据
			initShare();
		}
	}
}
