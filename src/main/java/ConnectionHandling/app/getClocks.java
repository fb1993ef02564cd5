/*
 * Serves a per-day report for one person over a range of dates as plain text built from <#TAG#>
 * markers. processRequest reads the start and end dates and an app id from the request. getPersid
 * turns that id into a person number, and manageRequest then loops over the days, appending each
 * day's accounts from createAccountInfo and its timestamped bookings from createBookingInfo.
 * Per-day state lives in instance fields: createAccountInfo sets daystart and dayend, which
 * createBookingInfo reads, so the two must run in that order for each date. Daily data comes from
 * month tables whose names end in the date's first six characters.
 */
package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both GET and POST on this pattern reach processRequest through a fresh instance.
 */
@WebServlet(name = "AppRequests", urlPatterns = {	"/getclocks.html"	})
public class getClocks extends HttpServlet {

	// Column count for the numbered account lists; createAccountInfo replaces it each day with
	// getNoAccounts, which yields 40 or 99.
	private int accountNumber = 40; // default: 40 accounts
	// Five labels from getLangSpecificAccNames, indexed in the sorted order of their staticid ids.
	String accountnames[];
	// Comma-joined column lists, time1 to timeN and count1 to countN, rebuilt for each day.
	private String taccounts, caccounts;
	// Day bounds read from the hard12 and hard11 columns; a positive dayend makes
	// createBookingInfo also take the next day's bookings up to that time.
	private int daystart, dayend;
	// Numeric forms of start and end; istart moves forward one day per loop pass.
	private int istart, iend;
	// start holds the day being reported, compared against a yyyyMMdd string, and is overwritten
	// as the loop advances.
	String start, end, appid;
	
	HttpServletRequest cRequest;
	
	// When true, manageRequest re-encodes the finished text before it is sent.
	boolean useISO = true;
	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Kept in a field because getHeaderKeyMap reads the request from there.
		cRequest = request;
		HttpServletResponse cResponse = response;
		cResponse.setContentType("text/plain");
		cResponse.setBufferSize(60 * 1000); // set standard capacity
		
		Map<String, String> header= getHeaderKeyMap();
		Map<String, String[]> params = cRequest.getParameterMap();
		
		// The request must carry start and end parameters and a cookie header of at least eight
		// characters; if one is missing, the lookup or substring throws.
		start = params.get("start")[0];
		end = params.get("end")[0];
		
		// the app id is taken from the last 8 characters of the cookie header
		String cookie = header.get("cookie");
		appid = cookie.substring(cookie.length() - 8);
			
		String returnString = manageRequest();
		
		// An empty result, as when no person matches, sends a response with no body.
		if (!returnString.isEmpty()) {
			cResponse.setContentType("text/plain");  
			try (PrintWriter out = cResponse.getWriter()) {
				out.println(returnString);
			}
		}
	}

	String manageRequest() {

		accountnames = getLangSpecificAccNames();
		istart = Integer.parseInt(start);
		iend = Integer.parseInt(end);
		String returnString = "";

		try {
			// An unknown app id gives an empty persid, and the whole response stays empty.
			String persid = getPersid();
			if (!persid.isEmpty()) {
				// The body runs before the end test, so one day is written even when start lies
				// after end; start equal to end gives exactly one day.
				while (true) {
					returnString += "<#DATE# " + Tools.parseDBDate(start) + ">";
					// Account info must come first because it sets daystart and dayend, which the
					// booking query for the same date uses.
					returnString += createAccountInfo(persid, start);
					returnString += createBookingInfo(persid, start);
					returnString += "</#DATE#>";

					istart = Tools.advanceDay(start);
					start = String.valueOf(istart);
					if (istart > iend) {
						break;
					}
				}
				if (useISO) {
					// Decoding the UTF-8 bytes as ISO-8859-1 turns each byte into one char, so the
					// servlet's default ISO-8859-1 writer sends the original UTF-8 bytes.
					returnString = new String(returnString.getBytes("UTF-8"), "ISO-8859-1");
				}
			}
		} catch (SQLException ex) {
			// On a database error, the text built so far is still returned.
			Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
		}
		return returnString;
	}

	private String createBookingInfo(String persid, String date) throws SQLException {
		
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
			String returnString = "";
			// Dates are compared as yyyyMMdd strings, whose lexical order matches date order, so
			// future days yield no bookings.
			String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			if (currentdate.compareTo(date) >= 0) {
				// Bookings are stored in one table per month, named bk plus the first six
				// characters of the date.
				String dbtable = "bk" + date.substring(0, 6);
				// Default query: this day's bookings after daystart, used when dayend is zero or
				// less.
				String sql = "select time, mc, geolong, geolat from " + dbtable + " where persid=\"" + persid + "\" and date=\"" + date + "\" AND time > " + daystart + " order by date,time,sec";

				if (dayend > 0) { // check and attach next day
					String nextday = String.valueOf(Tools.advanceDay(date));
					// When the next day starts a new month, its rows sit in another bk table, so
					// the two tables are combined with UNION.
					if (!date.substring(0, 6).equals(nextday.substring(0, 6))) { // check if due date is in different month
						String dbtable2 = "bk" + nextday.substring(0, 6);
						// For today the next day still lies ahead, so only this day's table is
						// queried.
						if (date.equals(currentdate)) { // current day, must not access second month
							dbtable2 = "";
						}
						if (!dbtable2.isEmpty()) {
							sql = "(SELECT date, time, sec, mc, geolong, geolat from " + dbtable + " where persid= \"" + persid + "\" and date=\"" + date + "\" AND time > " + daystart + ") UNION (SELECT date, time, sec, mc, geolong, geolat from " + dbtable2 + " where persid= \"" + persid + "\" and date=\"" + nextday + "\" AND time <= " + dayend + ") order by date,time,sec";
					
						} else {
							sql = "SELECT date, time, sec, mc, geolong, geolat from " + dbtable + " where persid= \"" + persid + "\" and date=\"" + date + "\" AND time > " + daystart;
						}
					} else {
						// Both days fall in the same month, so a single query takes this day after
						// daystart and the next day up to dayend.
						sql = "select time, mc, geolong, geolat from " + dbtable + " where persid= " + persid + " and ((date=" + date + " AND time >" + daystart + ") or (date=" + nextday + " and time <=" + dayend + ")) order by date,time,sec";
					}
				}
				ResultSet rs = statement.executeQuery(sql);
				while (rs.next()) {
					// Each row fills a fixed template; only the PH_ markers are replaced, and the
					// other tags remain as field markers.
					String formatrow = "<#TIMESTAMP#><#TIME#><#PH_TIME#><#COLOR#><#PH_COLOR#><#MCSHORT#><#PH_MCSHORT#><#LATITUDE#><#PH_LATITUDE#><#LONGITUDE#><#PH_LONGITUDE#></#TIMESTAMP#>";
					int mc = rs.getInt("mc");
					String latitude = rs.getString("geolat");
					String longitude = rs.getString("geolong");
					String time = rs.getString("time");
					// A code of zero or less has no definition, so the short name and color are
					// left blank.
					if (mc > 0) {
						String mcinfo[] = getMCInfo(mc);
						formatrow = formatrow.replace("<#PH_MCSHORT#>", mcinfo[0]);
						formatrow = formatrow.replace("<#PH_COLOR#>", mcinfo[1]);
					} else
					{
						formatrow = formatrow.replace("<#PH_MCSHORT#>", "");
						formatrow = formatrow.replace("<#PH_COLOR#>", "");
					}
					String geolat, geolong;
					// Null coordinates become empty strings, since String.replace throws on a null
					// replacement.
					geolat = (latitude == null) ? "" : latitude;
					geolong = (longitude == null) ? "" : longitude;
					formatrow = formatrow.replace("<#PH_TIME#>", Tools.parseDBTime(time));
					formatrow = formatrow.replace("<#PH_LATITUDE#>", geolat);
					formatrow = formatrow.replace("<#PH_LONGITUDE#>", geolong);
					returnString += formatrow;
				}
				rs.close();
			}
			return returnString;
		}
	}

	private String createAccountInfo(String persid, String date) throws SQLException {
		
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
			String returnString = "";
			long dist = 0, dsoll = 0, dsaldo = 0, saldo = 0;
			long mc = -1;
			long brktime = 0;
			daystart = 0; // the day bounds come from this day's row alone
			dayend = 0;

			// The account count is re-read for every day, and both column lists are rebuilt from
			// it.
			accountNumber = getNoAccounts();
			taccounts = initAccounts("time");
			caccounts = initAccounts("count");

			returnString += "<#ACCOUNTS#>"; // Start Tag ACCOUNTS

			String sql = "";
			String dbtable = "";
			String currentdate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			if (currentdate.compareTo(date) >= 0) {
				// Daily accounts come from the ct table of the date's month; LIMIT 1 keeps the
				// first row matching cardnr and datum.
				dbtable = "ct" + date.substring(0, 6);
				sql = "select hard11,hard12, ist, soll, dsaldo, saldo, absent, mc,hard13,hard14 from " + dbtable
						+ " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				ResultSet rs = statement.executeQuery(sql);
				if (rs.next()) {
					String dstart = rs.getString("hard12");
					daystart = Integer.parseInt(dstart);
					// dayend is hard11 minus 1440, so only hard11 values above 1440 make it
					// positive and trigger next-day bookings; for example, 1500 gives 60.
					dayend = Integer.parseInt(rs.getString("hard11")) - 1440;

					String sIst = rs.getString("ist");

					if (sIst.contains("#")) { // value may carry a suffix after '#'
						// Only the digits before the first '#' are parsed, so "480#x" gives 480.
						int pos = sIst.indexOf("#");
						dist = Integer.parseInt(sIst.substring(0, pos));
					} else {
						dist = Integer.parseInt(sIst);
					}
					dsoll = Integer.parseInt(rs.getString("soll"));
					dsaldo = Integer.parseInt(rs.getString("dsaldo"));
					saldo = Integer.parseInt(rs.getString("saldo"));
					mc = Integer.parseInt(rs.getString("mc"));
					// Each break column is truncated to a whole number before the two are added,
					// so 1.7 and 2.6 give 1 + 2 = 3.
					brktime = (long) Float.parseFloat(rs.getString("hard13"));
					brktime += (long) Float.parseFloat(rs.getString("hard14"));
				}
				rs.close();
			}
			// MC
			if (mc > 0) { // this is the color and the description of the daily mc
				// mc stays -1 when no row was found or the date lies ahead, which skips this
				// lookup.
				sql = "select name,color from mcdef where code=" + mc + " and chlog='F'";
				ResultSet rs = statement.executeQuery(sql);
				if (rs.next()) {
					returnString += "<#DAILYMC#>" + rs.getString("name");
					returnString += "<#DMCCOLOR#>" + rs.getString("color");
				}
				rs.close();
			}
			// These five accounts are written even when no row was found, with zero values; labels
			// are taken by index: Soll 0, Ist 1, DSaldo 2, Saldo 3, Brk 4.
			returnString += "<#ACCOUNTID#>Ist<#ACCOUNTNAME#>" + accountnames[1] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dist);
			returnString += "<#ACCOUNTID#>Soll<#ACCOUNTNAME#>" + accountnames[0] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsoll);
			returnString += "<#ACCOUNTID#>DSaldo<#ACCOUNTNAME#>" + accountnames[2] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(dsaldo);
			returnString += "<#ACCOUNTID#>Brk<#ACCOUNTNAME#>" + accountnames[4] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(brktime);
			returnString += "<#ACCOUNTID#>Saldo<#ACCOUNTNAME#>" + accountnames[3] + "<#ACCOUNTVALUE#>" + Tools.parseDBTime(saldo);

			// Accounts
			if (currentdate.compareTo(date) >= 0) {

				//	T Values
				sql = "select " + taccounts + " from " + dbtable + " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				ResultSet rs = statement.executeQuery(sql);
				if (rs.next()) {
					// Columns are read by position from 1 to accountNumber, following the order of
					// the selected column list.
					for (int i = 1; i <= accountNumber; i++) {
						// Dots are removed before parsing, so 12.50 reads as 1250; only accounts
						// with a positive value are output.
						if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0) {
							// Without a stored name, getNameForAccount falls back to the type
							// letter plus the number, such as T7 here or F7 for counts.
							String accountName = getNameForAccount(i, 'T');
							// Time accounts are formatted with Tools.parseDBTime, while count
							// accounts below are sent as stored.
							String timeValue = Tools.parseDBTime(rs.getString(i));
							returnString += "<#ACCOUNTID#>" + "T" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + timeValue;
						}
					}
				}
				rs.close();

				// C Values
				sql = "select " + caccounts + " from " + dbtable + " where cardnr= \"" + persid + "\" and datum=\"" + date + "\" LIMIT 1";
				rs = statement.executeQuery(sql);
				if (rs.next()) { // Search specific values from record
					for (int i = 1; i <= accountNumber; i++) { // iterate over columns
						if (Integer.parseInt(rs.getString(i).replace(".", "")) > 0) {
							String accountName = getNameForAccount(i, 'F');
							String timeValue = rs.getString(i);
							returnString += "<#ACCOUNTID#>" + "C" + String.valueOf(i) + "<#ACCOUNTNAME#>" + accountName + "<#ACCOUNTVALUE#>" + timeValue;
						}
					}
				}
				rs.close();
			}

			returnString += "</#ACCOUNTS#>"; // End Tag ACCOUNTS
			return returnString;
		}
	}

	private String[] getMCInfo(int code) throws SQLException {
		
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
			String retArray[] = new String[2];
			String sql = "select short, color from mcdef where code=" + code + " and chlog='F'";
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				// The stored integer is printed as six hex digits and its byte pairs are swapped,
				// so 0x123456 becomes 563412.
				String color = String.format("%06X", rs.getInt("color"));
				color = color.substring(4, 6) + color.substring(2, 4) + color.substring(0, 2); // reverse the byte order of the color
				retArray[0] = rs.getString("short");
				retArray[1] = color;
			} else {
				// An unknown code gives empty strings, so the caller's replace calls get no null.
				retArray[0] = "";
				retArray[1] = "";
			}
			rs.close();
			return retArray;
		}
	}

	private String getPersid() throws SQLException {
		
		try (Connection conn = DBHandler.datasource.getConnection()) {
			String persid = "";
			String sql = "select filenr from persstam where appid=?";
			// An id carrying the <UID> marker loses the marker and is matched against cardnr
			// instead of appid; the appid field itself is overwritten.
			if (appid.contains("<UID>")) { // UID Data
				appid = appid.replace("<UID>", "");
				sql = "select filenr from persstam where cardnr=?";
			}
			PreparedStatement statement = conn.prepareStatement(sql);
			statement.setString(1, appid);
			ResultSet rs = statement.executeQuery();
			// The first matching row wins; no match leaves persid empty.
			if (rs.next()) {
				persid = rs.getString("filenr");
			}
			rs.close();
			statement.close();
			return persid;
		}
	}

	private String getNameForAccount(int code, char type) {
		
		// The type letter plus the code, such as T7, stays the result when no name is found or the
		// query fails.
		String returnString = type + String.valueOf(code); // return default value
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
			String sql = "select name from cntnames where code=" + code + " and type=\"" + type + "\" LIMIT 1";
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				returnString = rs.getString("name");
			}
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
		}
		return returnString;
	}

	//
	// Methods for managing the account table
	//
	
	private String initAccounts(String prefix) {
		String returnString = "";
		// For example, prefix time with accountNumber 3 builds time1,time2,time3, then the
		// trailing comma is cut off.
		for (int i = 1; i <= accountNumber; i++) {
			returnString += prefix + String.valueOf(i) + ",";
		}
		returnString = returnString.substring(0, returnString.length() - 1);
		return returnString;
	}

	private int getNoAccounts() {
		int noAccounts = 40;
		int extaccounts;
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {

			extaccounts = 0;
			String sql = "select buffer from generaloptions where id=\"ext_accounts\"";
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				extaccounts = Integer.parseInt(rs.getString("buffer"));
			}
			rs.close();
			// Only a buffer value of exactly 1 switches to 99 accounts; any other value, or a
			// database error, keeps 40.
			if (extaccounts == 1) {
				noAccounts = 99;
			}
		} catch (SQLException ex) {
			Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
		}

		return noAccounts;
	}

	private String[] getLangSpecificAccNames() {

		int lang = -1;
		String language_ids = "(\"ID000013\", \"ID000012\",\"ID000014\",\"ID000036\",\"ID000182\")";
		String returnValue[] = new String[5];

		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {
			String sql = "select buffer from generaloptions where id=\"Language\"";
			ResultSet rs = statement.executeQuery(sql);
			if (rs.next()) {
				lang = Integer.parseInt(rs.getString("buffer"));
			}
			rs.close();
			// A language setting below 1, or none at all, selects the text column; otherwise
			// langN, so 2 gives lang2.
			String language_select = (lang < 1) ? "text" : "lang" + String.valueOf(lang);
			// Rows are ordered by id, so each label lands at the sorted position of its id; slots
			// for missing rows stay null.
			sql = "select " + language_select + " from staticid where id in " + language_ids + " order by id";
			rs = statement.executeQuery(sql);
			int i = 0;
			while (rs.next()) {
				returnValue[i] = rs.getString(language_select);
				i++;
			}
			rs.close();
		} catch (SQLException ex) {
			Logger.getLogger(getClocks.class.getName()).log(Level.SEVERE, null, ex);
		}
		return returnValue;
	}
	
	private Map<String, String> getHeaderKeyMap() {
		//Header content
		Map<String, String> map = new HashMap<>();
		try {
			// Keys are stored exactly as the container reports them, so a later get must match
			// that spelling; a null enumeration is caught, and an empty or partial map is
			// returned.
			for (Enumeration<String> headerNames = cRequest.getHeaderNames(); headerNames.hasMoreElements();) {
				String key = headerNames.nextElement();
				String value = cRequest.getHeader(key);
				map.put(key, value);
			}
		} catch (NullPointerException ex) {
			System.err.println(ex);
		}
		return map;
	}

	/*
	 * Handles the HTTP
     * <code>GET</code> method.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new getClocks().processRequest(request, response); // a new instance for each request, so that its fields hold this request alone
	}

	/*
	 * Handles the HTTP
     * <code>POST</code> method.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new getClocks().processRequest(request, response); // a new instance for each request, so that its fields hold this request alone
	}

	@Override
	public String getServletInfo() {
		return "Wochenuebersicht";
	}

}
