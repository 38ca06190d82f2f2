/*
 * Runs the RmbJmeter sampler the way JMeter does, against an RmbServer started once on a free port
 * in a daemon thread, or against a ServerSocket a test opens itself to play a failing, silent or
 * closed peer. System.out is sent into serverOut before the server starts, so waitFor can poll for
 * the lines the server prints. Each sample() call writes a client.conf naming the port into a new
 * temporary folder, passes that folder as rmbConfPath, then calls setupTest and runTest. Tests
 * check the SampleResult strings and the printed server output.
 */
package cn.renberia.tttpf.rmbjmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Ret;
import cn.renberia.rmb.server.RmbServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RmbJmeter as JMeter does, against the RMB stand-in server or a server written here.
 */
public class RmbJmeterTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the real console stream so restoreOut can put it back once all tests are done.
	 */
	private static final PrintStream stdout = System.out;
	// What the stand-in servers print
	private static final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	/**
	 * The free port found at class start, shared by every test that talks to the shared server.
	 */
	private static int port;

	@BeforeClass
	public static void startStandInServer() throws Exception {
		// This must come before startServer, or the server's "listening" line would go to the
		// console and waitFor would time out.
		System.setOut(new PrintStream(serverOut, true));
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so RmbServer
		// can bind that same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startServer(String.valueOf(port));
	}

	@AfterClass
	public static void restoreOut() {
		System.setOut(stdout);
	}

	/**
	 * RmbServer.main loops on accept and never returns, so it gets its own daemon thread that does
	 * not keep the JVM alive. With no arguments the server uses 10000, so the awaited text names
	 * 10000 too.
	 */
	private static void startServer(String... args) throws InterruptedException {
		Thread server = new Thread(() -> {
			try {
				RmbServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		waitFor("listening on port " + (args.length > 0 ? args[0] : "10000"));
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then fails with all the captured output as
	 * the message. serverOut is never cleared, so text printed by an earlier test also counts.
	 */
	private static void waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !serverOut.toString().contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(serverOut.toString(), serverOut.toString().contains(text));
	}

	/**
	 * Defaults come first and then the caller's name/value pairs override them. For example,
	 * sample(port, "checkRespKeyWord", "absent") keeps serviceId S1 and only adds the keyword.
	 */
	private static SampleResult sample(int serverPort, String... values) throws Exception {
		RmbJmeter sampler = new RmbJmeter();
		Arguments args = sampler.getDefaultParameters();
		File confPath = folder.newFolder();
		Files.write(new File(confPath, "client.conf").toPath(), ("host=127.0.0.1\nport=" + serverPort).getBytes());
		set(args, "threadNum", "5", "rmbConfPath", confPath.getPath(), "serviceId", "S1", "targetDCN", "A00",
				"scenario", "02", "rmbBody", "{\"queryType\": \"004\"}");
		set(args, values);
		JavaSamplerContext context = new JavaSamplerContext(args);
		sampler.setupTest(context);
		return sampler.runTest(context);
	}

	/**
	 * Removing before adding keeps each name once; values must come in pairs, since an odd count
	 * reads past the array at values[i + 1].
	 */
	private static void set(Arguments args, String... values) {
		for (int i = 0; i < values.length; i += 2) {
			args.removeArgument(values[i]);
			args.addArgument(values[i], values[i + 1]);
		}
	}

	@Test
	public void syncSampleChecksTheReply() throws Exception {
		SampleResult result = sample(port);
		assertTrue(result.getResponseMessage(), result.isSuccessful());
		assertTrue(result.getResponseDataAsString().startsWith("respHeadStatus=S "));
		assertTrue(result.getResponseDataAsString().endsWith("{\"queryType\": \"004\"}"));
		assertTrue(result.getSamplerData().contains("serviceId= S1 scenario=02"));
		// The server echoes the body back, so "queryType" is found and "absent" is not; "ignore"
		// passes even though it is not in the body.
		assertTrue(sample(port, "checkRespKeyWord", "queryType").isSuccessful());
		assertFalse(sample(port, "checkRespKeyWord", "absent").isSuccessful());
		assertTrue(sample(port, "checkRespKeyWord", "ignore").isSuccessful());
	}

	@Test
	public void asyncSamplePublishesAnEvent() throws Exception {
		// With isAsync 1 the sample publishes an event instead, which gets no reply, so success is
		// checked through the event line the server prints.
		assertTrue(sample(port, "isAsync", "1", "rmbBody", "event-body").isSuccessful());
		waitFor("event serviceId=S1 targetDCN=A00 scenario=02");
		waitFor("event-body");
	}

	@Test
	public void failedReplyJoinsItsRetCodes() throws Exception {
		// A one-shot peer that reads the single request object and answers status F with four
		// Rets. The expected header shows Rets whose code is null or the text "null" are dropped,
		// and the rest are joined with "|": A|B and a|b.
		try (ServerSocket replier = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = replier.accept()) {
					new ObjectInputStream(socket.getInputStream()).readObject();
					AppHeader appHeader = new AppHeader();
					appHeader.setRetStatus("F");
					appHeader.setRetList(Arrays.asList(new Ret("A", "a"), new Ret(null, "x"), new Ret("null", "y"),
							new Ret("B", "b")));
					RMB.send(socket, new Response(Util.createMessage(null, appHeader, null, "reply"), null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			SampleResult result = sample(replier.getLocalPort());
			assertFalse(result.isSuccessful());
			assertEquals("respHeadStatus=F respHeadRetCode=A|B respHeadRetMsg=a|b", result.getResponseHeaders());
		}
	}

	@Test
	public void silentServerTimesTheSampleOut() throws Exception {
		// The OS accepts the connection but nothing ever replies, so the client's read runs into
		// its timeout and the message must contain 超时 ("timeout").
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SampleResult result = sample(silent.getLocalPort());
			assertFalse(result.isSuccessful());
			assertTrue(result.getResponseMessage(), result.getResponseMessage().contains("超时"));
		}
	}

	@Test
	public void errorsFailTheSampleWithTheirMessage() throws Exception {
		// An unresolved JMeter function as threadNum fails the sample, and its text shows up in
		// the message.
		SampleResult result = sample(port, "threadNum", "${__threadNum}");
		assertFalse(result.isSuccessful());
		assertTrue(result.getResponseMessage(), result.getResponseMessage().contains("${__threadNum}"));
		int closed;
		// A port that was just bound and released has no listener, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		result = sample(closed);
		assertFalse(result.isSuccessful());
		assertTrue(result.getResponseMessage(), result.getResponseMessage().startsWith("发送RMB请求发生异常: Connection refused"));
	}

	@Test
	public void sysOrderIsDateThreadSysIdAndClock() throws Exception {
		String id = RmbJmeter.genSysOrder(5L);
		assertEquals(32, id.length());
		// 32 characters are the date digits, then 00053999 holding thread 5 and the system id,
		// then 16 digits; so getDateNum must give 8 characters.
		assertTrue(id, id.matches(RmbJmeter.getDateNum() + "00053999\\d{16}"));
	}

	@Test
	public void mainSendsOneRequestToTheDefaultServer() throws Exception {
		// main uses the default server, so a second RmbServer is started on port 10000. The
		// content check looks for the end of its request body.
		startServer();
		RmbJmeter.main(new String[0]);
		waitFor("request serviceId=09300001 targetDCN=A00 scenario=02");
		waitFor("\"6200000000000000001\\\" }");
	}
}
