/*
 * Fetches one URL with an HTTP GET on this daemon thread while a second daemon thread waits on a
 * one-count latch for up to timeOut seconds. The worker optionally sends a JSESSIONID cookie,
 * records any JSESSIONID returned in Set-Cookie, reads the body, strips an alert( ... ); wrapper,
 * stores the bytes and releases the latch, after which the watcher hands jSessionId and data to
 * onReceiveResponse. If the latch is not released in time and no error has been recorded, the
 * watcher sets isTimeout, shuts down the connection manager, calls onTimeOut and interrupts the
 * worker. Failures set isException and call onException unless the timeout has already fired.
 * Because execute calls Thread.start, an instance can be executed only once.
 */
package com.fennoza.android.framework.internet.http;

import com.gas.framework.utils.StringUtils;
import com.fennoza.android.framework.internet.ITask;
import com.fennoza.android.framework.internet.ITaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpTask extends Thread implements ITask {

	private ITaskListener listener;

	private String url;

	private byte[] data;

	private String sessionId;

	private HttpClient client;

	private String jSessionId;

	private boolean isTimeout = false;

	private boolean isException = false;

	private boolean isStop = false;

	private CountDownLatch latch;

	private Thread waitThread;

	private int timeOut;

	@Override
	public void execute(String url, ITaskListener listener) {
		// Default of 60 seconds; the empty session id passed on below means no cookie is sent.
		this.timeOut = 60;
		this.execute(this.timeOut, url, listener);
	}

	@Override
	public void execute(int timeOut, String url, ITaskListener listener) {
		this.listener = listener;
		this.url = url;
		this.timeOut = timeOut;
		this.execute(timeOut, url, "", listener);
	}

	/**
	 * timeOut 表示秒
	 */
	@Override
	public void execute(int timeOut, String url, String sessionId,
			ITaskListener listener) {
		this.listener = listener;
		this.url = url;
		this.timeOut = timeOut;
		this.sessionId = sessionId;
		// A fresh latch with count 1 per call; only a successful read in run counts it down.
		this.latch = new CountDownLatch(1);
		this.waitThread = new Thread() {
			public void run() {
				try {
					// await returns true once the worker counts down and false after timeOut
					// seconds; on an error the latch is never released, so the watcher waits the
					// full timeout and then finds isException set and does nothing.
					if (latch.await(HttpTask.this.timeOut, TimeUnit.SECONDS)) {
						if (!HttpTask.this.isException) {
							HttpTask.this.listener.onReceiveResponse(jSessionId,
									data);
						}
					} else {
						if (!HttpTask.this.isException) {
							HttpTask.this.isTimeout = true;
							HttpTask.this.client.getConnectionManager()
									.shutdown();
							HttpTask.this.listener.onTimeOut();
							/**
							 * 并没有中断其运行.
							 * 如果要解决问题，需要在循环中加上退出isInterrupted()判断条件.
							 */
							HttpTask.this.interrupt();
						}
					}
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}
			}
		};
		this.waitThread.setDaemon(true);
		this.waitThread.start();

		this.setDaemon(true);
		this.start();
	}

	public void run() {
		this.client = new DefaultHttpClient();
		this.client.getConnectionManager().closeIdleConnections(timeOut,
				TimeUnit.SECONDS);

		HttpGet get = new HttpGet(url);
		if (!StringUtils.isNullOrBlank(sessionId)) {
			HttpClientParams.setCookiePolicy(get.getParams(),
					CookiePolicy.BROWSER_COMPATIBILITY);
			get.setHeader("Cookie", "JSESSIONID=" + sessionId);
		}
		try {
			HttpResponse response = client.execute(get);
			// When several Set-Cookie elements are named JSESSIONID in any letter case, the last
			// one wins.
			if (response.getHeaders("Set-Cookie") != null) {
				Header[] header = response.getHeaders("Set-Cookie");
				for (Header h : header) {
					for (HeaderElement e : h.getElements()) {
						if (e.getName().toUpperCase().equals("JSESSIONID")) {
							jSessionId = e.getValue();
						}
					}
				}
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[500];
				int count = -1;
				// Reads in 500-byte chunks until read returns -1 at end of stream.
				while ((count = is.read(buf)) > 0) {
					baos.write(buf, 0, count);
					// A partial body is dropped, since the block below is skipped when isTimeout
					// is set.
					if (isTimeout) {
						break;
					}
					if (isStop) {
						// Returns without releasing the latch; stopTask has already interrupted
						// the watcher, so no callback fires.
						return;
					}
				}

				if (!isTimeout) {
					String content = new String(baos.toByteArray(), "UTF-8");
					try {
						// Example: body alert("ok"); becomes "ok" with its quotes; if "); is
						// missing, lastIndexOf gives -1, substring throws and the body is kept
						// whole.
						if (content.indexOf("alert(") == 0) {
							content = content.substring("alert(".length(),
									content.lastIndexOf(");"));
						}
					} catch (Exception e) {
					}
					// getBytes uses the platform default charset, not the UTF-8 used to decode.
					this.data = content.getBytes();
					this.latch.countDown();
				}
				is.close();
				this.client.getConnectionManager().shutdown();
			} else {
				// A response with no entity is reported through the generic catch as a network
				// error.
				throw new Exception();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			this.isException = true;
			if (!isTimeout) {
				this.listener.onException(new Exception("网路链接不可用，请稍候再试！"));
			}
		} catch (IOException e) {
			this.isException = true;
			e.printStackTrace();
			if (!isTimeout) {
				this.listener.onException(new Exception("网路链接不可用，请稍候再试！"));
			}
		} catch (Exception e) {
			this.isException = true;
			e.printStackTrace();
			if (!isTimeout) {
				this.listener.onException(new Exception("网路链接不可用，请稍候再试！"));
			}
		} catch (OutOfMemoryError e) {
			this.isException = true;
			e.printStackTrace();
			if (!isTimeout) {
				this.listener.onException(new Exception("网路链接不可用，请稍候再试！"));
			}
		}
	}

	@Override
	public void stopTask() {
		// Interrupting the watcher makes it exit through InterruptedException without calling the
		// listener; isStop is checked by the read loop after each chunk.
		this.waitThread.interrupt();
		this.isStop = true;
	}
}
