/*
 * Runs a coin treasure-hunt screen: a summary of coin totals with fixed prize rows that can be
 * redeemed, a detail list of single coin records that can be ticked and given away, a list of
 * redeemed prizes that can be cancelled, a recipient address form and a share dialog. Server calls
 * go through URLUtill with Constants.sign, and the code treats a reply field b equal to "0" as
 * success, with list entries under keys n1 to nN counted by n. Results return to the UI thread as
 * the Runnable fields posted on handler, which read shared fields such as desc, totalmoney and
 * savemoney that the worker thread sets just before posting. LeftListener fills listmap from the
 * detail checkboxes and GiftSubmitListener sends and clears it, while duihuanFlag lets one
 * redemption run at a time.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Money;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActivity extends Activity{

	/**
	 * hunt_in shows totalmoney and hunt_in1 shows savemoney; only moneyLoadedUI and failUI write
	 * them.
	 */
	private TextView hunt_in;
	private Button hunt_prize;
	private Button share;
	private TextView hunt_in1;
	/**
	 * moneylist holds the fixed prize rows, deatilmoneylist the single coin records and
	 * mymoneylist the redeemed prizes.
	 */
	private ListView moneylist;
	private MoneyAdapter moneyAdapter;
	private ListView deatilmoneylist;
	private ListView mymoneylist;
	private DetailMoneyAdapter detailmoneyadapter;
	/**
	 * Collapsible panels: opening either one closes the other, and the add and add1 images show
	 * which is open.
	 */
	private LinearLayout detailcontent;
	private LinearLayout mycontent;
	/**
	 * inputContainer holds the phone form for giving coins and inputContainer1 the address form;
	 * each hides itself when its background is tapped.
	 */
	private RelativeLayout inputContainer;
	private RelativeLayout share_inputContainer;
	private MyMoneyAdapter mymoneyAdapter;
	private RelativeLayout inputContainer1;
	/**
	 * In order these hold receiver, phone, postcode and address, the order in which
	 * doInitAddressInfo fills them and tijiao1 sends them.
	 */
	private EditText shou;
	private EditText shou1;
	private EditText shou2;
	private EditText shou3;
	private EditText m1;
	private Button chongzhi;
	private Button tijiao;
	private ImageView add;
	private ImageView add1;
	private LinearLayout buttonlinear2;
	private LinearLayout me2;
	/**
	 * Created while the activity is constructed on the main thread, so everything posted here runs
	 * on the main looper, the same queue runOnUiThread uses from a worker.
	 */
	private Handler handler = new Handler();
	/**
	 * Server message text handed from a worker thread to a toast Runnable; the toast reads it when
	 * it runs, not when it is posted, so it must be set before posting.
	 */
	private String desc;
	private String receiver;
	private String tel;
	private String post;
	private String address;
	private ArrayList<Money> moneys = new ArrayList<Money>();
	/**
	 * Ticked coins keyed by Money id, so one id is held once however often it is ticked.
	 */
	private Map<String, Money> listmap = new HashMap<String, Money>();
	private URLUtill util = new URLUtill();
	/**
	 * False while a redemption thread runs; RedeemListener refuses new taps until that thread sets
	 * it back to true.
	 */
	private boolean duihuanFlag = true;
	/**
	 * Both stay "0" until the first successful summary load; MoneyAdapter parses savemoney as an
	 * int for its price check.
	 */
	private String totalmoney = "0";
	private String savemoney = "0";
	/**
	 * Created and registered in onCreate, before any share button can reach wechatShare.
	 */
	private IWXAPI api;
	private CheckBox isTimelineCb; 
	
	/**
	 * Binds views and listeners, then starts the summary load and the address prefill, each on its
	 * own thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money);
		hunt_in=(TextView)findViewById(R.id.hunt_in);
		hunt_prize=(Button)findViewById(R.id.hunt_prize);
		share=(Button)findViewById(R.id.share);
		hunt_prize.setOnClickListener(new GiftFormListener());
		hunt_in1=(TextView)findViewById(R.id.hunt_in1);
		moneylist=(ListView) findViewById(R.id.moneylist);
		// Each adapter gets a null list and so builds its own empty one; rows appear only after
		// refill or initMyMoney fills it.
		moneyAdapter = new MoneyAdapter(this, R.layout.list_moneyadapter, null);
		moneylist.setAdapter(moneyAdapter);
		deatilmoneylist=(ListView) findViewById(R.id.deatilmoneylist);
		detailmoneyadapter=new DetailMoneyAdapter(this, R.layout.list_moneyadapter1, null);
		deatilmoneylist.setAdapter(detailmoneyadapter);
		detailcontent=(LinearLayout) findViewById(R.id.detailcontent);
		
		add=(ImageView) findViewById(R.id.add);
		// Closes the redeemed panel first, then toggles the detail panel; opening it reloads the
		// records from the server each time.
		findViewById(R.id.buttonlinear).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mycontent.setVisibility(View.GONE);
				Drawable drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
				add1.setBackgroundDrawable(drawable);
				if(detailcontent.getVisibility()==View.GONE)
				{
					detailcontent.setVisibility(View.VISIBLE);
					drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add1);
					add.setBackgroundDrawable(drawable);
					initDetailMoney();
				}else {
					detailcontent.setVisibility(View.GONE);
					drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
					add.setBackgroundDrawable(drawable);
				}
			}
		});
		inputContainer=(RelativeLayout) findViewById(R.id.inputContainer);
		me2=(LinearLayout) findViewById(R.id.me2);
		
		m1=(EditText) findViewById(R.id.m1);
		chongzhi=(Button) findViewById(R.id.chongzhi);
		tijiao=(Button) findViewById(R.id.tijiao);
		chongzhi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m1.setText("");
			}
		});
		// onResume calls initmoney as well, right after onCreate on first start, so two loads can
		// overlap; each refill clears before adding, so the list holds a single reply.
		initmoney();
		inputContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputContainer.setVisibility(View.GONE);
			}
		});
		tijiao.setOnClickListener(new GiftSubmitListener());
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
		
		share_inputContainer=(RelativeLayout) findViewById(R.id.share_inputContainer);
		share=(Button) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_inputContainer.setVisibility(View.VISIBLE);
			}
		});
		share_inputContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_inputContainer.setVisibility(View.GONE);
			}
		});
		// share_friend passes 0 and share_circle passes 1, the two values wechatShare turns into a
		// chat or timeline scene.
		findViewById(R.id.share_friend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				wechatShare(0);
				share_inputContainer.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.share_circle).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				wechatShare(1);
				share_inputContainer.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.share_cancle).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				share_inputContainer.setVisibility(View.GONE);
			}
		});
		mymoneylist=(ListView) findViewById(R.id.mymoneylist);
		mymoneyAdapter=new MyMoneyAdapter(this, R.layout.list_moneyadapter2, null);
		mymoneylist.setAdapter(mymoneyAdapter);
		mycontent=(LinearLayout) findViewById(R.id.mycontent);
		
		add1=(ImageView) findViewById(R.id.imageadd);
		inputContainer1=(RelativeLayout) findViewById(R.id.inputContainer1);
		// Mirrors buttonlinear for the redeemed list: collapses the detail panel, toggles
		// mycontent and reloads it with initMyMoney when opened.
		findViewById(R.id.buttonlinear1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				detailcontent.setVisibility(View.GONE);
				Drawable drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
				add1.setBackgroundDrawable(drawable);
				if(mycontent.getVisibility()==View.GONE)
				{
					mycontent.setVisibility(View.VISIBLE);
					drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add1);
					add1.setBackgroundDrawable(drawable);
					initMyMoney();
				}else {
					mycontent.setVisibility(View.GONE);
					drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
					add1.setBackgroundDrawable(drawable);
				}
			}
		});
		inputContainer1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputContainer1.setVisibility(View.GONE);
			}
		});
		me2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputContainer1.setVisibility(View.VISIBLE);
			}
		});
		// Collapses both panels and resets both icons before showing the address form, the same
		// steps RedeemListener runs when no address is saved.
		findViewById(R.id.buttonlinear2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				detailcontent.setVisibility(View.GONE);
				Drawable drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
				add.setBackgroundDrawable(drawable);	
				mycontent.setVisibility(View.GONE);
				drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
				add1.setBackgroundDrawable(drawable);	
				inputContainer1.setVisibility(View.VISIBLE);
			}
		});
		
		shou=(EditText) findViewById(R.id.shou);
		shou1=(EditText) findViewById(R.id.shou1);
		shou2=(EditText) findViewById(R.id.shou2);
		shou3=(EditText) findViewById(R.id.shou3);
		
		findViewById(R.id.chongzhi1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shou.setText("");
				shou1.setText("");
				shou2.setText("");
				shou3.setText("");
			}
		});
		// Submits the address form in a background thread.
		findViewById(R.id.tijiao1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String shoustr = shou.getText().toString();
				String shoustr1 = shou1.getText().toString();
				String shoustr2 = shou2.getText().toString();
				final String shoustr3 = shou3.getText().toString();
				// All four fields must be non-blank; otherwise only a toast is shown and no
				// request is made.
				if (!StringUtils.isNullOrBlank(shoustr)
						&& !StringUtils.isNullOrBlank(shoustr1)
						&& !StringUtils.isNullOrBlank(shoustr2)
						&& !StringUtils.isNullOrBlank(shoustr3)) {
					// startThread can be called because it is invoked straight on the anonymous
					// class expression; inside run its four String fields shadow the activity's
					// EditText fields of the same names.
					new Thread() {
						private String shou;
						private String shou1;
						private String shou2;
						private String shou3;

						public void startThread(String s, String s1,
								String s2, String s3) {
							shou = s;
							shou1 = s1;
							shou2 = s2;
							shou3 = s3;
							this.setDaemon(true);
							start();
						}

						public void run() {
							try {
								String json = util.getInfo(Constants.sign, "11",
										shou, shou1, shou2, shou3);
								// A blank reply posts netUI. A reply without desc throws inside
								// the try, so nothing is shown and the address is not stored.
								if (!StringUtils.isNullOrBlank(json)) {
									JSONObject j = new JSONObject(json);
									desc = j.getString("desc");
									handler.post(addressReplyUI);
									// The address is stored under "recaddr" whatever the reply's
									// b, and only after addressReplyUI has been queued.
									SharedPreferences sharedPreferences = getSharedPreferences("clw2014", Context.MODE_PRIVATE);
									Editor editor = sharedPreferences.edit();
									editor.putString("recaddr", shoustr3);
									editor.commit();
								} else {
									handler.post(netUI);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.startThread(shoustr, shoustr1, shoustr2, shoustr3);
				} else {
					Toast.makeText(getApplicationContext(), "不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Runs last so the four fields it fills are already bound.
		doInitAddressInfo();
	}

	/**
	 * Fills the address form from the server's saved address. Only a reply with b "0" changes the
	 * fields; a blank reply, another b or any exception leaves them as they are.
	 */
	private void doInitAddressInfo() {
		try {
			new Thread() {
			
				public void startThread() {
					this.setDaemon(true);
					start();
				}

				public void run() {
					try {
						String json = util
								.getQaddr(Constants.sign);
						if (!StringUtils.isNullOrBlank(json)) {
							JSONObject j = new JSONObject(json);
							String b = j.getString("b");
							if("0".equals(b)) {
								receiver = j.getString("myname");
								tel = j.getString("mytel");
								post = j.getString("mycode");
								address = j.getString("myaddr");
								// The four values were read on the worker thread; the EditTexts
								// may only be set on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										shou.setText(receiver);
										shou1.setText(tel);
										shou2.setText(post);
										shou3.setText(address);
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.startThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Loads the summary on a new thread. Reply fields are t and r for the two totals and n for
	  * the entry count; each entry holds pid, t and r, stored as the Money id, add and my. With n
	  * = 2 the loop reads keys n1 and n2 and builds two rows.
	  */
	 public void initmoney() {
		   new Thread(new Runnable() {
		    
		    @Override
		    public void run() {
		     String json = util.initMoney(Constants.sign);
		     // A null reply posts netUI; a JSONException posts nothing, so the old rows and
		     // figures stay.
		     if (json != null) {
		      try {
		       String b = new JSONObject(json).getString("b");
		       System.out.println("duihuan json" + json);
		       if (b.equals("0")) {
		        // Written on the worker thread before refill posts, so moneyLoadedUI, which runs
		        // later on the UI thread, shows the new values.
		        totalmoney = new JSONObject(json).getString("t");
		        savemoney = new JSONObject(json).getString("r");
		        int n = new JSONObject(json).getInt("n");
		        final List<Money> list = new ArrayList<Money>();
		        for (int i = 1; i <= n; i++) {
		         // Each entry is read as a string and parsed again, which works whether it arrives
		         // as a nested object or as JSON text.
		         String tjson = new JSONObject(json).getString("n" + i);
		         Money money = new Money();
		         money.setId(new JSONObject(tjson).getString("pid"));
		         money.setAdd(new JSONObject(tjson)
		           .getString("t"));
		         money.setMy(new JSONObject(tjson).getString("r"));
		         list.add(money);
		        }
		        // The list is refilled and redrawn together on the UI thread. Return here so failUI
		        // is not posted as well.
		        refill(moneyAdapter, list, moneyLoadedUI);
		        return;
		       }
		       // Reached when b is not "0": failUI redraws with the figures from the last
		       // successful load, or "0" if there was none.
		       handler.post(failUI);
		      } catch (JSONException e) {
		       e.printStackTrace();
		      }
		     } else {
		      handler.post(netUI);
		     }
		    }
		   }).start();
		  }
	
	/**
	 * Same parse and refill as initmoney, but the request and parse run on the caller's thread;
	 * only the refill and redraw are posted to the UI thread.
	 */
	public void initmoney1()
	{
		String json=util.initMoney(Constants.sign);
		if(json!=null){
			try {
				if(new JSONObject(json).getString("b").equals("0"))
				{
					totalmoney=new JSONObject(json).getString("t");
					savemoney=new JSONObject(json).getString("r");
					int n=new JSONObject(json).getInt("n");
					final List<Money> list = new ArrayList<Money>();
					for(int i1=1;i1<=n;i1++)
					{
						String tjson=new JSONObject(json).getString("n"+i1);
						Money money = new Money();
						money.setId(new JSONObject(tjson).getString("pid"));
						money.setAdd(new JSONObject(tjson).getString("t"));
						money.setMy(new JSONObject(tjson).getString("r"));
						list.add(money);
					}
					refill(moneyAdapter, list, moneyLoadedUI);
					return;
				}
				handler.post(failUI);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			handler.post(netUI);
		}
	}
	
	 /**
	  * Loads the single coin records on a new thread. Each entry gives id, my and time; the
	  * address comes from Constants.hunterMap by id, or the unknown-address text when the map has
	  * no entry.
	  */
	 public void initDetailMoney() {
		   new Thread(new Runnable() {

		    @Override
		    public void run() {
		     String json = util.checkMoney(Constants.sign);
		     if (json != null) {
		      try {
		       String b = new JSONObject(json).getString("b");
		       if (b.equals("0")) {
		        int n = new JSONObject(json).getInt("n");
		        final List<Money> list = new ArrayList<Money>();
		        for (int i = 1; i <= n; i++) {
		         String tjson = new JSONObject(json).getString("n" + i);
		         Money money = new Money();
		         String id=new JSONObject(tjson)
		         .getString("id");
		         money.setId(id);
		         String my=new JSONObject(tjson).getString("my");
		         money.setTime(new JSONObject(tjson).getString("time"));
		         if (Constants.hunterMap.get(id)!=null) {
		          money.setAdd(Constants.hunterMap.get(id).getAddr());
		         } else {
		          money.setAdd("未知地址");
		         }
		         money.setMyCode(my);
		         // Codes 0, 1, 8 and 9 get labels here; for any other code setMy is not called.
		         if(my.equals("0")){
		        	 money.setMy("好友赠送");
		         }else if(my.equals("1")){
		        	 money.setMy("劳动所得");
		         }else if(my.equals("8")){
		        	 money.setMy("系统赠送");
		         }else if(my.equals("9")){
		        	 money.setMy("已消费");
		         }
		         
		         list.add(money);
		        }
		        refill(detailmoneyadapter, list, detailLoadedUI);
		        return;
		       }
		       // Reached when b is not "0": the reply's desc is toasted by failUI1. A missing desc
		       // throws and nothing is shown.
		       desc = new JSONObject(json).getString("desc");
		       handler.post(failUI1);
		      } catch (JSONException e) {
		       e.printStackTrace();
		      }
		     } else {
		      handler.post(netUI);
		     }
		    }
		   }).start();
		  }
	/**
	 * Synchronous twin of initDetailMoney; GiftSubmitListener calls it from its own worker thread
	 * after a successful gift, so it never blocks the UI thread there.
	 */
	public void initDetailMoney1()
	{
		String json=util.checkMoney(Constants.sign);
		if(json!=null){
			try {
				if(new JSONObject(json).getString("b").equals("0"))
				{
					int n=new JSONObject(json).getInt("n");
					final List<Money> list = new ArrayList<Money>();
					for(int i=1;i<=n;i++)
					{
						String tjson=new JSONObject(json).getString("n"+i);
						Money money = new Money();
						String id=new JSONObject(tjson).getString("id");
						money.setId(id);
						String my=new JSONObject(tjson).getString("my");
						money.setTime(new JSONObject(tjson).getString("time"));
						if (Constants.hunterMap.get(id)!=null) {
				          money.setAdd(Constants.hunterMap.get(id).getAddr());
						} else {
				          money.setAdd("未知地址");
						}
						// As in initDetailMoney, the raw code is kept for DetailMoneyAdapter and codes 1, 8
						// and 9 get their own labels. Every other code gets the gift label.
						money.setMyCode(my);
						if(my.equals("1")){
				        	 money.setMy("劳动所得");
						}else if(my.equals("8")){
				        	 money.setMy("系统赠送");
						}else if(my.equals("9")){
				        	 money.setMy("已消费");
						}else{
				        	 money.setMy("好友赠送");
				        }
						list.add(money);
					}
					refill(detailmoneyadapter, list, detailLoadedUI);
					return;
				}
				desc = new JSONObject(json).getString("desc");
				handler.post(failUI1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			handler.post(netUI);
		}
		
	}
	
	/**
	 * Shows a dialog with an editable preset message; only the positive button sends, and the
	 * negative button just closes.
	 */
	private void wechatShare(final int flag)
    {
    	final EditText inputServer = new EditText(this);
		inputServer.setFocusable(true);
		inputServer.setText("我通过自己的努力收获了1枚金币，朋友，你也来参加吧");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("分享信息").setIcon(R.drawable.ic_launcher1)
				.setView(inputServer).setNegativeButton("取消", null);
		builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read when the button is pressed, so the user's edits become the message
				// description.
				String inputName = inputServer.getText().toString();
		    	WXWebpageObject webpage = new WXWebpageObject();
		    	webpage.webpageUrl = "http://www.download.example/ddc/clwdown.html";
		    	WXMediaMessage msg = new WXMediaMessage(webpage);
		    	msg.title = "车联网寻宝有礼，分享也快乐";
		    	msg.description =inputName;
		    	Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		    	msg.setThumbImage(thumb);

		    	SendMessageToWX.Req req = new SendMessageToWX.Req();
		    	// The current time in milliseconds gives each request its own transaction string.
		    	req.transaction = String.valueOf(System.currentTimeMillis());
		    	req.message = msg;
		    	// flag 0 picks the chat session scene and any other value the timeline, so
		    	// share_circle's 1 goes to the timeline.
		    	req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		    	api.sendReq(req);
			}
		});
		builder.show();
    }
    
    /**
     * Prefixes the millisecond count with type, or returns the count alone when type is null; for
     * type "img" the result is "img" followed by the digits.
     */
    private String buildTransaction(final String type) {
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + String.valueOf(System.currentTimeMillis());
    }
	
    /**
     * Loads redeemed prizes on a new thread. Fields are placed as pname into time, price into add
     * and time into my, with the 1-based entry index as id, so the second entry gets id "2"; pid
     * and bid are kept for CancelListener.
     */
    public void initMyMoney() {
		   new Thread(new Runnable() {

		    @Override
		    public void run() {
		     String json = util.getMoney(Constants.sign);
		     // Logs the raw reply, null included, before any parsing.
		     Log.i("web", "已兑奖：  "+json);
		     if (json != null) {
		      try {
		       String b = new JSONObject(json).getString("b");
		       if (b.equals("0")) {
		        int n = new JSONObject(json).getInt("n");
		        final List<Money> list = new ArrayList<Money>();
		        for (int i1 = 1; i1 <= n; i1++) {
		         Money money = new Money();
		         String str = new JSONObject(json).getString("n" + i1);
		         money.setId(""+i1);
		         money.setTime(new JSONObject(str)
		           .getString("pname"));
		         money.setAdd(new JSONObject(str)
		           .getString("price"));
		         money.setMy(new JSONObject(str).getString("time"));
		         money.setPid(new JSONObject(str).getString("pid"));
		         money.setBid(new JSONObject(str).getString("bid"));
		         list.add(money);
		        }
		        // This runnable refills the adapter on the UI thread. Both it and myMoneyLoadedUI notify
		        // the adapter there.
		        runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mymoneyAdapter.clear();
						for (Money money : list) {
							mymoneyAdapter.add(money);
						}
						mymoneyAdapter.notifyDataSetChanged();
					}
				});
		        // Both Runnables go to the same main looper from this worker, so the refill above
		        // runs before this notify.
		        handler.post(myMoneyLoadedUI);
		        return;
		       }
		       desc = new JSONObject(json).getString("desc");
		       handler.post(failUI1);
		      } catch (JSONException e) {
		       e.printStackTrace();
		      }
		     } else {
		      handler.post(netUI);
		     }
		    }
		   }).start();
		  }
	
	
	/**
	 * Reloads the summary every time the activity comes to the front, the first start included.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initmoney();
	}

	/**
	 * Posted by GiftSubmitListener for any parsed reply: hides the phone form and shows the
	 * server's desc.
	 */
	Runnable sendUI=new Runnable() {
		
		@Override
		public void run() {
			inputContainer.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Runs as refill's done step, after the new rows are in, and shows the totals that initmoney
	 * or initmoney1 wrote.
	 */
	Runnable moneyLoadedUI=new Runnable() {
		
		@Override
		public void run() {
			System.out.println("totalmoney"+totalmoney);
			System.out.println("savemoney"+savemoney);
			hunt_in.setText(totalmoney);
			hunt_in1.setText(savemoney);
			moneyAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Posted when b is not "0": no rows change, so it redraws the old rows and the last known
	 * totals.
	 */
	Runnable failUI=new Runnable() {

		@Override
		public void run() {
			moneyAdapter.notifyDataSetChanged();
			hunt_in.setText(totalmoney);
			hunt_in1.setText(savemoney);
		}
	};
	/**
	 * refill's done step for the detail list; it only notifies, as refill has already swapped the
	 * rows.
	 */
	Runnable detailLoadedUI=new Runnable() {
		
		@Override
		public void run() {
			detailmoneyadapter.notifyDataSetChanged();
		}
	};
	/**
	 * Closes the address form and shows the server's reply.
	 */
	Runnable addressReplyUI=new Runnable() {
		
		@Override
		public void run() {
			inputContainer1.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Shows desc after a failed load; every caller sets desc from the reply first.
	 */
	Runnable failUI1=new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Posted by every load and submit whose reply is null, and by the address submit when its
	 * reply is blank.
	 */
	Runnable netUI=new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(),"网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Used by RedeemListener and CancelListener for their result text.
	 */
	Runnable sendUI1=new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	Runnable myMoneyLoadedUI=new Runnable() {
		
		@Override
		public void run() {
			mymoneyAdapter.notifyDataSetChanged();
		}
	};
	// Refills an adapter and redraws, together on the UI thread.
	private void refill(final ArrayAdapter<Money> adapter, final List<Money> list, final Runnable done) {
		// The adapters' own add and clear do not notify, so done must call notifyDataSetChanged;
		// moneyLoadedUI and detailLoadedUI do. The list is touched only inside this posted
		// Runnable, on the UI thread.
		handler.post(new Runnable() {
			public void run() {
				adapter.clear();
				for (Money money : list) {
					adapter.add(money);
				}
				done.run();
			}
		});
	}

	/**
	 * Keeps its rows in its own list; the overridden add and clear skip the base class's notify,
	 * so callers notify once after a whole batch.
	 */
	private class MoneyAdapter extends ArrayAdapter<Money> {
		private int textViewResourceId;
		private List<Money> objects;

		public MoneyAdapter(Context context, int textViewResourceId,
				List<Money> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// The base class still receives whatever was passed, null here, but add, clear,
			// getCount and getItem all use this list instead.
			this.objects = objects == null ? new ArrayList<Money>() : objects;
		}
		
		public void add(Money object) {
			objects.add(object);
		}
		
		public void clear() {
			objects.clear();
		}
		
		public int getCount() {
			return objects.size();
		}

		public Money getItem(int position) {
			return objects.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled view; the holder kept in the tag saves the
			// findViewById calls on later binds.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				ViewHolder holder = new ViewHolder();
				holder.left=(TextView) convertView.findViewById(R.id.left);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.addr = (TextView) convertView.findViewById(R.id.addr);
				holder.huo = (TextView) convertView.findViewById(R.id.huo);
				holder.huo1 = (TextView) convertView.findViewById(R.id.huo1);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			Money money=getItem(position);
			// Position fixes the prize label in left and its coin price in time, so server entry
			// n1 is shown beside the position 0 label, n2 beside position 1 and so on; the price
			// is read back from time below.
			if(position==0)
			{
				holder.left.setText("电摩安防设备");
				holder.time.setText("6");
			}else if(position==1)
			{
				holder.left.setText("阳光宝盒设备");
				holder.time.setText("9");
			}else if(position==2)
			{
				holder.left.setText("行驶记录设备");
				holder.time.setText("11");
			}else if(position==3)
			{
				holder.left.setText("随意找设备 ");
				holder.time.setText("10");
			}else if(position==4)
			{
				holder.left.setText("100元加油卡");
				holder.time.setText("10");
			}else if(position==5)
			{
				holder.left.setText("8元洗车券  ");
				holder.time.setText("3");
			}else if(position==6)
			{
				holder.left.setText("20元吉风披萨");
				holder.time.setText("4");
			}else if(position==7)
			{
				holder.left.setText("50元年审代金券");
				holder.time.setText("6");
			}
			holder.addr.setText(""+money.getAdd());
			holder.huo.setText(""+money.getMy());
			// A row can be redeemed when savemoney is at least its price and its count in huo is
			// at least 1. With savemoney "7", position 2 (price 11) is grey, while position 5
			// (price 3) with count "2" is red and clickable.
			if(Integer.parseInt(savemoney)>=Integer.parseInt(holder.time.getText().toString())&&Integer.parseInt(holder.huo.getText().toString())>=1)
			{
				holder.huo1.setText("              " + Html.fromHtml("<u>兑换</u>"));
				holder.huo1.setOnClickListener(new RedeemListener(money.getId()));
				holder.huo1.setTextColor(Color.RED);
			}else{
				holder.huo1.setText(Html.fromHtml("              兑换"));
				// The listener is cleared on grey rows because a recycled view can still carry a
				// RedeemListener from an earlier row.
				holder.huo1.setOnClickListener(null);
				holder.huo1.setTextColor(Color.GRAY);
			}
			return convertView;
		}

	}
	
	/**
	 * Sends the ticked coins to the phone number in m1 on a new thread.
	 */
	private class GiftSubmitListener implements OnClickListener {
		
		public GiftSubmitListener() {
		
		}
		@Override
		public void onClick(View v) {
			final String connectPhone=m1.getText().toString();
			// An empty number only shows a toast; no thread starts.
			if(!connectPhone.equals("")&&connectPhone!=null)
			{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						StringBuilder builder=new StringBuilder();
						// Each id is followed by ";", so ids "3" and "5" give "3;5;" or "5;3;",
						// since HashMap key order is not fixed.
						for (String key : listmap.keySet()) {
							builder.append(key).append(";");
						}
						String json=util.sendMoney(Constants.sign, m1.getText().toString(),builder.toString());
						if(json!=null)
						{
							try {
								desc=new JSONObject(json).getString("desc");
								String b=new JSONObject(json).getString("b");
								// Queued for any parsed reply, success or not, so the phone form
								// closes and desc is shown either way.
								handler.post(sendUI);
								if(b.equals("0"))
								{
									// Runs on this worker thread, after sendUI has been queued. The
									// given coins are no longer selected.
									listmap.clear();
									initDetailMoney1();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else {
							handler.post(netUI);
						}
					}
				}).start();
			}else{
				Toast.makeText(getApplicationContext(), "请输入联系电话",Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Opens the phone form only when at least one coin is ticked; otherwise it shows a toast.
	 */
	private class GiftFormListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if(listmap.size()>0)
			{
				inputContainer.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(getApplicationContext(), "请选择赠送金币", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
/**
 * Keeps listmap in step with one row's checkbox: ticking puts the row's Money under its id,
 * unticking removes that id.
 */
private class LeftListener implements OnCheckedChangeListener {
		private Money money;
		public LeftListener(Money money){
			this.money=money;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				listmap.put(money.getId(), money);
			} else {
				listmap.remove(money.getId());
			}
		}
	}
	/**
	 * Uses the same own-list scheme as MoneyAdapter: add and clear do not notify, refill's done
	 * step does.
	 */
	private class DetailMoneyAdapter extends ArrayAdapter<Money> {
		private int textViewResourceId;
		private List<Money> objects;

		public DetailMoneyAdapter(Context context, int textViewResourceId,
				List<Money> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			this.objects = objects == null ? new ArrayList<Money>() : objects;
		}
		
		public void add(Money object) {
			objects.add(object);
		}
		
		public void clear() {
			objects.clear();
		}

		public int getCount() {
			return objects.size();
		}

		public Money getItem(int position) {
			return objects.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				DetailViewHolder holder = new DetailViewHolder();
				holder.left=(CheckBox) convertView.findViewById(R.id.left);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.addr = (TextView) convertView.findViewById(R.id.addr);
				holder.huo = (TextView) convertView.findViewById(R.id.huo1);
				convertView.setTag(holder);
			}
			DetailViewHolder holder = (DetailViewHolder) convertView.getTag();
			Money money=getItem(position);
			holder.time.setText(money.getTime());
			holder.addr.setText(""+money.getAdd());
			holder.huo.setText(""+money.getMy());
			// Rows with code 8 or 9 can't be tapped, so they can't be ticked; every other code
			// can.
			if("8".equals(money.getMyCode()) || "9".equals(money.getMyCode())){
				holder.left.setClickable(false);
			}else{
				holder.left.setClickable(true);
			}
			// The new listener is attached before setChecked, so the check change it fires acts on
			// this row's own id, which already matches listmap and changes nothing. The other way
			// round, a recycled view's old listener would tick or untick the previous row's coin.
			holder.left.setOnCheckedChangeListener(new LeftListener(money));
			holder.left.setChecked(listmap.containsKey(money.getId()));
			return convertView;
		}

	}
/**
 * Redeems one prize row on a new thread, then asks for an address if none is saved and reloads the
 * summary.
 */
private class RedeemListener implements OnClickListener {
		
		private String id;
		public RedeemListener(String id) {
			this.id=id;
		}
		
		@Override
		public void onClick(View v) {
			// The flag is checked and cleared on the UI thread; only the worker sets it back, at
			// its very end.
			if(duihuanFlag){
				duihuanFlag = false;
				new	Thread(new Runnable(){
					public void run(){
						// The two-argument checkMoney carries the prize id; the reply's desc is
						// toasted by sendUI1 whatever its b.
						String json=util.checkMoney(Constants.sign,id);
						if(json!=null)
						{
							try {
								boolean b=new JSONObject(json).getString("b").equals("0");
									desc=new JSONObject(json).getString("desc");
									handler.post(sendUI1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							handler.post(netUI);
						}
						// Stays null when the address reply is blank, has a b other than "0", or
						// throws.
						String myaddr = null;
						try {
							String json2 = util
									.getQaddr(Constants.sign);
							if (!StringUtils.isNullOrBlank(json2)) {
								JSONObject j = new JSONObject(json2);
								String b = j.getString("b");
								if("0".equals(b)) {
									myaddr = j.getString("myaddr");
								}
							}
							
							
						} catch(Exception e){
							e.printStackTrace();
						}
						boolean flag = true;
				   		// Ids "6", "7" and "8" never open the address form; any other id opens it
				   		// when no address is saved. So id "3" without an address opens the form,
				   		// and id "7" does not.
				   		if("6".equals(id)){
				   			flag = false;
				   		}else if("7".equals(id)){
				   			flag = false;
				   		}else if("8".equals(id)){
				   			flag = false;
				   		}
						if(myaddr == null &&flag){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									detailcontent.setVisibility(View.GONE);
									Drawable drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
									add.setBackgroundDrawable(drawable);	
									mycontent.setVisibility(View.GONE);
									drawable = MoneyActivity.this.getResources().getDrawable(R.drawable.add);
									add1.setBackgroundDrawable(drawable);	
									inputContainer1.setVisibility(View.VISIBLE);
								}
							});
						}
						// initmoney starts its own thread, so this notify may run before the new
						// data arrives. moneyLoadedUI refreshes again when that thread finishes.
						initmoney();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								moneyAdapter.notifyDataSetChanged();
								System.out.println("moneyAdapter.notifyDataSetChanged()");
							}
						});
										// Reset only after every post above is queued; a tap
										// before this point shows the wait toast instead.
										duihuanFlag = true;
					}
				}).start();
			}else{
				Toast.makeText(MoneyActivity.this, "正在提交，请稍后", Toast.LENGTH_LONG).show();
			}
		}
	}

/**
 * Cancels one redeemed prize; id carries the row's bid and pId its pid, both set by
 * MyMoneyAdapter.
 */
private class CancelListener implements OnClickListener {
	private String id;
	private String pId;
	public CancelListener(String id,String pId) {
		this.id = id;
		this.pId = pId;
	}
	@Override
	public void onClick(View v) {
		try {
			new Thread(new Runnable(){
				public void run(){
					String json=util.cancelMoney(Constants.sign,id,pId);
					if(json!=null)
					{
						try {
							// On success initMyMoney starts another thread to reload the list; on
							// failure desc gets the cancel-failed text. sendUI1 is posted in both
							// cases.
							if(new JSONObject(json).getString("b").equals("0")) {
								initMyMoney();
							}else{
								desc = "取消失败";
							}
							handler.post(sendUI1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						handler.post(netUI);
					}
				}
			}).start();
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
	/**
	 * Row views for DetailMoneyAdapter; huo is bound to the R.id.huo1 view.
	 */
	public class DetailViewHolder {
		private CheckBox left;
		private TextView time;
		private TextView addr;
		private TextView huo;
		
	}
	/**
	 * Shared by MoneyAdapter, which fills huo1, and MyMoneyAdapter, which fills cancel; in each
	 * case the other field stays null.
	 */
	public class ViewHolder {
		private  TextView left; 
		private TextView time;
		private TextView addr;
		private TextView huo;
		private TextView huo1;
		private TextView cancel;
	}
	
		/**
		 * Shows redeemed prizes; initMyMoney fills it and posts the notify itself, since add and
		 * clear here do not notify.
		 */
		private class MyMoneyAdapter extends ArrayAdapter<Money> {
			private int textViewResourceId;
			private List<Money> objects;

			public MyMoneyAdapter(Context context, int textViewResourceId,
					List<Money> objects) {
				super(context, textViewResourceId, objects);
				this.textViewResourceId = textViewResourceId;
				this.objects = objects == null ? new ArrayList<Money>() : objects;
			}
			public void add(Money object) {
				objects.add(object);
			}
			
			public void clear() {
				objects.clear();
			}
			
			public int getCount() {
				return objects.size();
			}

			public Money getItem(int position) {
				return objects.get(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Money money = getItem(position);
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(textViewResourceId, null);
					ViewHolder holder = new ViewHolder();
					holder.left = (TextView) convertView.findViewById(R.id.left);
					holder.time = (TextView) convertView.findViewById(R.id.time);
					holder.addr = (TextView) convertView.findViewById(R.id.addr);
					holder.huo = (TextView) convertView.findViewById(R.id.huo);
					holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
					// The underlined cancel text is the same on every row, so it is set once at
					// inflate.
					holder.cancel.setText(Html.fromHtml("<u>取消</u>"));
					convertView.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.left.setText(money.getId());
				holder.time.setText(money.getTime());
				holder.addr.setText(""+money.getAdd());
				holder.huo.setText(""+money.getMy());
				// Replaced on every bind so a recycled row cancels its own bid and pid.
				holder.cancel.setOnClickListener(new CancelListener(money.getBid(),money.getPid()));
				return convertView;
			}
		}
}
