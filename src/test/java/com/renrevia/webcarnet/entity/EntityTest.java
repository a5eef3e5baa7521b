/*
 * Checks the entity layer without a server. It covers CarNetTool.serverURL after app start and
 * ParseJSON.parseLoginStr on login replies. It also checks that each Parcelable entity keeps its
 * fields through an Intent written to a Parcel and read back. Robolectric makes Parcel and Intent
 * behave as they do on a device.
 */
package com.renrevia.webcarnet.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.renrevia.webcarnet.util.CarNetTool;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

	@Test
	public void appStartTakesTheServerFromTheManifest() {
		// The whole string is compared, so any change of scheme, port or query prefix fails it.
		assertEquals("http://127.0.0.1:6168/?cmd=", CarNetTool.serverURL);
	}

	@Test
	public void loginReplyGivesTheVehicles() {
		// "vn" gives the count; each entry's mdn, name and tname come out as vnum, vname and
		// tname, in order v1, v2.
		ArrayList<Car> cars = ParseJSON.parseLoginStr("{\"b\":\"0\",\"desc\":\"ok\",\"sign\":\"s1\",\"owner\":\"own\",\"vn\":\"2\","
				+ "\"v1\":{\"mdn\":\"13900000001\",\"name\":\"我的车\",\"tname\":\"众景汽车\"},"
				+ "\"v2\":{\"mdn\":\"13900000002\",\"name\":\"电摩\",\"tname\":\"阳光宝盒\"}}");
		assertEquals(2, cars.size());
		assertEquals("13900000001", cars.get(0).getVnum());
		assertEquals("我的车", cars.get(0).getVname());
		assertEquals("阳光宝盒", cars.get(1).getTname());

		// no vehicles: the placeholder v1 (empty mdn) is not a car
		cars = ParseJSON.parseLoginStr("{\"b\":\"0\",\"sign\":\"s2\",\"owner\":\"own\",\"vn\":\"0\",\"v1\":{\"mdn\":\"\"}}");
		assertTrue(cars.isEmpty());
		// it becomes Constants.carsall1, which an added device joins
		cars.add(new Car());
	}

	@Test
	public void parcelablesSurviveAnIntent() {
		PointInfo p = new PointInfo();
		p.setMdn("13900000001");
		p.setLat(30.5);
		p.setLon(114.3);
		p.setAddress("武汉");
		p.setStatus(2);
		Message m = new Message();
		m.setShareid("sh1");
		m.setType(3);
		m.setLat(30.6);
		m.setContent("分享");
		CarGroup g = new CarGroup();
		g.setGid("g1");
		g.setCreater("13800000001");
		Favorite f = new Favorite();
		f.setName("家");
		f.setTime(1400000000000L);
		FriendMessage fm = new FriendMessage();
		fm.setId("g2");
		fm.setRead(1);
		ArrayList<FriendMessage> fms = new ArrayList<FriendMessage>();
		fms.add(fm);
		CircleLocationInfo c = new CircleLocationInfo();
		c.setVtype("2");
		c.setLon(114.2);
		ArrayList<CircleLocationInfo> cs = new ArrayList<CircleLocationInfo>();
		cs.add(c);
		FriendCar fc = new FriendCar();
		fc.setItname("lisi");
		fc.setLat(30.1);
		ArrayList<FriendCar> fcs = new ArrayList<FriendCar>();
		fcs.add(fc);
		Car car = new Car();
		car.setVnum("13900000002");
		car.setTname("迪纳OBD");
		Device d = new Device();
		d.setUrl1("u1");

		Intent intent = new Intent();
		intent.putExtra("device", p);
		intent.putExtra("msg", m);
		intent.putExtra("group", g);
		intent.putExtra("fav", f);
		intent.putExtra("car", car);
		intent.putExtra("d", d);
		intent.putParcelableArrayListExtra("msgs", fms);
		intent.putParcelableArrayListExtra("pointInfos", cs);
		intent.putParcelableArrayListExtra("friendCars", fcs);
		// Writing the Intent to a Parcel and reading it back forces each entity through its own
		// write and CREATOR, not just a shared reference in the Bundle.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The test's class loader lets the bundle find the app's Parcelable classes when it
		// unparcels.
		copy.setExtrasClassLoader(getClass().getClassLoader());

		PointInfo p2 = copy.getParcelableExtra("device");
		assertEquals("13900000001", p2.getMdn());
		// Delta 0: doubles must come back exactly.
		assertEquals(114.3, p2.getLon(), 0);
		assertEquals("武汉", p2.getAddress());
		assertEquals(2, p2.getStatus());
		Message m2 = copy.getParcelableExtra("msg");
		assertEquals("sh1", m2.getShareid());
		assertEquals(3, m2.getType());
		assertEquals(30.6, m2.getLat(), 0);
		assertEquals("分享", m2.getContent());
		assertEquals("13800000001", ((CarGroup) copy.getParcelableExtra("group")).getCreater());
		// A long millisecond time must survive unchanged.
		assertEquals(1400000000000L, ((Favorite) copy.getParcelableExtra("fav")).getTime());
		assertEquals("迪纳OBD", ((Car) copy.getParcelableExtra("car")).getTname());
		assertEquals("u1", ((Device) copy.getParcelableExtra("d")).getUrl1());
		ArrayList<FriendMessage> fms2 = copy.getParcelableArrayListExtra("msgs");
		assertEquals("g2", fms2.get(0).getId());
		assertEquals(1, fms2.get(0).getRead());
		ArrayList<CircleLocationInfo> cs2 = copy.getParcelableArrayListExtra("pointInfos");
		assertEquals(114.2, cs2.get(0).getLon(), 0);
		assertEquals("2", cs2.get(0).getVtype());
		ArrayList<FriendCar> fcs2 = copy.getParcelableArrayListExtra("friendCars");
		assertEquals("lisi", fcs2.get(0).getItname());
		assertEquals(30.1, fcs2.get(0).getLat(), 0);
	}
}
