package com.torvebex.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Small HTTP/1.0 server in the NanoHTTPD 1.x style. The constructor binds the port and starts
 * accepting; every connection runs on its own thread and is answered by
 * {@link #serve(String, String, Properties, Properties, Properties, InetAddress)} with a
 * percent-decoded URI without its query, the query and url-encoded body in parms, lower-case header
 * keys and the plain fields of multipart forms in parms (files stays empty).
 */
public class NanoHTTPD {

	/**
	 * An HTTP answer: status line text ("200 OK"), MIME type, body stream (may be null) and extra
	 * headers.
	 */
	public static class Response {

		/**
		 * A null mimeType leaves the Content-Type header out of the answer.
		 */
		public String mimeType;
		private final String status;
		private final InputStream data;
		private final Properties header = new Properties();

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/**
		 * The text is sent encoded as UTF-8.
		 */
		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		String[][] types = { { "html", "text/html" }, { "htm", "text/html" }, { "css", "text/css" },
				{ "js", "application/javascript" }, { "json", "application/json" }, { "txt", "text/plain" },
				{ "xml", "text/xml" }, { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
				{ "gif", "image/gif" }, { "svg", "image/svg+xml" }, { "wav", "audio/wav" }, { "mp3", "audio/mpeg" },
				{ "pdf", "application/pdf" }, { "zip", "application/zip" } };
		for (String[] type : types) {
			MIME_TYPES.put(type[0], type[1]);
		}
	}

	private final File rootDir;
	private final ServerSocket serverSocket;
	private final Thread acceptThread;

	public NanoHTTPD(int port, File wwwroot) throws IOException {
		rootDir = wwwroot;
		serverSocket = new ServerSocket();
		// Must be set before bind to take effect; it lets a restarted server rebind a port still
		// in TIME_WAIT.
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(port));
		acceptThread = new Thread("NanoHTTPD:" + port) {
			@Override
			public void run() {
				try {
					// The loop ends only when accept throws, which stop() causes by closing the
					// socket.
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread("NanoHTTPD session") {
							@Override
							public void run() {
								handle(socket);
							}
						};
						// Daemon threads, so open sessions don't keep the process alive.
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException e) {
					// the server socket was closed by stop()
				}
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Closes the server socket and waits for the accept thread to end; calling it again does
	 * nothing more.
	 */
	public void stop() {
		try {
			serverSocket.close();
			// Only the accept thread is waited for; session threads still running are not.
			acceptThread.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Answers one request; by default serves files from the root directory.
	 */
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files, InetAddress clientAddress) {
		return serveFile(uri, header, rootDir, false);
	}

	/**
	 * Serves the file at uri under homeDir: 403 for paths with ".." and for folders (never listed),
	 * 404 when missing, the MIME type by extension, Content-Length, and a single "Range: bytes="
	 * range as 206.
	 */
	public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
		String path = uri.trim().replace(File.separatorChar, '/');
		if (path.indexOf('?') >= 0) {
			path = path.substring(0, path.indexOf('?'));
		}
		// handle decodes the URI before serve, so an encoded "%2e%2e" is caught here too.
		if (path.startsWith("..") || path.endsWith("..") || path.contains("../")) {
			return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Won't serve ../ for security reasons.");
		}
		File f = new File(homeDir, path);
		if (!f.exists()) {
			return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
		}
		if (f.isDirectory()) {
			return new Response("403 Forbidden", "text/plain", "FORBIDDEN: No directory listing.");
		}

		String name = f.getName().toLowerCase(Locale.ROOT);
		// Uses the text after the last dot: "app.min.js" gives "js". A name without a dot is
		// looked up whole, and unknown names get application/octet-stream.
		String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1));
		if (mime == null) {
			mime = "application/octet-stream";
		}

		long fileLen = f.length();
		long start = 0;
		// For an empty file end is -1, so Content-Length comes out as 0.
		long end = fileLen - 1;
		String range = header == null ? null : header.getProperty("range");
		boolean partial = false;
		if (range != null && range.startsWith("bytes=")) {
			String spec = range.substring("bytes=".length());
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					// Suffix range: "bytes=-500" on a 1200-byte file gives start 700 and end 1199.
					// A suffix longer than the file starts at 0.
					start = Math.max(0, fileLen - Long.parseLong(spec.substring(1).trim()));
				} else if (dash > 0) {
					start = Long.parseLong(spec.substring(0, dash).trim());
					String last = spec.substring(dash + 1).trim();
					if (last.length() > 0) {
						// The end is clamped to the last byte: "bytes=100-99999" on 1200 bytes
						// gives 100-1199.
						end = Math.min(end, Long.parseLong(last));
					}
				}
				// A spec without a dash is ignored, and the whole file is sent.
				partial = dash >= 0;
			} catch (NumberFormatException e) {
				partial = false;
			}
			if (partial && (start >= fileLen || start > end)) {
				Response res = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
				res.addHeader("Content-Range", "bytes */" + fileLen);
				return res;
			}
		}
		// Resets start as well, because "bytes=5-x" sets start before the end fails to parse.
		if (!partial) {
			start = 0;
			end = fileLen - 1;
		}

		try {
			InputStream in = new FileInputStream(f);
			long skipped = 0;
			// skip may move less than asked, hence the loop; a stream ending early stops it.
			while (skipped < start) {
				long n = in.skip(start - skipped);
				if (n <= 0) break;
				skipped += n;
			}
			Response res = new Response(partial ? "206 Partial Content" : "200 OK", mime, in);
			// send stops after Content-Length bytes, so a range is never read past end.
			res.addHeader("Content-Length", String.valueOf(end - start + 1));
			res.addHeader("Accept-Ranges", "bytes");
			if (partial) {
				res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
			}
			return res;
		} catch (IOException e) {
			return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
		}
	}

	private void handle(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			try {
				String requestLine = readLine(in);
				// An empty connection or a request line of one word gets a 400.
				String[] parts = requestLine == null ? new String[0] : requestLine.trim().split("\\s+");
				if (parts.length < 2) {
					send(out, new Response("400 Bad Request", "text/plain", "BAD REQUEST: Syntax error."));
					return;
				}
				String method = parts[0].toUpperCase(Locale.ROOT);
				String uri = parts[1];
				Properties parms = new Properties();
				Properties header = new Properties();
				Properties files = new Properties();

				// The query is split off before percent-decoding, so an encoded "%3F" stays part
				// of the path.
				int q = uri.indexOf('?');
				if (q >= 0) {
					decodeParms(uri.substring(q + 1), parms);
					uri = uri.substring(0, q);
				}
				uri = decodePercent(uri);

				String line;
				// Header lines end at an empty line or end of stream. Lines without a name before
				// ':' are dropped, and a repeated header keeps its last value.
				while ((line = readLine(in)) != null && line.length() > 0) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						header.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
					}
				}

				String contentLength = header.getProperty("content-length");
				if (contentLength != null) {
					// The body is read only when Content-Length is given. A non-numeric length
					// throws NumberFormatException and is answered with a 400. A body shorter than
					// declared is cut to what arrived.
					byte[] body = readFully(in, Integer.parseInt(contentLength.trim()));
					String contentType = header.getProperty("content-type", "");
					// Multipart bodies are decoded for any method; url-encoded bodies only for
					// POST.
					if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
						decodeMultipart(body, contentType, parms);
					} else if ("POST".equals(method)) {
						decodeParms(new String(body, StandardCharsets.UTF_8).trim(), parms);
					}
				}

				Response r;
				try {
					// An IllegalArgumentException thrown by serve also ends here as a 500; the 400
					// below covers only request parsing.
					r = serve(uri, method, header, parms, files, socket.getInetAddress());
				} catch (RuntimeException e) {
					r = new Response("500 Internal Server Error", "text/plain", "SERVER INTERNAL ERROR: " + e);
				}
				send(out, r);
			} catch (IllegalArgumentException e) {
				send(out, new Response("400 Bad Request", "text/plain", "BAD REQUEST: " + e.getMessage()));
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				// One request per connection: the socket is closed after every answer.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void send(OutputStream out, Response r) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.0 ").append(r.status).append("\r\n");
		if (r.mimeType != null) {
			head.append("Content-Type: ").append(r.mimeType).append("\r\n");
		}
		long length = -1;
		for (Enumeration<?> e = r.header.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = r.header.getProperty(key);
			head.append(key).append(": ").append(value).append("\r\n");
			// The header name is matched ignoring case; its value caps the body bytes copied
			// below.
			if ("content-length".equalsIgnoreCase(key)) {
				length = Long.parseLong(value);
			}
		}
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		if (r.data != null) {
			try {
				byte[] buf = new byte[16 * 1024];
				int n;
				// Length 0 writes no body; a negative length (no Content-Length) copies until the
				// stream ends.
				while (length != 0 && (n = r.data.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length))) > 0) {
					out.write(buf, 0, n);
					if (length > 0) length -= n;
				}
			} finally {
				// The body stream is closed even when writing to the client fails.
				r.data.close();
			}
		}
		out.flush();
	}

	/**
	 * Bytes are read as ISO-8859-1 and every CR is dropped. Returns null only at end of stream
	 * with nothing read, so a last line without '\n' is still returned.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] body = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(body, read, length - read);
			if (n < 0) break;
			read += n;
		}
		return read == length ? body : Arrays.copyOf(body, read);
	}

	private static String decodePercent(String str) {
		try {
			// Turns '+' into a space; a malformed %-escape throws IllegalArgumentException, which
			// becomes a 400.
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void decodeParms(String parms, Properties p) {
		// "a=1&b&&c=" gives a="1", b="" and c="". Keys are trimmed but values are not, and a
		// repeated key keeps its last value.
		for (String pair : parms.split("&")) {
			if (pair.length() == 0) continue;
			int sep = pair.indexOf('=');
			if (sep >= 0) {
				p.put(decodePercent(pair.substring(0, sep)).trim(), decodePercent(pair.substring(sep + 1)));
			} else {
				p.put(decodePercent(pair).trim(), "");
			}
		}
	}

	/**
	 * Plain fields go into parms; parts with a filename are skipped.
	 */
	private static void decodeMultipart(byte[] body, String contentType, Properties parms) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) throw new IllegalArgumentException("Content type is multipart/form-data but boundary missing.");
		// The value runs up to ';' with quotes stripped: boundary="xyz"; charset=utf-8 gives xyz.
		String boundaryValue = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
		if (boundaryValue.startsWith("\"") && boundaryValue.endsWith("\"") && boundaryValue.length() > 1) {
			boundaryValue = boundaryValue.substring(1, boundaryValue.length() - 1);
		}
		byte[] boundary = ("--" + boundaryValue).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int partStart = pos + boundary.length;
			// A boundary followed by "--" is the closing delimiter.
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
			// Skips the rest of the boundary line. With no CRLF left this gives -1 + 2 = 1, which
			// the partStart < 2 check catches.
			partStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart) + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			int next = indexOf(body, boundary, partStart);
			if (partStart < 2 || headersEnd < 0 || next < 0) break;
			String partHeaders = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			// Data ends before the CRLF that precedes the next boundary; max keeps an empty part
			// from going negative.
			int dataEnd = Math.max(dataStart, next - 2);

			String name = null;
			String fileName = null;
			for (String h : partHeaders.split("\r\n")) {
				if (!h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
				for (String attr : h.substring(h.indexOf(':') + 1).split(";")) {
					attr = attr.trim();
					int eq = attr.indexOf('=');
					if (eq < 0) continue;
					String value = attr.substring(eq + 1).trim();
					if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
						value = value.substring(1, value.length() - 1);
					}
					String key = attr.substring(0, eq).trim().toLowerCase(Locale.ROOT);
					if ("name".equals(key)) name = value;
					else if ("filename".equals(key)) fileName = value;
				}
			}
			// Parts with a filename are left out, and so are parts without a name.
			if (name != null && fileName == null) {
				parms.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	/**
	 * Returns -1 when the pattern is longer than the data.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
