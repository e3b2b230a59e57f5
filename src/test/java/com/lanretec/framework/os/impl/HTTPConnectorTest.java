/*
 * Runs the HTTP connector against a real HttpServer on the loopback address, at a port the system
 * picks. Each test starts with connected Wi-Fi and drives one GET through Result.await, which
 * spins the main looper until a callback marks it done. /page answers at once. /silent holds its
 * exchange on the release latch until stopServer counts it down, which gives a server that never
 * answers.
 */
package com.lanretec.framework.os.impl;

import android.net.ConnectivityManager;

import com.lanretec.framework.os.HTTPConnector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectorTest
{
	private HttpServer server;
	private final CountDownLatch release = new CountDownLatch(1);
	private String base;
	/**
	 * Written on the server's thread; volatile so the test thread sees the current count when it
	 * checks that no request came.
	 */
	private volatile int hits;

	/**
	 * Collects what the connector reports; done at the end of the body or on an error.
	 */
	static class Result implements HTTPConnector.HTTPListener
	{
		int code, error = HTTPConnector.HTTPListener.ERROR_SUCCESS;
		Hashtable headers;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean done;

		/**
		 * Each call with a positive len appends that chunk to body, and a call with len of zero or
		 * less ends the response. code and headers are overwritten on every call, so they keep the
		 * last values.
		 */
		public void httpOnResponse(int httpCode, byte[] data, int len, Hashtable headerData)
		{
			code = httpCode;
			headers = headerData;
			if (len > 0)
				body.write(data, 0, len);
			else
				done = true;
		}

		public void httpOnError(int e)
		{
			error = e;
			done = true;
		}

		/**
		 * Sends a GET with no body (null data, length 0) and waits up to 20000 ms for done.
		 * Between checks it runs the main looper's queued tasks, so callbacks delivered through it
		 * can arrive, and sleeps 10 ms to let the other threads work. The connector is destroyed
		 * only after an answer.
		 */
		Result await(HTTPConnector conn, String url, Hashtable headers) throws Exception
		{
			conn.setListener(this);
			conn.makeRequest(url, HTTPConnector.GET, headers, null, 0);
			long end = System.currentTimeMillis() + 20000;
			while (!done && System.currentTimeMillis() < end)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertTrue("no answer from the connector", done);
			conn.destroy();
			return this;
		}
	}

	@Before
	public void startServer() throws Exception
	{
		// Wi-Fi active and connected with the MMS route down, so the connector sees a network;
		// reportsNoNetworkWithoutConnecting clears it again.
		TelephonyTest.setNetwork(TelephonyTest.net(ConnectivityManager.TYPE_WIFI, true), false);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				hits++;
				// Echoes the Accept header, e.g. "page for text/plain". Without that header
				// getFirst gives null and the body reads "page for null".
				byte[] b = ("page for " + ex.getRequestHeaders().getFirst("Accept")).getBytes("UTF-8");
				ex.getResponseHeaders().add("X-Shelf", "seven");
				ex.sendResponseHeaders(202, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		server.createContext("/silent", new HttpHandler()
		{
			// Sends no status and no body and only closes after release, so the client's read
			// waits until its socket timeout.
			public void handle(HttpExchange ex) throws IOException
			{
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		// Counted down first so that a waiting /silent handler can close its exchange before the
		// server stops.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void fetchesStatusHeadersAndBody() throws Exception
	{
		HTTPConnector conn = FactoryHTTPConnector.getHTTPConnector();
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put("Accept", "text/plain");
		Result r = new Result().await(conn, base + "/page", headers);
		assertEquals(HTTPConnector.HTTPListener.ERROR_SUCCESS, r.error);
		assertEquals(202, r.code);
		// com.sun's Headers keeps names with only the first letter upper case, so X-Shelf goes out
		// as X-shelf, the key asserted here.
		assertEquals("seven", r.headers.get("X-shelf"));
		assertEquals("page for text/plain", r.body.toString("UTF-8"));
	}

	/**
	 * The connector has no timeout setting (a fixed 180 s), so this one shortens its client's
	 * socket timeout right after openConnection builds the client.
	 */
	@Test
	public void reportsNetworkErrorWhenServerDoesNotAnswer() throws Exception
	{
		// Runs the real openConnection, then sets the private httpClient's socket timeout to 500
		// ms by reflection. A missing field or a client of another class fails the test with a
		// RuntimeException.
		HTTPConnector conn = new OSHTTPConnector()
		{
			@Override
			protected synchronized void openConnection(HTTPAction action, HTTPResponse response)
			{
				super.openConnection(action, response);
				try
				{
					Field f = OSHTTPConnector.class.getDeclaredField("httpClient");
					f.setAccessible(true);
					HttpConnectionParams.setSoTimeout(((DefaultHttpClient) f.get(this)).getParams(), 500);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		long start = System.currentTimeMillis();
		Result r = new Result().await(conn, base + "/silent", null);
		// At least 500 ms passed, so the error came from the socket timeout.
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(HTTPConnector.HTTPListener.ERROR_NETWORK, r.error);
		assertEquals(0, r.body.size());
	}

	@Test
	public void reportsNoNetworkWithoutConnecting() throws Exception
	{
		TelephonyTest.setNetwork(null, false);
		Result r = new Result().await(FactoryHTTPConnector.getHTTPConnector(), base + "/page", null);
		assertEquals(HTTPConnector.HTTPListener.ERROR_NO_NETWORK, r.error);
		// The /page handler never ran: the connector reported no network without connecting.
		assertEquals(0, hits);
	}
}
