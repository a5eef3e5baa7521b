package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.util.AnimationUtilss;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for two lists of a user's messages. Type 0 drives the system badge, and type 1 drives the
 * alarm badge and the alarm list. Both receivers are registered in onCreate and unregistered in
 * onDestroy.
 */
public class MessageActivity1 extends Activity {

	private String jsonStr;
	private Button button;
	private AlarmMessageAdapter adapter;
	private AlarmMessageReceiver alarmReceiver;
	private UpdateMessageReceiver updateMessageReceiver;
	private String startmdn, sign;
	private String login_name;
	private TextView systip, shetip;
	private ArrayList<String> sys = new ArrayList<String>();
	private ArrayList<String> shes = new ArrayList<String>();

	private int Screen_width;
	private int Screen_height;
	private WindowManager wm;
	private String pwd;
	private int alarmCount = 1;
	DbHandler dbHandler = DbHandler.getInstance(MessageActivity1.this);
	private ArrayList<Message> msgs = new ArrayList<Message>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message1);
		wm = (WindowManager) MessageActivity1.this
				.getSystemService(Context.WINDOW_SERVICE);
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// These two lists are passed on to DetailAlarmActivity. Only onCreate fills them, and they
		// stay for the rest of this instance.
		sys = bundle.getStringArrayList("sys");
		shes = bundle.getStringArrayList("shes");
		startmdn = bundle.getString("mdn");
		sign = bundle.getString("sign");
		jsonStr = bundle.getString("jsonStr");
		login_name = bundle.getString("loginname");
		updateMessageReceiver = new UpdateMessageReceiver();
		registerReceiver(
				updateMessageReceiver,
				new IntentFilter("com.renrevia.webcarnet.message.updateMessage"));
		alarmReceiver = new AlarmMessageReceiver();
		registerReceiver(alarmReceiver, new IntentFilter(
				"com.renrevia.webcarnet.device.alarmMessage1"));
		int sysCount = dbHandler.getUnReadMessageCount(login_name, 0);
		systip = (TextView) findViewById(R.id.systip);
		if (sysCount <= 0) {
			systip.setVisibility(View.INVISIBLE);
		} else {
			systip.setText(String.valueOf(sysCount));
			systip.setVisibility(View.VISIBLE);
		}
		int alaramCount = dbHandler.getUnReadMessageCount(login_name, 1);
		shetip = (TextView) findViewById(R.id.alarmtip);
		if (alaramCount <= 0) {
			shetip.setVisibility(View.INVISIBLE);
			findViewById(R.id.alarmLine).setVisibility(View.INVISIBLE);
		} else {
			shetip.setVisibility(View.VISIBLE);
			shetip.setText(String.valueOf(alaramCount));
		}
		findViewById(R.id.sys).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						"com.renrevia.webcarnet.message.hideMessageCount");
				sendBroadcast(i);
				systip.setVisibility(View.INVISIBLE);
				dbHandler.setMessageToRead(login_name, 0);
				Intent intent = new Intent(MessageActivity1.this,
						SystemMessageListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign", sign);
				bundle.putString("mdn", startmdn);
				bundle.putString("jsonStr", jsonStr);
				bundle.putString("loginname", login_name);
				bundle.putString("pwd", pwd);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		ListView listView = (ListView) findViewById(R.id.listview);
		ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
		// This check runs after the unread check on purpose: the separator shows whenever any
		// alarm exists, even if none is unread.
		if (ms.size() > 0) {
			findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
		}
		adapter = new AlarmMessageAdapter(this, R.layout.adapter_alarm_message,
				ms);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				shetip.setVisibility(View.INVISIBLE);
				// This is called with the user and type only, not the clicked message, so one tap
				// marks the whole alarm type as read.
				dbHandler.setMessageToRead(login_name, 1);
				Intent i = new Intent(
						"com.renrevia.webcarnet.message.hideMessageCount");
				sendBroadcast(i);
				Message ms = adapter.getItem(position);
				Intent intent = new Intent(MessageActivity1.this,
						DetailAlarmActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("msg", ms);
				extras.putString("mdn", startmdn);
				extras.putString("sign", sign);
				extras.putStringArrayList("sys", sys);
				extras.putStringArrayList("shes", shes);
				extras.putString("jsonStr", jsonStr);
				extras.putString("loginname", login_name);
				extras.putString("pwd", pwd);
				intent.putExtras(extras);
				MessageActivity1.this.startActivity(intent);
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateMessageReceiver != null) {
			unregisterReceiver(updateMessageReceiver);
		}
		if (alarmReceiver != null) {
			unregisterReceiver(alarmReceiver);
		}
	}

	/**
	 * Back never finishes the activity directly. Only the dialog's positive button calls finish().
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder isExit = new AlertDialog.Builder(
				MessageActivity1.this);
		isExit.setTitle("系统提示");
		isExit.setMessage("确定要退出系统吗");
		isExit.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MessageActivity1.this.finish();
			}
		});
		isExit.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		isExit.create().show();
	}

	/**
	 * Rows live in objects, not in ArrayAdapter's own list. Only the overridden methods use
	 * objects, so callers must call notifyDataSetChanged after add or clear.
	 */
	private class AlarmMessageAdapter extends ArrayAdapter<Message> {

		private List<Message> objects;
		private int textViewResourceId;

		public AlarmMessageAdapter(Context context, int textViewResourceId,
				List<Message> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<Message>() : objects;

			// Reads Screen_width, so the adapter must be built after onCreate sets it. One
			// Animation is shared by every row.
			animation = AnimationUtilss.loadAnimation(context, 2000,
					Screen_width, 0, Screen_width - 35, 0);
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

		class ViewHolder {
			ImageView type;
			TextView name;
			TextView time;
			TextView content;
			Button button;
			RelativeLayout deleteRe;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();
				holder.type = (ImageView) convertView.findViewById(R.id.type);
				holder.name = (TextView) convertView.findViewById(R.txt.name);
				holder.time = (TextView) convertView.findViewById(R.txt.time);
				holder.content = (TextView) convertView
						.findViewById(R.txt.content);
				holder.button = (Button) convertView.findViewById(R.bnt.delete);
				holder.deleteRe = (RelativeLayout) convertView
						.findViewById(R.relative.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Message m = getItem(position);
			holder.name.setText(m.getVname());
			holder.time.setText(m.getTime());
			holder.content.setText(m.getContent());
			if (m.getContent().indexOf("非法") >= 0) {
				holder.type.setBackgroundColor(getResources().getColor(
						R.color.Alarm_Move_It_Color));
			} else if (m.getContent().indexOf("震动") >= 0) {
				holder.type.setBackgroundColor(getResources().getColor(
						R.color.Alarm_Vibration_Color));
			} else if (m.getContent().indexOf("防拆") >= 0) {
				holder.type.setBackgroundColor(getResources().getColor(
						R.color.Alarm_Take_Down_Color));
			} else if (m.getContent().indexOf("低压") >= 0) {
				holder.type.setBackgroundColor(getResources().getColor(
						R.color.Alarm_Low_Power_Color));
			} else {
				holder.type.setBackgroundColor(getResources().getColor(
						R.color.Alarm_Default_Color));
			}
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Takes the touched row's holder from its tag, not the holder captured when
					// the view was bound.
					ViewHolder holder = (ViewHolder) v.getTag();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// The touch coordinates and the revealed panel are adapter fields shared
						// by all rows. A new press first hides whichever panel was last revealed.
						downX = event.getX();
						downY = event.getY();
						moveX = downX;
						moveY = downY;
						if (deleteRe != null) {
							deleteRe.setVisibility(View.GONE);
						}
					}
						break;
					case MotionEvent.ACTION_MOVE: {
						moveX = event.getX();
						moveY = event.getY();
						if (deleteRe != null) {
							deleteRe.setVisibility(View.GONE);
						}
					}
						break;
					case MotionEvent.ACTION_UP: {
						if (deleteRe != null) {
							deleteRe.setVisibility(View.GONE);
						}
						upX = event.getX();
						upY = event.getY();
					}
						break;
					}
					Log.i("web", "坐标：  (" + downX + "," + downY + "),(" + upX
							+ "," + upY + ")  (" + moveX + "," + moveY + ")");
					// a mostly horizontal swipe to the right reveals the delete panel
					if (null != holder.deleteRe) {
						// Measured from this DOWN to its latest MOVE. For example, down
						// (100,50) and move (160,55) gives dx 60 > 0 and dy 5 < 10, so the panel
						// shows. The row view is kept in view for deleteItem, and returning true
						// consumes the event.
						if (moveX - downX > 0 && Math.abs(moveY - downY) < 10) {
							Log.i("web", "向右");
							holder.deleteRe.setVisibility(View.VISIBLE);
							deleteRe = holder.deleteRe;
							view = v;
							return true;
						}
					} else {
						if (moveX - downX < 0 && Math.abs(moveY - downY) < 10) {
							Log.i("web", "向左");
						}
					}
					return false;
				}
			});
			// The listener holds this row's time and panel, not the Message itself.
			holder.button.setOnClickListener(new ButtonListener(m.getTime(),
					holder.deleteRe, position));
			return convertView;
		}

		public class ButtonListener implements View.OnClickListener {

			private String[] time;
			private RelativeLayout deleteRe;
			private int position;

			public ButtonListener(String time, RelativeLayout deleteRe,
					int position) {
				// Wrapped in a one-element array because deleteItem and deleteMessage take
				// String[].
				this.time = new String[1];
				this.time[0] = time;
				this.deleteRe = deleteRe;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Rows without a delete panel ignore the click. The animation plays on the last
				// swiped row (view), not on the button's row.
				if (deleteRe != null) {
					deleteRe.setVisibility(View.GONE);
					deleteItem(view, position, time);
				}
			}

		}

		public void deleteItem(View view, final int position, final String[] time) {
			view.startAnimation(animation);
			// Setting the listener replaces the previous one, because the Animation is shared.
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The row is deleted by its time only after the slide ends. The list is then
					// rebuilt from the database, not by removing a position.
					dbHandler.deleteMessage(time);
					ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
					if (ms.size() > 0) {
						findViewById(R.id.alarmLine).setVisibility(View.VISIBLE);
					}
					adapter.clear();
					for (Message m : ms) {
						adapter.add(m);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}

		private float moveX, moveY;
		private float downX, downY;
		private float upX, upY;
		private Animation animation;
		private RelativeLayout deleteRe;
		private View view;
	}

	private class AlarmMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Only whether this extra is null matters. The rows shown always come from the
			// database.
			msgs = intent.getParcelableArrayListExtra("msgs");
			// Receivers registered this way get onReceive on the main thread, so this block runs
			// at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (msgs != null) {
						int alaramCount = dbHandler.getUnReadMessageCount(
								login_name, 1);
						if (alaramCount <= 0) {
							shetip.setVisibility(View.INVISIBLE);
							findViewById(R.id.alarmLine).setVisibility(
									View.INVISIBLE);
						} else {
							shetip.setVisibility(View.VISIBLE);
							shetip.setText(String.valueOf(alaramCount));
						}
						ArrayList<Message> ms = dbHandler.listMessage(
								login_name, 1);
						if (ms.size() > 0) {
							findViewById(R.id.alarmLine).setVisibility(
									View.VISIBLE);
						}
						adapter.clear();
						for (Message m : ms) {
							adapter.add(m);
						}
						adapter.notifyDataSetChanged();
						msgs.clear();
					} else {
						// A broadcast without the msgs extra only hides the alarm badge and leaves
						// the list as it is.
						shetip.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	private class UpdateMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Recomputes both badges and reloads the alarm list from the database,
					// whatever the intent carries.
					int sysCount = dbHandler.getUnReadMessageCount(login_name, 0);
					if (sysCount <= 0) {
						systip.setVisibility(View.INVISIBLE);
					} else {
						systip.setText(String.valueOf(sysCount));
						systip.setVisibility(View.VISIBLE);
					}
					int alaramCount = dbHandler.getUnReadMessageCount(
							login_name, 1);
					if (alaramCount <= 0) {
						shetip.setVisibility(View.INVISIBLE);
						findViewById(R.id.alarmLine).setVisibility(
								View.INVISIBLE);
					} else {
						shetip.setVisibility(View.VISIBLE);
						shetip.setText(String.valueOf(alaramCount));
					}
					ArrayList<Message> ms = dbHandler.listMessage(login_name, 1);
					if (ms.size() > 0) {
						findViewById(R.id.alarmLine).setVisibility(
								View.VISIBLE);
					}
					adapter.clear();
					for (Message m : ms) {
						adapter.add(m);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

}
