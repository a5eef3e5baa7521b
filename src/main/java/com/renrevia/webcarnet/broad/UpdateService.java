/*
 * Downloads an APK from the start intent's url on a shared thread pool, shows a progress
 * notification keyed by the intent's id, then launches the package installer. Constants.download
 * maps each active id to its last reported percent and also blocks a second start with the same
 * id. The worker thread only posts messages to MyHandler, built on the looper of onStartCommand:
 * what 3 for progress, 2 for completion, 4 for failure, with the id in arg1. Completion and
 * failure remove the id from the map, cancel its notification and stop the service.
 */
package com.renrevia.webcarnet.broad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.renrevia.webcarnet.activity.LoginActivity;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// 描述：下载更新服务 
public class UpdateService extends Service {
	/**
	 * Set on every start before any notify call.
	 */
	private NotificationManager nm;
	/**
	 * Single notification shared by progress and completion updates; each new start replaces it.
	 */
	private Notification notification;
	private MyHandler myHandler;
	/**
	 * Checked between chunks; when true the loop stops and the partial file is deleted.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Static, so all service instances share it: up to five downloads at once, further ones
	 * queued.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// a sticky restart after the process died brings no intent: the download is gone with it
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Defaults to 1; also used as the notification id and the PendingIntent request code.
		int nid = intent.getIntExtra("id", 1);
		// An id already in progress is ignored.
		if (Constants.download.containsKey(nid)) {
			return START_STICKY_COMPATIBILITY;
		}
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = intent.getStringExtra("name") + "开始下载";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// Keeps the entry in the status bar until it is cancelled in code.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		Intent contentIntent = new Intent(this, LoginActivity.class);
		PendingIntent pendContentIntent = PendingIntent.getActivity(this, nid, contentIntent, 0);
		notification.setLatestEventInfo(this, intent.getStringExtra("name"), "0%", pendContentIntent);
		// Registered with 0 before the worker starts, so the first percent comparison has a base
		// value.
		Constants.download.put(nid, 0);
		Boolean notifyFlag=Shared.getBooleanTrue(this, "notifyflag");
		if(notifyFlag)
		     nm.notify(nid, notification);
		// onStartCommand runs on the main thread, so handleMessage runs there and can update
		// notifications and show toasts.
		myHandler = new MyHandler(Looper.myLooper(), this);
		downFile(intent.getStringExtra("url"), nid, intent.getStringExtra("name"));
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	private void downFile(final String urlPath, final int nid, final String name) {
		executorService.execute(new Runnable() {
			public void run() {
				File tempFile = null;
				try {
				             	// For example url ".../app.apk" with id 7 gives "app" and then
				             	// /xiaolong/app_7.apk on external storage; the id in the name
				             	// keeps concurrent downloads apart.
				             	String[] split = urlPath.split("/");
		               			String tempFileName = split[split.length - 1];
				            	tempFileName = tempFileName.substring(0,tempFileName.indexOf(".apk"));
				        	tempFile = new File(Environment.getExternalStorageDirectory(), "/xiaolong/" + tempFileName + "_" + nid + ".apk");
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(urlPath);
					HttpResponse response = client.execute(get);
					// A non-200 status is thrown and reported through what 4.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
					HttpEntity entity = response.getEntity();
					// Total size, the denominator of the percent.
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					if (is != null) {
						File rootFile = new File(Environment.getExternalStorageDirectory(), "/xiaolong");
						if (!rootFile.exists() && !rootFile.isDirectory())
							rootFile.mkdir();
						if (tempFile.exists())
							tempFile.createNewFile();
						BufferedInputStream bis = new BufferedInputStream(is);
						FileOutputStream fos = new FileOutputStream(tempFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						long count = 0;
						int input;
						Bundle bundle;
						Message message;
						byte[] buff = new byte[1024];
						// Reads in 1 KB chunks.
						while ((input = bis.read(buff)) != -1) {
							if (cancelUpdate)
								break;
							bos.write(buff, 0, input);
							count += input;
							// For example 512000 of 1024000 bytes gives 50.
							int percent = (int) (((double) count / length) * 100);
							// Posts only when the percent rose by at least one point since the
							// last report, so at most about 100 progress messages.
							if (percent - Constants.download.get(nid) >= 1) {
								Constants.download.put(nid, percent);
								message = myHandler.obtainMessage(3, percent);
								bundle = new Bundle();
								bundle.putString("name", name);
								message.setData(bundle);
								message.arg1 = nid;
								myHandler.sendMessage(message);
							}
						}
						// Streams are closed only on this normal path.
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}
					Message message;
					if (!cancelUpdate) {
						// The finished file travels as msg.obj for the handler to install.
						message = myHandler.obtainMessage(2, tempFile);
						message.arg1 = nid;
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						message.setData(bundle);
						myHandler.sendMessage(message);
					} else
						tempFile.delete();
				} catch (ClientProtocolException e) {
					// Each failure deletes the partial file and sends what 4 with the toast text.
					if (tempFile.exists())
						tempFile.delete();
					Message message = myHandler.obtainMessage(4, name + "下载失败：网络异常！");
					message.arg1 = nid;
					myHandler.sendMessage(message);
				} catch (IOException e) {
					if (tempFile.exists())
						tempFile.delete();
					Message message = myHandler.obtainMessage(4, name + "下载失败：文件存储异常");
					message.arg1 = nid;
					myHandler.sendMessage(message);
				} catch (Exception e) {
					// tempFile is still null when the url has no ".apk" name
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
					Message message = myHandler.obtainMessage(4, name + "下载失败," + e.getMessage());
					message.arg1 = nid;
					myHandler.sendMessage(message);
				}
			}
		});
	}

	private void install(File file, Context context) {
		// ACTION_VIEW with the APK MIME type opens the installer; NEW_TASK is needed because the
		// context is a service.
		Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Runs on the main looper and owns every UI-side step of a download.
	 */
	class MyHandler extends Handler {

		private Context context;

		public MyHandler(Looper looper, Context c) {
			super(looper);
			this.context = c;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				// Completion: the tap target is SheZhiActivity, looked up by class name.
				case 2:
					Intent apkupgradeintent = new Intent();
					apkupgradeintent.addCategory(Intent.CATEGORY_LAUNCHER);
					apkupgradeintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					try {
						apkupgradeintent.setClass(UpdateService.this, Class.forName("com.renrevia.webcarnet.activity.SheZhiActivity"));
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					}
					try {
						PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, msg.arg1, apkupgradeintent,
								PendingIntent.FLAG_CANCEL_CURRENT);
						notification.setLatestEventInfo(UpdateService.this, msg.getData().getString("name") + "下载完成", "100%", pendingIntent);
						Boolean notifyFlag=Shared.getBooleanTrue(UpdateService.this, "notifyflag");
						if(notifyFlag)
						    nm.notify(msg.arg1, notification);
						// Resets CarNetTool.isDownload, frees the id, and cancels the notification
						// right after posting it, before starting the installer.
						CarNetTool.isDownload = "undown";
						Constants.download.remove(msg.arg1);
						nm.cancel(msg.arg1);
						install((File) msg.obj, context);
						stopSelf();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Reads the percent from the map, which the worker updated before posting.
				case 3:
					PendingIntent contentIntent = PendingIntent.getActivity(UpdateService.this, msg.arg1, new Intent(UpdateService.this, LoginActivity.class), 0);
					notification.setLatestEventInfo(UpdateService.this, msg.getData().getString("name") + "正在下载", Constants.download.get(msg.arg1) + "%",
							contentIntent);
					Boolean notifyFlag=Shared.getBooleanTrue(UpdateService.this, "notifyflag");
					if(notifyFlag)
					    nm.notify(msg.arg1, notification);
					break;
				// Failure: toast the text, free the id, remove the notification and stop.
				case 4:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					Constants.download.remove(msg.arg1);
					nm.cancel(msg.arg1);
					stopSelf();
					break;
				// Only toasts and frees the id; the notification and the service are left running.
				case 0:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					Constants.download.remove(msg.arg1);
					break;
				}
			}
		}
	}
}
