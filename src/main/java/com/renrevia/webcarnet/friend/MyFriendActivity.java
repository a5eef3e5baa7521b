/*
 * Shows the user's circles (CarGroup) in a swipeable list, loads them from the server when the
 * screen opens, and lets the user create or delete circles. Each server call runs on a worker
 * thread through URLUtill and parses a JSON reply whose "b" field is "0" on success. Every change
 * to groups is handed back to the main thread through handler.post or runOnUiThread, and the
 * adapter is then notified. The groups list is shared by the adapter, the swipe listener and each
 * delete listener, so all of them see the same rows. Creating a circle takes two taps on one
 * button: the first reveals the input fields, the second submits them.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.fortysevendeg.android.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.android.swipelistview.SwipeListView;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置圈
 */
public class MyFriendActivity extends Activity {

	private ArrayList<String> sys = new ArrayList<String>();
	private ArrayList<String> shes = new ArrayList<String>();
	private int alarmCount = 1;
	private ImageView type;
	private LinearLayout circlePanel;
	private DbHandler dbHandler = DbHandler.getInstance(this);
	private MessageHandler handler;
	private EditText name, beizhu;
	private Button createfriend;
	private View inputContainer;
	private TextView systip, shetip;
	private ProgressDialog waitDialog;
	private String gname;
	/**
	 * Written by the delete thread just before it posts failUI, so failUI shows the text of the
	 * latest delete reply.
	 */
	private String desc; // 接口返回 desc信息
	/**
	 * Set by the create thread from the "id" of a successful reply, then given to the new
	 * CarGroup.
	 */
	private String gid;
	private WindowManager wm;
	private int Screen_width, Screen_height;
	/**
	 * Backing list for the adapter and the swipe listener. It is passed in directly, not copied,
	 * and it is changed only inside runnables that run on the main thread, each followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<CarGroup> groups = new ArrayList<CarGroup>();
	private List<Map<String, CarGroup>> dataList;
	private SwipeListView swipeListView;
	private FriendCarGroupAdapter adapter;
	private ArrayList<FriendMessage> fmessages = new ArrayList<FriendMessage>();

	private LinearLayout swipelist_frontview;

	private String sign;

	private String login_name;

	private String pwd;

	private String jsonStr;

	private String startmdn;

	private String sdesc;

	/**
	 * Run on the main thread when loading finds no groups.
	 */
	Runnable hideCirclesUI = new Runnable() {
		@Override
		public void run() {
			circlePanel.setVisibility(View.GONE);
		}
	};
	/**
	 * Run on the main thread once the loaded groups are in groups, so the list redraws with the
	 * new rows.
	 */
	Runnable showCirclesUI = new Runnable() {
		@Override
		public void run() {
			circlePanel.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	};
	/* 该用户没有创建任何圈子 */
	Runnable noCircleUI = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "暂无圈子，请建立",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Used after a circle is created: besides showing the panel and redrawing, it closes any row
	 * left swiped open.
	 */
	Runnable updateUI = new Runnable() {
		@Override
		public void run() {
			circlePanel.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			swipeListView.closeOpenedItems();
		}
	};

	/* 不能连接上服务器 */
	Runnable netUI = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检查",
					Toast.LENGTH_SHORT).show();
		}
	};
	/* 提交数据成功，服务器保存成功 */
	Runnable successUI = new Runnable() {
		// Used after a delete: if the removed group was the last one, the panel is hidden instead
		// of shown.
		@Override
		public void run() {
			if (groups.size() <= 0) {
				circlePanel.setVisibility(View.GONE);
			} else {
				circlePanel.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT)
					.show();
		}
	};
	/* 提交数据，但服务器没有成功保存 */
	Runnable failUI = new Runnable() {
		// Shows the server's own desc text when a delete reply has a "b" other than "0".
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfriend);

		// The screen width is needed later for the swipe offset.
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Screen_width = wm.getDefaultDisplay().getWidth();
		Screen_height = wm.getDefaultDisplay().getHeight();
		// One MessageHandler both carries runnables from worker threads to the main thread and
		// shows short messages through showMessage.
		handler = new MessageHandler(this); // ui自定义

		name = (EditText) findViewById(R.txt.name);
		beizhu = (EditText) findViewById(R.txt.beizhu);
		inputContainer = findViewById(R.id.inputContainer);
		createfriend = (Button) findViewById(R.btn.createfriend);

		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在提交您的创建请求，请稍候...");

		circlePanel = (LinearLayout) findViewById(R.id.linear_friend);

		// Leaving this screen stops the LocalCarServer and PhotoServer services before the
		// activity finishes.
		findViewById(R.btn.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent(MyFriendActivity.this,
								LocalCarServer.class);
						stopService(intent1);
						Intent intent11 = new Intent(MyFriendActivity.this,
								PhotoServer.class);
						stopService(intent11);
						MyFriendActivity.this.finish();
					}
				});

		findViewById(R.btn.back2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(MyFriendActivity.this,
								PageScrollActivity.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.clickRight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.inputContainer).setVisibility(
								View.GONE);
					}
				});

		/**
		 * 建立位置圈：获取名称，判断是否为空，若为空，显示提示框
		 * **/
		createfriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visibility of inputContainer records which tap this is: visible means the
				// fields are filled in and this tap submits them, hidden means this tap only opens
				// the form.
				if (inputContainer.getVisibility() == View.VISIBLE) {
					gname = name.getText().toString();
					final String memo = beizhu.getText().toString();

					if (StringUtils.isNullOrBlank(gname)) {
						handler.showMessage("输入不能为空");
					} else {
						inputContainer.setVisibility(View.GONE);
						createfriend.setText("创建位置圈");
						waitDialog.show();
						// An anonymous Thread cannot take constructor arguments, so startThread
						// copies the name and memo into fields, marks the thread as a daemon and
						// then starts it.
						new Thread() {
							private String name;
							private String memo;

							public void startThread(String name, String memo) {
								this.name = name;
								this.memo = memo;
								setDaemon(true);
								start();
							}

							@Override
							public void run() {
								URLUtill urlUtil = new URLUtill();
								try {
									// An empty memo is replaced with the fixed text "memohere"
									// before the request is sent.
									if (memo.equals("") || memo == null) {
										memo = "memohere";
									}

									String json = urlUtil.getCarCircle(
											Constants.sign, name, memo);
									if (!StringUtils.isNullOrBlank(json)) {
										String b = new JSONObject(json)
												.getString("b");
										String desc = new JSONObject(json)
												.getString("desc");

										// A "b" of "0" means the server created the circle, and
										// "id" holds its new gid.
										if (b.equalsIgnoreCase("0")) {
											gid = new JSONObject(json)
													.getString("id");
											final CarGroup group = new CarGroup();
											group.setGname(name);
											group.setGid(gid);
											group.setCreater(Constants.loginname);
											// adapter.add writes into groups, which the list reads
											// while drawing, so the add is posted to the main
											// thread.
											handler.post(new Runnable() {
												@Override
												public void run() {
													adapter.add(group);
													updateUI.run();
												}
											});
											// showToast also hides waitDialog, and every outcome
											// of this thread goes through it.
											showToast("创建成功");

											// The new circle, with the current login name as its
											// creator, is passed as the "group" parcelable to
											// CircleLeaderSetActivity.
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putParcelable("group", group);
											intent.putExtras(bundle);

											intent.setClass(
													MyFriendActivity.this,
													CircleLeaderSetActivity.class);
											startActivity(intent);
										} else {
											showToast(desc);
										}
									} else {
										showToast("抱歉，服务器忙，请稍候再试");
									}
								} catch (Exception e) {
									showToast("抱歉，服务器忙，请稍候再试");
								}

							}
						}.startThread(gname, memo);
					}

				} else {
					beizhu.setCursorVisible(false);
					name.setCursorVisible(true);
					inputContainer.setVisibility(View.VISIBLE);
					createfriend.setText("确定");
				}
			}

		});

		swipeListView = (SwipeListView) findViewById(R.id.friendlistView);
		// The offset is two thirds of the screen width; for example, a width of 1080 px gives 720.
		swipeListView.setOffsetLeft(Screen_width * 2 / 3); // 设置滑动关闭时左边的距离
		swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		// Because the adapter wraps groups itself, adapter.add, groups.remove and groups.clear all
		// change the visible rows.
		adapter = new FriendCarGroupAdapter(this, R.layout.list_myfriend, groups);

		swipeListView.setAdapter(adapter);
		swipeListView.setSwipeListViewListener(new SwipeListener(groups));

		// The starting intent must carry a "msgs" list; a non-empty list shows circlePanel,
		// an empty one hides it.
		fmessages = this.getIntent().getParcelableArrayListExtra("msgs");
		if (fmessages.size() != 0) {
			circlePanel.setVisibility(View.VISIBLE);
		} else {
			circlePanel.setVisibility(View.GONE);
		}
		/**
		 * 获取所有圈子 groups 集合
		 */
		new Thread(
				new Runnable() {

					@Override
					public void run() {
						URLUtill util = new URLUtill();

						String json = util
								.getCarGroup(Constants.sign);

						if (json != null) {

							try {
								// A "b" of "0" means success; "fn" is the group count and the
								// groups sit under keys "f1" to "fn", e.g. fn = 2 reads f1 and f2.
								// The groups are read here and reach the adapter's list on the
								// main thread.
								final ArrayList<CarGroup> loaded = new ArrayList<CarGroup>();
								if (new JSONObject(json).getString("b").equals(
										"0")) {
									int fn = new JSONObject(json).getInt("fn");
									for (int i = 1; i <= fn; i++) {
										CarGroup group = new CarGroup();

										String fjson = new JSONObject(json)
												.getString("f" + i);
										String gid = new JSONObject(fjson)
												.getString("id");
										String gname = new JSONObject(fjson)
												.getString("name");
										String mypos = new JSONObject(fjson)
												.getString("mypos");
										String type = new JSONObject(fjson)
												.getString("type");
										String creater = new JSONObject(fjson)
												.getString("creater");

										group.setGid(gid);
										group.setGname(gname);
										group.setMypos(mypos);
										group.setType(type);
										group.setCreater(creater);
										loaded.add(group);
									}
									// The contents are replaced rather than the list reference, so
									// the adapter and the swipe listener keep working on the same
									// list object.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (groups != null) {
												groups.clear();
											}
											groups.addAll(loaded);
											adapter.notifyDataSetChanged();
										}
									});
								} else {
									handler.post(noCircleUI);
								}
								// This is posted after the load step, so in posting order it
								// checks groups once they have been filled. It also runs after the
								// "no circles" toast.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (groups.size() <= 0) {
											hideCirclesUI.run();
										} else {
											showCirclesUI.run();
										}
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// A null reply is treated as a network failure.
							handler.post(netUI);
						}
					}

				}).start();

	}

	/**
	 * May be called from any thread, because the work is moved to the UI thread. The wait dialog
	 * is hidden before the message appears.
	 */
	private void showToast(final String str) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				waitDialog.hide();
				handler.showMessage(str);
			}
		});
	}

	@Override
	protected void onStop() {
		shes = null;
		sys = null;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * add, clear, getCount and getItem act directly on the list passed in. Unlike ArrayAdapter's
	 * own add, this add does not call notifyDataSetChanged, so callers must notify after changing
	 * rows.
	 */
	private class FriendCarGroupAdapter extends ArrayAdapter<CarGroup> {
		private int textViewResourceId;
		private List<CarGroup> objects;

		public FriendCarGroupAdapter(Context context, int textViewResourceId,
				List<CarGroup> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// A null list becomes an empty one, so getCount returns 0 instead of failing.
			this.objects = objects == null ? new ArrayList<CarGroup>()
					: objects;
		}

		@Override
		public void add(CarGroup object) {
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
		public CarGroup getItem(int position) {
			return objects.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, and only a new row is inflated
			// and searched for its views.
			if (convertView == null) {
				convertView = MyFriendActivity.this.getLayoutInflater().inflate(
						textViewResourceId, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.txt.gnametxt);
				holder.button = (Button) convertView
						.findViewById(R.id.remove);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CarGroup m = this.getItem(position);
			holder.name.setText(m.getGname());

			// A new listener is attached on every bind, so a recycled remove button always deletes
			// the group its row shows now.
			holder.button.setOnClickListener(new ButtonListener(m,holder.button, position));

			return convertView;
		}

	}
	/**
	 * Deletes the group on the server, then removes the row of the group captured at bind time,
	 * wherever it is by then.
	 */
	public class ButtonListener implements View.OnClickListener{
		private CarGroup group;
		private Button deleteRe;
		private int position;

		public ButtonListener(CarGroup group,Button deleteRe,int position){
			this.group = group;
			this.deleteRe = deleteRe;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					URLUtill util = new URLUtill();
					// A null reply is treated as a network failure.
					String json = util.deleteGroup(Constants.sign,group.getGid());
					if (json == null) {
						handler.post(netUI);
					}else {
						try {
							String b = new JSONObject(json).getString("b");
							desc = new JSONObject(json).getString("desc");
							if (b.equals("0")) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										groups.remove(group);
										successUI.run();
									}
								});
							} else {
								handler.post(failUI);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
				}
			}).start();
		}
		
	}

	/**
	 * getView fills only name and button. The other fields are never set in this class.
	 */
	public class ViewHolder {
		TextView time;
		TextView name;
		RelativeLayout deleteRe;
		ImageView type;
		TextView content;
		Button button;
	}

	/**
	 * Holds the same groups list as the adapter, so a position reported by the swipe list points
	 * to the group drawn in that row.
	 */
	private class SwipeListener extends BaseSwipeListViewListener {
		private List<CarGroup> objects;

		public SwipeListener(List<CarGroup> objects) {
			this.objects = objects;
		}

		@Override
		public void onChoiceChanged(int position, boolean selected) {
			Log.i("web", "onChoiceChanged:" + position + ", " + selected);
		}

		@Override
		public void onClickBackView(int position) {
			Log.i("web", "点击删除View:" + position);
		}

		/**
		 * Tapping the front of a row opens FriendOrderPanellActivity with that row's group as the
		 * "group" parcelable.
		 */
		@Override
		public void onClickFrontView(int position) {
			CarGroup group = objects.get(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable("group", group);
			intent.putExtras(bundle);
			intent.setClass(MyFriendActivity.this, FriendOrderPanellActivity.class);
			startActivity(intent);
		}

	}

}
