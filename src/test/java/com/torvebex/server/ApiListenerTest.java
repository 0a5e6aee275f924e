package com.torvebex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvebex.doctor.BuildConfig;
import com.torvebex.stubs.Host;
import com.torvebex.stubs.HostRunner;
import com.torvebex.view.ECGWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app started as the launcher starts it, driven over its HTTP API.
 */
@RunWith(HostRunner.class)
public class ApiListenerTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Before
	public void startApp() {
		Host.startApp();
	}

	@After
	public void stopApp() {
		Host.stopApp();
	}

	@Test
	public void appDetailsGiveTheAppVersion() throws IOException {
		JsonNode details = mapper.readTree(Host.get("/api/app/get_app_details"));
		assertEquals(BuildConfig.VERSION_NAME, details.get("swVersion").getTextValue());
	}

	@Test
	public void missingRequiredParamsGive400WithTheirNames() throws IOException {
		HttpURLConnection c = open("/api/account/login?email=doctor%40example.com");
		assertEquals(400, c.getResponseCode());
		JsonNode error = mapper.readTree(body(c));
		assertEquals(105, error.get("errorCode").getIntValue());
		assertEquals("Some required parameters are missed", error.get("errorMessage").getTextValue());
	}

	@Test
	public void pathsWithoutHandlerGoToThePageServer() throws IOException {
		HttpURLConnection page = open("/index.html");
		assertEquals(200, page.getResponseCode());
		assertEquals("text/html", page.getContentType());
		assertTrue(body(page).contains("/api/app/get_app_details"));

		HttpURLConnection unknown = open("/api/no_such_call");
		assertEquals(200, unknown.getResponseCode());
		assertEquals("text/plain", unknown.getContentType());
		assertEquals("", body(unknown));
	}

	private static HttpURLConnection open(String pathAndQuery) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + ECGWebView.PORT + pathAndQuery).openConnection();
	}

	private static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
