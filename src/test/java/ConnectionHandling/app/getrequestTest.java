/*
 * Runs the getrequest servlet, which answers terminal polls, against the real database. Terminal
 * TESTSN01 is registered in termdef before each test, and its termdef and commandq rows are
 * removed after. The poll helper drives doGet or doPost with a mocked parameter map and returns
 * the text answer, optionally serving a second poll on the same servlet in between.
 */
package ConnectionHandling.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static ConnectionHandling.app.TestData.execute;
import static ConnectionHandling.app.TestData.query;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class getrequestTest {

	private static final String SN = "TESTSN01";

	@BeforeEach
	void insertTerminal() throws SQLException {
		execute("insert into termdef (termnr) values (?)", SN);
	}

	@AfterEach
	void removeRows() throws SQLException {
		execute("delete from commandq where sn=?", SN);
		execute("delete from termdef where termnr=?", SN);
	}

	@Test
	void pollAnswersQueuedCommandsInJobOrderAndMarksThem() throws Exception {
		// Job 10 is inserted before job 9, yet 9 is answered first; that is numeric job order,
		// since text order would put 10 first. Each line joins command1 and command2, and an empty
		// line ends the list.
		execute("insert into commandq (sn, jobid, command1, command2) values (?, ?, ?, ?), (?, ?, ?, ?)", SN, "10", "C:10:", "INFO", SN, "9", "C:9:", "DATA QUERY");

		assertEquals("C:9:DATA QUERY\nC:10:INFO\n\n", poll(false, Map.of("SN", new String[] { SN })));
		// The answer marks both rows executed T with a timestamp and records the terminal's access
		// time, so the next poll finds nothing queued and gets OK.
		assertEquals("2", query("select count(*) from commandq where sn=? and executed=? and exec_ts is not null", SN, "T"));
		assertNotNull(query("select l_access from termdef where termnr=?", SN));
		assertEquals("OK\n", poll(false, Map.of("SN", new String[] { SN })));
	}

	@Test
	void unknownTerminalIsCheckedAndInfoIsAcknowledged() throws Exception {
		// An unregistered serial is told to run CHECK, and a POST carrying INFO is acknowledged
		// with a lowercase ok.
		assertEquals("C:0:CHECK\n", poll(false, Map.of("SN", new String[] { "TESTSN99" })));
		assertEquals("ok\n", poll(true, Map.of("SN", new String[] { SN }, "INFO", new String[] { "1" })));
	}

	@Test
	void pollWithAnotherParameterThanInfoIsAnsweredLikeAPlainPoll() throws Exception {
		// Parameters other than SN and INFO leave the answer the same as a plain poll.
		assertEquals("OK\n", poll(false, Map.of("SN", new String[] { SN }, "options", new String[] { "all" })));
	}

	@Test
	void twoTerminalsPollingAtOnceGetTheirOwnAnswers() throws Exception {
		// The nested poll from an unregistered terminal would be answered CHECK; the outer poll
		// must still get its own queued command followed by the empty line.
		execute("insert into commandq (sn, jobid, command1) values (?, ?, ?)", SN, "1", "C:1:CHECK");
		getrequest servlet = new getrequest();

		// an unknown terminal's poll is served while this one reads its headers
		assertEquals("C:1:CHECK\n\n", poll(servlet, false, Map.of("SN", new String[] { SN }),
				() -> poll(servlet, false, Map.of("SN", new String[] { "TESTSN99" }), () -> null)));
	}

	/**
	 * Uses a fresh servlet with no concurrent poll.
	 */
	private String poll(boolean post, Map<String, String[]> params) throws Exception {
		return poll(new getrequest(), post, params, () -> null);
	}

	// meanwhile: another poll that the same servlet serves while this one reads its headers
	private String poll(getrequest servlet, boolean post, Map<String, String[]> params, Callable<String> meanwhile) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getParameterMap()).thenReturn(params);
		// Running meanwhile here lets a second poll finish while this one is in progress on the
		// same servlet.
		when(request.getHeaderNames()).thenAnswer(invocation -> {
			meanwhile.call();
			return Collections.emptyEnumeration();
		});
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		if (post) {
			servlet.doPost(request, response);
		} else {
			servlet.doGet(request, response);
		}
		return body.toString();
	}
}
