/*
 * Hosts the app's main screen as an ActivityGroup: a bottom menu of four tabs swaps embedded
 * sub-activities into a container, while broadcast receivers drive two floating panels on top of
 * it. The overlay panel shows a tapped point's details and actions (share, favorite, track query,
 * messages), and the input panel shows a circle invitation to accept or refuse. Intent extras read
 * in onCreate (sign, mdn, owner, login data) are kept in fields and forwarded to every tab and
 * action. Network calls run on worker threads and report back through Runnables posted to handler,
 * and the date and time pickers share mutable fields with the track dialog through timeFlag.
 */
package com.renrevia.webcarnet.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.DriverLine;
import com.renrevia.webcarnet.entity.Favorite;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.friend.CircleSetActivity;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.ImageUtils;
import com.renrevia.webcarnet.util.LocationTools2;
import com.renrevia.webcarnet.util.TimeUtils;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the four tab icons; every receiver is kept in a field
 * because each one registered in onCreate must be unregistered in onDestroy.
 */
public class MainTabActivity extends ActivityGroup implements OnClickListener
{
	private LinearLayout container;

	private View overlayContainer;
	private View inputContainer;
	private TextView inviteTxt;

	private View menu;
	/**
	 * Maps each tab icon to its normal and selected drawables; resetMenu walks it to repaint every
	 * icon, so a new tab needs an entry here plus cases in onClick and startActivity.
	 */
	private Map<ImageView, Pair<Integer, Integer>> menuMap = new ConcurrentHashMap<ImageView, Pair<Integer, Integer>>();
	private PopMenuClickListener popMenuClickListener;
	private ShowOverlayContainerReceiver showOverlayContainerReceiver;
	private HideOverlayContainerReceiver hideOverlayContainerReceiver;
	private UpdateMessageReceiver updateMessageReceiver;
	private HideMessageCountReceiver hideMessageCountReceiver;
	private FriendMessageReceiver friendMessageReceiver;
	private String owner;
	/**
	 * Cars from Constants.carsall1 keyed by vnum, filled once in onCreate; the overlay receiver
	 * reads it for a car's name and header image.
	 */
	private Map<String, Car> carMap = new ConcurrentHashMap<String, Car>();
	private String indexSalarm = "0";
	private String flag;

	private EditText dateYear, startTime, endTime;
	private String dateYearStr;
	private String startTimeStr;
	private String endTimeStr;
	private Calendar start, end;
	private String startStr;
	private String endStr;
	/**
	 * Session sign from the launching intent, forwarded to the tabs, LocalCarServer and the track
	 * and share requests.
	 */
	private String sign;
	/**
	 * Id of the last invitation shown by FriendMessageReceiver; refuse and sure send it to the
	 * server.
	 */
	private String id;
	/**
	 * Server desc text from the last refuse or sure reply, shown by successUI and failUI.
	 */
	private String desc;

	private DriverLine driverLine;

	private String jsonStr;

	private String loginname;

	private String pwd;

	/**
	 * mYear through mMinute seed the picker dialogs; the track action fills them from the current
	 * time.
	 */
	private int mYear;

	private int mMonth;

	private int mDay;

	private int mHour;

	private int mMinute;

	/**
	 * Which picker field is being edited: 0 date, 1 start time, 2 end time. It is also the dialog
	 * id passed to showDialog, so onCreateDialog and both set listeners branch on the same value.
	 */
	private int timeFlag;

	private String mdn;

	private ArrayList<String> sys;
	private ArrayList<String> shes;
	private ArrayList<String> friends;

	private int secondFlag;
	/**
	 * gid and gname come from the last invitation and become the CarGroup opened after accepting.
	 */
	private String gid;
	private String gname;
	/**
	 * Created in onCreate; worker threads post their result Runnables to it, and the favorite
	 * dialog shows its validation prompts through showMessage.
	 */
	private MessageHandler handler;

	/**
	 * Invitations from the last friendMessageTitle broadcast, replaced wholesale on each one.
	 */
	private ArrayList<FriendMessage> fmessages = new ArrayList<FriendMessage>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extras are copied into fields here because startActivity(int) and the pop-menu actions
		// forward them later.
		Intent intent = getIntent();
		if (null != intent)
		{
			jsonStr = intent.getStringExtra("jsonStr");
			mdn = intent.getStringExtra("mdn");
			sign = intent.getStringExtra("sign");
			loginname = intent.getStringExtra("loginname");
			pwd = intent.getStringExtra("pwd");
			// flag and owner are dereferenced below without null checks, so the launching intent
			// must carry both.
			flag = intent.getStringExtra("flag");
			owner = intent.getStringExtra("owner");
			// The three message lists are read only when launched with flag "message"; otherwise
			// they stay null and the message tab receives null lists.
			if (flag.equalsIgnoreCase("message"))
			{
				sys = intent.getStringArrayListExtra("sys");
				shes = intent.getStringArrayListExtra("shes");
				friends = intent.getStringArrayListExtra("friends");
			}

			// A duplicate vnum keeps only the last car with that value.
			ArrayList<Car> cars = Constants.carsall1;
			if (null != cars && !cars.isEmpty())
			{
				for (Car car : cars)
				{
					carMap.put(car.getVnum(), car);
				}
			}
		}

		setContentView(R.layout.iammain);
		// handler must exist before any worker thread or receiver can post to it.
		handler=new MessageHandler(this);

		container = (LinearLayout) this.findViewById(R.id.container);

		overlayContainer = this.findViewById(R.id.overlayContainer);
		// The empty listener makes the overlay consume taps so they do not reach the embedded tab
		// underneath.
		overlayContainer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});

		inputContainer = this.findViewById(R.id.inputContainer);
		// Same for the invitation panel, which starts hidden until FriendMessageReceiver shows it.
		inputContainer.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		inputContainer.setVisibility(View.GONE);

		// Closes the invitation panel without sending refuse or sure.
		this.findViewById(R.id.clickRight).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputContainer.setVisibility(View.GONE);
			}
		});
		this.inviteTxt = (TextView) this.findViewById(R.id.tmp);

		menu = this.findViewById(R.id.menu);
		ImageView sheBei = (ImageView) this.findViewById(R.btn.shebei);
		ImageView message = (ImageView) this.findViewById(R.btn.message);
		ImageView mine = (ImageView) this.findViewById(R.btn.mine);
		ImageView relation = (ImageView) this.findViewById(R.btn.relation);

		sheBei.setOnClickListener(this);
		message.setOnClickListener(this);
		mine.setOnClickListener(this);
		relation.setOnClickListener(this);

		// first is the unselected image and second the selected one, as resetMenu reads them.
		menuMap.put(sheBei, new Pair<Integer, Integer>(R.drawable.shebei_normal, R.drawable.shebei_select));
		menuMap.put(message, new Pair<Integer, Integer>(R.drawable.message_normal, R.drawable.message_select));
		menuMap.put(mine, new Pair<Integer, Integer>(R.drawable.mine_normal, R.drawable.mine_select));
		menuMap.put(relation, new Pair<Integer, Integer>(R.drawable.relation_normal, R.drawable.relation_select));

		// One listener serves all overlay and invitation buttons, branching on view id.
		popMenuClickListener = new PopMenuClickListener();
		this.findViewById(R.btn.share).setOnClickListener(popMenuClickListener);
		this.findViewById(R.btn.track).setOnClickListener(popMenuClickListener);
		this.findViewById(R.btn.fav).setOnClickListener(popMenuClickListener);
		this.findViewById(R.btn.msg).setOnClickListener(popMenuClickListener);
		this.findViewById(R.bnt.refuse).setOnClickListener(popMenuClickListener);
		this.findViewById(R.bnt.sure).setOnClickListener(popMenuClickListener);

		// Each registration here is paired with unregisterReceiver in onDestroy; the action
		// strings must match what the senders broadcast.
		showOverlayContainerReceiver = new ShowOverlayContainerReceiver();
		this.registerReceiver(showOverlayContainerReceiver, new IntentFilter("com.renrevia.webcarnet.container.showOverlayContainer"));
		hideOverlayContainerReceiver = new HideOverlayContainerReceiver();
		this.registerReceiver(hideOverlayContainerReceiver, new IntentFilter("com.renrevia.webcarnet.container.hideOverlayContainer"));
		updateMessageReceiver = new UpdateMessageReceiver();
		this.registerReceiver(updateMessageReceiver, new IntentFilter("com.renrevia.webcarnet.message.updateMessage"));
		hideMessageCountReceiver = new HideMessageCountReceiver();
		this.registerReceiver(hideMessageCountReceiver, new IntentFilter("com.renrevia.webcarnet.message.hideMessageCount"));

		friendMessageReceiver = new FriendMessageReceiver();
		this.registerReceiver(friendMessageReceiver, new IntentFilter("com.renrevia.webcarnet.device.friendMessageTitle"));

		// Constants.fflag picks the first tab: "next" opens relation and "hunt" opens mine, then
		// it is reset to "start" so the redirect happens only once; any other value opens shebei.
		if (Constants.fflag.equals("next"))
		{
			resetMenu(R.btn.relation);
			this.startActivity(R.btn.relation);
			Constants.fflag = "start";
		}
		else if (Constants.fflag.equals("hunt"))
		{
			resetMenu(R.btn.mine);
			this.startActivity(R.btn.mine);
			Constants.fflag = "start";
		}
		else
		{
			resetMenu(R.btn.shebei);
			this.startActivity(R.btn.shebei);
		}

		// An owner of "pub" skips the LocalCarServer service; any other owner starts it with the
		// sign.
		if (!owner.equals("pub"))
		{
			Intent intent1 = new Intent();
			intent1.putExtra("sign", sign);
			intent1.setClass(MainTabActivity.this, LocalCarServer.class);
			startService(intent1);
		}
		// A fresh LocationTools2 is stored globally with loflag cleared before it starts;
		// onDestroy interrupts it and clears the reference.
		Constants.locationTools = new LocationTools2(this);
		Constants.loflag = false;
		Constants.locationTools.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean dispatchKeyEvent;

		// Only the back key's ACTION_DOWN is handled here; its key-up and every other key fall
		// through to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// A back press first closes an open overlay and brings the menu back; only with no
			// overlay does it ask to exit.
			if (overlayContainer.getVisibility() == View.VISIBLE)
			{
				overlayContainer.setVisibility(View.GONE);
				menu.setVisibility(View.VISIBLE);
			}
			else
			{
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle("系统提示").setMessage("确定要退出系统吗？").setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Exiting stops the three background services before finishing; onDestroy
						// then stops PhotoServer again and releases the rest.
						Intent intent = new Intent(MainTabActivity.this, LocalCarServer.class);
						stopService(intent);
						Intent intent1 = new Intent(MainTabActivity.this, SalarmServer.class);
						stopService(intent1);
						
						Intent service = new Intent(MainTabActivity.this, PhotoServer.class);
						stopService(service);
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
				dialog.show();
			}
			// Returning true marks the back press as consumed, so the default finish does not run.
			dispatchKeyEvent = true;
		}

		else
		{
			dispatchKeyEvent = super.dispatchKeyEvent(event);
		}

		return dispatchKeyEvent;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// PhotoServer is stopped on every destroy, not only on the exit dialog path.
		Intent service = new Intent(MainTabActivity.this, PhotoServer.class);
		stopService(service);
		
		// Closes the DbHandler instance that the favorite save writes through.
		DbHandler.getInstance(this).close();
		// Each receiver field is null-checked; all are set in onCreate, so the checks only matter
		// if onCreate stopped before registering them.
		if (null != showOverlayContainerReceiver)
		{
			this.unregisterReceiver(showOverlayContainerReceiver);
		}
		if (null != hideOverlayContainerReceiver)
		{
			this.unregisterReceiver(hideOverlayContainerReceiver);
		}
		if (null != updateMessageReceiver)
		{
			this.unregisterReceiver(updateMessageReceiver);
		}
		if (null != hideMessageCountReceiver)
		{
			this.unregisterReceiver(hideMessageCountReceiver);
		}
		if (null != Constants.locationTools)
		{
			Constants.locationTools.interrupt();
			Constants.locationTools = null;
		}

		if (null != friendMessageReceiver)
		{
			this.unregisterReceiver(friendMessageReceiver);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.btn.shebei:
			this.resetMenu(v.getId());
			this.startActivity(v.getId());
			break;
		case R.btn.relation:
			this.resetMenu(v.getId());
			this.startActivity(v.getId());
			break;
		case R.btn.message:
			this.resetMenu(v.getId());
			this.startActivity(v.getId());
			// Opening the message tab also hides the unread count view that UpdateMessageReceiver
			// shows.
			this.findViewById(R.id.count).setVisibility(View.GONE);
			break;
		case R.btn.mine:
			this.resetMenu(v.getId());
			this.startActivity(v.getId());
			break;
		}
	}

	/**
	 * Repaints all four tab icons: the one whose id matches gets its selected image on a Menu_BG
	 * background, the rest their normal image on transparent.
	 */
	private void resetMenu(int id)
	{
		for (ImageView iv : menuMap.keySet())
		{
			Pair<Integer, Integer> resource = menuMap.get(iv);
			if (iv.getId() == id)
			{
				iv.setImageResource(resource.second);
				// For the message icon the parent RelativeLayout is colored instead of the icon,
				// so the highlight covers that whole parent.
				if (iv.getId() == R.btn.message)
				{
					RelativeLayout r = (RelativeLayout) iv.getParent();
					r.setBackgroundResource(R.color.Menu_BG);
				}
				else
				{
					iv.setBackgroundResource(R.color.Menu_BG);
				}
			}
			else
			{
				iv.setImageResource(resource.first);
				if (iv.getId() == R.btn.message)
				{
					RelativeLayout r = (RelativeLayout) iv.getParent();
					r.setBackgroundResource(android.R.color.transparent);
				}
				else
				{
					iv.setBackgroundResource(android.R.color.transparent);
				}
			}
		}
	}

	/**
	 * Swaps the embedded tab: clears container, starts the sub-activity under a fixed
	 * LocalActivityManager id and adds its decor view. Each tab gets the session extras; an id
	 * with no case does nothing.
	 */
	private void startActivity(int id)
	{
		Intent intent;
		Bundle bundle;
		Window subActivity;
		// Only the shebei case uses currentId, to skip reloading when it is already showing; the
		// other tabs are rebuilt on every tap.
		String currentId = this.getLocalActivityManager().getCurrentId();

		switch (id)
		{
		case R.btn.shebei:
		{
			if (StringUtils.isNullOrBlank(currentId) || !currentId.equals("shebei"))
			{
				this.container.removeAllViews();
				intent = new Intent(this, OrderPanellActivity1.class);
				bundle = new Bundle();
				bundle.putString("sign", sign);
				bundle.putString("mdn", mdn);
				bundle.putString("owner", owner);
				bundle.putString("flag", "start");
				bundle.putString("jsonStr", jsonStr);
				bundle.putString("loginname", loginname);
				bundle.putString("pwd", pwd);
				intent.putExtras(bundle);
				subActivity = this.getLocalActivityManager().startActivity("shebei", intent);
				this.container.addView(subActivity.getDecorView());
			}
		}
			break;
		case R.btn.relation:
		{
			this.container.removeAllViews();
			intent = new Intent(this, RelationActivity.class);
			bundle = new Bundle();
			bundle.putString("sign", sign);
			bundle.putString("owner", owner);
			bundle.putString("mdn", mdn);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("pwd", pwd);
			intent.putExtras(bundle);
			subActivity = this.getLocalActivityManager().startActivity("relation", intent);
			this.container.addView(subActivity.getDecorView());
		}
			break;
		case R.btn.message:
		{
		    intent = new Intent(this, MessageActivity.class);
			bundle = new Bundle();
			bundle.putString("mdn", mdn);
			bundle.putString("sign", sign);
			bundle.putStringArrayList("sys", sys);
			bundle.putStringArrayList("shes", shes);
			bundle.putStringArrayList("friends", friends);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("pwd", pwd);
			intent.putExtras(bundle);
			this.container.removeAllViews();
			subActivity = this.getLocalActivityManager().startActivity("message", intent);
			this.container.addView(subActivity.getDecorView());
		}
			break;
		case R.btn.mine:
		{
			intent = new Intent(this, MeActivity.class);
			bundle = new Bundle();
			bundle.putString("sign", sign);
			bundle.putString("mdn", mdn);
			bundle.putString("jsonStr", jsonStr);
			bundle.putString("loginname", loginname);
			bundle.putString("pwd", pwd);
			// flag and owner go onto the intent directly; putExtras then merges the bundle into
			// the same extras.
			intent.putExtra("flag", "login");
			intent.putExtra("owner", owner);
			intent.putExtras(bundle);
			this.container.removeAllViews();
			subActivity = this.getLocalActivityManager().startActivity("mine", intent);
			this.container.addView(subActivity.getDecorView());
		}
			break;
		}
	}

	/**
	 * Handles the overlay's action buttons and the invitation's refuse and sure buttons. The
	 * overlay buttons read the PointInfo tag set by ShowOverlayContainerReceiver, so they expect
	 * the overlay to have been shown with a device first.
	 */
	private class PopMenuClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent;
			switch (v.getId())
			{
			case R.btn.share:
			{
				PointInfo info = (PointInfo) v.getTag();
				intent = new Intent(MainTabActivity.this, ShareActivity.class);
				intent.putExtra("lat", info.getLat());
				intent.putExtra("lon", info.getLon());
				intent.putExtra("sign", sign);
				MainTabActivity.this.startActivity(intent);
				overlayContainer.setVisibility(View.GONE);

			}
				break;
			case R.btn.fav:
			{
				final PointInfo info = (PointInfo) v.getTag();
				View view = getLayoutInflater().inflate(R.layout.dialog_favorite, null);
				final EditText name = (EditText) view.findViewById(R.txt.name);
				final EditText content = (EditText) view.findViewById(R.txt.content);

				// Save sits on the negative button and cancel on the positive one; both toggle
				// Dialog's mShowing field by reflection to steer the dismiss AlertDialog performs
				// after a button click.
				AlertDialog dialog = new AlertDialog.Builder(MainTabActivity.this).setView(view).setTitle("添加收藏").setPositiveButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// 保存校验失败时mShowing留在false，恢复后dismiss才生效
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						dialog.dismiss();
					}
				}).setNegativeButton("保存", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// With mShowing false, the dismiss that follows this click does
							// nothing, so the dialog stays open while the name or description is
							// blank.
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为false，表示对话框已关闭
							field.set(dialog, false);
						}
						catch (SecurityException e1)
						{
							e1.printStackTrace();
						}
						catch (NoSuchFieldException e1)
						{
							e1.printStackTrace();
						}
						catch (IllegalArgumentException e1)
						{
							e1.printStackTrace();
						}
						catch (IllegalAccessException e1)
						{
							e1.printStackTrace();
						}
						if (StringUtils.isNullOrBlank(name.getText().toString()))
						{
						    handler.showMessage("请输入兴趣点的名称");
						}
						else if (StringUtils.isNullOrBlank(content.getText().toString()))
						{
						    handler.showMessage("请输入兴趣点的描述");
						}
						else
						{
							// Stores the point with the current wall-clock millis and the login
							// name as owner into the "favorite" table.
							Favorite fav = new Favorite();
							fav.setContent(content.getText().toString());
							fav.setName(name.getText().toString());
							fav.setOwner(loginname);
							fav.setLat(info.getLat());
							fav.setLon(info.getLon());
							fav.setTime(System.currentTimeMillis());
							DbHandler.getInstance(MainTabActivity.this).save("favorite", fav);

							// This dismiss is still a no-op while mShowing is false; setting it
							// back to true below lets the dismiss after the click close the
							// dialog.
							dialog.dismiss();
							handler.showMessage("已将该兴趣点添加至您的收藏夹");
							try
							{
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量恢复为true
								field.set(dialog, true);
							}
							catch (SecurityException e1)
							{
								e1.printStackTrace();
							}
							catch (NoSuchFieldException e1)
							{
								e1.printStackTrace();
							}
							catch (IllegalArgumentException e1)
							{
								e1.printStackTrace();
							}
							catch (IllegalAccessException e1)
							{
								e1.printStackTrace();
							}
						}
					}
				}).create();

				dialog.show();

			}
				break;
			case R.btn.track:
			{
				final PointInfo info = (PointInfo) v.getTag();
				View tview = getLayoutInflater().inflate(R.layout.selecttime, null);
				dateYear = (EditText) tview.findViewById(R.id.editselect);
				// The date field defaults to today, and the picker seeds come from the same
				// Calendar. MONTH is zero-based, so month index 2 is written as "03" and day 5 as
				// "05".
				final Calendar c = Calendar.getInstance();
				 mYear = c.get(Calendar.YEAR);

				 mMonth = c.get(Calendar.MONTH);

				 mDay = c.get(Calendar.DAY_OF_MONTH);

				 mHour = c.get(Calendar.HOUR_OF_DAY);

				 mMinute = c.get(Calendar.MINUTE);

                dateYear.setText(new StringBuilder().append(mYear).append("-")
                        .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
                        .append((mDay < 10) ? "0" + mDay : mDay));

				LinearLayout linear_selecttime = (LinearLayout) tview.findViewById(R.id.linear_selecttime);
				// The row, a click on the field and the field gaining focus all open the same
				// picker, each hiding the soft keyboard first; timeFlag 0 selects the date picker.
				linear_selecttime.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						timeFlag = 0;
						hideIM(v);
						showDialog(timeFlag);
					}
				});
				
				dateYear.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        timeFlag = 0;
                        hideIM(v);
                        showDialog(timeFlag);
                    }
                });
				
				dateYear.setOnFocusChangeListener(new OnFocusChangeListener(){

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if(hasFocus)
                        {
                            timeFlag = 0;
                            hideIM(v);
                            showDialog(timeFlag);
                        }
                    }
				    
				});

				LinearLayout linear_selecttime1 = (LinearLayout) tview.findViewById(R.id.linear_selecttime1);
				startTime = (EditText) tview.findViewById(R.id.editselect1);
				// The defaults span the whole chosen day.
				startTime.setText("00:00:00");
				
				linear_selecttime1.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        timeFlag = 1;
                        hideIM(v);
                        showDialog(timeFlag);
                    }
                });
				
				startTime.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        timeFlag = 1;
                        hideIM(v);
                        showDialog(timeFlag);
                    }
                });

				startTime.setOnFocusChangeListener(new OnFocusChangeListener(){

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if(hasFocus)
                        {
                            timeFlag = 1;
                            hideIM(v);
                            showDialog(timeFlag);
                        }
                    }
                    
                });
				LinearLayout linear_selecttime2 = (LinearLayout) tview.findViewById(R.id.linear_selecttime2);
				endTime = (EditText) tview.findViewById(R.id.editselect2);
				endTime.setText("23:59:59");
				
				linear_selecttime2.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        timeFlag = 2;
                        hideIM(v);
                        showDialog(timeFlag);
                    }
                });

				endTime.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        timeFlag = 2;
                        hideIM(v);
                        showDialog(timeFlag);
                    }
                });
				
				endTime.setOnFocusChangeListener(new OnFocusChangeListener(){

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if(hasFocus)
                        {
                            timeFlag = 2;
                            hideIM(v);
                            showDialog(timeFlag);
                        }
                    }
				    
				});
				new AlertDialog.Builder(MainTabActivity.this).setTitle("时间选择").setView(tview).setPositiveButton("查询", new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{

						// The query runs off the UI thread; it reads the three fields when the
						// button is pressed and joins date and time into "yyyy-MM-dd HH:mm:ss"
						// strings for getTime.
						new Thread(new Runnable()
						{
							public void run()
							{
								dateYearStr = dateYear.getText().toString();
								startTimeStr = startTime.getText().toString();
								endTimeStr = endTime.getText().toString();

								startStr = dateYearStr + " " + startTimeStr;
								start = getTime(startStr);

								endStr = dateYearStr + " " + endTimeStr;
								end = getTime(endStr);
								URLUtill urlUtil = new URLUtill();
								String jsonStr;
								// Times are sent as whole epoch seconds; dividing by 1000 also
								// drops the milliseconds getTime carries over from the current
								// instant.
								jsonStr = urlUtil.getDriverTrack1(sign, info.getMdn(), String.valueOf(start.getTimeInMillis() / 1000), String.valueOf(end.getTimeInMillis() / 1000));
								if (null != jsonStr)
								{
									try
									{
										String b = new JSONObject(jsonStr).getString("b");
										driverLine = new DriverLine();
										// b "0" means success; pn is the point count and points
										// arrive as p1 to pn, each a JSON string with lon and lat.
										// With pn 3, p1 to p3 fill indices 0 to 2.
										if (b.equalsIgnoreCase("0"))
										{
											int pn = new JSONObject(jsonStr).getInt("pn");
											double[] latitudes = new double[pn];
											double[] longitudes = new double[pn];
											for (int i = 1; i <= pn; i++)
											{
												String pstr = new JSONObject(jsonStr).getString(("p" + i));
												longitudes[i - 1] = new JSONObject(pstr).getDouble("lon");
												latitudes[i - 1] = new JSONObject(pstr).getDouble("lat");
											}

											// Fixed start and end labels are set rather than
											// resolved addresses.
											driverLine.setStartPosition("无开始");
											driverLine.setEndPosition("无结束");
											driverLine.setLa(latitudes);
											driverLine.setLo(longitudes);

											Intent intent = new Intent();
											intent.putExtra("lo", driverLine.getLo());
											intent.putExtra("la", driverLine.getLa());
											intent.putExtra("startpoint", driverLine.getStartPosition());
											intent.putExtra("endpoint", driverLine.getEndPosition());
											intent.putExtra("startTime", start);
											intent.putExtra("endTime", end);
											intent.putExtra("sign", sign);
											intent.putExtra("mdn", info.getMdn());
											intent.putExtra("endTimestr", String.valueOf(end.getTimeInMillis() / 1000));
											intent.setClass(MainTabActivity.this, LocusActivity.class);
											// This is Activity.startActivity(Intent), not the
											// tab-switching overload.
											startActivity(intent);

										}
										else
										{
											// A non-zero b or any parse failure shows the
											// no-record toast; a null reply shows the network
											// toast.
											handler.post(failTrack);
										}
									}
									catch (Exception e)
									{
										handler.post(failTrack);
									}
								}
								else
								{
									handler.post(netTrack);
								}
							}

						}).start();
					}
				}).setNegativeButton("取消", null).show();

			}
				break;
			case R.btn.msg:
			{
				// Switches to the message tab and repaints the menu like tapping the message icon,
				// but leaves the count view as it is.
				MainTabActivity.this.resetMenu(R.btn.message);
				MainTabActivity.this.startActivity(R.btn.message);
			}
				break;
			case R.bnt.refuse:
			{
				// Refuse and sure send the invitation id from the last FriendMessageReceiver
				// broadcast together with Constants.sign rather than the sign field.
				new Thread(new Runnable()
				{

					public void run()
					{
						URLUtill util = new URLUtill();
						String json = util.refuse(Constants.sign, id);
						if (null != json)
						{
							try
							{
								String b = new JSONObject(json).getString("b");
								// desc is read before b is checked and is shown by both successUI
								// and failUI; a reply missing b or desc only logs the
								// JSONException and the panel stays open.
								desc = new JSONObject(json).getString("desc");
								if (b.equals("0"))
								{
									handler.post(successUI);
								}
								else
								{
									handler.post(failUI);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							handler.post(netTrack);
						}
					}
				}).start();

			}
				break;
			case R.bnt.sure:
			{
				new Thread(new Runnable()
				{

					public void run()
					{
						URLUtill util = new URLUtill();
						String json = util.sure(Constants.sign, id);
						if (null != json)
						{
							try
							{
								String b = new JSONObject(json).getString("b");
								desc = new JSONObject(json).getString("desc");
								// On failure it returns before the group screen opens or any
								// service is stopped.
								if (!b.equals("0"))
								{
									handler.post(failUI);
									return;
								}
								handler.post(successUI);

								// Accepting opens CircleSetActivity for the joined group, marked
								// as not created by this user, then stops LocalCarServer and
								// PhotoServer.
								CarGroup group=new CarGroup();
								group.setGname(gname);
								group.setGid(gid);
								group.setCreater("no");
								
								Intent  intent=new Intent();
								Bundle bundle=new Bundle();
								bundle.putParcelable("group", group);
								intent.putExtras(bundle);
								intent.setClass(MainTabActivity.this,CircleSetActivity.class);
								startActivity(intent);
								
								Intent intent1 = new Intent(MainTabActivity.this, LocalCarServer.class);
								stopService(intent1);
								
								Intent service = new Intent(MainTabActivity.this, PhotoServer.class);
								stopService(service);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

						}
						else
						{
							handler.post(netTrack);
						}
					}
				}).start();

			}
				break;
			}
			// Runs after every button, so the overlay also hides for refuse and sure, and for
			// share, fav and track once their screen or dialog has been opened.
			overlayContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills and shows the overlay from the broadcast's "flag" int and "device" PointInfo: flag 0
	 * shows an address with the user's own header, and any other value shows a vehicle with
	 * status, time, speed and the track and message actions.
	 */
	private class ShowOverlayContainerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			overlayContainer.setVisibility(View.VISIBLE);

			Bundle extras = intent.getExtras();
			// extras must not be null; getInt returns 0 when "flag" is absent, which takes the
			// address branch.
			int flag = extras.getInt("flag");

			PointInfo info = extras.getParcelable("device");
			if (null != info)
			{
				// The tags let PopMenuClickListener read the same point when a button is pressed.
				findViewById(R.btn.fav).setTag(info);
				findViewById(R.btn.share).setTag(info);
				findViewById(R.btn.track).setTag(info);
				ImageView header = (ImageView) findViewById(R.id.header);

				if (flag == 0)
				{
					TextView address = (TextView) findViewById(R.txt.address);
					address.setText(info.getAddress());
					findViewById(R.id.address).setVisibility(View.VISIBLE);

					findViewById(R.line.device).setVisibility(View.GONE);
					findViewById(R.btn.track).setVisibility(View.GONE);

					findViewById(R.line.msg).setVisibility(View.GONE);
					findViewById(R.btn.msg).setVisibility(View.GONE);

					findViewById(R.txt.name).setVisibility(View.GONE);

					header.setBackgroundResource(R.drawable.icon_big_persion);

					// The user's picture path is stored in Shared under loginname plus
					// "_headerFile"; without a stored path to an existing file the default person
					// background remains.
					String fileName = Shared.getString(MainTabActivity.this, loginname + "_headerFile");
					if (!StringUtils.isNullOrBlank(fileName))
					{
						File file = new File(fileName);
						if (file.exists())
						{
							Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.me_header_default);
							// The picture is scaled to a square 25 px narrower than the default
							// header and rounded with radius width/2, giving a circle: a 120 px
							// default yields a 95 px square with radius 47.
							int width = bg.getWidth() - 25;
							Bitmap tmp = BitmapFactory.decodeFile(fileName);
							tmp = Bitmap.createScaledBitmap(tmp, width, width, true);
							tmp = ImageUtils.toRoundCorner(tmp, width / 2);
							header.setImageBitmap(tmp);
						}
					}
				}
				else
				{
					TextView address = (TextView) findViewById(R.txt.address);
					address.setText(info.getAddress());
					findViewById(R.id.address).setVisibility(View.VISIBLE);

					TextView speed = (TextView) findViewById(R.txt.speed);
					// Status 1 shows driving, 2 stopped, and any other value offline.
					if (info.getStatus() == 1)
					{
						speed.setText("行驶");
					}
					else if (info.getStatus() == 2)
					{
						speed.setText("停止");
					}
					else
					{
						speed.setText("离线");
					}
					findViewById(R.id.speed).setVisibility(View.VISIBLE);

					TextView time = (TextView) findViewById(R.txt.time);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date(System.currentTimeMillis());
					// TimeUtils.getTimeDesc receives the point's time and the current time
					// formatted as yyyy-MM-dd HH:mm:ss.
					time.setText(TimeUtils.getTimeDesc(info.getTime(), sdf.format(date)));
					findViewById(R.id.time).setVisibility(View.VISIBLE);

					TextView speed1 = (TextView) findViewById(R.txt.speed1);
					speed1.setText(info.getSpeed() + " km/h");
					findViewById(R.id.speed1).setVisibility(View.VISIBLE);

					findViewById(R.line.device).setVisibility(View.VISIBLE);
					findViewById(R.btn.track).setVisibility(View.VISIBLE);

					findViewById(R.line.msg).setVisibility(View.VISIBLE);
					findViewById(R.btn.msg).setVisibility(View.VISIBLE);

					// carMap is looked up with the point's mdn; without a match the name row hides
					// and only the default car icon is shown.
					Car car = carMap.get(info.getMdn());
					TextView name = (TextView) findViewById(R.txt.name);
					if (null != car)
					{
						name.setText(car.getVname());
						name.setVisibility(View.VISIBLE);
					}
					else
					{
						name.setVisibility(View.GONE);
					}

					header.setBackgroundResource(R.drawable.icon_big_car);
					
					// 未知车辆没有自定义头像
					String fileName = null != car ? Shared.getString(MainTabActivity.this, loginname + "_" + car.getVnum() + "_headerFile") : null;
					if (!StringUtils.isNullOrBlank(fileName))
					{
						File file = new File(fileName);
						if (file.exists())
						{
							Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.me_header_default);
							int width = bg.getWidth() - 25;
							Bitmap tmp = BitmapFactory.decodeFile(fileName);
							tmp = Bitmap.createScaledBitmap(tmp, width, width, true);
							tmp = ImageUtils.toRoundCorner(tmp, width / 2);
							header.setImageBitmap(tmp);
						}
					}
				}
			}
		}
	}

	/**
	 * Hides the overlay and the vehicle rows, so rows from a vehicle do not linger into a later
	 * address-only display.
	 */
	private class HideOverlayContainerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			overlayContainer.setVisibility(View.GONE);
			findViewById(R.id.address).setVisibility(View.GONE);
			findViewById(R.id.speed).setVisibility(View.GONE);
			findViewById(R.id.speed1).setVisibility(View.GONE);
			findViewById(R.id.time).setVisibility(View.GONE);
		}
	}

	private class UpdateMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// onReceive already runs on the main thread for receivers registered this way, so
			// runOnUiThread applies the change at once.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					findViewById(R.id.count).setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private class HideMessageCountReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					findViewById(R.id.count).setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * successUI and failUI act the same: both close the invitation panel and toast the server's
	 * desc; they differ only in which result posted them.
	 */
	Runnable successUI = new Runnable()
    {

        public void run()
        {
            inputContainer.setVisibility(View.GONE);
            Toast.makeText(MainTabActivity.this, desc, Toast.LENGTH_SHORT).show();
        }
    };
    Runnable failUI = new Runnable()
    {

        public void run()
        {
            inputContainer.setVisibility(View.GONE);
            Toast.makeText(MainTabActivity.this, desc, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Shown when the track reply is not a success or cannot be parsed.
     */
    Runnable failTrack = new Runnable()
    {

        public void run()
        {
            Toast.makeText(MainTabActivity.this, "尊敬的车联网用户朋友，当前时间段车辆没有行驶记录", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Shown whenever a server call returns null, for track, refuse and sure alike.
     */
    Runnable netTrack = new Runnable()
    {

        public void run()
        {
            Toast.makeText(MainTabActivity.this, "网络异常，请检查", Toast.LENGTH_SHORT).show();
        }
    };
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" into a Calendar in the default time zone: "08:05:30" sets hour
	 * 8, minute 5, second 30, and month "03" becomes Calendar month 2. Milliseconds stay those of
	 * the current instant; a string without a space or with a non-numeric field throws.
	 */
	public Calendar getTime(String timeStr)
	{
		Calendar start = Calendar.getInstance();
		String tmp[] = timeStr.split(" ");
		String ymd[] = tmp[0].split("-");
		String hms[] = tmp[1].split(":");
		start.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
		start.set(Calendar.MONTH, Integer.parseInt(ymd[1]) - 1);
		start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ymd[2]));

		start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
		start.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
		start.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		return start;

	}

	/**
	 * Builds the picker for timeFlag's value: 0 a date picker, 1 and 2 a 24-hour time picker
	 * sharing timePick. showDialog reuses a dialog once created for an id, so the seed values only
	 * apply on its first creation; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 0:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		case 1:
			return new TimePickerDialog(MainTabActivity.this, timePick, mHour, mMinute, true);
		case 2:
			return new TimePickerDialog(MainTabActivity.this, timePick, mHour, mMinute, true);

		}
		return dialog;
	}

	/**
	 * Pads hour and minute to two digits, then writes the start field with seconds "00" or the end
	 * field with "59" by timeFlag: 7:05 becomes "07:05:00" as a start and "07:05:59" as an end.
	 */
	private TimePickerDialog.OnTimeSetListener timePick = new TimePickerDialog.OnTimeSetListener()
	{

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			mHour = hourOfDay;
			mMinute = minute;
			String h, m;
			if (mHour <= 9)
			{
				h = "0" + mHour;
			}
			else
			{
				h = mHour + "";
			}
			if (mMinute <= 9)
			{
				m = "0" + mMinute;
			}
			else
			{
				m = mMinute + "";
			}

			if (timeFlag == 1)
			{
				startTime.setText(new StringBuilder().append(h).append(":").append(m).append(":").append("00"));
			}
			else if (timeFlag == 2)
			{
				endTime.setText(new StringBuilder().append(h).append(":").append(m).append(":").append("59"));
			}
		}
	};
	
	/**
	 * Records the chosen date in mYear, mMonth and mDay, with mMonth stored one-based, and writes
	 * it into dateYear only when timeFlag is 0; day 5 is written as "05".
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            String m, d;
            mYear = year;
            if (monthOfYear <= 9)
            {
                mMonth = monthOfYear + 1;
                m = "0" + mMonth;
            }
            else
            {
                mMonth = monthOfYear + 1;
                m = mMonth + "";
            }
            if (dayOfMonth <= 9)
            {
                mDay = dayOfMonth;
                d = "0" + mDay;
            }
            else
            {
                mDay = dayOfMonth;
                d = mDay + "";
            }

            mDay = dayOfMonth;

            if (timeFlag == 0)
            {
                dateYear.setText(new StringBuilder().append(mYear + "").append("-").append(m).append("-")
                        .append(d));
            }
        }
    };
	/**
	 * Hides the soft keyboard for the view's window before a picker opens; a view with no window
	 * token is skipped and any failure is only logged.
	 */
	private void hideIM(View edt)
	{
		try
		{
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder windowToken = edt.getWindowToken();
			if (windowToken != null)
			{
				im.hideSoftInputFromWindow(windowToken, 0);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Shows the invitation panel for the broadcast's "msgs" list. Each message overwrites the
	 * text, gid, gname and id, so the last one is what refuse and sure act on; content "void"
	 * means no remark, and hisname appears in brackets only when it differs from username.
	 */
	private class FriendMessageReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			inputContainer.setVisibility(View.VISIBLE);
			if (fmessages != null)
			{
				fmessages.clear();
			}

			// If the extra is missing, fmessages becomes null, the loop is skipped and the panel
			// keeps its previous text.
			fmessages = intent.getParcelableArrayListExtra("msgs");
			if (null != fmessages)
			{
				for (FriendMessage f : fmessages)
				{
					gname = f.getName();
					gid = f.getId();
					if (!f.getHisname().equals(f.getUsername()))
					{
						if (f.getContent().equals("void"))
						{
							inviteTxt.setText("您好,好友" + f.getUsername() + "【" + f.getHisname() + "】邀请您加入车友圈" + f.getName() + "，是否加入？");
						}
						else
						{
							inviteTxt.setText("您好,好友" + f.getUsername() + "【" + f.getHisname() + "】邀请您加入车友圈【" + f.getName() + "】，是否加入？" + "\n\n备注： " + f.getContent() + "，是否加入？");
						}
					}
					else
					{
						if (f.getContent().equals("void"))
						{
							inviteTxt.setText("您好,好友" + f.getUsername() + "邀请您加入车友圈" + f.getName() + "，是否加入？");
						}
						else
						{
							inviteTxt.setText("您好,好友" + f.getUsername() + "邀请您加入车友圈【" + f.getName() + "】，是否加入？" + "\n\n备注： " + f.getContent());
						}
					}

					id = f.getId();
				}
			}
		}
	}


}
