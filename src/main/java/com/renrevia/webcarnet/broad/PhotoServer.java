/*
 * Downloads an avatar image for each car in the login JSON and then for the logged-in user, saving
 * each one locally and recording its path in shared preferences. onStart parses the cars and sets
 * index to their count. A worker thread then counts index down by one image per pass, from the
 * last car to 0 and then to -1 for the user's own picture. isInImgPath skips any file name that
 * would resolve outside Constants.imgPath, and onDestroy sets sflag, which the loop checks before
 * each pass.
 */
package com.renrevia.webcarnet.broad;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;

import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.util.URLUtill;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoServer extends Service {
	boolean flag = true;
	private Handler handler = new Handler();
	private String str ="fail";
	private String content;
	private String exitstr = "exit";
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	private String json;//登陆成功后返回的json字符串
	private String url = CarNetTool.serverHost + "/imgs/upimg/";
	private Bitmap bitmap;
	private String loginname;//当前登陆者
	private String filename;//文件名称
	/**
	 * Position in cars of the image being fetched; -1 stands for the user's own picture, and any
	 * lower value ends the loop.
	 */
	private int index;
	private String click;
	private String flag1 = "fail";
	private boolean sflag = false;

	@Override
	public void onCreate() {
		flag = true;
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		if (intent != null) {
			loginname =intent.getStringExtra("loginname");
			json = intent.getStringExtra("json");
			ArrayList<Car> cars = ParseJSON.parseLoginStr(json);
			index = cars.size();
			doJob(cars);
		}
		super.onStart(intent, startId);
	}
	
	public void doJob(final ArrayList<Car> cars) {
		new Thread() {

			public void run() {
				while (!sflag) {
					// Decremented before use, so with 2 cars the passes use index 1, then 0, then
					// -1; an entry that is skipped or fails still moves the loop on.
					index  = index-1;
					URLUtill util = new URLUtill();
					if(index == -1)//获取当前用户的头像的url
					{
						filename = loginname+".jpg";
					}
					else if(index >-1)
					{
						filename = cars.get(index).getVnum()+".jpg";
					}else if(index <-1){
						break;
					}
					// A name that resolves outside the image folder is skipped; index has already
					// moved, so the loop still advances.
					if (!isInImgPath(filename)) {
						continue;
					}
					
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(util
								.getImageStream(url+filename));
						if (bitmap != null) {
							boolean issave = util.saveFile(bitmap, filename);
							if(index == -1)
							{
								if (issave) {
									stopSelf();
								}
							}else{
								if (issave) {
									// The car's key points at the expected file path whether or
									// not saveFile reported success.
									Shared.put(PhotoServer.this, loginname+"_"+cars.get(index).getVnum()+"_headerFile", com.renrevia.webcarnet.contants.Constants.imgPath + filename);
								}else{
									Shared.put(PhotoServer.this, loginname+"_"+cars.get(index).getVnum()+"_headerFile", com.renrevia.webcarnet.contants.Constants.imgPath + filename);
								}
							}
							if(index == -1)//设置登陆者自己的头像
							{
								Shared.put(PhotoServer.this, loginname+"_headerFile", com.renrevia.webcarnet.contants.Constants.imgPath + filename); 
								// Ends the loop after the user's own picture; if that picture does
								// not decode, the next pass reaches index -2 and breaks.
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		}.start();
	}

	private boolean isInImgPath(String name) {
		try {
			// The canonical parent of a dummy child of imgPath gives the image directory with
			// links and ".." resolved.
			File base = new File(com.renrevia.webcarnet.contants.Constants.imgPath + "a").getCanonicalFile().getParentFile();
			if (base == null) {
				return false;
			}
			String prefix = base.getPath();
			// The trailing separator keeps a sibling such as /data/imgs2 from matching the base
			// /data/imgs.
			if (!prefix.endsWith(File.separator)) {
				prefix = prefix + File.separator;
			}
			String target = new File(com.renrevia.webcarnet.contants.Constants.imgPath + name).getCanonicalPath();
			return target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	public void onDestroy() {
		// Stops the download loop before its next pass; a pass already running still completes.
		sflag = true;
		stopSelf();
		super.onDestroy();
	}
}
