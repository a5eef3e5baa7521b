/*
 * Polls a server for the positions of the members of one car group and broadcasts them, repeating
 * on an interval that another component can change by broadcast. onStart takes the group from the
 * intent and starts one background thread. That thread queries, parses the JSON, sends the list of
 * FriendCar objects and then waits on its own monitor. TimeReceiver stores a new interval and
 * notifies that monitor, which ends the current wait early so the next query runs at once.
 * onDestroy clears flag, so the loop ends the next time it checks the condition.
 */
package com.renrevia.webcarnet.broad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.FriendCar;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class friendPositionServer extends Service {
	 boolean flag = true;	 
	 private Handler handler = new Handler( );
	 private String exitstr = "exit";
	 private String sign;
	 private String content,result;
	 /**
	  * The interval in milliseconds: 1000*60*5 = 300,000, or five minutes, until TimeReceiver
	  * replaces it.
	  */
	 private long time = 1000*60*5;
	 private TimeReceiver timeReceiver;
	 private boolean bflag = true;
	 private boolean isSuccess = false;
	 private ArrayList<FriendCar> friendCars = new ArrayList<FriendCar>();
	 private CarGroup group;
	 
	 private boolean isFlag = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		flag = true;		
		timeReceiver = new TimeReceiver();
		registerReceiver(timeReceiver, new IntentFilter("com.renrevia.webcarnet.ftime.timechange"));
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {	
		if(intent != null ){
			group = intent.getExtras().getParcelable("group");
			doJob();
		}
		super.onStart(intent, startId);
	}
	
	public void doJob(){
		// A Thread can be started only once, so later start requests just update group, which the
		// running loop reads on its next pass.
		if(queryThread.getState() == Thread.State.NEW){
			queryThread.start();
		}
		
	}
	
	@Override
	public void onDestroy() {
		if(timeReceiver != null){
			unregisterReceiver(timeReceiver);
		}
		Log.i("web","friendorderserver点击了，进入删除！！");
		flag = false;
		super.onDestroy();
	}
	
	Thread queryThread = new Thread(){
		public void run() {
			while(flag){
				 
					URLUtill util = new URLUtill();
					// In "noself" mode the query sends only the sign and group id; otherwise it
					// also sends the current longitude and latitude from Constants.
					if(Constants.mflag.equals("noself")){
						result = util.getallGroup(Constants.sign ,group.getGid());
					}else{
						result = util.getallGroup1(Constants.sign ,group.getGid(),Constants.clon+"",Constants.clat+"");
					}
					
									
					if(result != null){
						
						try {
							JSONObject obj = new JSONObject(result);
							 
							 String b = obj.getString("b");
							 // Members are read only when "b" is "0". Their count is "pn", and the
							 // entries are the keys "p1" to "pn".
							 if(b.equalsIgnoreCase("0")){
								 int pn = obj.getInt("pn");
								 String creater = obj.getString("creater");
								 String hisname = obj.getString("hisname");
								 for(int i = 1 ; i <= pn ; i++){
									 FriendCar info = new FriendCar();

									 JSONObject tmp = obj.getJSONObject("p" + i);
								
									 info.setItname(tmp.getString("itname"));
									 info.setMdn(tmp.getString("mdn"));
									
									 double blat = tmp.getDouble("lat");
									 double blon = tmp.getDouble("lon");
									 
									 info.setLat(blat);
									 info.setLon(blon);
									 
	 								 friendCars.add(info); 
	 								 // isSuccess is set only on the last entry, so a reply with pn
	 								 // of 0 sends no broadcast.
	 								 if( i == pn){
	 									 isSuccess = true;
	 								 }
								 }
								 
								if(isSuccess){
									isSuccess = false;
									Intent intent = new Intent();
									intent.setAction("com.renrevia.webcarnet.friend.queryAll");
									intent.putParcelableArrayListExtra("friendCars", friendCars);
									intent.putExtra("creater", creater);
									intent.putExtra("hisname", hisname);
									sendBroadcast(intent);
									
									// The list field is reused, so clearing it after the send
									// keeps members from piling up across rounds.
									friendCars.clear();
								}	
								
							 }
						} catch (JSONException e) {
						
							e.printStackTrace();
						}
						Log.i("web","时间参数：  "+time);
					}
					synchronized (queryThread) {
						try {
							// Waits up to time milliseconds; TimeReceiver's notify ends the wait
							// early.
							queryThread.wait(time);
							result = null;
						} catch (InterruptedException e) {
						
							e.printStackTrace();
						}
					}
					
			}
		 };
	};
	
	private class TimeReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			String timeStr = intent.getStringExtra("data");
			if(timeStr != null){
				// The "data" extra is parsed as a number of milliseconds. Without it, the interval
				// stays the same but the thread is still woken for an immediate query.
				time = Long.parseLong(timeStr);
			}
			synchronized (queryThread) {
				queryThread.notify();
			}
		}
	};
}
