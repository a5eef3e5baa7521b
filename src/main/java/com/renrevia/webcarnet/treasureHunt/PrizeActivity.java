/*
 * Shows the user's gold-coin ranking list. onCreate attaches an empty PrizeAdapter to the list
 * view, and init fetches the data on a background thread and parses it as JSON. On success the
 * rows are built off the UI thread, then added to the adapter on the UI thread through handler,
 * followed by successUI, which refreshes the list and the summary line. A failure code shows the
 * server's desc in a toast via failUI, and a null response shows a network-error toast via netUI.
 * rank, sum and desc are written by the worker thread and read in these posted runnables.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Prize;
import com.renrevia.webcarnet.util.URLUtill;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrizeActivity extends Activity {
  private ListView prizelist;
  private ListView prizelist1;
  private String rank;
  private String sum;
  private PrizeAdapter prizeAdapter;
  private RelativeLayout inputContainer;
  private String desc;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread, where views may be touched.
   */
  private Handler handler = new Handler();
  private ArrayList<Prize> prizes = new ArrayList<Prize>();
  private URLUtill util = new URLUtill();
private TextView totalTxt;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize);
		prizelist = (ListView) findViewById(R.id.moneylist);
		// Passing null makes the adapter create its own empty list, which init fills later.
		prizeAdapter = new PrizeAdapter(this, R.layout.list_prizeadapter, null);
		prizelist.setAdapter(prizeAdapter);
		totalTxt = (TextView) findViewById(R.id.totalTxt);
		init();
  }
  private void init() {
		new Thread(new Runnable() {

			@Override
			public void run() {
		    	// Blocking network call, which is why it runs on this worker thread; a null result
		    	// is treated as a network failure.
		    	String obj = util.getName(Constants.sign);
		    	if(obj!=null){
		    		try{
		    			String b = new JSONObject(obj).getString("b");
		    			// A "b" value of "0" marks success; any other value is handled as an error
		    			// described by "desc".
		    			if(b.equals("0")){
		    				int n = new JSONObject(obj).getInt("n");
		    				sum = new JSONObject(obj).getString("sum");
		    				 rank = new JSONObject(obj).getString("rank");
		    				final List<Prize> list = new ArrayList<Prize>();
		                    // Entries are numbered from 1 to n: with n = 3 the keys read are "n1",
		                    // "n2" and "n3", and the rows get pids "1", "2" and "3". Each entry is
		                    // itself a JSON string holding "sim", shown as the time, and "sum",
		                    // shown as the name. With n = 0 the list stays empty, but successUI
		                    // still updates the summary.
		                    for (int i = 1; i <=n; i++) {
		                    	String ni = new JSONObject(obj).getString("n"+i);
		                    	Prize prize = new Prize();
		                        prize.setTime(new JSONObject(ni).getString("sim"));
		                        prize.setPid(i+"");
		                        prize.setPname(new JSONObject(ni).getString("sum")); 
		                        list.add(prize);
		                    }
		                
		                    // The rows are added and the list view told about them together, on the
		                    // UI thread.
		                    handler.post(new Runnable() {
		                    	public void run() {
		                    		for (Prize prize : list) {
		                    			prizeAdapter.add(prize);
		                    		}
		                    		successUI.run();
		                    	}
		                    });
		    			}else{
		    				desc = new JSONObject(obj).getString("desc");
		    				handler.post(failUI);
		    			}
		    		}catch(JSONException e){
		    			// A malformed response is only logged and no toast is posted, so the list
		    			// just stays empty.
		    			e.printStackTrace();
		    		}
		    	}else{
		    		handler.post(netUI);
		    	}
			}
		}).start();
	}
  
  Runnable fupdateUI1 = new Runnable() {
		@Override
		public void run() {
			Toast msg = Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT);
	    	msg.show();
		}
	};
  
  /**
   * Keeps its own list and overrides add, clear, getCount and getItem to use it, so the base
   * ArrayAdapter list is never read. Because this add does not notify the list view, callers must
   * call notifyDataSetChanged afterwards, as successUI does.
   */
  private class PrizeAdapter extends ArrayAdapter<Prize> {
    private int textViewResourceId;
    private List<Prize> objects = null;

    public PrizeAdapter(
        Context context, int textViewResourceId, List<Prize> objects) {
      super(context, textViewResourceId, objects);
      this.textViewResourceId = textViewResourceId;
      this.objects = objects;
      if(objects==null){
			this.objects = new ArrayList<Prize>();
		}
    }
    @Override
	public void add(Prize object) {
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
    public Prize getItem(int position) {
      return objects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // Reuses a recycled row when one is given and inflates a new one only otherwise; the three
        // text views are looked up again on every call.
        convertView = getLayoutInflater().inflate(textViewResourceId, null);
      }
   
        TextView left = (TextView) convertView.findViewById(R.id.left);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView addr = (TextView) convertView.findViewById(R.id.addr);
        Prize prize = getItem(position);
        // Appending an empty string turns a null value into the text "null" instead of failing.
        left.setText((prize.getPid())+"");
        time.setText((prize.getTime())+"");
        addr.setText((prize.getPname())+"");
       
      return convertView;
    }
  }

  public class ViewHolder {
    private CheckBox left;
    private TextView time;
    private TextView addr;
    private TextView huo;
  }
  
	 Runnable successUI = new Runnable() {   	
			@Override
			public void run() {
				// Runs in the same posted runnable that added the rows, so the list and the rank
				// and coin summary update together.
				prizeAdapter.notifyDataSetChanged();
				totalTxt.setText("我在全省排名"+rank+"位，金币总数为"+sum+"个");
			}
	    };
	 Runnable failUI = new Runnable() {
			@Override
			public void run() {
				Toast msg = Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT);
		    	msg.show();
			}
		};
	 Runnable netUI = new Runnable() {
			@Override
			public void run() {
				Toast msg = Toast.makeText(getApplicationContext(), "网络异常，请检查", Toast.LENGTH_SHORT);
		    	msg.show();
			}
		};
	 Runnable updateUI = new Runnable() {
			@Override
			public void run() {
			Toast msg = Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT);
	    	msg.show();
			}
		};
}
