/*
 * Lists one car's trips and opens the route of the chosen trip. onCreate reads the session sign
 * and car from the intent, shows the refresh indicator and runs doQuery. doQuery fetches the trips
 * on a worker thread and hands the parsed DriverLine rows to the list on the UI thread; each pull
 * runs it again through onRefresh. A row click runs doQueryTrack, which shows a progress dialog,
 * fetches that trip's track points on another thread and starts LocusActivity with them.
 * Cancelling the dialog sets cancelReadTrack, and a response that arrives after that is dropped.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.DriverLine;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.TimeUtils;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;
import com.fennoza.android.framework.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverLineListActivity extends Activity implements PullRefreshListView.OnRefreshListener{

	private PullRefreshListView listView;
	private DriverLineAdapter adapter;
	/**session标记*/
	private String sign;
	private Car car;
	/**车牌号*/
	private String mdn;
	/**接口返回的json字符串*/
	private String jsonStr;
	/**屏幕刷新消息句柄*/
	private MessageHandler handler;
	
	/**
	 * Created once in onCreate and reused by every track query: hidden after each one and
	 * dismissed only in onDestroy.
	 */
	private ProgressDialog waitDialog;
	
	/**是否取消读取*/
	private boolean cancelReadTrack = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must hold 'sign' and a parcelable 'car'; if either is absent, a following
		// call is made on null and throws.
		sign = bundle.getString("sign");
		car = bundle.getParcelable("car");
		// mdn is sent with the session sign in both the trip request and the track request.
		mdn = car.getVnum();
		setContentView(R.layout.driverlinelist);
		
		handler = new MessageHandler(this);
		
		listView = (PullRefreshListView) findViewById(R.id.listView);
		// The adapter is given no list and makes its own empty one, which doQuery fills later.
		adapter = new DriverLineAdapter(this, R.layout.adapter_device_line, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter index is one less than the position the list view reports.
				DriverLine dl = adapter.getItem(position-1);
				doQueryTrack(dl);
			}
		});
		// The indicator is shown first; each handled outcome of doQuery closes it through
		// onRefreshComplete.
		listView.startRefresh();
		doQuery();
		
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("数据加载中，请稍候...");
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling only sets the flag; the running track thread checks it after its
				// request returns.
				cancelReadTrack = true;
			}
		});
	}
	
	/**
	 * Callable from any thread, because the message is shown on the UI thread.
	 */
	private void showToast(final String str){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handler.showMessage(str);
			}
		});
	}
	
	private void hideListViewHeader(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * A successful response has 'b' equal to '0', a count 'rn' and entries 'r1' to 'rn', each with
	 * 'startp' and 'endp' objects holding time, addname, lat and lon. Any other 'b' shows the
	 * server's 'desc'. A null or blank response shows a network error, and a JSON error only
	 * closes the refresh indicator.
	 */
	private void doQuery(){
		new Thread(){
			@Override
			public void run(){
				URLUtill urlUtil = new URLUtill();
				jsonStr = urlUtil.getCarDriverLine(sign, mdn);
				if(!StringUtils.isNullOrBlank(jsonStr)){
					try {
						JSONObject json = new JSONObject(jsonStr);
						if(json.getString("b").equalsIgnoreCase("0")){
							// An 'rn' of 0 gives an empty list, which still clears the old rows.
							int rn = new JSONObject(jsonStr).getInt("rn");
							final List<DriverLine> lines = new ArrayList<DriverLine>();
							for(int i=1; i<=rn; i++){
								DriverLine driverline = new DriverLine();
								String strRn = new JSONObject(jsonStr).getString("r"+i);
								String startp = new JSONObject(strRn).getString("startp");
								driverline.setStartTime(new JSONObject(startp).getString("time"));
								driverline.setStartPosition(new JSONObject(startp).getString("addname"));
								// The start and end speeds are fixed strings and are not read from
								// the response.
								driverline.setStartSpeed("30");
								String endp = new JSONObject(strRn).getString("endp");
								// la and lo each hold two values: index 0 is the trip start and
								// index 1 its end. doQueryTrack later replaces them with the full
								// point list.
								double[] la = {new JSONObject(startp).getDouble("lat"), new JSONObject(endp).getDouble("lat")};
								double[] lo = {new JSONObject(startp).getDouble("lon"), new JSONObject(endp).getDouble("lon")};
								driverline.setEndTime(new JSONObject(endp).getString("time"));
								driverline.setEndPosition(new JSONObject(endp).getString("addname"));
								driverline.setEndSpeed("8");
								driverline.setLa(la);
								driverline.setLo(lo);
								lines.add(driverline);
							}
							// The rows change on the UI thread, all at once, so the list redraws
							// once with the complete set.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.clear();
									for (DriverLine line : lines) {
										adapter.add(line);
									}
									listView.onRefreshComplete();
									adapter.notifyDataSetChanged();								
								}
							});
						}else{
							hideListViewHeader();
							showToast(new JSONObject(jsonStr).getString("desc"));
						}
					} catch (JSONException e) {
						e.printStackTrace();		
						hideListViewHeader();
					}
				}else{
					hideListViewHeader();
					showToast("网络异常");
				}
			}
		}.start();
	}
	
	/**
	 * Keeps its rows in a private list and overrides add, clear, getCount and getItem to use it,
	 * so ArrayAdapter's own storage is bypassed. Because add and clear do not notify, callers run
	 * notifyDataSetChanged after changing rows.
	 */
	private class DriverLineAdapter extends ArrayAdapter<DriverLine>{
		private int textViewResourceId;
		private List<DriverLine> objects;
		public DriverLineAdapter(Context context, int textViewResourceId,
				List<DriverLine> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects==null? new ArrayList<DriverLine>():objects;
		}
		
		@Override
		public void add(DriverLine object){
			objects.add(object);
		}
		
		@Override
		public void clear(){
			objects.clear();
		}
		
		@Override
		public int getCount(){
			return objects.size();
		}
		
		@Override
		public DriverLine getItem(int position){
			return objects.get(position);
		}
		
		public class ViewHolder{
			/**轨迹段的起点时间*/
			TextView time;
			TextView minute;
			TextView content;
			TextView date;
			TextView zone;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Child views are looked up once for each inflated row and cached in its tag, and a
			// recycled row reuses them.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.txt.time);//起点时间
				holder.date = (TextView) convertView.findViewById(R.txt.date);
				holder.content = (TextView) convertView.findViewById(R.txt.content);//起点
				holder.minute = (TextView) convertView.findViewById(R.txt.minute);//历时
				holder.zone = (TextView)convertView.findViewById(R.txt.zone);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			DriverLine dl = getItem(position);	
			holder.time.setText(getHourMinute(dl.getStartTime()));
			holder.content.setText(dl.getStartPosition());
			holder.date.setText(getMonthDate(dl.getStartTime()));
			
			// The zone is filled only when both province and city are non-blank.
			if(!StringUtils.isNullOrBlank(dl.getProvinceName()) && !StringUtils.isNullOrBlank(dl.getCityName())){
				holder.zone.setText(dl.getProvinceName()+" "+dl.getCityName());
			}				
			holder.minute.setText(TimeUtils.getTimeLength(dl.getStartTime(), dl.getEndTime()));//时长
			
			return convertView;
		}
		
		/**
		 * Keeps the text from the space to the last colon. A time part of '08:30:15' gives '
		 * 08:30', with the leading space kept; with no space, indexOf returns -1 and substring
		 * throws.
		 */
		private String getHourMinute(String time){
			String r = time.substring(time.indexOf(' '));
			return r.substring(0, r.lastIndexOf(':'));
		}
		
		/**
		 * Takes the date before the space and drops everything up to the first hyphen, leaving
		 * month and day as 'MM-DD'.
		 */
		private String getMonthDate(String time){
			String r = time.substring(0, time.indexOf(' '));
			return r.substring(r.indexOf('-')+1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		waitDialog.dismiss();
	}
	
	/**
	 * 查询轨迹线路
	 */
	private void doQueryTrack(final DriverLine driverLine){		
		// Shown on the UI thread before the worker starts, so it is visible for the whole request.
		waitDialog.show();
		new Thread(){
			private DriverLine driverLine;
			// Stores the row in the field, which hides the method parameter. It marks the thread
			// as a daemon so it does not keep the process alive, then starts it.
			public void startThread(DriverLine driverLine){
				this.driverLine = driverLine;
				this.setDaemon(true);
				start();
			}
			@Override
			public void run(){
				// Both calendars start at the current time, so if parsing fails, any field not yet
				// set keeps the current value.
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				try{					
					Log.i("web", "ssfas时间参数：  "+driverLine.getStartTime());					
					String[] tmp = driverLine.getStartTime().split(" ");
					String[] ymd = tmp[0].split("-");
					String[] hms = tmp[1].split(":");
					start.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
					// Calendar months count from zero, so a month of '05' is stored as 4.
					start.set(Calendar.MONTH, Integer.parseInt(ymd[1])-1);
					start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
					start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
					start.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
					start.set(Calendar.SECOND, Integer.parseInt(hms[2]));
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					String[] tmp = driverLine.getEndTime().split(" ");
					String[] ymd = tmp[0].split("-");
					String[] hms = tmp[1].split(":");
					end.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
					end.set(Calendar.MONTH, Integer.parseInt(ymd[1])-1);
					end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));
					end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
					end.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
					end.set(Calendar.SECOND, Integer.parseInt(hms[2]));
				}catch(Exception e){
					e.printStackTrace();
				}
				// Reset just before the request, so a cancel from an earlier query does not drop
				// this one.
				cancelReadTrack = false;
				URLUtill urlUtil = new URLUtill();
				/**调用获取轨迹点接口*/
				String jsonStr = urlUtil.getDriverTrack(sign, mdn, String.valueOf(start.getTimeInMillis()/1000), String.valueOf(end.getTimeInMillis()/1000));
				if(jsonStr!=null && !cancelReadTrack){
					try {
						JSONObject json = new JSONObject(jsonStr);
						String b = json.getString("b");
						if(b.equalsIgnoreCase("0")){
							// Points arrive as 'p1' to 'pn', and point i goes to index i-1, so a
							// 'pn' of 3 fills indices 0 to 2.
							int pn = new JSONObject(jsonStr).getInt("pn");
							double[] la = new double[pn];
							double[] lo = new double[pn];
							for(int i=1; i<=pn; i++){
								String pstr = new JSONObject(jsonStr).getString("p"+i);
								lo[i-1] = new JSONObject(pstr).getDouble("lon");
								la[i-1] = new JSONObject(pstr).getDouble("lat");
							}							
							driverLine.setLa(la);								
							driverLine.setLo(lo);								 
							Intent intent = new Intent();
							intent.putExtra("lo", driverLine.getLo());
							intent.putExtra("la", driverLine.getLa());
							intent.putExtra("startpoint", driverLine.getStartPosition());
							intent.putExtra("endpoint", driverLine.getEndPosition());
							// Calendar is Serializable, so it can be passed as an extra.
							intent.putExtra("startTime", start);
							intent.putExtra("endTime", end);
							intent.putExtra("sign",sign);
							intent.putExtra("mdn", mdn);
							intent.putExtra("endTimestr", String.valueOf(end.getTimeInMillis()/1000));
							intent.setClass(DriverLineListActivity.this, LocusActivity.class);
							startActivity(intent);
							hideWaitDialog();
						}else{
							hideWaitDialog();
							showToast("尊敬的车联网用户朋友，当前时间段车辆没有行驶记录!");
						}
					} catch (Exception e) {					
						hideWaitDialog();
						showToast("尊敬的车联网用户朋友，当前时间段车辆没有行驶记录!");						
					}
				}else{
					hideWaitDialog();
					showToast("尊敬的车联网用户朋友，当前时间段车辆没有行驶记录!");
				}
			}
		}.startThread(driverLine);
	}
	
	private void hideWaitDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// hide rather than dismiss keeps the dialog for the next track query.
				waitDialog.hide();
			}
		});
	}

	@Override
	public void onRefresh() {
		doQuery();
	}
}
