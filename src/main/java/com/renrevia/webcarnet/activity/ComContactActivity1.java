/*
 * Lets the user pick phone contacts from a sectioned, letter-indexed list and send the current
 * coordinates to their numbers through URLUtill.doShare. Device contacts that have a phone number
 * are copied into the local DbHandler store: on first launch when the store is empty, or on demand
 * from the refresh button after a confirmation. initData then regroups the stored contacts by
 * pinyin index into (section, contacts) pairs for ContactAdapter. Row taps and checkboxes both
 * edit selectContact, which the share worker thread reads. The refresh path also shares the cur
 * field and the "curcount" preference with initData and updatedCountToastTask to report how many
 * contacts changed.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.db.DbHandler;
import com.renrevia.webcarnet.entity.Contact;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.PinYinUtils;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;
import com.fennoza.android.framework.view.sos.IndexTextView;
import com.fennoza.android.framework.view.sos.SosUniversalAdapter;
import com.fennoza.android.framework.view.sos.SosUniversalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ComContactActivity1 extends Activity implements
		View.OnClickListener , IndexTextView.OnSectionTouchListener {
	/**
	 * Both default to 0, and onClick treats a 0 in either coordinate as having no location, so
	 * sharing is refused.
	 */
	private double lat , lon;
	private String sign , owner;
	private MessageHandler handler;
	private Button share;
	private Button updateButton;

	private ProgressDialog waitDialog;

	private ProgressDialog dialog;
	private SosUniversalListView listView;
	private EditText user_edit;
	private ContactAdapter adapter;
	/**
	 * Membership is tested with List.contains and remove, so toggling depends on Contact equality.
	 */
	private List<Contact> selectContact = new ArrayList<Contact>();
	private IndexTextView indexTextView;
	private Map<String, String> contactmap = new HashMap<String, String>();
	private Handler uiHandler = new Handler();
	/**
	 * Set to "update" only by the refresh path, and reset to "noupdate" after initData has
	 * compared counts.
	 */
	private String isflag = "noupdate";
	/**
	 * Stays null until the refresh thread assigns it; initData and updatedCountToastTask read its
	 * row count afterwards.
	 */
	private Cursor cur = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		Intent intent = this.getIntent();
		this.lat = intent.getDoubleExtra("lat", 0.00);
		this.lon = intent.getDoubleExtra("lon", 0.00);
		this.sign = intent.getStringExtra("sign");

		owner = intent.getStringExtra("owner") ;
		if(!StringUtils.isNullOrBlank(owner))
		{
			// An owner of "pub" replaces whatever coordinates the intent carried with fixed
			// values, so sharing is never blocked by missing location.
			if(owner.equals("pub"))
			{
				this.lat = 30.8003749847412109375 ;
				this.lon = 111.968132019042968750 ;
			}
		}
		
		handler = new MessageHandler(this);
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在发送您的分享信息，请稍候...");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		user_edit = (EditText) findViewById(R.id.user_edit);
		share = (Button) findViewById(R.btn.share);
		share.setOnClickListener(this);
		updateButton = (Button) findViewById(R.btn.share1);
		updateButton.setOnClickListener(this);
		
		listView = (SosUniversalListView) this.findViewById(R.id.listView);
		adapter = new ContactAdapter(ComContactActivity1.this,
				R.layout.adapter_contact, null);
		listView.setAdapter(adapter);
		// Tapping a row toggles the contact in or out of the selection, then redraws so every
		// checkbox matches selectContact.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				final Contact contact = adapter.getItem(position);
				if (selectContact.contains(contact)) {
					selectContact.remove(contact);
					Log.i("web", "remove");
				} else {
					selectContact.add(contact);
					Log.i("web", "add");
				}

				adapter.notifyDataSetChanged();
			}
		});

		indexTextView = (IndexTextView) findViewById(R.id.indexTextView);
		indexTextView.setOnSectionTouchListener(this);
		indexTextView.setSectionIndexer(adapter);

		initContact();
		
	}

	/**
	 * Imports only when the store is empty, on a worker thread, and always ends by running
	 * initData on the UI thread. The progress dialog is shown through runOnUiThread because this
	 * method runs off the UI thread.
	 */
	private void initContact() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在初始化联系人列表，请稍后...");
		dialog.setCancelable(false);

		new Thread() {
			@Override
			public void run() {
				DbHandler dbHandler = DbHandler.getInstance(ComContactActivity1.this);
				int count = dbHandler.getContactCount();
				if (count <= 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					});
					Cursor cur = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null, null, null,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

					int i = 0;
					// Stores the provider's total contact count, including contacts without a
					// phone, as the baseline the refresh path compares against.
					WriteSharedPreferences("curcount",String.valueOf(cur.getCount()));
					while (cur.moveToNext()) {
						String contactId = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
						String disPlayName = cur
								.getString(cur
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						int phoneCount = cur
								.getInt(cur
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						// Only contacts flagged as having a phone are saved, and only the first
						// number returned for each one is kept.
						if (phoneCount > 0) {
							Cursor phones = getContentResolver()
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
													+ contactId, null, null);
							Contact contact = new Contact();
							contact.setName(disPlayName);
							if (phones.moveToFirst()) {
								String phoneNumber = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								// The regex removes all whitespace, so "138 0000 0000" becomes
								// "13800000000".
								phoneNumber = phoneNumber.replaceAll(
										"\\s*", "");
								contact.setTelphone(phoneNumber);
							}
							phones.close();
							// The stored pinyin is what the store's index and section queries
							// group by.
							contact.setPinYin(PinYinUtils.getPinYin(contact
									.getName()));

							dbHandler.save("contact", contact);
							i++;
						}
					}
					cur.close();
					dialog.dismiss();
				}
				// initData touches the adapter and the index view, so it is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initData();
					}
				});
			}
		}.start();
	}

	/**
	 * Section order is the list order: a "#" section of non-Chinese names comes first, then one
	 * section per index entry except "#", skipping empty ones. A section's position in datas is
	 * the section number the adapter and index bar use.
	 */
	private void initData() {
		DbHandler dbHandler = DbHandler.getInstance(this);

		List<String> index = dbHandler.listContactIndex();
		List<Pair<String, List<Contact>>> datas = new ArrayList<Pair<String, List<Contact>>>();
		List<Contact> nonChinese = dbHandler.listNonChineseContact();
		datas.clear();
		if (nonChinese != null && !nonChinese.isEmpty()) {
			datas.add(new Pair<String, List<Contact>>("#", nonChinese));
			indexTextView.insertText(0, "#");
		}
		for (String py : index) {
			if (!py.equals("#")) {
				List<Contact> c = dbHandler.listContact(py);
				if (c != null && !c.isEmpty()) {
					datas.add(new Pair<String, List<Contact>>(py, c));
				}
			}
		}
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		// The refresh path sets isflag to "update" before its initData call, so this comparison
		// runs for that refresh.
		if(isflag.equals("update")){
			String count = ReadSharedPreferences("curcount");
			if (Integer.parseInt(count) >= cur.getCount()) {
				uiHandler.post(noUpdateToastTask);
			} else {
				uiHandler.post(updatedCountToastTask);
				Shared.put(ComContactActivity1.this, "curcount",
						String.valueOf(cur.getCount()));
			}
			isflag = "noupdate";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.btn.share:
			// Sharing is refused only when no contact is checked and the typed number box is also
			// empty.
			if (selectContact.isEmpty()
					&& user_edit.getText().toString().equals("")) {
				handler.showMessage("您还没有选择好友，无法进行分享哦");
			} else {

				if (lat != 0 && lon != 0) {
					waitDialog.show();

					new Thread() {
						public void run() {
							URLUtill urlUtill = new URLUtill();
							try {
								// 循环遍历联系人
								String phones = "";
								// With checked numbers "a" and "b" and typed "c", phones becomes
								// "a;b;c;", and the trailing semicolon is then cut to give
								// "a;b;c".
								for (Contact contact : selectContact) {
									phones += contact.getTelphone() + ";";
								}
								if(!user_edit.getText().toString().equals("") && user_edit.getText().toString() != null)
								{
									phones +=user_edit.getText().toString()+";" ;
								}
								
								if(phones.lastIndexOf(';') > 0)
									phones = phones.substring(0, phones.length() - 1);
								
								String json = urlUtill.doShare(sign, lat + "",
										lon + "", "", phones);

								// An empty response is reported as a timeout. A "b" field equal to
								// "0" means success, any other value is reported as server busy,
								// and any exception, including JSON parsing, is reported as server
								// busy too.
								if (!StringUtils.isNullOrBlank(json)) {

									JSONObject result = new JSONObject(json);
									String b = result.getString("b");
									if (b.equalsIgnoreCase("0")) {
										showToast("恭喜，您的位置已经分享给了您的好友");
									} else {
										showToast("抱歉，服务器忙，请稍候再试");
									}
								} else {
									showToast("网络连接超时！");
								}
							} catch (Exception e) {
								showToast("抱歉，服务器忙，请稍候再试");
							}
						};
					}.start();
				} else {
					handler.showMessage("未获取到位置信息，无法进行分享");
				}
			}
			break;
		case R.btn.share1:
			AlertDialog.Builder alert = new AlertDialog.Builder(ComContactActivity1.this);
            alert.setMessage("是否更新通讯录");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog1, final int which) {
					new Thread(){
						@Override
						public void run() {
							DbHandler dbHandler = DbHandler.getInstance(ComContactActivity1.this);
							// Clears the store and re-imports from the provider. The cursor is
							// kept in the cur field so the later count comparison can use its row
							// count.
							dbHandler.delete();
							cur = getContentResolver()
										.query(ContactsContract.Contacts.CONTENT_URI, null,
												null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
							
							while (cur.moveToNext()) {
								String contactId = cur
										.getString(cur
												.getColumnIndex(ContactsContract.Contacts._ID));
								String disPlayName = cur
										.getString(cur
												.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
								int phoneCount = cur
										.getInt(cur
												.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
								if (phoneCount > 0) {
									Cursor phones = getContentResolver()
											.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
													null,
													ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
															+ contactId, null, null);
									Contact contact = new Contact();
									contact.setName(disPlayName);
									if (phones.moveToFirst()) {
										String phoneNumber = phones
												.getString(phones
														.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s*", "");
										contact.setTelphone(phoneNumber);
									}
									phones.close();
									contact.setPinYin(PinYinUtils.getPinYin(contact
											.getName()));
									dbHandler.save("contact", contact);
								}
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The flag must be set before initData runs so that it
									// performs the count comparison.
									isflag = "update";
									initData();
								}
							});
							dialog1.dismiss();
						}
					}.start();
			    }
			});
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
			});
            alert.create().show() ;
			break;
		}
	}

	/**
	 * Flattens the ordered (section name, contacts) pairs into one row sequence. Position p falls
	 * in the first section whose cumulative size exceeds p.
	 */
	private class ContactAdapter extends SosUniversalAdapter {
		private List<Pair<String, List<Contact>>> objects;
		private int textViewResourceId;

		public ContactAdapter(Context context, int textViewResourceId,
				List<Pair<String, List<Contact>>> objects) {
			super();
			this.textViewResourceId = textViewResourceId;
			// A null list becomes empty, so getCount and the section methods work before setData
			// is called.
			this.objects = objects == null ? new ArrayList<Pair<String, List<Contact>>>()
					: objects;
		}

		public void setData(List<Pair<String, List<Contact>>> objects) {
			this.objects = objects;
		}

		@Override
		public int getCount() {
			int c = 0;
			for (Pair<String, List<Contact>> o : objects) {
				c += o.second.size();
			}
			return c;
		}

		@Override
		public Contact getItem(int position) {
			// With section sizes [2,3], position 3 fails the first check (3 < 2), c becomes 2,
			// then 3 < 5 returns the second section's item at index 1. Positions past the end
			// return null.
			int c = 0;
			for (Pair<String, List<Contact>> o : objects) {
				if (position >= 0 && position < c + o.second.size()) {
					return o.second.get(position - c);
				}
				c += o.second.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {

		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			if (displaySectionHeader) {
				TextView header = (TextView) view.findViewById(R.txt.header);
				// The header text is the name of the section that contains this position.
				header.setText(getSections()[getSectionForPosition(position)]);
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(textViewResourceId,
						null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.txt.name);
				holder.tel = (TextView) convertView.findViewById(R.txt.tel);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.line = convertView.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Contact contact = getItem(position);
			holder.name.setText(contact.getName());
			holder.tel.setText(contact.getTelphone());

			// Views are recycled, so the checked state is reset from selectContact on every bind.
			if (selectContact.contains(contact)) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			
			// The tag lets the listener on a recycled checkbox resolve the contact currently bound
			// to it, not the one it was first created for.
			holder.cb.setTag(contact);
			holder.cb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Contact contact = (Contact) view.getTag();
					if (((CheckBox) view).isChecked()) {
						selectContact.add(contact);
					} else {
						selectContact.remove(contact);
					}
				}
			});
			// hide the divider on the last row of each section
			int section = getSectionForPosition(position);
			// count ends as the number of rows through this section. With sizes [2,3], position 4
			// is in section 1, count is 5, and 4 == 5 - 1, so the divider is hidden.
			int count = 0;
			for (int i = 0; i <= section; ++i) {
				count += objects.get(i).second.size();
			}
			if (position == count - 1)
				holder.line.setVisibility(View.GONE);
			else
				holder.line.setVisibility(View.VISIBLE);
			return convertView;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView tv = (TextView) header.findViewById(R.txt.header);
			tv.setText(getSections()[getSectionForPosition(position)]);
			// alpha goes in the top byte: the background is 0x359fd9 at that opacity, and the text
			// is black at the same opacity.
			tv.setBackgroundColor(alpha << 24 | (0x359fd9));
			tv.setTextColor(alpha << 24);
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the first row of a section. With sizes [2,3], section 1 gives 2. A section
			// number that matches no index in the loop gives 0.
			if (section < 0)
				section = 0;
			if (section > objects.size())
				section = objects.size() - 1;
			int c = 0;
			for (int i = 0; i < objects.size(); ++i) {
				if (section == i)
					return c;
				c += objects.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Positions outside every section map to section 0.
			int c = 0;
			for (int i = 0; i < objects.size(); ++i) {
				if (position >= c && position < c + objects.get(i).second.size()) {
					return i;
				}
				c += objects.get(i).second.size();
			}
			return 0;
		}

		@Override
		public String[] getSections() {
			// Section names in list order. The index bar and the headers both look them up by
			// section number.
			String[] sections = new String[objects.size()];
			for (int i = 0; i < objects.size(); ++i) {
				sections[i] = objects.get(i).first;
			}
			return sections;
		}

		public class ViewHolder {
			TextView name, tel;
			CheckBox cb;
			View line;
		}
	}

	/**
	 * Called from the share worker thread, so it hops to the UI thread before hiding the wait
	 * dialog and showing the message.
	 */
	private void showToast(final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitDialog.hide();
				handler.showMessage(message);
			}
		});
	}

	Runnable emptyTask = new Runnable() {

		@Override
		public void run() {

		}
	};
	
	Runnable noUpdateToastTask = new Runnable() {
		
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作完成，这次没有更新",
        			Toast.LENGTH_SHORT).show();
			
		}
	};

	/**
	 * Shows the cursor's row count minus the stored count. For example, 125 - 120 gives "5", and
	 * 125 is then stored as the new baseline.
	 */
	Runnable updatedCountToastTask = new Runnable() {

		@Override
		public void run() {
			String count = ReadSharedPreferences("curcount");
			Toast.makeText(getApplicationContext(), "已更新" + (cur.getCount()-Integer.parseInt(count)) + "个联系人",
        			Toast.LENGTH_SHORT).show();
			WriteSharedPreferences("curcount",String.valueOf(cur.getCount()));
		}

	};

	Runnable initContactTask = new Runnable() {

		@Override
		public void run() {
			initContact();
		}

	};

	/**
	 * Uses a preferences file also named "curcount", and returns null when the key has never been
	 * written.
	 */
	public String ReadSharedPreferences(String key) {
		SharedPreferences settings = getSharedPreferences("curcount", MODE_PRIVATE);
		String value = settings.getString(key, null);
		return value;
	}

	/**
	 * commit writes synchronously, so the value is stored before the import thread carries on.
	 */
	public void WriteSharedPreferences(String key,String value) {
		SharedPreferences settings = getSharedPreferences("curcount",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        waitDialog.dismiss();
    }

	@Override
	public void onTouch(Object section, int position) {
		listView.setSelection(position);
	}

}
