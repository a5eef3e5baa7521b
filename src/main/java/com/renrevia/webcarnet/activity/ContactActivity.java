/*
 * Shows the phone's contacts as a list grouped by pinyin sections, with checkboxes, and shares the
 * caller's location with the chosen numbers. onCreate reads the coordinates, sign and owner from
 * the launching intent, wires the views, and calls initContact. initContact copies contacts from
 * the system provider into the local database on a worker thread, but only when the database holds
 * none. It then runs initData on the UI thread to group the contacts into the adapter. The row
 * click listener, the row checkbox and the share thread all share the selection in selectContact.
 * The refresh button reloads the database and sets isflag, so initData compares the new contact
 * count with the count kept in preferences.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.DisplayMetrics;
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

/**
 * 联系人列表.
 * 
 */

public class ContactActivity extends Activity implements View.OnClickListener,
		IndexTextView.OnSectionTouchListener {

	private MessageHandler handler;
	private SosUniversalListView listView;
	private IndexTextView indexTextView;
	private Button share;
	private Button updateButton;
	private EditText user_edit;
	private ProgressDialog waitDialog;
	private ContactAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Coordinates from the intent, 0 when the extra is absent; the share button refuses to send
	 * while either is 0.
	 */
	private double lat;
	private double lon;
	/**
	 * Passed unchanged as the first argument of doShare.
	 */
	private String sign;
	/**
	 * When this is "pub", onCreate replaces the intent coordinates with fixed ones.
	 */
	private String owner;
	/**
	 * Ticked contacts; the row click and the row checkbox add and remove entries through list
	 * contains and remove.
	 */
	private List<Contact> selectContact = new ArrayList<Contact>();
	private Map<String, String> contactmap = new HashMap<String, String>();
	/**
	 * Posts the refresh-result toasts from initData onto the main thread.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Only the refresh flow sets this to "update", so the next initData reports the count change;
	 * initData then resets it to "noupdate".
	 */
	private String isflag = "noupdate";
	/**
	 * Cursor from the last refresh, left open; initData and updatedCountToastTask read its row
	 * count, so it must be assigned before isflag becomes "update".
	 */
	private Cursor cur = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lat", 0);
		lon = intent.getDoubleExtra("lon", 0);
		sign = intent.getStringExtra("sign");
		owner = intent.getStringExtra("owner");
		// Only a non-blank owner equal to "pub" overrides the coordinates; null or other values
		// keep the intent values.
		if (!StringUtils.isNullOrBlank(owner)) {
			if (owner.equals("pub")) {
				lat = 30.80037498474121;
				lon = 111.96813201904297;
			}
		}
		handler = new MessageHandler(ContactActivity.this);
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在发送您的分享信息，请稍候...");

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = wm.getDefaultDisplay().getWidth();
		@SuppressWarnings("deprecation")
		int height = wm.getDefaultDisplay().getHeight();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);

		user_edit = (EditText) findViewById(R.id.user_edit);

		share = (Button) findViewById(R.btn.share);
		share.setOnClickListener(this);

		updateButton = (Button) findViewById(R.btn.share1);
		updateButton.setOnClickListener(this);

		listView = (SosUniversalListView) findViewById(R.id.listView);

		// A null list gives the adapter an empty section list until initData calls setData.
		adapter = new ContactAdapter(this, R.layout.adapter_contact, null);

		listView.setAdapter(adapter);
		// Clicking a row toggles its contact in or out of the selection, then redraws so the
		// checkbox matches.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact contact = adapter.getItem(position);
				if (selectContact.contains(contact)) {
					selectContact.remove(contact);
				} else {
					selectContact.add(contact);
				}
				adapter.notifyDataSetChanged();
			}
		});

		indexTextView = (IndexTextView) findViewById(R.id.indexTextView);
		indexTextView.setOnSectionTouchListener(this);
		// The index bar takes its section titles and positions from the adapter; a touch on it
		// ends in onTouch.
		indexTextView.setSectionIndexer(adapter);

		// Runs last so that the adapter and the index bar exist before initData uses them.
		initContact();
	}

	/**
	 * The dialog is shown through runOnUiThread only when an import is needed; the provider reads
	 * and database writes stay on the worker thread.
	 */
	private void initContact() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在初始化联系人列表，请稍后...");
		dialog.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				DbHandler dbHandler = DbHandler.getInstance(ContactActivity.this);

				int count = dbHandler.getContactCount();
				// A non-empty table skips the import entirely, so later changes in the phone book
				// appear only after the refresh button.
				if (count <= 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialog.show();
						}
					});
					@SuppressWarnings("deprecation")
					Cursor cur = ContactActivity.this.getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null, null, null,
							"display_name");
					count = 0;
					// Stores the provider's total contact count as the baseline for the refresh
					// comparison; contacts without numbers are included in it.
					WriteSharedPreferences("curcount",
							String.valueOf(cur.getCount()));
					while (cur.moveToNext()) {
						String contactId = cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
						String disPlayName = cur.getString(cur
								.getColumnIndex(Phone.DISPLAY_NAME));
						int phoneCount = cur.getInt(cur
								.getColumnIndex(Phone.HAS_PHONE_NUMBER));
						// Contacts with no phone number are not saved.
						if (phoneCount > 0) {
							Cursor phones = ContactActivity.this
									.getContentResolver()
									.query(Phone.CONTENT_URI,
											null,
											Phone.CONTACT_ID + " = " + contactId,
											null, null);
							Contact contact = new Contact();
							contact.setName(disPlayName);
							// Only the first number of each contact is kept; a contact whose phone
							// query returns no row is saved without a number.
							if (phones.moveToFirst()) {
								String phoneNumber = phones.getString(phones
										.getColumnIndex(Phone.NUMBER));
								
								// Strips all whitespace, e.g. "123 456 7890" becomes "1234567890".
								phoneNumber=phoneNumber.replaceAll("\\s*", "");
								contact.setTelphone(phoneNumber);
							}
							phones.close();
							// The stored pinyin is what the database later groups by in
							// listContactIndex and listContact.
							contact.setPinYin(PinYinUtils.getPinYin(contact
									.getName()));
							dbHandler.save("contact", contact);
							count++;
						}
					}
					cur.close();
					dialog.dismiss();
				}
				// initData touches views, so it is posted to the UI thread whether or not an
				// import ran.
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
	 * Builds the adapter's sections: non-Chinese contacts come first under "#", then one section
	 * for each pinyin index that has contacts.
	 */
	private void initData() {
		DbHandler dbHandler = DbHandler.getInstance(ContactActivity.this);
		List<String> index = dbHandler.listContactIndex();
		List<Pair<String, List<Contact>>> datas = new ArrayList<Pair<String, List<Contact>>>();
		List<Contact> nonChinese = dbHandler.listNonChineseContact();
		datas.clear();
		if (null != nonChinese && !nonChinese.isEmpty()) {
			datas.add(new Pair<String, List<Contact>>("#", nonChinese));
			// Puts "#" at position 0 of the index bar to match the first section.
			indexTextView.insertText(0, "#");
		}
		for (String py : index) {
			// "#" is skipped here because its contacts were already added from
			// listNonChineseContact.
			if (py.equals("#")) {
				continue;
			}
			List<Contact> c = dbHandler.listContact(py);
			// Empty groups are dropped, so no header appears without rows under it.
			if (null != c && !c.isEmpty()) {
				datas.add(new Pair<String, List<Contact>>(py, c));
			}
		}
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		// Requires the "curcount" baseline written by initContact; Integer.parseInt would throw on
		// a null value.
		if (isflag.equals("update")) {
			String count = ReadSharedPreferences("curcount");
			// Example: stored 120, now 125 posts updatedCountToastTask, which reports 5 new
			// contacts. An equal or smaller count reports no update.
			if (Integer.parseInt(count) >= cur.getCount()) {
				uiHandler.post(noUpdateToastTask);
			} else {
				uiHandler.post(updatedCountToastTask);
				Shared.put(ContactActivity.this, "curcount",
						String.valueOf(cur.getCount()));
			}
			// Reset so that later initData calls do not report the count again.
			isflag = "noupdate";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.btn.share:
			// Sharing needs at least one ticked contact or a typed number, plus a non-zero
			// latitude and longitude.
			if (selectContact.isEmpty() && user_edit.getText().toString().equals("")) {
				handler.showMessage("您还没有选择好友，无法进行分享哦");
			} else if (lat == 0 || lon == 0) {
				handler.showMessage("未获取到位置信息，无法进行分享");
			} else {
				// The network call runs off the UI thread; every outcome ends in showToast, which
				// also hides this dialog.
				waitDialog.show();
				new Thread() {

					public void run() {
						URLUtill urlUtill = new URLUtill();
						try {
							String phones = "";
							// Builds a semicolon-separated list, e.g. ticked 111 and 222 plus
							// typed 333 gives "111;222;333;" before trimming.
							for (Contact contact : selectContact) {
								phones += contact.getTelphone() + ";";
							}
							if (!user_edit.getText().toString().equals("")
									&& user_edit.getText().toString() != null) {
								phones += user_edit.getText().toString() + ";";
							}
							// Drops the trailing separator, so "111;222;" becomes "111;222".
							if(phones.lastIndexOf(';')>0){
								phones=phones.substring(0, phones.length()-1);
							}
							// Passes sign, the coordinates as strings, an empty string and the
							// number list.
							String resultString = urlUtill.doShare(sign,
									String.valueOf(lat), String.valueOf(lon),
									"", phones);
							if (!StringUtils.isNullOrBlank(resultString)) {
								JSONObject resultObject = new JSONObject(
										resultString);
								// Field "b" equal to "0", ignoring case, counts as success; any
								// other value, or a missing field or bad JSON caught below, shows
								// the busy message.
								if (resultObject.getString("b")
										.equalsIgnoreCase("0")) {
									// 显示分享成功Toast
									showToast("恭喜，您的位置已经分享给了您的好友");
								} else {
									// 显示服务器忙，请稍候再试Toast
									showToast("抱歉，服务器忙，请稍候再试");
								}
							} else {
								// 显示服网络连接超时！Toast
								showToast("网络连接超时！");
							}
						} catch (Exception e) {
							// 显示服务器忙，请稍候再试Toast
							showToast("抱歉，服务器忙，请稍候再试");
						}
					};

				}.start();
			}
			break;
		case R.btn.share1:
			// Asks for confirmation; on confirm, a worker thread clears the table and reimports
			// contacts sorted by localized display name.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("是否更新通讯录");
			alert.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								@Override
								public void run() {
									DbHandler dbHandler = DbHandler
											.getInstance(ContactActivity.this);
									// The delete runs before the import, so the saved rows come
									// only from this pass.
									dbHandler.delete();
									// Kept in the field and not closed, because initData and
									// updatedCountToastTask read its count afterwards.
									cur = ContactActivity.this
											.getContentResolver().query(
													ContactsContract.Contacts.CONTENT_URI,
													null,
													null,
													null,
													ContactsContract.Contacts.DISPLAY_NAME
															+ " COLLATE LOCALIZED ASC");

									while (cur.moveToNext()) {
										String contactId = cur.getString(cur
												.getColumnIndex(ContactsContract.Contacts._ID));
										String disPlayName = cur.getString(cur
												.getColumnIndex(Phone.DISPLAY_NAME));
										int phoneCount = cur.getInt(cur
												.getColumnIndex(Phone.HAS_PHONE_NUMBER));
										if (phoneCount > 0) {
											Cursor phones = ContactActivity.this
													.getContentResolver()
													.query(Phone.CONTENT_URI,
															null,
															Phone.CONTACT_ID
																	+ " = "
																	+ contactId,
															null, null);
											Contact contact = new Contact();
											contact.setName(disPlayName);
											if (phones.moveToFirst()) {
												String phoneNumber = phones.getString(phones
														.getColumnIndex(Phone.NUMBER));
												phoneNumber=phoneNumber.replaceAll("\\s*", "");
												contact
														.setTelphone(phoneNumber);
											}
											phones.close();
											contact.setPinYin(PinYinUtils
													.getPinYin(contact.getName()));
											dbHandler.save(
													"contact",
													contact);
										}
									}
									// isflag is set on the UI thread just before initData, so that
									// call runs the count comparison.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											isflag = "update";
											initData();
										}
									});
									// Here dialog is the confirm listener's parameter, which
									// shadows the field, so this dismisses the alert, not the
									// import progress dialog.
									dialog.dismiss();
								}
							}.start();
						}
					});

			alert.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			alert.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示Toast
	 * 
	 * @param msg
	 *            消息内容
	 */
	private void showToast(final String msg) {
		// The share thread calls this, so the work is posted to the UI thread; it hides the wait
		// dialog before showing the message.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				waitDialog.hide();
				handler.showMessage(msg);
			}
		});
	}

	// 读取SharedPreferences操作方式
	public String ReadSharedPreferences(String keyword) {
		// Returns null when the key was never written.
		SharedPreferences settings = getSharedPreferences("curcount", MODE_PRIVATE);
		// Keys are stored in the private preference file named "curcount", the same file
		// WriteSharedPreferences writes.
		String count = settings.getString(keyword, null);
		return count;
	}

	// 写入SharedPreferences操作方式
	public void WriteSharedPreferences(String keyword, String value) {
		SharedPreferences settings = getSharedPreferences("curcount", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(keyword, value);
		// commit writes synchronously, so the baseline is stored before the import loop starts.
		editor.commit();
	}

	Runnable emptyTask = new Runnable() {
		public void run() {

		}
	};
	/**
	 * Posted when the refreshed count is not larger than the stored one.
	 */
	Runnable noUpdateToastTask = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "操作完成，这次没有更新", Toast.LENGTH_SHORT).show();
		}
	};

	Runnable updatedCountToastTask = new Runnable() {
		@Override
		public void run() {
			// Shows the cursor count minus the stored count, then makes the cursor count the new
			// baseline, so an unchanged second refresh reports no update.
			String count = ReadSharedPreferences("curcount");
			Toast.makeText(
					getApplicationContext(),
					"已更新" + (cur.getCount() - Integer.parseInt(count)) + "个联系人",
					Toast.LENGTH_SHORT).show();
			WriteSharedPreferences("curcount", String.valueOf(cur.getCount()));
		}
	};
	Runnable initContactTask = new Runnable() {
		@Override
		public void run() {
			initContact();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses the share dialog so it is not left showing once the activity is gone.
		waitDialog.dismiss();
	}

	@Override
	public void onTouch(Object section, int position) {
		// Jumps the list to the flat row position that the index bar passes.
		listView.setSelection(position);
	}

	/**
	 * Flattens ordered (title, contacts) sections into one row sequence: sections of sizes 3 and 2
	 * give rows 0-2 in section 0 and rows 3-4 in section 1.
	 */
	private class ContactAdapter extends SosUniversalAdapter {

		private List<Pair<String, List<Contact>>> objects;

		private int textViewResourceId;

		public ContactAdapter(Context context, int textViewResourceId,
				List<Pair<String, List<Contact>>> objects) {
			this.textViewResourceId = textViewResourceId;
			this.objects = (null == objects ? new ArrayList<Pair<String, List<Contact>>>()
					: objects);
		}

		/**
		 * Replaces the section list by reference; the caller must call notifyDataSetChanged
		 * afterwards.
		 */
		public void setData(List<Pair<String, List<Contact>>> objects) {
			this.objects = objects;
		}

		@Override
		public int getCount() {
			// The row total is the sum of all section sizes.
			int c = 0;
			for (Pair<String, List<Contact>> o : this.objects) {
				c += o.second.size();
			}
			return c;
		}

		@Override
		public Contact getItem(int position) {
			// c holds the first row of the current section; with sizes 3 and 2, position 4 fails
			// the first check (4 < 3) and returns element 4-3=1 of section 1. Negative or
			// too-large positions return null.
			int c = 0;
			for (Pair<String, List<Contact>> o : this.objects) {
				if (position >= 0 && position < (o.second.size() + c)) {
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
			// The header gets the title of the row's section and is shown only when the base
			// adapter asks for it.
			if (displaySectionHeader) {
				TextView header = (TextView) view.findViewById(R.txt.header);
				header.setText(getSections()[getSectionForPosition(position)]);
				header.setTextSize(15);
				view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.header).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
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
			// Views are recycled, so each bind sets the checkbox from selectContact again.
			if (selectContact.contains(contact)) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			// The tag carries the bound contact, so the listener acts on this row's contact and
			// not on one from an earlier recycle.
			holder.cb.setTag(contact);
			holder.cb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Contact contact = (Contact) v.getTag();
					// The checkbox has already toggled when onClick fires, so isChecked is the new
					// state.
					if (((CheckBox) v).isChecked()) {
						selectContact.add(contact);
					} else {
						selectContact.remove(contact);
					}
				}
			});
			// Adds section sizes through this row's section to find the row after its last; with
			// sizes 3 and 2, position 2 gives count 3, so it is the last row and its divider is
			// hidden.
			int section = getSectionForPosition(position);
			int count = 0;
			for (int i = 0; i <= section; i++) {
				count += objects.get(i).second.size();
			}
			if (position == count - 1) {
				// 最后一个条目在当前分区
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public class ViewHolder {
			TextView name;
			TextView tel;
			CheckBox cb;
			View line;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView tv = (TextView) header.findViewById(R.txt.header);
			tv.setText(getSections()[getSectionForPosition(position)]);
			// alpha fills the top byte: 255 gives an opaque 0x359fd9 background and opaque black
			// text, and 0 makes both transparent.
			tv.setBackgroundColor(alpha << 24 | 0x359fd9);
			tv.setTextColor(alpha << 24);
		}

		@Override
		public int getPositionForSection(int section) {
			// Negative sections are clamped to 0; with sizes 3 and 2, section 1 returns 3. A
			// section that matches no index returns 0.
			if (section < 0)
				section = 0;
			if (section > objects.size())
				section = objects.size() - 1;
			int c = 0;
			for (int i = 0; i < objects.size(); i++) {
				if (section == i) {
					return c;
				}
				c += objects.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the section whose row range [c, c + size) holds the position; rows past the
			// end fall back to 0.
			int c = 0;
			for (int i = 0; i < objects.size(); i++) {
				if ((position >= c)
						&& (position < (c + objects.get(i).second.size()))) {
					return i;
				}
				c += objects.get(i).second.size();
			}
			return 0;
		}

		@Override
		public String[] getSections() {
			// Titles in section order, so "#" comes first when non-Chinese contacts exist.
			String[] str = new String[objects.size()];
			for (int i = 0; i < objects.size(); i++) {
				str[i] = objects.get(i).first;
			}
			return str;
		}

	}
}
