/*
 * Renames a circle. It reads the group, its current name ("update") and "mdn" from the intent
 * extras, shows the name for editing, and on save sends the new name through URLUtill.setItname on
 * a worker thread. On a "b" of "0" it opens CircleLeaderSetActivity when the logged-in user
 * created the group, otherwise CircleSetActivity, and then finishes. The back button makes the
 * same choice without saving. The server's desc text is shown through descUI on the main thread.
 */
package com.renrevia.webcarnet.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.CarGroup;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity{
	private CarGroup group;
	private EditText nameText,edit_login1;

	/**
	 * Written by the save thread and read by descUI on the main thread.
	 */
	private String desc;

	private DisplayMetrics metrics;
	private int width;
	private int height;

	private Button selectYZM;

	private TextView register_desc;

	/**
	 * Created during field initialisation on the main thread, so the runnables posted to it run
	 * there.
	 */
	Handler handler = new Handler();
	Runnable netUI = new Runnable(){

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
		}
		
	};
	Runnable descUI = new Runnable(){

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
		}
		
	};
	Runnable failUI = new Runnable(){

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
		}
		
	};
	private String authcode;

	private String sign;

	private String mdn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_update);
		final Intent intent = getIntent();
		// The extras must exist and carry a "group" parcelable. Without them, the later calls on
		// group fail.
		final Bundle bundle = intent.getExtras();
		group = bundle.getParcelable("group");
		final String carname = bundle.getString("update");//获取名称
		mdn = bundle.getString("mdn");
		// 返回
		findViewById(R.btn.back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The creator of the group decides which settings screen the user returns
						// to.
						if (group.getCreater().equals(Constants.loginname)) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putParcelable("group", group);
							intent.putExtras(bundle);
							intent.setClass(UpdateActivity.this,
									CircleLeaderSetActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putParcelable("group", group);
							intent.putExtras(bundle);
							intent.setClass(UpdateActivity.this,
									CircleSetActivity.class);
							startActivity(intent);
						}
						UpdateActivity.this.finish();
					}
				});
		
		nameText = (EditText)findViewById(R.id.edit_login);
		nameText.setText(carname);
		
		LinearLayout save = (LinearLayout)findViewById(R.btn.save);
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String edit = nameText.getText().toString();
				// Only an empty string is refused, so a name made only of spaces is still sent.
				if (edit==null ||edit.equals("")) {
					Toast.makeText(getApplicationContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
				}else {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							URLUtill util = new URLUtill();
							String jsonStr = util.setItname(Constants.sign, mdn,group.getGid(),nameText.getText().toString());
							if (jsonStr != null) {
								try {
									String b = new JSONObject(jsonStr).getString("b");
									desc = new JSONObject(jsonStr).getString("desc");
									// On success the next screen opens and this one finishes. The
									// toast below is still posted.
									if (b.equals("0")) {
										
										if (Constants.loginname.equals(group.getCreater())) {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putParcelable("group", group);
											intent.putExtras(bundle);
											intent.setClass(UpdateActivity.this,
													CircleLeaderSetActivity.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putParcelable("group", group);
											intent.putExtras(bundle);
											intent.setClass(UpdateActivity.this,
													CircleSetActivity.class);
											startActivity(intent);
										}
										UpdateActivity.this.finish();
									}
									// descUI is posted after both a successful and a refused save,
									// so the server's desc is shown either way.
									handler.post(descUI);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else {
								handler.post(netUI);
							}
						}
					}).start();
				}
			}
		});
		
	}

	/**
	 * Inserts text at the cursor. A negative selection start, or one at or past the end, appends
	 * instead. For example, "abc" with the cursor at 1 and text "X" gives "aXbc", while a cursor
	 * at 3 gives "abcX".
	 */
	private void setEditText(EditText ediText, String text) {
		int index = ediText.getSelectionStart();
		Editable edit = ediText.getEditableText();// 获取EditText的文字
		if (index < 0 || index >= edit.length()) {
			edit.append(text);
		} else {
			edit.insert(index, text);// 光标所在位置插入文字
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		this.finish();
		super.onDestroy();
	}

}
