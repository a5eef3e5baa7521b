/*
 * Runs Function against an HttpServer on a free local port started for each test, with
 * PortClient.url pointed at it. NameFunction reads two typed reply fields into a Result. Result's
 * latch is released by a reply, a timeout or an exception, so run can wait up to ten seconds for
 * any outcome. The tests cover a normal reply with cookie and session, a timeout, a refused
 * connection, and quoting in buildJsonString.
 */
package com.fennoza.android.framework.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

	static class Result implements IFunctionListener {
		final CountDownLatch done = new CountDownLatch(1);
		String name, cookie, session;
		boolean timedOut;
		Exception error;

		@Override
		public void onTimeOut() {
			timedOut = true;
			done.countDown();
		}

		@Override
		public void onException(Exception e) {
			error = e;
			done.countDown();
		}
	}

	/** A server call as an app would write one: it reads the typed fields of the reply. */
	static class NameFunction extends Function {
		private final Result r;

		NameFunction(Result r) {
			super(r);
			this.r = r;
		}

		@Override
		public void onReceiveResponse(String jSessionId, byte[] data) {
			try {
				JSONObject o = new JSONObject(new String(data));
				r.name = getString(o, "name");
				r.cookie = getString(o, "cookie");
				r.session = jSessionId;
			} catch (Exception e) {
				r.error = e;
			}
			r.done.countDown();
		}
	}

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// The handler echoes the request's Cookie header in the reply and always sets
		// JSESSIONID=s42. That lets the test see both the cookie the client sent and the session
		// it parsed. fn=Slow waits three seconds, longer than the timeout of 1 used below.
		server.createContext("/fn", exchange -> {
			if (exchange.getRequestURI().getQuery().contains("fn=Slow")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
			String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			// The reply is wrapped as alert(...). Each field is an object with a type code _c and
			// a value _v, which getString turns into the expected text.
			byte[] body = ("alert({\"name\":{\"_c\":584,\"_v\":\"6L2m6L6G\"},\"cookie\":{\"_c\":72,\"_v\":\""
					+ cookie + "\"}});").getBytes("UTF-8");
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s42; Path=/");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		PortClient.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fn";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Result run(String url, int timeOut) throws Exception {
		Result r = new Result();
		// The second argument is the session. The reply's cookie field shows it was sent as
		// JSESSIONID=abc.
		new NameFunction(r).execute(url, "abc", timeOut);
		assertTrue(r.done.await(10, TimeUnit.SECONDS));
		return r;
	}

	@Test
	public void requestGetsReplyTimeoutOrError() throws Exception {
		Result f = run(PortClient.getUrl("Name", "abc"), 5);
		assertNull(f.error);
		assertEquals("车辆", f.name);
		assertEquals("JSESSIONID=abc", f.cookie);
		assertEquals("s42", f.session);

		f = run(PortClient.getUrl("Slow"), 1);
		assertTrue(f.timedOut);
		assertNull(f.name);

		// Opening and closing a ServerSocket leaves a port with nothing listening. The connection
		// is refused, and onException receives the framework's network message.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		f = run("http://127.0.0.1:" + closed.getLocalPort() + "/fn", 5);
		assertEquals("网路链接不可用，请稍候再试！", f.error.getMessage());
		assertNull(f.name);
	}

	@Test
	public void aStringWithQuotesAndBackslashStaysOneValue() throws Exception {
		NameFunction f = new NameFunction(new Result());
		// Wrapping the built field in braces makes a JSON object. Reading the value back unchanged
		// shows that quotes and backslashes are escaped.
		JSONObject o = new JSONObject("{" + f.buildJsonString(PortClient.STRING_TYPE, "memo", "say \"hi\" \\ bye") + "}");
		assertEquals("say \"hi\" \\ bye", f.getString(o, "memo"));
	}
}
