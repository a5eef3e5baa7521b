/*
 * Exercises DbHandler's storage of messages, friend messages, car positions and contacts on
 * Robolectric's database. Each test saves rows with save(table, entity) and checks the unread
 * counts, read marking, listing, deleting and lookups that screens depend on. The instance comes
 * from getInstance, once from a bare Activity and then from the application. The stored position
 * is read back after close() and a fresh getInstance.
 */
package com.renrevia.webcarnet.db;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.renrevia.webcarnet.entity.Contact;
import com.renrevia.webcarnet.entity.FriendMessage;
import com.renrevia.webcarnet.entity.Message;
import com.renrevia.webcarnet.entity.PointInfo;
import com.renrevia.webcarnet.util.PinYinUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHandlerTest {

	/**
	 * The content is derived from the time, so every row differs. A share id is given only to the
	 * type 3 rows.
	 */
	private static Message message(String owner, int type, String time, String shareid) {
		Message m = new Message();
		m.setOwner(owner);
		m.setType(type);
		m.setTime(time);
		m.setContent("c" + time);
		m.setShareid(shareid);
		return m;
	}

	@Test
	public void unreadCountsReadMarkingAndDeletes() {
		// screens take it in field initialisers, before they have a Context
		DbHandler.getInstance(new Activity());
		Context app = RuntimeEnvironment.getApplication();
		DbHandler db = DbHandler.getInstance(app);
		// For u1: one row of type 0, two of type 1, and two of type 3 with share ids sh1 and sh2.
		// For u2: one row of type 1. All rows start unread.
		db.save("message", message("u1", 0, "2014-03-01 08:00:00", null));
		db.save("message", message("u1", 1, "2014-03-01 09:00:00", null));
		db.save("message", message("u1", 1, "2014-03-01 10:00:00", null));
		db.save("message", message("u2", 1, "2014-03-01 11:00:00", null));
		db.save("message", message("u1", 3, "2014-03-01 12:00:00", "sh1"));
		db.save("message", message("u1", 3, "2014-03-01 13:00:00", "sh2"));
		FriendMessage fm = new FriendMessage();
		fm.setOwner("u1");
		fm.setMtype("4");
		db.save("fmessage", fm);

		// Unread counts are kept per owner and type. The friend message is counted by its mtype
		// "4" through getUnReadfMessageCount.
		assertEquals(1, db.getUnReadMessageCount("u1", 0));
		assertEquals(2, db.getUnReadMessageCount("u1", 1));
		assertEquals(2, db.getUnReadMessageCount("u1", 3));
		assertEquals(1, db.getUnReadfMessageCount("u1", 4));
		// hasMessage finds the saved 08:00 row, while the same owner and type on another day are
		// not found.
		assertEquals(true, db.hasMessage(message("u1", 0, "2014-03-01 08:00:00", null)));
		assertEquals(false, db.hasMessage(message("u1", 0, "2014-03-02 08:00:00", null)));

		// Marking by owner and type changes only that pair, so u2's type 1 row and u1's type 0 row
		// stay unread. Marking by share id changes only sh2, so sh1 stays unread.
		db.setMessageToRead("u1", 1);
		// Type 4 here reaches the friend message, whose unread count then drops to 0.
		db.setMessageToRead("u1", 4);
		db.setMessageToRead("sh2");
		assertEquals(0, db.getUnReadMessageCount("u1", 1));
		assertEquals(1, db.getUnReadMessageCount("u2", 1));
		assertEquals(1, db.getUnReadMessageCount("u1", 0));
		assertEquals(0, db.getUnReadfMessageCount("u1", 4));
		assertEquals(1, db.getUnReadMessageCount("u1", 3));
		// sh2, saved with the later time, is listed first, and its read flag is 1.
		assertEquals("sh2", db.listMessage("u1", 3).get(0).getShareid());
		assertEquals(1, db.listMessage("u1", 3).get(0).getRead());

		// Deleting by time removes the 10:00 row, leaving one type 1 row for u1.
		db.deleteMessage(new String[] { "2014-03-01 10:00:00" });
		assertEquals(1, db.listMessage("u1", 1).size());
		// deleteAllMessage empties type 1 for every owner but leaves the type 0 and type 3 rows.
		db.deleteAllMessage();
		assertEquals(0, db.listMessage("u1", 1).size());
		assertEquals(0, db.listMessage("u2", 1).size());
		assertEquals(1, db.listMessage("u1", 0).size());
		assertEquals(2, db.listMessage("u1", 3).size());

		// a car never seen still has a (0,0) position; the last one stored wins
		assertEquals(0, db.getPointInfo("13900000001").getLat(), 0);
		PointInfo p = new PointInfo();
		p.setMdn("13900000001");
		p.setLat(30.5);
		db.updatePointInfo(p);
		p.setLat(30.6);
		db.updatePointInfo(p);
		assertEquals(30.6, db.getPointInfo("13900000001").getLat(), 0);
		// Closing and taking a new instance still reads 30.6, so the later update replaced the
		// earlier one on storage and not only in memory.
		db.close();
		assertEquals(30.6, DbHandler.getInstance(app).getPointInfo("13900000001").getLat(), 0);
	}

	@Test
	public void contactsByPinyinIndex() {
		DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
		// as ContactActivity fills it
		for (String name : new String[] { "张三", "Bob", "110", "李四", "张飞", "白", "@home" }) {
			Contact contact = new Contact();
			contact.setName(name);
			contact.setTelphone("138");
			contact.setPinYin(PinYinUtils.getPinYin(name));
			db.save("contact", contact);
		}
		assertEquals(7, db.getContactCount());
		// The index lists one entry per initial present, in order, with "#" for the digit and
		// symbol names. listNonChineseContact gives two rows.
		assertEquals(Arrays.asList("#", "B", "L", "Z"), db.listContactIndex());
		assertEquals(2, db.listNonChineseContact().size());
		// Under "B", Bob is listed before 白, and "Z" holds both 张 names.
		assertEquals("Bob", db.listContact("B").get(0).getName());
		assertEquals("白", db.listContact("B").get(1).getName());
		assertEquals(2, db.listContact("Z").size());
		// delete() with no arguments empties the contact table, so the count drops from 7 to 0.
		db.delete();
		assertEquals(0, db.getContactCount());
	}
}
