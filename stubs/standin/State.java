// Stand-in for the app's backend server, which commands the vehicles' trackers and can't be had here.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend server (the real one, which commands the vehicles' trackers,
 * can't be had): its whole state, kept in memory, and the answers to the app's 55 "?cmd="
 * commands, each computed from that state. StandInServer puts it on HTTP.
 *
 * Rules of this stand-in:
 * - The auth code of authword (register) and find (reset password) is the last four digits of
 *   the phone number; it is also returned as "authcode", which the app compares locally. A code
 *   is valid for 10 minutes and is used up by zc / resetpw.
 * - Devices come from devices.txt (see there). zcauth+zhcv bind one by its tid, dnzc binds a
 *   迪纳 device without tid, delv unbinds it and clears its positions, track and alarms.
 * - Positions and alarms come only from the device side (report): the track is cut into trips
 *   where two points are more than 10 minutes apart; a vehicle with no report for 10 minutes is
 *   offline (vst 3), otherwise running (1) if its speed is above 0, else stopped (2).
 * - The account "demo" (owner "pub", no password) is the one "experiment" logs in.
 * - Coins: a user collects each coin once; a collected coin rests 30 minutes for everyone else.
 * - A failed command answers b other than "0" with a desc; an unknown or missing sign gives b "9".
 */
class State {
	static final long CODE_TTL = 600, TRIP_GAP = 600, OFFLINE = 600, COIN_REST = 1800;
	static final String DEMO = "demo";
	// the app's product list (RelationActivity): order code, name; 随意找设备 is ordered with did=null
	static final String[][] PRODUCTS = {{"04", "护车卫士电摩安防版(湖北众景)"}, {"07", "车卫士电摩安防版(华创信通)"},
			{"98", "护车卫士汽车安防版(湖北众景)"}, {"96", "行车无忧汽车安防版(艾伯资讯)"}, {"93", "汽车网络诊断版(GOLO2)"},
			{"95", "汽车网络诊断版(汽车360)"}, {"91", "汽车出行版(阳光宝盒)"}, {"97", "汽车出行版(行车记录仪)"},
			{"null", "随意找设备"}};
	static final String[] PRIZES = {"电摩安防设备", "阳光宝盒设备", "行驶记录设备", "随意找设备", "100元加油卡", "8元洗车券",
			"20元吉风披萨", "50元年审代金券"};
	static final int[] COSTS = {6, 9, 11, 10, 10, 3, 4, 6}, STOCKS = {5, 5, 5, 5, 10, 20, 20, 10};

	static class User {
		String name, password, owner;
		double lat, lon; // the phone's last position (friendposi, baidupos)
		Map<String, String> addr;
		List<Map<String, Object>> inbox = new ArrayList<Map<String, Object>>();
	}

	static class Device {
		String mdn, tid, oldtid, ask, tname, name, vtype, owner, vname;
		long boundAt;
		Point last;
		List<Point> track = new ArrayList<Point>();
		List<Map<String, Object>> alarms = new ArrayList<Map<String, Object>>();
	}

	static class Point {
		long utc;
		double lat, lon, speed;
	}

	static class Circle {
		String gid, name, memo, creater, cen = "";
		List<Member> members = new ArrayList<Member>();
		Map<String, String[]> invites = new LinkedHashMap<String, String[]>(); // invitee -> inviter, memo
	}

	static class Member {
		String mdn, ower, itname, mypos = "no";
		boolean person;
	}

	static class Gold {
		String id, owner, my, prevMy;
		long time;
	}

	static class Redemption {
		String bid, user;
		int prize;
		long time;
		List<Gold> items = new ArrayList<Gold>();
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>(); // sign -> loginname
	final Map<String, Object[]> codes = new HashMap<String, Object[]>(); // cmd+phone -> code, expiry
	final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	final Map<String, Circle> circles = new LinkedHashMap<String, Circle>();
	final List<Gold> gold = new ArrayList<Gold>();
	final Map<String, Long> coinTaken = new HashMap<String, Long>(); // coin -> when last collected
	final Set<String> collected = new HashSet<String>(); // loginname + "/" + coin
	final int[] stock = STOCKS.clone();
	final List<Redemption> redemptions = new ArrayList<Redemption>();
	final List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
	final Map<String, Map<String, Object>> shares = new HashMap<String, Map<String, Object>>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final Map<String, String> shortUrls = new HashMap<String, String>();
	int version = 17; // the released app's version times ten (the app is version 1.7 to itself)
	int seq;
	private final SecureRandom random = new SecureRandom();

	State(InputStream deviceFile) throws IOException {
		User demo = new User();
		demo.name = DEMO;
		demo.owner = "pub";
		users.put(DEMO, demo);
		BufferedReader in = new BufferedReader(new InputStreamReader(deviceFile, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			Device d = new Device();
			d.mdn = f[0].trim();
			d.tid = f[1].trim();
			d.oldtid = f[2].trim();
			d.ask = f[3].trim();
			d.tname = f[4].trim();
			d.name = f[5].trim();
			d.vtype = f[6].trim();
			devices.put(d.mdn, d);
			if (!f[8].trim().equals("-"))
				bind(d, users.get(f[8].trim()), now());
			if (!f[7].trim().equals("-")) {
				String[] ll = f[7].trim().split(",");
				addPoint(d, now(), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 0);
			}
		}
		in.close();
	}

	synchronized Map<String, Object> command(String cmd, Map<String, String> q, String host) {
		long now = now();
		User u = users.get(sessions.get(q.get("sign")));
		Map<String, Object> r = reply("0", "操作成功");
		if (u == null && !(cmd.equals("login") || cmd.equals("experiment") || cmd.equals("version")
				|| cmd.equals("authword") || cmd.equals("find") || cmd.equals("zc") || cmd.equals("resetpw"))) {
			r = reply("9", "请先登录");
			if (cmd.equals("zhcv"))
				r.putAll(obj("name", "", "tname", ""));
			return r;
		}
		String mdn = q.get("mdn");
		Device d = u == null || mdn == null || devices.get(mdn) == null || !u.name.equals(devices.get(mdn).owner) ? null
				: devices.get(mdn);
		Circle c = circles.get(q.get("id"));
		if (c != null && u != null && person(c, u.name) == null && !cmd.equals("agree") && !cmd.equals("deny"))
			c = null; // only members see or change a circle
		switch (cmd) {
		// accounts
		case "version":
			r.put("value", version);
			return r;
		case "login":
		case "experiment": {
			User v = cmd.equals("experiment") ? users.get(DEMO) : users.get(q.get("loginName"));
			if (v == null || v.password == null && !cmd.equals("experiment")
					|| v.password != null && !v.password.equals(q.get("password"))) {
				r = reply("1", "用户名或密码错误");
				r.put("sign", "");
				r.put("owner", "");
				return r;
			}
			String sign = token();
			sessions.put(sign, v.name);
			r.put("desc", "登录成功");
			r.put("sign", sign);
			r.put("owner", v.owner);
			vehicles(r, v);
			return r;
		}
		case "authword":
		case "find": {
			String sim = q.get("sim");
			if (empty(sim))
				return reply("1", "请输入手机号");
			if (cmd.equals("authword") == users.containsKey(sim))
				return reply("1", cmd.equals("authword") ? "该账户已注册" : "该账户未注册");
			String code = sim.substring(Math.max(0, sim.length() - 4));
			codes.put(cmd + sim, new Object[] {code, now + CODE_TTL});
			r.put("desc", "验证码已发送至" + sim);
			r.put("authcode", code);
			return r;
		}
		case "zc": {
			String sim = q.get("zcuser");
			if (empty(sim) || users.containsKey(sim))
				return reply("1", "该账户已注册");
			if (code("authword", sim, null, now) == null)
				return reply("1", "请先获取验证码");
			if (empty(q.get("password")))
				return reply("1", "请输入密码");
			codes.remove("authword" + sim);
			User v = new User();
			v.name = sim;
			v.password = q.get("password");
			v.owner = "own";
			users.put(sim, v);
			message(sim, "content", "欢迎使用车联网，您的账户" + sim + "已注册成功", "mtype", "0", "time", fmt(now));
			r.put("desc", "注册成功");
			return r;
		}
		case "resetpw": {
			String sim = q.get("sim");
			if (!users.containsKey(sim) || code("find", sim, q.get("authcode"), now) == null)
				return reply("1", "验证码错误或已过期");
			if (empty(q.get("password")))
				return reply("1", "请输入密码");
			codes.remove("find" + sim);
			users.get(sim).password = q.get("password");
			r.put("desc", "密码已重置");
			return r;
		}
		case "modipw":
			if (empty(q.get("password")))
				return reply("1", "请输入密码");
			u.password = q.get("password");
			r.put("desc", "修改成功");
			return r;

		// vehicles and devices
		case "zcauth": {
			String why = bindable(devices.get(mdn), u);
			if (why != null)
				return reply("1", why);
			Device dv = devices.get(mdn);
			r.put("desc", "请输入" + dv.tname + "的验证码");
			r.put("tid", dv.ask.equals("0") || dv.ask.equals("1") ? dv.ask : dv.tid);
			return r;
		}
		case "zhcv": {
			Device dv = devices.get(mdn);
			String why = bindable(dv, u);
			if (why == null && !dv.tid.equalsIgnoreCase(q.get("tid")))
				why = "验证码错误";
			if (why == null && dv.ask.equals("0") && !dv.oldtid.equals(q.get("oldtid")))
				why = "旧验证码错误";
			if (why != null) {
				r = reply("1", why);
				r.putAll(obj("name", "", "tname", ""));
				return r;
			}
			bind(dv, u, now);
			r.putAll(obj("desc", "添加成功", "name", dv.vname, "tname", dv.tname));
			return r;
		}
		case "dnzc": {
			String why = bindable(devices.get(mdn), u);
			if (why == null && !devices.get(mdn).tname.startsWith("迪纳"))
				why = "该设备不是汽车360设备";
			if (why != null)
				return reply("1", why);
			bind(devices.get(mdn), u, now);
			r.put("desc", "添加成功");
			return r;
		}
		case "qveh":
		case "vinfo":
			vehicles(r, u);
			return r;
		case "setdname":
			if (d == null || empty(q.get("dname")))
				return reply("1", d == null ? "设备不存在" : "请输入名称");
			d.vname = q.get("dname");
			r.put("desc", "修改成功");
			return r;
		case "delv":
			if (d == null)
				return reply("1", "设备不存在");
			d.owner = null;
			d.last = null;
			d.track.clear();
			d.alarms.clear();
			for (Circle x : circles.values())
				leave(x, null, d.mdn);
			r.put("desc", "删除成功");
			return r;
		case "lock": {
			int n = 0;
			for (Device x : owned(u.name))
				if (x.tname.startsWith("众景"))
					n++;
			return n == 0 ? reply("1", "没有可设防的设备") : reply("0", "设防指令已发送至" + n + "台设备");
		}
		case "wake":
			if (d == null || !(d.tname.startsWith("艾伯") || d.tname.startsWith("众景汽车")))
				return reply("1", "该设备不支持唤醒");
			r.put("desc", "唤醒指令已发送至" + d.vname);
			return r;

		// positions, tracks, alarms
		case "eposi":
		case "vbdposi":
		case "allposi": {
			List<Device> list = owned(u.name);
			r.put("pn", list.size());
			for (int i = 0; i < list.size(); i++)
				r.put("p" + (i + 1), position(list.get(i), now));
			return r;
		}
		case "posi":
			if (d == null || d.last == null)
				return reply("1", "暂无位置");
			r.put("pos", obj("lat", num(d.last.lat), "lon", num(d.last.lon)));
			return r;
		case "baidupos": {
			double lat = dbl(q.get("lat")), lon = dbl(q.get("lon"));
			if (lat == 0 && lon == 0)
				return reply("1", "当前没有位置");
			u.lat = lat;
			u.lon = lon;
			r.putAll(obj("lat", num(lat), "lon", num(lon), "addrname", address(lat, lon)));
			return r;
		}
		case "route": {
			List<Point[]> trips = d == null ? new ArrayList<Point[]>() : trips(d);
			if (trips.isEmpty())
				return reply("1", "暂无行驶路线");
			r.put("rn", trips.size());
			for (int i = 0; i < trips.size(); i++)
				r.put("r" + (i + 1), obj("startp", tripEnd(trips.get(i)[0]), "endp", tripEnd(trips.get(i)[1])));
			return r;
		}
		case "track":
		case "qtrack": {
			long from = (long) dbl(q.get("utc1")), to = (long) dbl(q.get("utc2"));
			int n = 0;
			for (Point p : d == null ? new ArrayList<Point>() : d.track)
				if (p.utc >= from && p.utc <= to)
					r.put("p" + ++n, obj("lon", num(p.lon), "lat", num(p.lat), "time", fmt(p.utc)));
			if (n == 0)
				return reply("1", "当前时间段车辆没有行驶记录");
			r.put("pn", n);
			return r;
		}
		case "alarm": {
			int n = 0;
			long after = (long) dbl(q.get("alarmid"));
			for (Device x : owned(u.name))
				for (Map<String, Object> a : x.alarms)
					if (Long.parseLong((String) a.get("id")) > after)
						r.put("a" + ++n, a);
			r.put("an", n);
			return r;
		}

		// messages, sharing, orders
		case "message":
			r.put("mn", u.inbox.size());
			for (int i = 0; i < u.inbox.size(); i++)
				r.put("m" + (i + 1), u.inbox.get(i));
			u.inbox.clear();
			return r;
		case "share": {
			List<String> phones = new ArrayList<String>();
			for (String p : (q.get("phones") == null ? "" : q.get("phones")).split(";")) {
				String s = p.trim().replace("-", "");
				s = s.startsWith("+86") ? s.substring(3) : s;
				if (!s.matches("1\\d{10}"))
					return reply("1", "号码有误：" + p);
				phones.add(s);
			}
			double lat = dbl(q.get("lat")), lon = dbl(q.get("lon"));
			String shareid = token();
			Map<String, Object> share = obj("shareid", shareid, "friend", u.name, "lat", num(lat), "lon", num(lon),
					"addrname", address(lat, lon), "time", fmt(now));
			shares.put(shareid, share);
			for (String p : phones)
				if (users.containsKey(p)) {
					Map<String, Object> m = obj("content", u.name + "向您分享了位置", "mtype", "3");
					m.putAll(share);
					message(p, m);
				}
			r.put("desc", "分享成功");
			r.put("shareid", shareid);
			return r;
		}
		case "buy": {
			int i = product(q.get("did"));
			if (i < 0)
				return reply("1", "没有该产品");
			String name = PRODUCTS[i][1], fac = name.indexOf('(') < 0 ? "" : name.replaceAll(".*\\((.*)\\)", "$1");
			Map<String, Object> o = obj("orderid", String.valueOf(++seq), "user", u.name, "did", PRODUCTS[i][0],
					"tname", name, "facname", fac, "contact", str(q.get("contact")), "phone", str(q.get("phone")),
					"memo", str(q.get("memo")), "status", "已提交", "desc", "我们会在3个工作日内与您联系", "time", fmt(now));
			orders.add(o);
			message(u.name, "content", "您订购的" + name + "已提交"
					+ (i < 8 ? "，产品介绍[" + host + "/img/" + (i + 1) + "1.html]" : ""), "mtype", "0", "time", fmt(now));
			r.put("desc", "订购已提交");
			r.put("orderid", o.get("orderid"));
			return r;
		}
		case "order":
			for (int i = orders.size() - 1; i >= 0; i--)
				if (orders.get(i).get("user").equals(u.name)) {
					r.putAll(orders.get(i));
					r.remove("user");
					return r;
				}
			return reply("1", "暂无订购信息");

		// friend circles
		case "friendgroup": {
			int n = 0;
			for (Circle x : circles.values())
				if (person(x, u.name) != null)
					r.put("f" + ++n, obj("id", x.gid, "name", x.name, "mypos", person(x, u.name).mypos, "type", "1",
							"creater", x.creater));
			if (n == 0)
				return reply("1", "暂无圈子，请建立");
			r.put("fn", n);
			return r;
		}
		case "create": {
			if (empty(q.get("name")))
				return reply("1", "请输入圈子名称");
			Circle x = new Circle();
			x.gid = String.valueOf(++seq);
			x.name = q.get("name");
			x.memo = str(q.get("memo"));
			x.creater = u.name;
			x.members.add(member(u.name, true, u.name, u.name));
			circles.put(x.gid, x);
			r.put("desc", "创建成功");
			r.put("id", x.gid);
			return r;
		}
		case "remu":
			if (c == null)
				return reply("1", "圈子不存在");
			if (c.creater.equals(u.name))
				circles.remove(c.gid);
			else
				leave(c, u.name, null);
			return r;
		case "friendmember": {
			if (c == null)
				return reply("1", "圈子不存在");
			List<Member> list = new ArrayList<Member>();
			list.add(person(c, u.name)); // the requester first, then the requester's devices, then the rest
			for (Member m : c.members)
				if (!m.person && m.ower.equals(u.name))
					list.add(m);
			for (Member m : c.members)
				if (!list.contains(m))
					list.add(m);
			r.putAll(obj("creater", c.creater, "cen", c.cen, "mn", list.size()));
			for (int i = 0; i < list.size(); i++) {
				Member m = list.get(i);
				r.put("m" + (i + 1), obj("mdn", m.mdn, "itname", m.itname, "ower", m.ower, "mypos", m.mypos));
			}
			return r;
		}
		case "friendposi": {
			if (c == null)
				return reply("1", "圈子不存在");
			u.lat = dbl(q.get("lat"));
			u.lon = dbl(q.get("lon"));
			r.putAll(obj("creater", c.creater, "cen", c.cen, "hisname", person(c, c.creater) == null ? c.creater
					: person(c, c.creater).itname, "pn", c.members.size()));
			for (int i = 0; i < c.members.size(); i++) {
				Member m = c.members.get(i);
				double lat = 0, lon = 0;
				String vtype = "1";
				if (m.person && m.mypos.equals("yes")) {
					lat = users.get(m.mdn).lat;
					lon = users.get(m.mdn).lon;
				} else if (!m.person) {
					Device x = devices.get(m.mdn);
					vtype = x.vtype;
					lat = x.last == null ? 0 : x.last.lat;
					lon = x.last == null ? 0 : x.last.lon;
				}
				r.put("p" + (i + 1), obj("mdn", m.mdn, "itname", m.itname, "lon", num(lon), "lat", num(lat), "vtype",
						vtype, "cen", m.mdn.equals(c.cen) ? "yes" : "no"));
			}
			return r;
		}
		case "addu": {
			String sim = q.get("sim");
			if (c == null || !users.containsKey(sim) || person(c, sim) != null)
				return reply("1", c == null ? "圈子不存在" : !users.containsKey(sim) ? "该用户未注册" : "该用户已在圈子中");
			String memo = empty(q.get("memo")) ? "void" : q.get("memo");
			c.invites.put(sim, new String[] {u.name, memo});
			message(sim, "content", memo, "mtype", "4", "username", u.name, "itname", person(c, u.name).itname,
					"name", c.name, "id", c.gid, "time", fmt(now));
			r.put("desc", "邀请已发送");
			return r;
		}
		case "agree":
		case "deny":
			if (c == null || c.invites.remove(u.name) == null)
				return reply("1", "邀请不存在");
			if (cmd.equals("deny"))
				return reply("0", "已拒绝加入" + c.name);
			if (person(c, u.name) == null)
				c.members.add(member(u.name, true, u.name, u.name));
			r.put("desc", "您已加入" + c.name);
			return r;
		case "addv":
			if (c == null || d == null || find(c, d.mdn) != null)
				return reply("1", c == null ? "圈子不存在" : d == null ? "设备不存在" : "设备已在圈子中");
			c.members.add(member(d.mdn, false, u.name, empty(q.get("itname")) ? d.vname : q.get("itname")));
			r.put("desc", "添加成功");
			return r;
		case "remv": {
			Member m = c == null ? null : find(c, mdn);
			if (m == null || m.person || !(m.ower.equals(u.name) || c.creater.equals(u.name)))
				return reply("1", "设备不在圈子中");
			leave(c, null, mdn);
			r.put("desc", "移除成功");
			return r;
		}
		case "setpos":
			if (c == null || !("yes".equals(q.get("mypos")) || "no".equals(q.get("mypos"))))
				return reply("1", "圈子不存在");
			person(c, u.name).mypos = q.get("mypos");
			r.put("desc", "yes".equals(q.get("mypos")) ? "已共享我的位置" : "已停止共享我的位置");
			return r;
		case "center":
		case "ucenter":
			if (c == null || !c.creater.equals(u.name) || cmd.equals("center") && find(c, mdn) == null)
				return reply("1", "只有圈主可以设置中心");
			c.cen = cmd.equals("center") ? mdn : "";
			r.put("desc", cmd.equals("center") ? "中心已设置" : "中心已取消");
			return r;
		case "setnick": {
			Member m = c == null ? null : find(c, mdn);
			if (m == null || empty(q.get("itname")) || !(m.ower.equals(u.name) || c.creater.equals(u.name)))
				return reply("1", "修改失败");
			m.itname = q.get("itname");
			r.put("desc", "修改成功");
			return r;
		}

		// treasure hunt
		case "initgold": {
			List<Gold> mine = gold(u.name, false);
			r.putAll(obj("t", mine.size(), "r", gold(u.name, true).size(), "n", PRIZES.length));
			for (int i = 0; i < PRIZES.length; i++)
				r.put("n" + (i + 1), obj("pid", i + 1, "t", STOCKS[i], "r", stock[i]));
			return r;
		}
		case "qgold": {
			List<Gold> mine = gold(u.name, false);
			r.put("n", mine.size());
			for (int i = 0; i < mine.size(); i++)
				r.put("n" + (i + 1), obj("id", mine.get(i).id, "my", mine.get(i).my, "time", fmt(mine.get(i).time)));
			return r;
		}
		case "givegold": {
			String sim = q.get("sim");
			if (!users.containsKey(sim) || sim.equals(u.name))
				return reply("1", "该用户未注册");
			List<Gold> picked = new ArrayList<Gold>();
			for (String id : str(q.get("ids")).split(";")) {
				if (id.isEmpty())
					continue;
				Gold g = null;
				for (Gold x : gold(u.name, true))
					if (x.id.equals(id) && !x.my.equals("8") && !picked.contains(x) && g == null)
						g = x;
				if (g == null)
					return reply("1", "金币不可赠送：" + id);
				picked.add(g);
			}
			if (picked.isEmpty())
				return reply("1", "请选择金币");
			for (Gold g : picked) {
				g.owner = sim;
				g.my = "0";
				g.time = now;
			}
			message(sim, "content", u.name + "赠送给您" + picked.size() + "枚金币", "mtype", "0", "time", fmt(now));
			r.put("desc", "赠送成功");
			return r;
		}
		case "prize": {
			int i = (int) dbl(q.get("pid")) - 1;
			if (i < 0 || i >= PRIZES.length)
				return reply("1", "奖品不存在");
			List<Gold> spendable = gold(u.name, true);
			if (spendable.size() < COSTS[i] || stock[i] < 1)
				return reply("1", stock[i] < 1 ? "奖品已兑完" : "金币不足");
			Redemption x = new Redemption();
			x.bid = String.valueOf(++seq);
			x.user = u.name;
			x.prize = i;
			x.time = now;
			for (Gold g : spendable.subList(0, COSTS[i])) {
				g.prevMy = g.my;
				g.my = "9";
				x.items.add(g);
			}
			stock[i]--;
			redemptions.add(x);
			r.put("desc", "兑换成功：" + PRIZES[i]);
			return r;
		}
		case "qprize": {
			int n = 0;
			for (Redemption x : redemptions)
				if (x.user.equals(u.name))
					r.put("n" + ++n, obj("pname", PRIZES[x.prize], "price", COSTS[x.prize], "time", fmt(x.time), "pid",
							x.prize + 1, "bid", x.bid));
			r.put("n", n);
			return r;
		}
		case "dprize":
			for (Redemption x : redemptions)
				if (x.user.equals(u.name) && x.bid.equals(q.get("bid"))
						&& String.valueOf(x.prize + 1).equals(q.get("pid"))) {
					for (Gold g : x.items)
						g.my = g.prevMy;
					stock[x.prize]++;
					redemptions.remove(x);
					r.put("desc", "已取消兑换");
					return r;
				}
			return reply("1", "取消失败");
		case "getgold": {
			String id = q.get("id");
			if (empty(id))
				return reply("1", "宝藏不存在");
			if (collected.contains(u.name + "/" + id))
				return reply("2", "您已领取过该宝藏");
			long rest = restMinutes(id, now);
			if (rest > 0) {
				r = reply("1", "宝藏需再过" + rest + "分后可领取");
				r.put("rtime", rest);
				return r;
			}
			Gold g = new Gold();
			g.id = id;
			g.owner = u.name;
			g.my = "1";
			g.time = now;
			gold.add(g);
			collected.add(u.name + "/" + id);
			coinTaken.put(id, now);
			r.put("desc", "恭喜您获得一枚金币");
			return r;
		}
		case "qmygold": {
			int n = 0;
			for (String k : collected)
				if (k.startsWith(u.name + "/"))
					r.put("n" + ++n, obj("id", k.substring(u.name.length() + 1)));
			for (String id : coinTaken.keySet())
				if (!collected.contains(u.name + "/" + id) && restMinutes(id, now) > 0)
					r.put("n" + ++n, obj("id", id, "rtime", restMinutes(id, now)));
			r.put("n", n);
			return r;
		}
		case "sortgold": {
			final Map<String, Integer> sums = new HashMap<String, Integer>();
			for (Gold g : gold)
				sums.put(g.owner, sums.containsKey(g.owner) ? sums.get(g.owner) + 1 : 1);
			List<String> names = new ArrayList<String>(sums.keySet());
			Collections.sort(names, (a, b) -> sums.get(b) - sums.get(a));
			int mine = sums.containsKey(u.name) ? sums.get(u.name) : 0, rank = 1;
			for (String s : names)
				rank += sums.get(s) > mine ? 1 : 0;
			int n = Math.min(10, names.size());
			r.putAll(obj("sum", mine, "rank", rank, "n", n));
			for (int i = 0; i < n; i++)
				r.put("n" + (i + 1), obj("sim", names.get(i), "sum", sums.get(names.get(i))));
			return r;
		}
		case "uaddr":
			u.addr = new HashMap<String, String>();
			for (String k : new String[] {"keyid", "myname", "mycode", "myaddr", "mytel"})
				u.addr.put(k, str(q.get(k)));
			r.put("desc", "收货地址已保存");
			return r;
		case "qaddr":
			if (u.addr == null)
				return reply("1", "暂无收货地址");
			r.putAll(u.addr);
			return r;
		default:
			return reply("1", "未知命令：" + cmd);
		}
	}

	/** The device side: GET /device?mdn=&lat=&lon=&speed=&utc=&alarm= as a tracker reports. */
	synchronized Map<String, Object> report(Map<String, String> q) {
		Device d = devices.get(q.get("mdn"));
		if (d == null)
			return reply("1", "设备不存在");
		long utc = q.containsKey("utc") ? (long) dbl(q.get("utc")) : now();
		Point at = d.last;
		String desc = "";
		if (q.containsKey("lat") && q.containsKey("lon")) {
			at = addPoint(d, utc, dbl(q.get("lat")), dbl(q.get("lon")), dbl(q.get("speed")));
			desc = "位置已记录";
		}
		if (!empty(q.get("alarm"))) {
			Map<String, Object> a = obj("id", String.valueOf(++seq), "content", q.get("alarm"), "mtype", "1", "time",
					fmt(utc), "tname", d.vname == null ? d.name : d.vname, "mdn", d.mdn, "lat", num(at == null ? 0 : at.lat),
					"lon", num(at == null ? 0 : at.lon), "addrname", at == null ? "未知位置" : address(at.lat, at.lon));
			d.alarms.add(a);
			if (d.owner != null) {
				Map<String, Object> m = new LinkedHashMap<String, Object>(a);
				m.remove("id"); // the app would take an id for the time
				message(d.owner, m);
			}
			desc += (desc.isEmpty() ? "" : "，") + (d.owner == null ? "设备未绑定，报警未送出" : "报警已送达" + d.owner);
		}
		return reply("0", desc.isEmpty() ? "无位置或报警" : desc);
	}

	/** A product page /img/N.html: N = 10 * (index in the app's list + 1) + 1 or 2, and 9 for the list. */
	synchronized String page(int n, String host) {
		StringBuilder s = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		int i = n / 10 - 1;
		if (n == 9) {
			s.append("<h1>产品</h1>");
			for (int k = 0; k < 8; k++)
				s.append("<p><a href=\"").append(host).append("/img/").append(k + 1).append("1.html\">")
						.append(PRODUCTS[k][1]).append("</a></p>");
		} else if (i >= 0 && i < 8 && (n % 10 == 1 || n % 10 == 2)) {
			int count = 0;
			for (Map<String, Object> o : orders)
				count += o.get("did").equals(PRODUCTS[i][0]) ? 1 : 0;
			s.append("<h1>").append(PRODUCTS[i][1]).append("</h1>").append(n % 10 == 1
					? "<p>订购代码：" + PRODUCTS[i][0] + "</p>"
					: "<p>已有" + count + "份订购。填写联系人、电话和备注即可订购。</p>");
		} else
			return null;
		return s.append("</body></html>").toString();
	}

	// helpers

	private void vehicles(Map<String, Object> r, User v) {
		List<Device> list = owned(v.name);
		r.put("vn", list.size());
		for (int i = 0; i < list.size(); i++)
			r.put("v" + (i + 1), obj("mdn", list.get(i).mdn, "name", list.get(i).vname, "tname", list.get(i).tname));
		if (list.isEmpty()) // the app reads v1.mdn even when there is no vehicle
			r.put("v1", obj("mdn", "", "name", "", "tname", ""));
	}

	private Map<String, Object> position(Device d, long now) {
		Point p = d.last;
		if (p == null)
			return obj("addrname", "设备未上传位置信息", "mdn", d.mdn, "speed", "0", "time", fmt(d.boundAt), "vst", 0,
					"lat", 0, "lon", 0);
		return obj("addrname", address(p.lat, p.lon), "mdn", d.mdn, "speed", num(p.speed), "time", fmt(p.utc), "vst",
				now - p.utc > OFFLINE ? 3 : p.speed > 0 ? 1 : 2, "lat", num(p.lat), "lon", num(p.lon));
	}

	private List<Point[]> trips(Device d) {
		List<Point[]> out = new ArrayList<Point[]>();
		int start = 0;
		for (int i = 1; i <= d.track.size(); i++)
			if (i == d.track.size() || d.track.get(i).utc - d.track.get(i - 1).utc > TRIP_GAP) {
				if (i - 1 > start)
					out.add(new Point[] {d.track.get(start), d.track.get(i - 1)});
				start = i;
			}
		Collections.reverse(out); // newest first
		return out;
	}

	private Map<String, Object> tripEnd(Point p) {
		return obj("time", fmt(p.utc), "addname", address(p.lat, p.lon), "lat", num(p.lat), "lon", num(p.lon));
	}

	private Point addPoint(Device d, long utc, double lat, double lon, double speed) {
		Point p = new Point();
		p.utc = utc;
		p.lat = lat;
		p.lon = lon;
		p.speed = speed;
		int i = d.track.size();
		while (i > 0 && d.track.get(i - 1).utc > utc)
			i--;
		d.track.add(i, p);
		if (d.last == null || utc >= d.last.utc)
			d.last = p;
		return p;
	}

	private String bindable(Device d, User u) {
		if (d == null)
			return "设备不存在";
		if (d.owner != null)
			return d.owner.equals(u.name) ? "该设备已添加" : "该设备已被其他用户绑定";
		return null;
	}

	private void bind(Device d, User u, long now) {
		d.owner = u.name;
		d.vname = d.name;
		d.boundAt = now;
	}

	private List<Device> owned(String user) {
		List<Device> list = new ArrayList<Device>();
		for (Device d : devices.values())
			if (user.equals(d.owner))
				list.add(d);
		return list;
	}

	/** Removes the user's person entry and devices (user != null), or one device (mdn != null). */
	private void leave(Circle c, String user, String mdn) {
		for (Iterator<Member> it = c.members.iterator(); it.hasNext();) {
			Member m = it.next();
			if (user != null && m.ower.equals(user) || mdn != null && !m.person && m.mdn.equals(mdn)) {
				it.remove();
				if (m.mdn.equals(c.cen))
					c.cen = "";
			}
		}
	}

	private Member person(Circle c, String user) {
		Member m = find(c, user);
		return m != null && m.person ? m : null;
	}

	private Member find(Circle c, String mdn) {
		for (Member m : c.members)
			if (m.mdn.equals(mdn))
				return m;
		return null;
	}

	private Member member(String mdn, boolean person, String ower, String itname) {
		Member m = new Member();
		m.mdn = mdn;
		m.person = person;
		m.ower = ower;
		m.itname = itname;
		return m;
	}

	private List<Gold> gold(String user, boolean spendable) {
		List<Gold> list = new ArrayList<Gold>();
		for (Gold g : gold)
			if (g.owner.equals(user) && !(spendable && g.my.equals("9")))
				list.add(g);
		return list;
	}

	private long restMinutes(String coin, long now) {
		Long taken = coinTaken.get(coin);
		return taken == null ? 0 : Math.max(0, (taken + COIN_REST - now + 59) / 60);
	}

	private String code(String cmd, String phone, String typed, long now) {
		Object[] c = codes.get(cmd + phone);
		return c == null || (Long) c[1] < now || typed != null && !typed.equalsIgnoreCase((String) c[0]) ? null
				: (String) c[0];
	}

	private int product(String did) {
		for (int i = 0; i < PRODUCTS.length; i++)
			if (PRODUCTS[i][0].equals(String.valueOf(did)))
				return i;
		return -1;
	}

	private void message(String to, Object... kv) {
		message(to, obj(kv));
	}

	private void message(String to, Map<String, Object> m) {
		users.get(to).inbox.add(m);
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(++seq);
	}

	/** Stands in for a geocoder: the address name of a point is its coordinates in words. */
	static String address(double lat, double lon) {
		return lat == 0 && lon == 0 ? "未知位置" : String.format(Locale.ROOT, "北纬%.4f度东经%.4f度附近", lat, lon);
	}

	static Map<String, Object> reply(String b, String desc) {
		return obj("b", b, "desc", desc);
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String fmt(long utc) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utc * 1000));
	}

	static String num(double d) {
		return d == (long) d ? String.valueOf((long) d) : BigDecimal.valueOf(d).toPlainString();
	}

	static double dbl(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String str(String s) {
		return s == null ? "" : s;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
