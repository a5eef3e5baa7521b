/*
 * Shows a pull-to-refresh list of messages that DbHandler returns for loginname, and opens
 * DetailShareActivity for a tapped row. onCreate reads the credentials, registers the update
 * receiver, wires the adapter and runs the first load. doQuery is the only reload path, used by
 * that first load, by the pull gesture and by the broadcast. A tap passes the message and both
 * credentials on, then marks the message read both in the database and in the adapter's copy.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;
import com.fennoza.android.framework.view.PullRefreshListView;
import com.fennoza.android.framework.view.PullRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shared-location messages stored for loginname. The list reloads from the local
 * database on pull-to-refresh and when the "com.renrevia.webcarnet.share.updateShare" broadcast
 * arrives.
 */
public class ListShareActivity extends Activity implements OnRefreshListener {
	
	private PullRefreshListView listView;
	
	private MessageAdapter adapter;
	
	private String loginname;
	private String sign;
	
	private UpdateShareReceiver updateShareReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_share);
		// The launching intent must carry an extras bundle, because getExtras returns null when
		// there is none and the next line would then throw.
		Bundle extras = this.getIntent().getExtras();
		loginname = extras.getString("loginname");
		sign = extras.getString("sign");
		
		updateShareReceiver = new UpdateShareReceiver();
        // The receiver is registered here and unregistered in onDestroy, so broadcasts reach this
        // activity for its whole lifetime.
        registerReceiver(updateShareReceiver, new IntentFilter("com.renrevia.webcarnet.share.updateShare"));
		
		findViewById(R.btn.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ListShareActivity.this.finish();
			}
		});
		
		listView = (PullRefreshListView) findViewById(R.id.listView);
		// Passing null makes the adapter start with its own empty list, which doQuery fills later.
		adapter = new MessageAdapter(this, R.layout.adapter_my_share, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Row positions run one ahead of the adapter's list, so tapping position 1 opens
				// message 0.
				Message m = adapter.getItem(position - 1);
					Intent intent = new Intent(ListShareActivity.this, DetailShareActivity.class);
					Bundle extras = new Bundle();
					extras.putParcelable("msg", m);
					extras.putString("loginname", loginname);
					extras.putString("sign", sign);
					intent.putExtras(extras);
					ListShareActivity.this.startActivity(intent);
					// Marking the message read in the database and in the Message shown, then
					// notifying, hides the row's unread marker without a reload.
					DbHandler dbHandler = DbHandler.getInstance(ListShareActivity.this);
					dbHandler.setMessageToRead(m.getShareid());
					m.setRead(1);
					adapter.notifyDataSetChanged();
			}
		});
		
		listView.startRefresh();
		doQuery();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(updateShareReceiver != null) unregisterReceiver(updateShareReceiver);
	}

	/**
	 * Keeps its items in its own list and overrides add, clear, getCount and getItem to use it, so
	 * those calls never touch ArrayAdapter's storage.
	 */
	private class MessageAdapter extends ArrayAdapter<Message> {
		
		private int textViewResourceId;
		private List<Message> objects;

		public MessageAdapter(Context context, int textViewResourceId,List<Message> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<Message>() : objects;
		}
		
		@Override
		public void add(Message object) {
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
		public Message getItem(int position) {
			return objects.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.txt.time);
				holder.date = (TextView) convertView.findViewById(R.txt.date);
				holder.content = (TextView) convertView.findViewById(R.txt.content);
				holder.unread = convertView.findViewById(R.id.unread);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Message m = getItem(position);
			holder.time.setText(getHourMinute(m.getTime()));
			holder.date.setText(getMonthDate(m.getTime()));
			holder.content.setText("您的好友："+m.getFriend()+"给您分享了一条位置信息\n"+m.getAddrname());
			// Both branches are needed because a recycled view may still show the previous row's
			// marker.
			if(m.getRead() == 0){
				holder.unread.setVisibility(View.VISIBLE);
			}else{
				holder.unread.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Takes everything from the first space up to the last colon, so a value ending in "
		 * 14:30:05" gives " 14:30", with the leading space kept. A value with no space makes
		 * indexOf return -1, and substring then throws.
		 */
		private String getHourMinute(String time){
			String temp = time.substring(time.indexOf(' '));
			return temp.substring(0, temp.lastIndexOf(':'));
		}
		
		/**
		 * Keeps the part before the first space and drops it up to the first hyphen, so a
		 * yyyy-MM-dd prefix becomes MM-dd.
		 */
		private String getMonthDate(String time){
			String temp = time.substring(0, time.indexOf(' '));
			return temp.substring(temp.indexOf('-')+1);
		}
		
		public class ViewHolder {
			TextView time;
			TextView date;
			TextView content;
			View unread;
		}
		
	}
	

	private void doQuery() {
		DbHandler dbHandler = DbHandler.getInstance(this);
		List<Message> ms = dbHandler.listMessage(loginname, 3);
		// Clearing first makes a reload replace the rows rather than append to them, and the
		// adapter is notified once, after the loop.
		adapter.clear();
		for(Message m : ms){
			adapter.add(m);
			Log.i("web", m.getAddrname());
		}
		adapter.notifyDataSetChanged();
		// Closes the refresh indicator opened by startRefresh or by the pull gesture.
		listView.onRefreshComplete();
	}
	
	@Override
	public void onRefresh() {
		doQuery();
	}
	
	/**
	 * The receiver is registered without a handler, so onReceive runs on the main thread and can
	 * update the adapter directly.
	 */
	private class UpdateShareReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			doQuery();
		}
		
	}
	
	
}
