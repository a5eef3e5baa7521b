/*
 * Shows the location-sharing settings of one car-friend circle as a list of toggle rows and sends
 * each change to the server. onCreate takes the CarGroup passed in, maps the user's cars from
 * Constants.carsall1 by vnum, and starts init, which loads the circle on a worker thread and
 * builds the rows. Every network call runs on a new thread and hands its outcome back through the
 * main-thread Handler as a list refresh, a toast, or an update of the row's CircleSet and its
 * rename link. In each row the toggle sends add or remove requests, and the rename link opens
 * UpdateActivity.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.entity.CircleSet;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车友圈  设置
 */
public class CircleSetActivity extends Activity {
	
	/**
	 * The adapter keeps its own row list; rows are added to it only on the main thread, in the
	 * runnable that init posts.
	 */
	private CircleAdapter adapter;
	private ListView circlesetlist;
	
	private String creater;//圈子创建者
	private String desc;//操作描述
	private Handler handler = new Handler();
	private String localItename;
	private CarGroup group;	
	/**
	 * Holds the mdn of each member that is not the user's own phone but whose ower is the
	 * logged-in user. It is refilled by each init and used to leave those cars out of the extra
	 * rows.
	 */
	private ArrayList<String> circleMyCar=new ArrayList<String>();//得到车友圈内设置过的我的车
	private ArrayList<CircleSet> circles=new ArrayList<CircleSet>();
	/**
	 * Maps vnum to vname for the user's cars. It is filled in onCreate before init starts, so the
	 * worker thread can read it.
	 */
	private Map<String , String> carmaps=new HashMap<String, String>();
	
	/**
	 * Each of these runnables is posted from a worker thread and runs on the main thread, where
	 * Toast and the adapter may be touched.
	 */
	Runnable failUI=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作失败，请重新操作", Toast.LENGTH_SHORT).show();
		}
	};

	Runnable netUI=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
	};
	Runnable successUI=new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Shows desc, the last "desc" text that a worker thread stored in the shared field before
	 * posting this.
	 */
	Runnable carSuccess=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circlesetlist);
		Intent intent = getIntent();
		// The launching intent must carry extras with a "group" parcelable, since every request
		// below calls group.getGid().
		group=intent.getExtras().getParcelable("group");
		//左上角返回
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Going back passes the same group on to FriendOrderPanellActivity and finishes
				// this screen.
				Intent intent = new Intent();
				Bundle mbundle=new Bundle();
				mbundle.putParcelable("group", group);
				intent.putExtras(mbundle);
				intent.setClass(CircleSetActivity.this, FriendOrderPanellActivity.class);
				startActivity(intent);
				CircleSetActivity.this.finish();
			}
		});
		
		circlesetlist=(ListView)findViewById(R.id.circlesetlist);
		// A null list is passed so the adapter creates its own empty ArrayList.
		adapter = new CircleAdapter(this, R.layout.circleset, null);
		circlesetlist.setAdapter(adapter);
		// The map is rebuilt from Constants.carsall1, and a repeated vnum keeps the name of the
		// last car that has it.
		if(carmaps!=null)carmaps.clear();
		for(Car car:Constants.carsall1){
			carmaps.put(car.getVnum(), car.getVname());
		}
		init();
	}
	
	/**
	 * 初始化圈子成员的车、 手机的位置
	 */
	private void init(){		
		new Thread(new Runnable() {
			public void run() {
                URLUtill util = new URLUtill();
                String returnjson=util.getCircleSetInfo(Constants.sign,group.getGid());
                if (returnjson!=null) {
    				try {
						String result= new JSONObject(returnjson).getString("b");
						// "b" equal to "0" marks success in this reply and in every other reply
						// read here. Any other value posts failUI, while a JSONException is only
						// printed and shows nothing.
						if(result.equals("0")){
							creater = new JSONObject(returnjson).getString("creater");	
							String cen = new JSONObject(returnjson).getString("cen");
							int mn = new JSONObject(returnjson).getInt("mn");
							final ArrayList<CircleSet> rows=new ArrayList<CircleSet>();//列表的行，在主线程加入adapter
							if(circleMyCar!=null) circleMyCar.clear();
							//获得圈子所有成员(群众)的信息
							for(int i=1;i<=mn;i++){
								String mjson=new JSONObject(returnjson).getString("m"+i);
								CircleSet m=new CircleSet();
								String itname = new JSONObject(mjson).getString("itname");
								m.setItname(itname);
								String mdn = new JSONObject(mjson).getString("mdn");
								m.setMdn(mdn);
								String ower = new JSONObject(mjson).getString("ower");
								m.setOwer(ower);
								circles.add(m);
								//如果是自己的车则显示勾起的按钮
								if(Constants.loginname.equals(mdn)){
									if(carmaps.get(mdn)!=null){
										m.setCarName(carmaps.get(mdn));
									}
									String mypos = new JSONObject(mjson).getString("mypos");
									if(mypos.equals("yes")){
										m.setIsLocation("0");
									}else{
										m.setIsLocation("1");
									}
									rows.add(m);
								}else{
									// Other members count as already shared ("0"). Only those
									// whose ower is the user get a row, and their mdn is
									// remembered in circleMyCar.
									m.setIsLocation("0");
									if(Constants.loginname.equals(ower)){
										circleMyCar.add(mdn);
										m.setCarName(carmaps.get(mdn));
										rows.add(m);
									}								
								}
							}
							//carsall1中去掉存在于circleMyCar中的车，再选出车名不是以模拟开头的车
							
							ArrayList<Car> allCar =new ArrayList<Car>(); //Constants.carsall1内的和circleMyCar相重复的车都是我车友圈设置过的车 ，其他的属于我的车
							for(int i=0;i<Constants.carsall1.size();i++ ){//拷贝，不能对原数据操作
								allCar.add(Constants.carsall1.get(i));
							}
							// Example: if carsall1 holds cars A, B and one named "模拟C", and
							// circleMyCar holds A's vnum, comCar becomes [A]. After removeAll,
							// allCar is [B, 模拟C], and only B gets a new row with isLocation "1"
							// (off).
							ArrayList<Car> comCar=new ArrayList<Car>();
							for(int j=0;j<allCar.size();j++){
								for(int i=0;i<circleMyCar.size();i++){
									if(allCar.get(j).getVnum().equals(circleMyCar.get(i))){
										comCar.add(allCar.get(j));
									}
								}
							}
							// removeAll drops the same Car objects that were collected in comCar.
							allCar.removeAll(comCar);
							for(int i=0;i<allCar.size();i++){
								if(!allCar.get(i).getVname().startsWith("模拟")){
									CircleSet m=new CircleSet();
									m.setIsLocation("1");
									m.setItname(allCar.get(i).getVnum());
									m.setMdn(allCar.get(i).getVnum());
									m.setCarName(allCar.get(i).getVname());//carName
									m.setOwer(Constants.loginname);
									rows.add(m);
								}
							}
							// The rows reach the adapter on the main thread, together with its
							// notify, so the list never reads them before it is told.
							handler.post(new Runnable() {
								public void run() {
									for(CircleSet m:rows) adapter.add(m);
									successUI.run();
								}
							});
						}else{
							handler.post(failUI);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }else{
	            	handler.post(netUI);
	            }
			}
		}).start();
	}	
	
	
	/**
	 * 车更新 位置的 名字修改
	 * -- 修改车的 更新命名标签
	 *
	 */
	private class CarUpdateListener implements View.OnClickListener {
		/**
		 * Both values are copied from the row's CircleSet each time getView binds it.
		 */
		private String mdn;
		private String itname;
		
		public CarUpdateListener(String itname,String mdn) {
			this.itname=itname;
			this.mdn=mdn;
		}

		@Override
		public void onClick(View v) {
			// Opens UpdateActivity with the group, the row's mdn and its current itname under
			// "update", then finishes this screen.
			Intent intent = new Intent();
			Bundle mbundle=new Bundle();
			mbundle.putParcelable("group", group);
			mbundle.putString("mdn", mdn);
			mbundle.putString("update", itname);
			intent.putExtras(mbundle);
			intent.setClass(CircleSetActivity.this, UpdateActivity.class);
			startActivity(intent);
			CircleSetActivity.this.finish();
		}
	}

	/**
	 * 成员自己授权
	 * -- 自己点击自己勾 
	 *
	 */
	private class LocalOnClickListener implements View.OnClickListener {
		private String mdn;
		/**
		 * These hold the row views and the CircleSet of the bound row. A recycled view gets a new
		 * listener on each bind, so they always point at the current row.
		 */
		private ToggleButton location;
		private TextView update;
		private CircleSet set;
		
		public LocalOnClickListener(String mdn,ToggleButton location,TextView update,CircleSet set) {
			this.mdn=mdn;
			this.location=location;
			this.update=update;
			this.set=set;
		}

		@Override
		public void onClick(View v) {
			// onClick runs after the ToggleButton has already flipped, so isChecked is the state
			// the user asked for: checked sends an add and unchecked sends a remove.
			if(location.isChecked()){
				new Thread(new Runnable(){
					public void run() {
						URLUtill util = new URLUtill();
						String returnjson;
						// 如果是手机自己的位置 则使用setpeoplelocation
						if(mdn.startsWith(Constants.loginname)){
				        	returnjson = util.setPeopleLocation(Constants.sign,group.getGid(),"yes");
				     	}else{
				     		returnjson=util.addCircleCar(Constants.sign,mdn,group.getGid());
				     	}
						Log.i("web", "成员成功授权：  "+returnjson);
						if (returnjson!=null) {
							try {
								String result= new JSONObject(returnjson).getString("b");
								desc = new JSONObject(returnjson).getString("desc");
								if(result.equals("0")){
									// On success the row's CircleSet is set to "0" and the rename
									// link is shown, so a later getView of this row draws the same
									// state. This local runnable hides the carSuccess field, so no
									// desc toast appears.
									Runnable carSuccess=new Runnable() {
										@Override
										public void run() {
											set.setIsLocation("0");
											update.setVisibility(View.VISIBLE);
										}
									};
									handler.post(carSuccess);
								}else{
									handler.post(failUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }else{
			            	handler.post(netUI);
			            }
					}
				}).start();
			}else{
				new Thread(new Runnable(){
					public void run() {
						URLUtill util = new URLUtill();
						String returnjson;
						//如果是手机自己的位置   则使用setpeoplelocation
						if(mdn.startsWith(Constants.loginname)){
				        	returnjson = util.setPeopleLocation(Constants.sign,group.getGid(),"no");
				     	}else{
				     		returnjson=util.removeCar(Constants.sign,mdn,group.getGid());
				     	}
						Log.i("web", "成员取消授权：  "+returnjson);
						if (returnjson!=null) {
							try {
								String result= new JSONObject(returnjson).getString("b");
								desc = new JSONObject(returnjson).getString("desc");
								if(result.equals("0")){
									// This mirrors the add path: success stores "1" and hides the
									// rename link.
									Runnable carSuccess=new Runnable() {
										@Override
										public void run() {
											set.setIsLocation("1");
											update.setVisibility(View.GONE);
										}
									};
									handler.post(carSuccess);
								}else{
									handler.post(failUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }else{
			            	handler.post(netUI);
			            }
					}
				}).start();
			}
		}
	}
	
	
	
	/**
	 * 车友圈成员授权监听器
	 *
	 */
	private class LocalTogCheckListener implements CompoundButton.OnCheckedChangeListener {
		private String mdn;
		private ToggleButton carcenter;
		
		public LocalTogCheckListener(String mdn,ToggleButton carcenter) {
			this.mdn=mdn;
			this.carcenter=carcenter;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Sends the same add and remove requests as LocalOnClickListener does for a car mdn,
			// but on success it only shows the carSuccess toast with desc and changes no row
			// state.
			if(isChecked){
				new Thread(new Runnable(){
					public void run() {
						URLUtill util = new URLUtill();
						String returnjson=util.addCircleCar(Constants.sign,mdn,group.getGid());
						if (returnjson!=null) {
							try {
								String result= new JSONObject(returnjson).getString("b");
								desc = new JSONObject(returnjson).getString("desc");
								if(result.equals("0")){
									handler.post(carSuccess);
								}else{
									handler.post(failUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }else{
			            	handler.post(netUI);
			            }
					}
				}).start();
			}else{
				new Thread(new Runnable(){
					public void run() {
						URLUtill util = new URLUtill();
						String returnjson=util.removeCar(Constants.sign,mdn,group.getGid());
						if (returnjson!=null) {
							try {
								String result= new JSONObject(returnjson).getString("b");
								desc = new JSONObject(returnjson).getString("desc");
								if(result.equals("0")){
									handler.post(carSuccess);
								}else{
									handler.post(failUI);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }else{
			            	handler.post(netUI);
			            }
					}
				}).start();
			}
		}
	}

	/**
	 * 车友圈  设置适配器
	 *
	 */
	private class CircleAdapter extends ArrayAdapter<CircleSet> {
		private int textViewResourceId;
		private List<CircleSet> objects;

		public CircleAdapter(Context context, int textViewResourceId, List<CircleSet> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			// The adapter works on this list, and getCount and getItem read it instead of the base
			// class storage.
			this.objects = objects==null? new ArrayList<CircleSet>(): objects;
		}

		/**
		 * add and clear only change the adapter's own list and do not notify. Callers must call
		 * them on the main thread and notifyDataSetChanged afterwards.
		 */
		@Override
		public void add(CircleSet object) {
			objects.add(object);
		}
		@Override
		public void clear() {
			objects.clear();
		}

		public int getCount() {
			return objects.size();
		}

		public CircleSet getItem(int position) {
			return objects.get(position);
		}

		/**
		 * Views are reused through ViewHolder. Every bind rewrites the text, checked state,
		 * visibility and listeners, so nothing carries over from a previous row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId, null);
				ViewHolder holder = new ViewHolder();
				holder.carlocation=(ToggleButton)convertView.findViewById(R.id.carLocation);
				holder.carname=(TextView)convertView.findViewById(R.id.carname);
				holder.carUpdate=(TextView)convertView.findViewById(R.txt.mupdate);
				
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			CircleSet m = getItem(position);
			holder.carUpdate.setText(m.getItname());
			// Position 0 is always labelled "我的位置", whatever row sits there; other rows show their
			// car name.
			if(position==0){
				holder.carname.setText("我的位置");
			}else{
				holder.carname.setText(m.getCarName());
			}
			// 已经在车友圈内设置过的车 按钮为选中状态
			if(m.getIsLocation().equals("0")){
				holder.carlocation.setChecked(true);
				holder.carUpdate.setVisibility(View.VISIBLE);
			}else{
				holder.carlocation.setChecked(false);
				holder.carUpdate.setVisibility(View.GONE);
			}
			holder.carUpdate.setOnClickListener(new CarUpdateListener(m.getItname(),m.getMdn()));
			holder.carlocation.setOnClickListener(new LocalOnClickListener(m.getMdn(),holder.carlocation,holder.carUpdate,m));
			return convertView;
		}
	}

	/**
	 * Holds the three views of one row layout and is stored as that view's tag.
	 */
	public class ViewHolder {
		private ToggleButton carlocation;
		private TextView carname;
		private TextView carUpdate;
	}
}
