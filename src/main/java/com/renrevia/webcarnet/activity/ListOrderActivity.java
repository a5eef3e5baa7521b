/*
 * Shows the orders bought under the session sign in a pull-to-refresh list. doQuery fetches the
 * response on a worker thread into jsonStr, then posts updateOrders or showNetworkError through a
 * Handler. updateOrders parses jsonStr with parseJson, replaces the rows and ends the refresh.
 * Each pull runs doQuery again through onRefresh.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Order;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderActivity extends Activity implements PullRefreshListView.OnRefreshListener {

	private PullRefreshListView listView;
	private OrderAdapter adapter;

	/** 用户登录名 */
	private String loginname;
	/** session标记 */
	private String sign;

	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper and the
	 * runnables posted from the worker run there.
	 */
	private Handler handler = new Handler();

	/**
	 * Written by the worker thread and read by updateOrders after the post.
	 */
	private String jsonStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_order);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		loginname = extras.getString("loginname");
		sign = extras.getString("sign");

		findViewById(R.btn.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		listView = (PullRefreshListView) findViewById(R.id.listView);
		adapter = new OrderAdapter(this, R.layout.adapter_my_order, null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.startRefresh();
		doQuery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void doQuery() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				URLUtill util = new URLUtill();
				jsonStr = util.getBuyProduct(sign);
				// Only a null response counts as a network error. An empty or non-JSON string goes
				// to updateOrders, which parses it to no rows.
				if (jsonStr != null) {
					handler.post(updateOrders);
				} else {
					handler.post(showNetworkError);
				}

			}
		}).start();
	}

	Runnable updateOrders = new Runnable() {

		@Override
		public void run() {
			// Parsing runs on the UI thread, and an empty result still clears the old rows.
			List<Order> list = parseJson(jsonStr);
			adapter.clear();
			for (Order order : list) {
				adapter.add(order);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}
	};

	Runnable showNetworkError = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常",
					Toast.LENGTH_SHORT).show();
			listView.onRefreshComplete();
		}
	};
	/**
	 * Posted by parseJson when 'b' is not '0'. It leaves the refresh running, and updateOrders
	 * ends it after parsing.
	 */
	Runnable showNoOrders = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "暂无订购信息",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Reads a single order from the top-level fields of the response, so the list holds at most
	 * one entry. A 'b' other than '0' posts the no-orders message and returns an empty list, and
	 * so does a JSON error such as a missing field.
	 */
	private List<Order> parseJson(String jsonStr) {
		List<Order> list = new ArrayList<Order>();
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (json.getString("b").equals("0")) {
				Order order = new Order();
				order.setContact(new JSONObject(jsonStr).getString("contact"));
				order.setDesc(new JSONObject(jsonStr).getString("desc"));
				order.setFname(new JSONObject(jsonStr).getString("facname"));
				order.setMemo(new JSONObject(jsonStr).getString("memo"));
				order.setOrderId(new JSONObject(jsonStr).getString("orderid"));
				order.setStatus(new JSONObject(jsonStr).getString("status"));
				order.setTname(new JSONObject(jsonStr).getString("tname"));
				order.setTime(new JSONObject(jsonStr).getString("time"));
				list.add(order);
			} else {
				handler.post(showNoOrders);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	@Override
	public void onRefresh() {
		doQuery();
	}

	/**
	 * Like the trip list adapter, add and clear work on a private list without notifying, so
	 * updateOrders calls notifyDataSetChanged after filling it.
	 */
	private class OrderAdapter extends ArrayAdapter<Order> {
		private int textViewResourceId;
		private List<Order> objects;

		public OrderAdapter(Context context, int textViewResourceId,
				List<Order> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<Order>() : objects;
		}

		@Override
		public void add(Order object) {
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
		public Order getItem(int position) {
			return objects.get(position);
		}

		public class ViewHolder {
			TextView time;
			TextView contact;// 联系人
			TextView facname;// 代售店
			TextView desc;// 描述
			TextView memo;// 备注
			TextView status;// 状态
			TextView tname;
			TextView date;
			View unread;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once for each inflated row and kept in its tag for reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();
				holder.time = (TextView) convertView.findViewById(R.txt.time);
				holder.date = (TextView) convertView.findViewById(R.txt.date);
				holder.contact = (TextView) convertView
						.findViewById(R.txt.contact);
				holder.facname = (TextView) convertView
						.findViewById(R.txt.facname);
				holder.memo = (TextView) convertView.findViewById(R.txt.memo);
				holder.status = (TextView) convertView
						.findViewById(R.txt.status);
				holder.tname = (TextView) convertView.findViewById(R.txt.tname);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Order order = getItem(position);
			// The time must contain a space followed later by a colon, or indexOf returns -1 and
			// substring throws.
			holder.time.setText(getHourMinute(order.getTime()));
			holder.date.setText(getMonthDate(order.getTime()));
			holder.contact.setText(order.getContact());
			holder.facname.setText(order.getFname());
			holder.memo.setText(order.getMemo());
			holder.status.setText(order.getStatus());
			holder.tname.setText(order.getTname());
			return convertView;
		}

		/**
		 * A time part of '09:05:40' after the space gives ' 09:05', with the leading space kept.
		 */
		private String getHourMinute(String time) {
			String r = time.substring(time.indexOf(' '));
			return r.substring(0, r.lastIndexOf(':'));
		}

		/**
		 * Returns the text between the first hyphen and the space, which is the month and day of a
		 * year-month-day date.
		 */
		private String getMonthDate(String time) {
			String r = time.substring(0, time.indexOf(' '));
			return r.substring(r.indexOf('-') + 1);
		}
	}
}
