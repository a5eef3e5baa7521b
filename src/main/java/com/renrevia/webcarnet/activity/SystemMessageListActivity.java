/*
 * Lists the system messages stored for the login name from the launching intent, and opens a
 * detail screen for a message that contains a bracketed link. Messages come from
 * DbHandler.listMessage with 0 as its second argument. They are added to a custom adapter in
 * reverse of the returned order, and then the list scrolls to its last row. Tapping a row takes
 * the text between the first '[' and the first ']' as the URL for DetailMessageActivity.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageListActivity extends Activity {
	private ListView listView;
	private MessageAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systemmessage);
		
		listView = (ListView) findViewById(R.id.listView);
		
		Intent intent = getIntent();
		String login_name=intent.getExtras().getString("loginname");
		ArrayList<Message> ms = DbHandler.getInstance(this).listMessage(login_name, 0);
		adapter = new MessageAdapter(this, R.layout.adapter_systemmessage, null);
		listView.setAdapter(adapter);
		
		// Adds the results from last to first, so the list shows them reversed; the adapter's add
		// does not notify, which is why notifyDataSetChanged is called after the loop.
		for (int i = ms.size() - 1 ; i >= 0 ; i--) {
			adapter.add(ms.get(i));
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the final row, which holds the first record returned.
		listView.setSelection(ms.size()-1);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = adapter.getItem(position);
				// Only the first '[' and the first ']' count: "see [a/b] now" gives "a/b", while
				// "[]" or a ']' before the '[' fails the end > start+1 test, and nothing opens.
				int start = message.getContent().indexOf('[');
				if(start >= 0){
					int end = message.getContent().indexOf(']');
					if(end >= 0 && end > (start+1)){
						String url = message.getContent().substring(start+1, end);
						
            			Intent intent = new Intent(SystemMessageListActivity.this, DetailMessageActivity.class);
            			intent.putExtra("url", url);
            			startActivity(intent);
					}
				}
			}
		});
		
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() { //退出
			@Override
			public void onClick(View v) {
				SystemMessageListActivity.this.finish();
			}
		});
	}

	/**
	 * Keeps its own list, and add, clear, getCount and getItem all work on that list, so they
	 * never consult the list passed to the super constructor (null here).
	 */
	private class MessageAdapter extends ArrayAdapter<Message> {

		private int textViewResourceId;
		private List<Message> objects;

		public MessageAdapter(Context context, int textViewResourceId,
				List<Message> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// A null list is replaced by a new empty one, so objects is never null.
			this.objects = objects == null ? new ArrayList<Message>()
					: objects;
		}

		@Override
		public void add(Message object) {
			this.objects.add(object);
		}

		@Override
		public void clear() {
			this.objects.clear();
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
			// Rows are recycled: a view is inflated only when convertView is null, and its
			// TextViews are cached in a ViewHolder tag so reused rows skip findViewById.
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.txt.content);
				holder.time = (TextView) convertView.findViewById(R.txt.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Message m = getItem(position);
			holder.content.setText(m.getContent());
			holder.time.setText(m.getTime());
			return convertView;
		}

		public class ViewHolder {
			TextView content;
			TextView time;
		}

	}

}
