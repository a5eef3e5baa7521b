/*
 * Polls the server every 30 seconds on one background thread for pending messages, stores each new
 * one through DbHandler, and raises a status-bar notification plus app broadcasts. onStartCommand
 * copies sign, mdn, login name and the other extras from the latest start and launches the polling
 * thread only once; later starts just replace those fields, which the thread reads on its next
 * round. Each round parses one batch, sorts entries by mtype into per-kind string lists, and calls
 * notification() after each stored entry, so the single notification reflects the batch so far.
 * onDestroy clears flag, which ends the loop after the current sleep.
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
import android.os.IBinder;
import android.os.SystemClock;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.Log;

import java.util.ArrayList;

import org.json.JSONObject;

//报警的信息
public class SalarmServer extends Service{
	/**
	 * Loop condition for MyThread; cleared only in onDestroy.
	 */
	private boolean flag=true;
	/**
	 * Total entries across all four lists, shown in the notification title; for example 2 system
	 * entries plus 1 share entry give 【3】.
	 */
	private int messages;
	private Notification notification;
	private NotificationManager manager;
	private PendingIntent pi; 
	/**
	 * Kind of the entry being processed; notification() reads it to pick which list supplies the
	 * ticker text, so it must be set before that call.
	 */
	private  int mtype;
	/**
	 * jsonStr, mdn and sign come from the latest start intent and are forwarded in the
	 * notification's click intent; sign is also the key passed to getMessage on every poll.
	 */
	private String jsonStr;
	private String mdn;
	private String sign;
	/**
	 * Share entries collected during a batch, broadcast in one intent after the batch and then
	 * cleared.
	 */
	private ArrayList<Message> amessages=new ArrayList<Message>();
	/**
	 * Friend invitations collected the same way for the friendMessageTitle broadcast.
	 */
	private ArrayList<FriendMessage> fmessages=new ArrayList<FriendMessage>();
	private int indexSalarm=0;
	/**
	 * Set on the last entry of a batch; triggers the alarmMessage1 broadcast.
	 */
	private boolean isAlarm=false;
	/**
	 * Set when any invitation appears in the batch.
	 */
	private boolean isfriend=false;
	private String login_name;
	private String sflag;
	private MyThread myThread;
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		// A null intent leaves the fields at their last values and starts no thread.
		if(intent==null){
			 return super.onStartCommand(intent, flags, startId);
		}
		sign=intent.getStringExtra("sign");
		jsonStr=intent.getStringExtra("jsonStr");
		mdn=intent.getStringExtra("mdn");
		login_name=intent.getStringExtra("loginname");
		sflag=intent.getStringExtra("sflag");
		// One polling thread per service instance; repeated starts only update the fields it
		// reads.
		if(myThread==null){
			myThread=new MyThread();
			myThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	public void onCreate(){
		super.onCreate();
	}
	public void onDestroy(){
		flag=false;
		super.onDestroy();
	}
	private class MyThread extends Thread{
		
		public void run(){
			// Each round fetches, parses, stores, notifies and broadcasts, then sleeps 30 s, even
			// when the fetch or parsing fails.
			while(flag){
					try {
				URLUtill urlUtill = new URLUtill();
				String alarmStr = urlUtill.getMessage(sign);
				Log.i("web", "报警的数据："+"  "+alarmStr);
				// A null reply skips straight to the sleep.
				if(alarmStr!=null){				
				JSONObject jsonobject=new JSONObject(alarmStr);
				int b=jsonobject.getInt("b");
				// Only b == 0 batches are processed; the payload holds mn entries under keys
				// m1..mn, each a JSON string parsed on its own.
				if(b==0){
					
					int mn=new JSONObject(alarmStr).getInt("mn");
					// Per-round lists of "content%time" strings, one per kind, while friends1
					// holds ready-made invitation texts; they start empty each round, so counts
					// cover only this batch.
					ArrayList<String> sys=new ArrayList<String>();
					ArrayList<String> shes=new ArrayList<String>();
					ArrayList<String> friends=new ArrayList<String>();
					ArrayList<String> friends1=new ArrayList<String>();
					boolean newMessage=false;
					DbHandler dh = DbHandler.getInstance(getApplicationContext());
					// Runs from 1 to mn inclusive; with mn 0 nothing is stored and no broadcast
					// goes out.
					for(int i=1;i<=mn;i++){
						String mStr = new JSONObject(alarmStr).getString("m"+i);
						JSONObject json=new JSONObject(mStr);
						String content=json.getString("content");
						mtype=json.getInt("mtype");
						
						//类型为0就是消息
						Message message=new Message();
						message.setContent(content);
						message.setType(mtype);
						// Stays null when the entry has no time, giving list strings like
						// "text%null".
						String millSecond = null;
						if(json.has("time")){
							millSecond= json.getString("time");
							message.setTime(millSecond);
						}
						message.setRead(0);
						message.setOwner(login_name);
						if(json.has("tname"))
							message.setVname(json.getString("tname"));
						if(json.has("mdn")){
							message.setVnum(json.getString("mdn"));
						}
						if(json.has("lat")){
							message.setLat(json.getDouble("lat"));
						}
						if(json.has("lon")){
							message.setLon(json.getDouble("lon"));
						}
						if(json.has("pubid")){
							message.setPubid(json.getString("pubid"));
						}
						if(json.has("shareid")){
							message.setShareid(json.getString("shareid"));
						}
						if(json.has("addrname")){
							message.setAddrname(json.getString("addrname"));
						}
						if(json.has("friend")){
							message.setFriend(json.getString("friend"));
						}
						if(json.has("shname")){
							message.setShname(json.getString("shname"));
						}
						// When present, id overwrites the time set above on the stored message,
						// while millSecond keeps the original time for the list strings.
						if(json.has("id")){
							message.setTime(json.getString("id"));
						}
						
						
						//如果多个报警信息
						if(mtype==0){
							sys.add(content+"%"+millSecond);
							indexSalarm=0;
							if(!dh.hasMessage(message)){//不存在
								dh.save("message", message);
							    notification(sys, shes, friends,friends1);
							    newMessage=true;
							    indexSalarm=1;
							}
						}else if(mtype==1){//分享的信息
							// Share entries are saved without a duplicate check and also queued in
							// amessages.
							shes.add(content+"%"+millSecond);
							dh.save("message", message);
							notification(sys, shes, friends,friends1);
							newMessage=true;
							amessages.add(message);
						}else if(mtype==2){
							friends.add(content+"%"+millSecond);
						
							 dh.save("message", message);
							 notification(sys, shes, friends,friends1);
							 newMessage=true;
						}
						else if(mtype==3){//分享到设备的位置信息
							// Location shares are stored and announced only by broadcast, never by
							// notification; the device.share broadcast carries the message only
							// when its shareid matches Constants.shareId.
							dh.save("message", message);
							sendBroadcast(new Intent("com.renrevia.webcarnet.share.updateShare"));
							if(message.getShareid().equals(Constants.shareId)){
								Intent intent=new Intent();
								intent.setAction("com.renrevia.webcarnet.device.share");
								Bundle bundle=new Bundle();
								bundle.putParcelable("msg", message);
								intent.putExtras(bundle);
								sendBroadcast(intent);
							}
						}else if(mtype==4){
							//好友邀请加入车友圈
							isfriend=true;
							// Invitations go to the separate fmessage table; username, name,
							// content, itname, id and mtype must all be present or a JSONException
							// ends the batch.
							FriendMessage fmessage=new FriendMessage();
							String username=json.getString("username");
							String name=json.getString("name");
							friends1.add("好友"+username+"邀请您加入车友圈"+"【"+name+"】");
							fmessage.setContent(json.getString("content"));
							fmessage.setHisname(json.getString("itname"));
							fmessage.setId(json.getString("id"));
							fmessage.setMtype(json.getString("mtype"));
							fmessage.setName(name);
							fmessage.setUsername(username);
							fmessage.setOwner(login_name);
							fmessage.setRead(0);
							dh.save("fmessage", fmessage);
							notification(sys, shes, friends,friends1);
							newMessage=true;
							fmessages.add(fmessage);
						}
						// Set on the final entry, so after any non-empty batch alarmMessage1 is
						// broadcast, even when amessages is empty.
						if(i==mn&&amessages!=null)
							isAlarm=true;
						
					}
					if(isAlarm){
						isAlarm=false;
						Intent intent=new Intent("com.renrevia.webcarnet.device.alarmMessage1");
						intent.putParcelableArrayListExtra("msgs", amessages);
						sendBroadcast(intent);
						// Cleared after sending so the next batch starts empty.
						amessages.clear();
					}
					if(isfriend){
						isfriend=false;
						Intent intent=new Intent("com.renrevia.webcarnet.device.friendMessageTitle");
						intent.putParcelableArrayListExtra("msgs", fmessages);
						sendBroadcast(intent);
						fmessages.clear();
						//关闭摄像头预览
						Intent closePhoto=new Intent(SalarmServer.this,LocalCarServer.class);
						stopService(closePhoto);
						//关闭队列
						Intent pphoto=new Intent(SalarmServer.this,PhotoServer.class);
						stopService(pphoto);
					}
					// Sent when at least one entry of kind 0, 1, 2 or 4 was stored this round.
					if(newMessage){
						Intent intent = new Intent("com.renrevia.webcarnet.message.updateMessage");
						sendBroadcast(intent);
					}
					}
				
					
				}} catch (Exception e) {
					// Any exception, including a missing JSON key, abandons the rest of the batch;
					// entries saved earlier stay saved and the thread still sleeps and polls
					// again.
					e.printStackTrace();
				}
				// Poll interval, and also the delay before flag is rechecked after onDestroy.
				SystemClock.sleep(30000);
			}
		}
	};
	
	
	
	//弹出的提示信息
	private void notification(ArrayList<String> sys,ArrayList<String> shes,ArrayList<String> friends,ArrayList<String> friends1){
		//判断是否显示通知栏
		Boolean notifyFlag=Shared.getBooleanTrue(this, "notifyflag");
		// Every call builds a notification with id 0, so it replaces the previous one; when
		// notifyflag is false nothing is shown, though the message is already stored.
		if(notifyFlag){
		manager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		//tick title内容 
		//实例化Notification
		if(mtype==0){
			// The ticker is the first entry of the list for the current kind, the earliest of that
			// kind in this batch, not the newest.
			notification=new Notification(R.drawable.message2, sys.get(0), System.currentTimeMillis());
		}else if(mtype==1){
			notification=new Notification(R.drawable.message2, shes.get(0), System.currentTimeMillis());
		}else if(mtype==2){
			notification=new Notification(R.drawable.message2, friends.get(0), System.currentTimeMillis());
		}else if(mtype==4){
			//好友的信息
			notification=new Notification(R.drawable.message2, friends1.get(0), System.currentTimeMillis());
		}
		// Removed from the status bar when tapped.
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		//播放声音
		notification.sound=Uri.parse("android.resource://"+
				SalarmServer.this.getPackageName()+"/"+ R.raw.notify);
		//点击处理
		Intent intent=new Intent(getApplicationContext(), MainTabActivity.class);
		// Tapping opens MainTabActivity with all four lists plus the start extras, marked with
		// flag "message" and owner "pub".
		intent.putStringArrayListExtra("sys", sys);
		intent.putStringArrayListExtra("shes", shes);
		intent.putStringArrayListExtra("friends", friends);
		intent.putStringArrayListExtra("friends1", friends1);
		intent.putExtra("flag", "message");
		intent.putExtra("jsonStr", jsonStr);
		intent.putExtra("mdn", mdn);
		intent.putExtra("sign", sign);
		intent.putExtra("loginname", login_name);
		intent.putExtra("owner", "pub");
		// Request code 0 is used on every call.
		pi=PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		messages=sys.size()+shes.size()+friends.size()+friends1.size();
		// A pending invitation takes the title; otherwise the title shows the total count.
		if(friends1.size()>0){
			notification.setLatestEventInfo(getApplicationContext(), friends1.get(0),null , pi);
		}else{
			notification.setLatestEventInfo(getApplicationContext(), "车联网消息 "+"【"+messages+"】", null , pi);//标题，内容
		}
		manager.notify(0, notification);
	}
	}
}
