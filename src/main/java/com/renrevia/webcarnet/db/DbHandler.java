/*
 * Stores the app's local data in one SQLite database: system messages, friend messages, favorites,
 * contacts with a pinyin index letter, and each car's last known position. A single shared
 * instance keeps whatever Context it was last given. It builds the SQLiteOpenHelper only when a
 * query runs and that Context is attached, so the instance can be obtained before an Activity is
 * ready. Every public method goes through db(), maps entity getters to columns or cursor columns
 * back to setters, and closes each cursor in a finally block.
 */
package com.renrevia.webcarnet.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrevia.webcarnet.entity.Contact;
import com.renrevia.webcarnet.entity.Favorite;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.PointInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：消息、好友消息、收藏、通讯录、车辆最后位置
 */
public class DbHandler {
	private static final String DB_NAME = "webcarnet.db";
	/**
	 * Raising DB_VERSION calls onUpgrade, which does nothing here, so schema changes take effect
	 * only on fresh installs through onCreate.
	 */
	private static final int DB_VERSION = 1;
	private static DbHandler instance;
	private Context context;
	/**
	 * app is the application Context the current helper was built with; comparing against it
	 * avoids building a new helper on every call.
	 */
	private Context app;
	/**
	 * helper stays null until db() first sees an attached Context.
	 */
	private SQLiteOpenHelper helper;

	private DbHandler() {
	}

	/**
	 * Activity 的字段初始化时也会调用，那时它还没有 Context，所以数据库在第一次使用时才打开
	 */
	public static synchronized DbHandler getInstance(Context context) {
		if (instance == null) {
			instance = new DbHandler();
		}
		// Every call replaces the stored Context: an attached one is reduced to the application
		// Context, and an unattached one is kept as is for db() to resolve later.
		instance.context = attached(context) ? context.getApplicationContext() : context;
		return instance;
	}

	private static boolean attached(Context context) {
		// A ContextWrapper whose base Context is still null, such as an Activity during field
		// initialization, counts as unattached; any other Context counts as attached.
		return !(context instanceof ContextWrapper) || ((ContextWrapper) context).getBaseContext() != null;
	}

	private synchronized SQLiteDatabase db() {
		// While the Context is still unattached, the previously built helper, if any, is reused.
		if (attached(context)) {
			context = context.getApplicationContext();
			if (app != context) {
				app = context;
				helper = new DbOpenHelper(app);
			}
		}
		return helper.getWritableDatabase();
	}

	private static class DbOpenHelper extends SQLiteOpenHelper {

		DbOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// pointinfo is keyed by mdn so that updatePointInfo can replace a car's row; the other
			// tables use autoincrement ids, which the list queries sort by to show the newest
			// first.
			db.execSQL("create table message (_id integer primary key autoincrement, owner text, type integer, "
					+ "content text, time text, vname text, vnum text, pubid text, shareid text, addrname text, "
					+ "friend text, shname text, read integer, lat real, lon real)");
			db.execSQL("create table fmessage (_id integer primary key autoincrement, owner text, id text, "
					+ "content text, hisname text, mtype text, name text, username text, read integer)");
			db.execSQL("create table favorite (_id integer primary key autoincrement, owner text, name text, "
					+ "content text, lat real, lon real, time integer)");
			db.execSQL("create table contact (_id integer primary key autoincrement, name text, telphone text, "
					+ "pinyin text, py text)");
			db.execSQL("create table pointinfo (mdn text primary key, lat real, lon real, speed text, time text, "
					+ "address text, status integer, alarmStatus integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public synchronized void close() {
		// Closing leaves helper in place, so the next db() call reopens the database through it.
		if (helper != null) {
			helper.close();
		}
	}

	/**
	 * table: "message" (Message), "fmessage" (FriendMessage), "favorite" (Favorite), "contact" (Contact)
	 */
	public void save(String table, Object o) {
		// The table name is not checked against the object type, so the caller must pass a
		// matching pair from the list above.
		ContentValues values = new ContentValues();
		if (o instanceof Message) {
			Message m = (Message) o;
			values.put("owner", m.getOwner());
			values.put("type", m.getType());
			values.put("content", m.getContent());
			values.put("time", m.getTime());
			values.put("vname", m.getVname());
			values.put("vnum", m.getVnum());
			values.put("pubid", m.getPubid());
			values.put("shareid", m.getShareid());
			values.put("addrname", m.getAddrname());
			values.put("friend", m.getFriend());
			values.put("shname", m.getShname());
			values.put("read", m.getRead());
			values.put("lat", m.getLat());
			values.put("lon", m.getLon());
		} else if (o instanceof FriendMessage) {
			FriendMessage m = (FriendMessage) o;
			values.put("owner", m.getOwner());
			values.put("id", m.getId());
			values.put("content", m.getContent());
			values.put("hisname", m.getHisname());
			values.put("mtype", m.getMtype());
			values.put("name", m.getName());
			values.put("username", m.getUsername());
			values.put("read", m.getRead());
		} else if (o instanceof Favorite) {
			Favorite f = (Favorite) o;
			values.put("owner", f.getOwner());
			values.put("name", f.getName());
			values.put("content", f.getContent());
			values.put("lat", f.getLat());
			values.put("lon", f.getLon());
			values.put("time", f.getTime());
		} else if (o instanceof Contact) {
			Contact c = (Contact) o;
			values.put("name", c.getName());
			values.put("telphone", c.getTelphone());
			values.put("pinyin", c.getPinYin());
			// py holds the index letter; for example, pinyin "zhang san" gives "Z" and "123" gives
			// "#".
			values.put("py", index(c.getPinYin()));
		}
		// The row id or failure code returned by insert is discarded.
		db().insert(table, null, values);
	}

	// 拼音首字母 A-Z，其他归到 #
	private static String index(String pinYin) {
		if (pinYin != null && pinYin.length() > 0) {
			char c = Character.toUpperCase(pinYin.charAt(0));
			// Only A-Z after upper-casing qualifies, so digits and symbols fall through to "#".
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
		}
		return "#";
	}

	private static String nvl(String s) {
		// Maps null to an empty string so that selection arguments are never null; a column
		// holding null then matches only in queries that also wrap the column in ifnull.
		return s == null ? "" : s;
	}

	/**
	 * 系统消息按 time 和内容去重
	 */
	public boolean hasMessage(Message m) {
		// Wrapping each column in ifnull makes a stored null equal to a null field in m, matching
		// what nvl sends; type is compared directly.
		Cursor c = db().rawQuery("select count(*) from message where ifnull(owner,'')=? and type=? "
				+ "and ifnull(time,'')=? and ifnull(content,'')=?",
				new String[] { nvl(m.getOwner()), String.valueOf(m.getType()), nvl(m.getTime()), nvl(m.getContent()) });
		try {
			// Returns true when at least one identical row exists, so the check can be made before
			// save.
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * type：0 系统消息，1 报警，3 位置分享；新的在前
	 */
	public ArrayList<Message> listMessage(String owner, int type) {
		ArrayList<Message> list = new ArrayList<Message>();
		// Because owner is compared with =, rows saved with a null owner never match and are never
		// listed.
		Cursor c = db().query("message", null, "owner=? and type=?",
				new String[] { nvl(owner), String.valueOf(type) }, null, null, "_id desc");
		try {
			while (c.moveToNext()) {
				Message m = new Message();
				m.setOwner(c.getString(c.getColumnIndex("owner")));
				m.setType(c.getInt(c.getColumnIndex("type")));
				m.setContent(c.getString(c.getColumnIndex("content")));
				m.setTime(c.getString(c.getColumnIndex("time")));
				m.setVname(c.getString(c.getColumnIndex("vname")));
				m.setVnum(c.getString(c.getColumnIndex("vnum")));
				m.setPubid(c.getString(c.getColumnIndex("pubid")));
				m.setShareid(c.getString(c.getColumnIndex("shareid")));
				m.setAddrname(c.getString(c.getColumnIndex("addrname")));
				m.setFriend(c.getString(c.getColumnIndex("friend")));
				m.setShname(c.getString(c.getColumnIndex("shname")));
				m.setRead(c.getInt(c.getColumnIndex("read")));
				m.setLat(c.getDouble(c.getColumnIndex("lat")));
				m.setLon(c.getDouble(c.getColumnIndex("lon")));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 好友邀请（type 4）；新的在前
	 */
	public ArrayList<FriendMessage> listfMessage(String owner, int type) {
		ArrayList<FriendMessage> list = new ArrayList<FriendMessage>();
		// mtype is a text column, so the int type is matched as its decimal string, for example 4
		// as "4".
		Cursor c = db().query("fmessage", null, "owner=? and mtype=?",
				new String[] { nvl(owner), String.valueOf(type) }, null, null, "_id desc");
		try {
			while (c.moveToNext()) {
				FriendMessage m = new FriendMessage();
				m.setOwner(c.getString(c.getColumnIndex("owner")));
				m.setId(c.getString(c.getColumnIndex("id")));
				m.setContent(c.getString(c.getColumnIndex("content")));
				m.setHisname(c.getString(c.getColumnIndex("hisname")));
				m.setMtype(c.getString(c.getColumnIndex("mtype")));
				m.setName(c.getString(c.getColumnIndex("name")));
				m.setUsername(c.getString(c.getColumnIndex("username")));
				m.setRead(c.getInt(c.getColumnIndex("read")));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Shared by all count queries; args may be null when the SQL has no placeholders, and an empty
	 * result yields 0.
	 */
	private int count(String sql, String[] args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public int getUnReadMessageCount(String owner, int type) {
		return count("select count(*) from message where owner=? and type=? and read=0",
				new String[] { nvl(owner), String.valueOf(type) });
	}

	public int getUnReadfMessageCount(String owner, int type) {
		return count("select count(*) from fmessage where owner=? and mtype=? and read=0",
				new String[] { nvl(owner), String.valueOf(type) });
	}

	/**
	 * 把某类消息全部设为已读，type 4 是好友邀请
	 */
	public void setMessageToRead(String owner, int type) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Type 4 rows live in fmessage under mtype; every other type is a row of message.
		if (type == 4) {
			db().update("fmessage", values, "owner=? and mtype=?", new String[] { nvl(owner), String.valueOf(type) });
		} else {
			db().update("message", values, "owner=? and type=?", new String[] { nvl(owner), String.valueOf(type) });
		}
	}

	public void setMessageToRead(String shareid) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Marks every message with this shareid as read, whatever its owner or type.
		db().update("message", values, "shareid=?", new String[] { nvl(shareid) });
	}

	public void deleteMessage(String... times) {
		for (String time : times) {
			// Deletes by time alone, across all owners and types, with one delete per argument;
			// passing no times deletes nothing.
			db().delete("message", "time=?", new String[] { nvl(time) });
		}
	}

	/**
	 * 删除一条好友邀请（type 4）
	 */
	public void deletefMessage(String owner, String id) {
		db().delete("fmessage", "owner=? and id=?", new String[] { nvl(owner), nvl(id) });
	}

	/**
	 * 报警列表的“全部删除”
	 */
	public void deleteAllMessage() {
		// Removes type 1 rows for every owner.
		db().delete("message", "type=?", new String[] { "1" });
	}

	/**
	 * 收藏，新的在前
	 */
	public ArrayList<Favorite> listFavorite(String owner) {
		ArrayList<Favorite> list = new ArrayList<Favorite>();
		// Orders by the favorite's own time value rather than by insertion order.
		Cursor c = db().query("favorite", null, "owner=?", new String[] { nvl(owner) }, null, null, "time desc");
		try {
			while (c.moveToNext()) {
				Favorite f = new Favorite();
				f.setOwner(c.getString(c.getColumnIndex("owner")));
				f.setName(c.getString(c.getColumnIndex("name")));
				f.setContent(c.getString(c.getColumnIndex("content")));
				f.setLat(c.getDouble(c.getColumnIndex("lat")));
				f.setLon(c.getDouble(c.getColumnIndex("lon")));
				f.setTime(c.getLong(c.getColumnIndex("time")));
				list.add(f);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 车辆最后的位置；没有记录时返回只有 mdn 的 PointInfo（经纬度为 0）
	 */
	public PointInfo getPointInfo(String mdn) {
		// Starting from a new object means a missing row yields zero coordinates and default
		// fields, never null.
		PointInfo p = new PointInfo();
		p.setMdn(mdn);
		Cursor c = db().query("pointinfo", null, "mdn=?", new String[] { nvl(mdn) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				p.setLat(c.getDouble(c.getColumnIndex("lat")));
				p.setLon(c.getDouble(c.getColumnIndex("lon")));
				p.setSpeed(c.getString(c.getColumnIndex("speed")));
				p.setTime(c.getString(c.getColumnIndex("time")));
				p.setAddress(c.getString(c.getColumnIndex("address")));
				p.setStatus(c.getInt(c.getColumnIndex("status")));
				p.setAlarmStatus(c.getInt(c.getColumnIndex("alarmStatus")));
			}
		} finally {
			c.close();
		}
		return p;
	}

	public void updatePointInfo(PointInfo p) {
		ContentValues values = new ContentValues();
		values.put("mdn", p.getMdn());
		values.put("lat", p.getLat());
		values.put("lon", p.getLon());
		values.put("speed", p.getSpeed());
		values.put("time", p.getTime());
		values.put("address", p.getAddress());
		values.put("status", p.getStatus());
		values.put("alarmStatus", p.getAlarmStatus());
		// CONFLICT_REPLACE on the mdn key keeps one row per car: a clashing row is deleted and the
		// new one inserted.
		db().insertWithOnConflict("pointinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int getContactCount() {
		return count("select count(*) from contact", null);
	}

	/**
	 * 通讯录中出现的首字母，按字母顺序（# 在最前）
	 */
	public List<String> listContactIndex() {
		List<String> list = new ArrayList<String>();
		// "#" sorts before "A" in byte order, which is why it comes first.
		Cursor c = db().rawQuery("select distinct py from contact order by py", null);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 名字不以字母或汉字开头的联系人（归到 #）
	 */
	public List<Contact> listNonChineseContact() {
		// Returns the "#" bucket that index() assigns to any contact whose pinyin does not start
		// with a letter.
		return listContact("#");
	}

	public List<Contact> listContact(String py) {
		List<Contact> list = new ArrayList<Contact>();
		// Sorted by pinyin, with name breaking ties between equal pinyin.
		Cursor c = db().query("contact", null, "py=?", new String[] { nvl(py) }, null, null, "pinyin, name");
		try {
			while (c.moveToNext()) {
				Contact contact = new Contact();
				contact.setName(c.getString(c.getColumnIndex("name")));
				contact.setTelphone(c.getString(c.getColumnIndex("telphone")));
				contact.setPinYin(c.getString(c.getColumnIndex("pinyin")));
				list.add(contact);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 清空通讯录
	 */
	public void delete() {
		// Empties only the contact table; the other tables are untouched.
		db().delete("contact", null, null);
	}
}
