/*
 * Drives the chess engine through both native bridges. For JniInterface the test polls its output
 * with readFeedback; for JniUtil the output arrives at the Host listener. Each test starts the
 * engine, waits for "ucciok", gives a book path that does not exist, asks for a depth-5 search,
 * matches the reply against MOVE and exits.
 */
package cn.jj.chinachess;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16 to 18: both AI bridges reach the engine through the chinachess-ai library. */
@RunWith(RobolectricTestRunner.class)
public class AIBridgeTest {

	/**
	 * Needs "bestmove" followed by a from-square and a to-square, each a file a to i and a rank 0
	 * to 9, as in "bestmove h2e2", with anything allowed after it.
	 */
	private static final String MOVE = "bestmove [a-i][0-9][a-i][0-9].*";

	private Host host;

	@Before
	public void joinHost() {
		host = Host.join();
	}

	/**
	 * Polls for up to 30 seconds and skips lines with other prefixes. Only an empty read sleeps 10
	 * ms, so queued lines are drained at once.
	 */
	private static String awaitFeedback(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			String line = JniInterface.readFeedback();
			if (line.startsWith(prefix)) {
				return line;
			}
			if (line.isEmpty()) {
				Thread.sleep(10);
			}
		}
		throw new AssertionError("no feedback " + prefix);
	}

	@Test
	public void pollingBridgeGetsAMove() throws Exception {
		assertTrue(JniInterface.getAIVersion().contains("fairy-stockfish"));
		JniInterface.startAI();
		JniInterface.sendOrder("ucci");
		awaitFeedback("ucciok");
		JniInterface.setOpenBook("/nonexistent/book.dat");
		JniInterface.sendOrder("position startpos");
		JniInterface.sendOrder("go depth 5");
		assertTrue(awaitFeedback("bestmove").matches(MOVE));
		JniInterface.exitAI();
		// After exitAI nothing is left to read, so the read returns empty.
		assertTrue(JniInterface.readFeedback().isEmpty());
	}

	@Test
	public void callbackBridgeTellsTheHostEachLine() throws Exception {
		// The callback bridge needs the library loaded from its built path before its first call.
		ChinaChessUtil.loadAISo(new File("target/native/libchinachess-ai.so").getAbsolutePath());
		assertTrue(JniUtil.stringFromJNI().contains("fairy-stockfish"));
		JniUtil.startAI();
		JniUtil.sendUCCI("ucci");
		host.await("ucciok");
		JniUtil.setBookPath("/nonexistent/book.dat");
		JniUtil.sendUCCI("position startpos moves h2e2");
		JniUtil.sendUCCI("go depth 5");
		assertTrue(host.await("bestmove").matches(MOVE));
		JniUtil.exitAI();
	}
}
