/*
 * Shows a list of alarm-style entries handed over in the launching Intent. The "flag" extra
 * chooses which string list extra to read: "sys", "shes" or "friends". getContent splits each
 * string at "%" into a description and a time and builds Salarm objects. SalarmListAdapter then
 * renders each one into a salarm row. The title area is scaled against a 480x800 reference, and
 * tapping it closes the screen.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Salarm;

import java.util.ArrayList;

public class SalarmInfoListActivity extends Activity {
	private LinearLayout salarmlist_title;
	private Button button_back;
	private LinearLayout linear_back;
	private LinearLayout linear_main;
	private TextView text_main;
	/**
	 * Declared with several other view and bitmap fields; only some of them are assigned in this
	 * class.
	 */
	private Bitmap rawBitmap;
	private DisplayMetrics metrics;
	private TextView register_desc;
	private Button back_button;
	private TextPaint tp;
	/**
	 * Overwritten on every getView call, so it always points at the last row that was bound.
	 */
	private TextView saText;
	private TextView timeText;
	private ArrayList<String> sys;
	private ArrayList<String> shes;
	private ArrayList<String> friends;
	private ArrayList<String> content;
	private int width;  
	private int height; 
	private Bitmap rawBitmap1;
	private String top;
	/**
	 * Start at 0 and are never changed by the code shown here.
	 */
	private int saSize=0;
	private int saTextSize=0;
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salarminfolist);
        WindowManager wm  = (WindowManager) getSystemService(WINDOW_SERVICE);   
        width  = wm.getDefaultDisplay().getWidth();    
        height = wm.getDefaultDisplay().getHeight();
        metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
        LinearLayout titleButton = (LinearLayout) findViewById(R.id.button_titile);
        LayoutParams lo_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lo_params.width = (width*175)/480;
        lo_params.height = (height*72)/800; 
        titleButton.setLayoutParams(lo_params);
        // The whole title block acts as a back control that finishes the activity.
        titleButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        back_button = (Button) findViewById(R.id.back_button);	
        LayoutParams lo_params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // A quarter of the scaled title height; on an 800px screen this is 72/4 = 18px.
        lo_params1.topMargin = (height*72/800)/4;
        lo_params1.leftMargin = width*20/480;
        lo_params1.rightMargin = width*10/480;
        back_button.setLayoutParams(lo_params1);
        register_desc = (TextView) findViewById(R.id.register_desc);
        LayoutParams lo_params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lo_params2.topMargin = (height*72/800)/4;
        register_desc.setLayoutParams(lo_params2);
        // Makes the title text bold through its Paint instead of through a typeface.
        tp = register_desc.getPaint(); 
        tp.setFakeBoldText(true);
        
        Intent intent = getIntent();
        // A "flag" extra is required, since equalsIgnoreCase is called on it directly. Matching
        // ignores case, so "SYS" selects the sys list too.
        String flag = intent.getStringExtra("flag");
        if(flag.equalsIgnoreCase("sys")){
        	sys = intent.getStringArrayListExtra("sys");
			// content stays null unless flag matches one of the three names, and getContent needs
			// a non-null list.
			content = sys;
        }else if(flag.equalsIgnoreCase("shes")){
        	shes = intent.getStringArrayListExtra("shes");
			content = shes;
        }else if(flag.equalsIgnoreCase("friends")){
        	friends = intent.getStringArrayListExtra("friends");
			content = friends;
        }
        
        LinearLayout listLinearLayout_Panel = (LinearLayout) findViewById(R.id.listLinearLayout_Panel);
        LayoutParams lo_params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // The list panel takes 500/800 of the screen height, below a 40/800 gap.
        lo_params3.height = (height*500/800);
        lo_params3.topMargin = (height*40/800);
        listLinearLayout_Panel.setLayoutParams(lo_params3);
        
        ArrayList<Salarm> salarms=getContent(content);
        System.out.println("newsalar:  "+salarms.size());
        ListView salarmlist = (ListView) findViewById(R.id.listview);
        salarmlist.setAdapter(new SalarmListAdapter(salarms));
	}
	
	/**
	 * Builds one Salarm per input string, keeping input order. An empty list gives an empty
	 * result.
	 */
	public ArrayList<Salarm> getContent(ArrayList<String> contents){
		
		ArrayList<Salarm> salarms = new ArrayList<Salarm>();
		for(int i=0;i<contents.size();i++){
			Salarm salarm = new Salarm();
			// 每项格式为 "描述%时间"
			String[] strs = contents.get(i).split("%");
			System.out.println(strs[0]+"   "+strs[1]);
			salarm.setDesc(strs[0]);
			salarm.setTime(strs[1]);
			salarms.add(salarm);
		}
		
		return salarms;
	}
	
	/**
	 * Adapter over the parsed list; the row count follows the list's size.
	 */
	private class SalarmListAdapter extends BaseAdapter {

		/**
		 * This initial empty list is replaced by the one passed to the constructor.
		 */
		ArrayList<Salarm> salarms = new ArrayList<Salarm>();
		public SalarmListAdapter(ArrayList<Salarm> salarms) {
			this.salarms = salarms;
		}

		@Override
		public int getCount() {
			return salarms.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, boxed, not the Salarm at that position.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no recycled view to reuse; recycled rows just get
			// new text.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.salarm, null);
			saText = (TextView) convertView.findViewById(R.id.saText);
			saText.setText(salarms.get(position).getDesc());
			
			timeText= (TextView) convertView.findViewById(R.id.saTime);
			timeText.setText(salarms.get(position).getTime());
			
			return convertView;
		}
	}
	
}
