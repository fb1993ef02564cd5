/*
 * Runs the getClocks servlet end to end against the real database. Each test uses TestData to
 * insert rows for person T901 into persstam, the ct and bk month tables, mcdef, cntnames and
 * generaloptions. It then calls doGet with a mocked request and response and checks the tagged
 * text written to the response. Setup runs in order: the November tables are created once, the
 * person row before each test, and every row a test can insert is deleted after it, so tests do
 * not see each other's data.
 */
package ConnectionHandling.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static ConnectionHandling.app.TestData.execute;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class getClocksTest {

	// person with app id TAPP0001 and card number 901
	private static final String PERSON = "T901";

	// the month before the shipped tables, for the day that passes midnight on a month's last day
	@BeforeAll
	static void createNovemberTables() throws SQLException {
		// Copying December's structure with like gives the month-end test its November tables; if
		// not exists keeps reruns from failing, since only rows and never these tables are removed
		// afterwards.
		execute("create table if not exists ct202611 like ct202612");
		execute("create table if not exists bk202611 like bk202612");
	}

	@BeforeEach
	void insertPerson() throws SQLException {
		// Deleted again after each test, so every test starts with exactly this one person.
		execute("insert into persstam (filenr, appid, cardnr) values (?, ?, ?)", PERSON, "TAPP0001", "901");
	}

	@AfterEach
	void removeRows() throws SQLException {
		execute("delete from persstam where filenr=?", PERSON);
		// The month tables hold the file number T901, not the card number 901, in cardnr and
		// persid, so deletion goes by PERSON.
		for (String table : new String[] { "ct202611", "ct202612" }) {
			execute("delete from " + table + " where cardnr=?", PERSON);
		}
		for (String table : new String[] { "bk202611", "bk202612" }) {
			execute("delete from " + table + " where persid=?", PERSON);
		}
		// The fixture codes and option ids are removed so that names, colours and options from one
		// test cannot change another test's answer.
		execute("delete from mcdef where code=?", "9901");
		execute("delete from cntnames where code in (?, ?)", "2", "4");
		execute("delete from generaloptions where id in (?, ?)", "ext_accounts", "Language");
	}

	@Test
	void overviewGivesEachDayWithAccountsAndBookings() throws Exception {
		// Code 9901 supplies the expected daily name Homeoffice, colour 255 and the short HO on
		// the first booking.
		execute("insert into mcdef (code, name, short, color, chlog) values (?, ?, ?, ?, ?)", "9901", "Homeoffice", "HO", "255", "F");
		execute("insert into cntnames (code, type, name) values (?, ?, ?), (?, ?, ?)", "2", "T", "Overtime", "4", "F", "Meals");
		// The expected accounts come from these values. Ist 480#x is shown as 08:00 despite the
		// suffix, soll 450 as 07:30, saldo 6000 as 100:00, and time2 90 as T2 01:30 under the name
		// Overtime. count4 2 appears as C4 with the plain value 2. The Pause of 00:45 equals
		// hard13 30 plus hard14 15. The day spans hard12 480 (08:00) to hard11 1020 (17:00).
		execute("insert into ct202612 (cardnr, datum, hard11, hard12, hard13, hard14, ist, soll, dsaldo, saldo, mc, time2, count4)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", PERSON, "20261201", "1020", "480", "30", "15", "480#x", "450", "30", "6000", "9901", "90", "2");
		// Booking 485 becomes 08:05 with coordinates, and 1015 becomes 16:55; with mc 0 and null
		// coordinates its colour, short and position tags stay empty.
		execute("insert into bk202612 (persid, date, time, mc, geolong, geolat) values (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)",
				PERSON, "20261201", "485", "9901", "8.68", "50.11", PERSON, "20261201", "1015", "0", null, null);
		// the second day has no ct row, so the first day's start (08:00) must not hide its booking at 05:00
		execute("insert into bk202612 (persid, date, time) values (?, ?, ?)", PERSON, "20261202", "300");

		// Start and end are both included, so both 1 and 2 December appear in the answer.
		String answer = overview("APPID=TAPP0001", "20261201", "20261202");

		assertTrue(answer.startsWith("<#DATE# 01.12.2026><#ACCOUNTS#><#DAILYMC#>Homeoffice<#DMCCOLOR#>255"
				+ "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>Ist<#ACCOUNTVALUE#>08:00<#ACCOUNTID#>Soll<#ACCOUNTNAME#>Soll<#ACCOUNTVALUE#>07:30"), answer);
		assertTrue(answer.contains("<#ACCOUNTID#>Brk<#ACCOUNTNAME#>Pause<#ACCOUNTVALUE#>00:45<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>Saldo<#ACCOUNTVALUE#>100:00"
				+ "<#ACCOUNTID#>T2<#ACCOUNTNAME#>Overtime<#ACCOUNTVALUE#>01:30<#ACCOUNTID#>C4<#ACCOUNTNAME#>Meals<#ACCOUNTVALUE#>2</#ACCOUNTS#>"
				+ "<#TIMESTAMP#><#TIME#>08:05<#COLOR#>FF0000<#MCSHORT#>HO<#LATITUDE#>50.11<#LONGITUDE#>8.68</#TIMESTAMP#>"
				+ "<#TIMESTAMP#><#TIME#>16:55<#COLOR#><#MCSHORT#><#LATITUDE#><#LONGITUDE#></#TIMESTAMP#></#DATE#><#DATE# 02.12.2026><#ACCOUNTS#>"), answer);
		assertTrue(answer.endsWith("</#ACCOUNTS#><#TIMESTAMP#><#TIME#>05:00<#COLOR#><#MCSHORT#><#LATITUDE#><#LONGITUDE#></#TIMESTAMP#></#DATE#>\n"), answer);
	}

	@Test
	void cardNumberCookieFindsThePersonAndUnknownAppGetsNothing() throws Exception {
		// A cookie of <UID> followed by a card number finds the same person as the app id, and an
		// unknown app id gets an empty body rather than empty day tags.
		assertTrue(overview("APPID=<UID>901", "20261201", "20261201").startsWith("<#DATE# 01.12.2026>"));
		assertEquals("", overview("APPID=NOAPP999", "20261201", "20261201"));
	}

	@Test
	void dayPastMidnightOnMonthEndTakesNextMonthsEarlyBookings() throws Exception {
		// The 30 November day runs from 360 (06:00) to 1560, which is 26:00, or 02:00 on 1
		// December. Booking 400 shows as 06:40, and 1 December's 60 (01:00) falls before 02:00, so
		// it belongs to this day. 200 (03:20) falls after and must be left out.
		execute("insert into ct202611 (cardnr, datum, hard11, hard12) values (?, ?, ?, ?)", PERSON, "20261130", "1560", "360");
		execute("insert into bk202611 (persid, date, time) values (?, ?, ?)", PERSON, "20261130", "400");
		execute("insert into bk202612 (persid, date, time) values (?, ?, ?), (?, ?, ?)", PERSON, "20261201", "60", PERSON, "20261201", "200");

		String answer = overview("APPID=TAPP0001", "20261130", "20261130");

		assertTrue(answer.contains("<#TIME#>06:40<#COLOR#>"), answer);
		assertTrue(answer.contains("<#TIME#>01:00<#COLOR#>"), answer);
		assertFalse(answer.contains("<#TIME#>03:20"), answer);
	}

	@Test
	void optionsReadAccount99AndNameAccountsFromLang1() throws Exception {
		// With ext_accounts and Language both set to 1, the answer must list account 99 (time99 60
		// as T99 01:00) and name the Ist account Actual.
		execute("insert into generaloptions (id, buffer) values (?, ?), (?, ?)", "ext_accounts", "1", "Language", "1");
		execute("insert into ct202612 (cardnr, datum, time99) values (?, ?, ?)", PERSON, "20261201", "60");

		String answer = overview("APPID=TAPP0001", "20261201", "20261201");

		assertTrue(answer.contains("<#ACCOUNTID#>Ist<#ACCOUNTNAME#>Actual<#ACCOUNTVALUE#>"), answer);
		assertTrue(answer.contains("<#ACCOUNTID#>T99<#ACCOUNTNAME#>T99<#ACCOUNTVALUE#>01:00"), answer);
	}

	@Test
	void twoAppsAskingAtOnceGetTheirOwnDays() throws Exception {
		// One servlet instance serves both requests; the inner request runs inside the outer doGet
		// on the same thread, so state kept per request in servlet fields would be overwritten
		// before the outer answer is written.
		getClocks servlet = new getClocks();

		// an unknown app's request is served while this one reads its headers
		String answer = overview(servlet, "APPID=TAPP0001", "20261201", "20261201", () -> overview(servlet, "APPID=NOAPP999", "20261201", "20261201", () -> null));

		assertTrue(answer.startsWith("<#DATE# 01.12.2026>"), answer);
	}

	@Test
	void monthWithoutTablesLeavesNoConnectionOpen() throws Exception {
		// The mock hands out real connections and records each one, and the finally block puts the
		// real source back even if doGet throws, so later tests are unaffected.
		DataSource real = DBHandler.datasource;
		List<Connection> opened = new ArrayList<>();
		DBHandler.datasource = mock(DataSource.class);
		when(DBHandler.datasource.getConnection()).thenAnswer(invocation -> {
			opened.add(real.getConnection());
			return opened.get(opened.size() - 1);
		});
		try {
			// January 2025 has no ct or bk tables here; the test passes only if doGet returns
			// without throwing and closes every connection it opened.
			overview("APPID=TAPP0001", "20250101", "20250101");
		} finally {
			DBHandler.datasource = real;
		}

		// If no connection was opened, the loop checks nothing and the test passes.
		for (Connection conn : opened) {
			assertTrue(conn.isClosed());
		}
	}

	/**
	 * A fresh servlet with no concurrent request serves each call.
	 */
	private String overview(String cookie, String start, String end) throws Exception {
		return overview(new getClocks(), cookie, start, end, () -> null);
	}

	// meanwhile: another request that the same servlet serves while this one reads its headers
	private String overview(getClocks servlet, String cookie, String start, String end, Callable<String> meanwhile) throws Exception {
		// Parameters come only from getParameterMap and the cookie from getHeaderNames and
		// getHeader; the body is captured in a StringWriter.
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(request.getParameterMap()).thenReturn(Map.of("start", new String[] { start }, "end", new String[] { end }));
		// Calling meanwhile first makes the nested request finish in the middle of this one, after
		// its parameters are read but before its headers.
		when(request.getHeaderNames()).thenAnswer(invocation -> {
			meanwhile.call();
			return Collections.enumeration(Collections.singleton("cookie"));
		});
		when(request.getHeader("cookie")).thenReturn(cookie);
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		servlet.doGet(request, response);
		return body.toString();
	}
}
