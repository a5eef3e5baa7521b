/*
 * Downloads an APK file in the background for each start request, shows its progress in a
 * status-bar notification and opens the package installer when it finishes. onStartCommand
 * registers the task in Constants.download under its id and posts the first notification. It then
 * hands the URL to downFile, which runs on a shared pool of worker threads. The worker never
 * touches the UI itself: it sends progress, success and error messages to MyHandler, which runs on
 * the main looper, updates the notification, clears the map entry and stops the service. A single
 * Notification object and a single handler field are shared by every download.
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

import com.renrevia.webcarnet.activity.SheZhiActivity;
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

public class UpdateService1 extends Service{

	/**
	 * Static, so it is shared by every instance of the service: at most five downloads stream at
	 * once and any further ones wait in the pool's queue.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	//手机的通知管理类，他是android中的服务
	private NotificationManager nm;
	
	//处理下载线程发来的消息
	private MyHandler myHandler;
	//用来记录是否需要取消下载，单个文件下载
	private boolean cancelUpdate = false;
	/**
	 * Rebuilt for each new download but reused by MyHandler for every id, so each notify call
	 * shows the text most recently set on it.
	 */
	private Notification notification;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		nm= (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		//a sticky restart after the process died brings no intent: the download is gone with it
		if(intent == null){
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The id is both the key in Constants.download and the notification id, so two requests
		// with the same id count as the same download.
		final int id = intent.getIntExtra("id", 1);
		// The method returns 0 when the id is already downloading, and otherwise returns the base
		// class's value for a new download.
		int mark = 0;
		//如果该文件正在下载则不能重复下载
		if(Constants.download.containsKey(id)){
		}else{
			
			notification = new Notification();
			//点击通知栏时打开设置界面
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = intent.getStringExtra("name")+"开始下载";
			notification.when = System.currentTimeMillis();
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// Ongoing and no-clear, so the user cannot swipe the notification away while the
			// download runs.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			// The request code is the download id, so each download gets its own PendingIntent
			// instead of overwriting another's.
			PendingIntent contentIntent = PendingIntent.getActivity(this, id, new Intent(this, SheZhiActivity.class), 0);
			notification.setLatestEventInfo(this, intent.getStringExtra("name"), "0%", contentIntent);
			//记录下载任务及其进度
			Constants.download.put(id, 0);
			if(Shared.getBooleanTrue(UpdateService1.this, "notifyflag")){
				nm.notify(id, notification);
			}
			
			// onStartCommand runs on the main thread, so this looper sends the worker's messages
			// back to the main thread.
			myHandler = new MyHandler(Looper.myLooper(),this);
			//下载开始
			 downFile(intent.getStringExtra("url"),id,intent.getStringExtra("name"));
			 mark = super.onStartCommand(intent, flags, startId);
			 

		}
		return mark;
			
			
			
		
		
		}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	//用来下载文件
	private void downFile(final String url,final int id,final String name){
		    // All file and network work runs on a pool thread; its only results are messages sent
		    // through myHandler.
		    executorService.execute(new Runnable() {
				public void run() {
				 
				  File tempFile =null;
						try {
							String[] filenames=url.split("/");
		                	String filename=filenames[filenames.length-1];
		                	// Keeps the last path segment up to ".apk" and appends the id. For
		                	// example, ".../app-v2.apk" with id 7 is saved as
		                	// xiaolong/app-v2_7.apk on external storage.
		                	filename=filename.substring(0,filename.indexOf(".apk"));
							tempFile = new File(Environment.getExternalStorageDirectory(), "/xiaolong/"+filename+"_"+id+".apk");	                                  
							
				            HttpClient client = new DefaultHttpClient();
				            HttpGet getRequest = new HttpGet(url);
				            HttpResponse getResponse = client.execute(getRequest);
				            if (getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				            	// HttpResponseException is a ClientProtocolException, so a non-200
				            	// status is reported through the "network" error branch below.
				            	throw new HttpResponseException(getResponse.getStatusLine().getStatusCode(), getResponse.getStatusLine().getReasonPhrase());
				            }
				            HttpEntity getEntity = getResponse.getEntity();
				            long total= getEntity.getContentLength();
				            InputStream inputStream = getEntity.getContent();
				        
				        if (inputStream != null) {
				            	File file = new File(Environment.getExternalStorageDirectory(), "/xiaolong");
				                if (!file.exists() && !file.isDirectory()) {
				                    file.mkdir();
				                }
				                if (tempFile.exists()) {
				                    tempFile.createNewFile();				                   
				                }
				                BufferedInputStream bis = new BufferedInputStream(inputStream);
				                FileOutputStream fos = new FileOutputStream(tempFile);
				                BufferedOutputStream bos = new BufferedOutputStream(fos);
				                long count = 0l;
				                int readByte = 0;
				                byte[] buffer = new byte[1024];
				                // The loop ends at end of stream, or early once cancelUpdate
				                // becomes true. In that case the partial file is deleted below
				                // instead of being installed.
				                while ((readByte = bis.read(buffer)) != -1 &&!cancelUpdate) {
				                    bos.write(buffer, 0, readByte);
				                    count += readByte;
				                    //获取到当前的下载量				                   
				                    int percent = (int)((count/(double)total)*100);
				                    // Updates are throttled so the notification changes only after
				                    // a gain of at least 10 points over the last stored
				                    // percentage. For example, with total 2,000,000 bytes, count
				                    // 200,704 gives 10, which is 10 above the stored 0, so 10 is
				                    // stored and sent; the next message waits until the download
				                    // reaches 20.
				                    if(percent-Constants.download.get(id)>=10){//以下载量达到10%时才更新通知栏
				                    	Constants.download.put(id, percent);				                    	
				                    	Message msg = myHandler.obtainMessage(MyHandler.MSG_PROGRESS, percent);
						                Bundle bundle = new Bundle();
						                bundle.putString("name", name);
						                msg.setData(bundle);
				                    	msg.arg1 = id;
				                    	myHandler.sendMessage(msg);	
				                  
				                    	}
				                    
				                }
				                bos.flush();
				                bos.close();
				                fos.flush();
				                fos.close();
				                inputStream.close();
				                bis.close();

				            }
				      if(!cancelUpdate){
				    	    // The file travels as msg.obj and the id as arg1, so MyHandler knows
				    	    // which notification and map entry to finish.
				    	    Message msg = myHandler.obtainMessage(MyHandler.MSG_SUCCESS, tempFile);
		                    msg.arg1 = id;
		                    Bundle bundle = new Bundle();
			                bundle.putString("name", name);
				            msg.setData(bundle);
		                    myHandler.sendMessage(msg);
				      }else{
				    	  tempFile.delete();
				      }

						} catch (ClientProtocolException e) {
				            		
			                if (tempFile.exists()) {
			                	tempFile.delete();
			                }
			                Message msg = myHandler.obtainMessage(MyHandler.MSG_ERROR1, name+"下载失败：网络异常！");	   
			                msg.arg1 = id;
			                myHandler.sendMessage(msg);
				        } catch (IOException e) {
			                    if (tempFile.exists()) {
			                    	tempFile.delete();
			                    }
			                    Message msg = myHandler.obtainMessage(MyHandler.MSG_ERROR1, name+"下载失败：文件存储异常");
			                    msg.arg1 = id;
			                    myHandler.sendMessage(msg);
				        }catch(Exception e){
				        	if (tempFile != null && tempFile.exists()) {
		                    	tempFile.delete();
		                    }
		                    Message msg = myHandler.obtainMessage(MyHandler.MSG_ERROR1, name+"下载失败,"+e.getMessage());
		                    msg.arg1 = id;
		                    myHandler.sendMessage(msg);
				        }
				}
		    	
		    });
	}
	
	//下载完成后安装应用
	private void install(File file,Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The activity is started from a Service context rather than an Activity, so it needs
		// NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
        // The APK MIME type makes the system route this VIEW intent to the package installer.
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
	}
	
	
	/**
	 * Handles the worker's messages on the main looper: what selects the case, arg1 carries the
	 * download id, and obj carries the file or error text.
	 */
	class MyHandler extends Handler{
		
		public static final int MSG_ERROR = 0;
        public static final int MSG_SUCCESS = 2;
        public static final int MSG_PROGRESS = 3;
        public static final int MSG_ERROR1 = 4;
		private Context context;
		
    	public MyHandler(Looper looper,Context context){
			super(looper);
			this.context = context;
		}
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg!=null){
				switch(msg.what){
				case MSG_PROGRESS:
					PendingIntent pend = PendingIntent.getActivity(UpdateService1.this,  msg.arg1, new Intent(UpdateService1.this ,SheZhiActivity.class), 0);
					// The percentage is read back from Constants.download rather than msg.obj; the
					// worker stored it there just before sending.
					notification.setLatestEventInfo(UpdateService1.this, msg.getData().getString("name")+"正在下载", String.valueOf(Constants.download.get(msg.arg1))+"%", pend);
					if(Shared.getBooleanTrue(UpdateService1.this, "notifyflag")){
						nm.notify(msg.arg1, notification);
					}
					break;
				case MSG_ERROR:					
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					Constants.download.remove(msg.arg1);
					break;
				case MSG_ERROR1:					
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					Constants.download.remove(msg.arg1);
					nm.cancel(msg.arg1);
					// stopSelf() without a start id stops the whole service, not just this
					// download's start request.
					stopSelf();
					break;
				case MSG_SUCCESS:
					 Intent intent = new Intent();
					 intent.addCategory(Intent.CATEGORY_LAUNCHER);
				     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				     try{
				    	 intent.setClass(UpdateService1.this, Class.forName("com.renrevia.webcarnet.activity.SheZhiActivity"));
				     }catch(ClassNotFoundException e){
				    	 e.printStackTrace();
				     }
				     // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request
				     // code, so the finished notification opens SheZhiActivity as a launcher-style
				     // task.
				     PendingIntent contentIntent = PendingIntent.getActivity(UpdateService1.this, msg.arg1, intent,PendingIntent.FLAG_CANCEL_CURRENT);
					 notification.setLatestEventInfo(UpdateService1.this, msg.getData().getString("name")+"下载完成", "100%", contentIntent);	
					 if(Shared.getBooleanTrue(UpdateService1.this, "notifyflag")){
						 nm.notify(msg.arg1, notification);
					 }
					 Constants.download.remove(msg.arg1);	
					 // The completion notification is cancelled right after it is posted, so the
					 // installer screen is what the user actually sees.
					 nm.cancel(msg.arg1);
					 File file = (File)msg.obj;
					 install(file,context);
					 stopSelf();//服务停止

					break;
				}
			}
			
				
			
		}
		
		
		
		
	}
	
}
