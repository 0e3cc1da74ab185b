/*
 * Runs the timing filter and its /timing report end to end: each test starts an embedded Jetty on
 * a free port serving src/main/webapp, sends real HTTP requests through the open, body and get
 * helpers, and matches the report's text or HTML. The server is rebuilt before each test and
 * stopped after it, so no recorded timings carry over. A few tests reach inside instead, through a
 * servlet context attribute, reflection on the configuration, or a log4j appender.
 */
package nl.evlavel.dctools.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the filter and the report do, through a fresh Jetty with the webapp's own web.xml, so
 * each test starts a new warmup (Timing.Warmup=2: the first request is not recorded)
 */
public class TimingTest {

	private Server iServer;

	private WebAppContext iContext;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; open() reads the real port back from the first
		// connector.
		iServer = new Server(0);
		iContext = new WebAppContext("src/main/webapp", "/");
		iServer.setHandler(iContext);
		iServer.start();
	}

	@After
	public void stop() throws Exception {
		iServer.stop();
	}

	private HttpURLConnection open(String pPath) throws Exception {
		int lPort = ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
		HttpURLConnection lConn = (HttpURLConnection) new URL("http://localhost:" + lPort + pPath).openConnection();
		// Redirects are not followed, so the reset test can see the 302 status and its Location
		// header.
		lConn.setInstanceFollowRedirects(false);
		return lConn;
	}

	private static String body(HttpURLConnection pConn) throws Exception {
		// HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so the error stream
		// is read for those.
		InputStream lIn = pConn.getResponseCode() < 400 ? pConn.getInputStream() : pConn.getErrorStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. ISO-8859-1 maps each byte to one char, so length() equals the byte count
		// used in the size check.
		Scanner lScanner = new Scanner(lIn, "ISO-8859-1").useDelimiter("\\A");
		// An empty body yields no token, hence "".
		return lScanner.hasNext() ? lScanner.next() : "";
	}

	private String get(String pPath) throws Exception {
		return body(open(pPath));
	}

	@Test
	public void requestReachesClientAndIsRecordedWithLabelDurationAndSize() throws Exception {
		get("/timing");
		// The request above used up the warmup, so this one is recorded, and its own body lists it
		// as running.
		HttpURLConnection lConn = open("/timing?code=TEST");
		assertEquals(200, lConn.getResponseCode());
		String lBody = body(lConn);
		assertTrue(lBody, lBody.startsWith("RRQ\tGET: code=TEST\t"));
		String lReport = get("/timing?code=TEST");
		// The size field must equal the byte length of the body read before: a 40-byte body must
		// give "\t40\n" at the end of the T20 line.
		assertTrue(lReport, lReport.matches("(?s)T20\tGET: code=TEST\t\\d+\t" + lBody.length() + "\n.*"));
	}

	@Test
	public void warmupRecordsNothing() throws Exception {
		// On a fresh server this is the first request, so the page still counts one to go, and the
		// next report has nothing recorded.
		assertTrue(get("/timing?code=TEST&type=html").contains("<p>Warmup periode. Requests to go:1</p>"));
		assertFalse(get("/timing?code=TEST").contains("T20"));
	}

	@Test
	public void topListHoldsTwentyLongestFirst() throws Exception {
		// 26 requests: the first is warmup and 25 are recorded, more than the list may keep.
		for (int i = 0; i < 26; i++) {
			get("/timing?n=" + i);
		}
		long lPrevious = Long.MAX_VALUE;
		int lCount = 0;
		for (String lLine : get("/timing?code=TEST").split("\n")) {
			if (lLine.startsWith("T20")) {
				// Field 2 of a tab-split T20 line is the duration; each one must be no larger than
				// the one before.
				long lDuration = Long.parseLong(lLine.split("\t")[2]);
				assertTrue(lLine, lDuration <= lPrevious);
				lPrevious = lDuration;
				lCount++;
			}
		}
		assertEquals(20, lCount);
	}

	@Test
	public void runningListsOpenRequestsAndDropsOnesOlderThanAnHour() throws Exception {
		get("/timing");
		// Started two hours ago, past the one-hour cutoff, so the report must drop it rather than
		// list it.
		TimingData lStale = new TimingData(System.currentTimeMillis() - 2 * 60 * 60 * 1000, "GET: stale");
		lStale.setRunning(true);
		((List<TimingData>) iContext.getServletContext().getAttribute(Timings.iRUNNING)).add(lStale);
		String lReport = get("/timing?code=TEST");
		assertTrue(lReport, lReport.contains("RRQ\tGET: code=TEST\t"));
		assertFalse(lReport, lReport.contains("stale"));
	}

	@Test
	public void reportWorksWhileRequestsStartAndStop() throws Exception {
		// Eight threads make 200 requests each while this thread asks for text and HTML reports in
		// turn, so the lists change while reports are built.
		Thread[] lThreads = new Thread[8];
		for (int i = 0; i < lThreads.length; i++) {
			lThreads[i] = new Thread() {
				public void run() {
					try {
						for (int j = 0; j < 200; j++) {
							get("/timing?n=" + j);
						}
					} catch (Exception e) {
						// A failure here ends only the worker thread; the test checks only
						// lFailed.
						throw new IllegalStateException(e);
					}
				}
			};
			lThreads[i].start();
		}
		int lFailed = 0;
		for (int i = 0; i < 200; i++) {
			if (open("/timing?code=TEST" + (i % 2 == 0 ? "" : "&type=html")).getResponseCode() != 200) {
				lFailed++;
			}
		}
		for (Thread lThread : lThreads) {
			lThread.join();
		}
		assertEquals(0, lFailed);
	}

	@Test
	public void slowRequestIsAppendedToTheLogFile() throws Exception {
		File lLog = new File("target/slow-requests.log");
		// Deleted first, so the file afterwards holds only lines from this test.
		lLog.delete();
		ServletContext lServletContext = iContext.getServletContext();
		new Timings(lServletContext);
		Timings lFast = new Timings(lServletContext);
		lFast.Start("GET: fast");
		lFast.Stop(1);
		Timings lSlow = new Timings(lServletContext);
		lSlow.Start("GET: slow");
		// 300 ms makes this request slow enough to be logged, while the fast one must leave no
		// line.
		Thread.sleep(300);
		lSlow.Stop(1);
		String lLines = new String(Files.readAllBytes(lLog.toPath()), StandardCharsets.UTF_8);
		// Exactly one line: a duration of at least three digits, a tab, the label and CRLF.
		assertTrue(lLines, lLines.matches("\\d{3,}\tGET: slow\r\n"));
	}

	@Test
	public void textReportHasTabSeparatedLines() throws Exception {
		get("/timing?x=1");
		get("/timing?x=2");
		HttpURLConnection lConn = open("/timing?code=TEST");
		assertTrue(lConn.getContentType().startsWith("text/plain"));
		String[] lLines = body(lConn).split("\n");
		// The x=1 request is the warmup, so one T20 line for x=2 plus the running report request;
		// x=2 got an empty body, hence size 0.
		assertEquals(2, lLines.length);
		assertTrue(lLines[0], lLines[0].matches("T20\tGET: x=2\t\\d+\t0"));
		// A running request shows its start time down to milliseconds.
		assertTrue(lLines[1], lLines[1].matches("RRQ\tGET: code=TEST\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
	}

	@Test
	public void htmlReportHasBothTablesAndResetLink() throws Exception {
		get("/timing");
		get("/timing?x=1");
		String lHtml = get("/timing?code=TEST&type=html");
		// The ampersands in the reset link must come out HTML-escaped.
		assertTrue(lHtml, lHtml.contains("timing?code=TEST&amp;type=html&amp;reset\">Reset counts</a>"));
		assertTrue(lHtml, lHtml.contains("<h2>Top 20 durations</h2>"));
		assertTrue(lHtml, lHtml.contains("GET: x=1\n</TD>"));
		assertTrue(lHtml, lHtml.contains("<h2>Running request</h2>"));
		assertTrue(lHtml, lHtml.contains("GET: code=TEST&amp;type=html\n</TD>"));
	}

	@Test
	public void resetClearsTopListAndRedirects() throws Exception {
		get("/timing");
		get("/timing?marker=1");
		HttpURLConnection lConn = open("/timing?code=TEST&type=html&reset");
		// Reset answers with a redirect to the same URL without reset, so reloading the page does
		// not reset again.
		assertEquals(302, lConn.getResponseCode());
		assertTrue(lConn.getHeaderField("Location").endsWith("/timing?code=TEST&type=html"));
		assertFalse(get("/timing?code=TEST").contains("marker"));
	}

	@Test
	public void wrongOrMissingCodeGivesEmptyResponse() throws Exception {
		assertEquals("", get("/timing?code=wrong"));
		assertEquals("", get("/timing?type=html"));
		// Reflection reaches the configuration's private Properties to remove Timing.Secret for a
		// moment; finally puts it back for later tests in the same JVM.
		Field lField = ConfigurationProperties.class.getDeclaredField("iProperties");
		lField.setAccessible(true);
		Properties lProperties = (Properties) lField.get(ConfigurationProperties.get());
		Object lSecret = lProperties.remove("Timing.Secret");
		try {
			// With no secret set, an empty code must still give nothing.
			assertEquals("", get("/timing?code="));
		} finally {
			lProperties.put("Timing.Secret", lSecret);
		}
	}

	@Test
	public void failedCopyIsLoggedThroughLog4j() throws Exception {
		final List<String> lMessages = new ArrayList<String>();
		AppenderSkeleton lAppender = new AppenderSkeleton() {
			protected void append(LoggingEvent pEvent) {
				lMessages.add(pEvent.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender catches the filter logger's rendered messages and is removed in finally.
		Logger.getLogger(TimingFilter.class).addAppender(lAppender);
		try {
			assertEquals(404, open("/missing").getResponseCode());
		} finally {
			Logger.getLogger(TimingFilter.class).removeAppender(lAppender);
		}
		// The 404 for a missing path must log exactly one message.
		assertEquals(1, lMessages.size());
	}

	@Test
	public void postWithoutQueryIsLabelledWithRefererAndParameters() throws Exception {
		get("/timing");
		HttpURLConnection lConn = open("/timing");
		lConn.setRequestMethod("POST");
		lConn.setRequestProperty("Referer", "http://example.test/page");
		lConn.setDoOutput(true);
		try (OutputStream lOut = lConn.getOutputStream()) {
			lOut.write("a=1&b=&cntxt=9".getBytes(StandardCharsets.ISO_8859_1));
		}
		lConn.getResponseCode();
		String lReport = get("/timing?code=TEST");
		// The label must hold the referrer, then the parameters: "a=1 &" with b and cntxt not
		// shown.
		assertTrue(lReport, lReport.contains("T20\tPOST: referrer:http://example.test/page a=1 &\t"));
	}

	@Test
	public void equalDurationsBothStayInTheTopList() {
		// A TreeSet keeps only one of two elements whose compareTo returns 0, so equal durations
		// of 5 must still compare as different.
		TreeSet<TimingData> lTimings = new TreeSet<TimingData>();
		lTimings.add(new TimingData(5, "GET: a"));
		lTimings.add(new TimingData(9, "GET: b"));
		lTimings.add(new TimingData(5, "GET: c"));
		assertEquals(3, lTimings.size());
		// first() is the longest duration (9), so the order is descending, and remove(last())
		// drops a shortest entry.
		assertEquals("GET: b", lTimings.first().getQueryString());
		lTimings.remove(lTimings.last());
		assertEquals(2, lTimings.size());
	}
}
