package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Favorite;
import com.fennoza.android.framework.view.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the favorites stored for the login name passed in the intent. A pull-to-refresh reloads
 * them from the database.
 */
public class MyFavoriteActivity extends Activity implements
		PullRefreshListView.OnRefreshListener {
	private FavoriteAdapter adapter;
	private PullRefreshListView listView;
	private String loginname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfavorite);
		loginname = getIntent().getStringExtra("loginname");
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		listView = (PullRefreshListView) findViewById(R.id.listView);
		// Passing null makes the adapter create its own empty list. ArrayAdapter's methods that
		// are not overridden act on the null list given to super.
		adapter = new FavoriteAdapter(this, R.layout.adapter_favorite,null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position is shifted by one, which assumes exactly one row sits above the
				// favorites in this list view.
				Favorite fav = adapter.getItem(arg2-1);
				Intent intent = new Intent(MyFavoriteActivity.this,DetailFavoriteActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("fav", fav);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});
		// The query runs synchronously, so doQuery's onRefreshComplete ends this refresh before
		// onCreate returns.
		listView.startRefresh();
		doQuery();
	}

	@Override
	public void onRefresh() {
		doQuery();
	}
	
	/**
	 * Replaces all rows with the stored favorites and always ends the refresh indicator, even when
	 * the list is empty.
	 */
	private void doQuery(){
		DbHandler dbHandler = DbHandler.getInstance(this);
		ArrayList<Favorite> favs = dbHandler.listFavorite(loginname);
		adapter.clear();
		for (Favorite fav:favs) {
			adapter.add(fav);
		}
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}
	private class FavoriteAdapter extends ArrayAdapter<Favorite> {

		private List<Favorite> objects;
		private int textViewResourceId;

		public FavoriteAdapter(Context context, int textViewResourceId,
				List<Favorite> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<Favorite>() : objects;
		}

		@Override
		public void add(Favorite object) {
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
		public Favorite getItem(int position) {
			return objects.get(position);
		}

		class ViewHolder {
			TextView name;
			TextView content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.txt.name);
				holder.content = (TextView) convertView.findViewById(R.txt.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Favorite fav = getItem(position);
			holder.name.setText(fav.getName());
			holder.content.setText(fav.getContent());
			return convertView;
		}
	}
}
