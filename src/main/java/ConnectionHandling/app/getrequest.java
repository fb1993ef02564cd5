package ConnectionHandling.app;

import ConnectionHandling.app.tools.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

@WebServlet(name = "TerminalRequests", urlPatterns = {	"/iclock/getrequest"	})
public class getrequest extends HttpServlet {

	private HttpServletRequest cRequest;
	private HttpServletResponse cResponse;
	private Map<String, String[]> params;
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

		cRequest = request;
		cResponse = response;
		cResponse.setContentType("text/plain");

		String command = "";
		String info = "";
		cResponse.setBufferSize(60000); // set standard capacity

		getHeaderKeyMap();
		params = cRequest.getParameterMap();
		
		String terminalsn = params.get("SN")[0];

		if (params.containsKey("INFO")) { // INFO parameter
			info = params.get("INFO")[0];
		}
		try (PrintWriter out = response.getWriter()) {

			if (info.isEmpty()) {
				try {
					command = getCommand(terminalsn);
				} catch (SQLException ex) {
					Logger.getLogger(getrequest.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				command = "ok";
			}					
			out.println(command);
		}
	}
	
	/**
	 * @param terminalsn	String  -	terminal sn
	 * @return 	String 	-	command of terminal
	 * @throws SQLException 
	 */
	String getCommand(String terminalsn) throws SQLException{
		try (Connection conn = DBHandler.datasource.getConnection(); Statement statement = conn.createStatement()) {

			String sql = "select rec_num, concat(command1,command2,command3,command4,command5,command6,command7,command8,command9,command10,command11,command12,command13,command14,command15,command16,command17,command18,command19,command20)as command from commandq where executed=\"F\" and sn=? order by cast(jobid as unsigned)";
			// Get All commands grouped
			PreparedStatement select = conn.prepareStatement(sql);
			select.setString(1, terminalsn);
			ResultSet rs = select.executeQuery();
			String recnum = "";
			boolean quit = false;
			String command = "";
			while (!quit && rs.next()) {
				if (!recnum.isEmpty()) {
					recnum += ",";
				}
				recnum += rs.getString("rec_num");
				command = command.concat((rs.getString("command") == null) ? "" : rs.getString("command"));
				command = command.concat("\n");
				if (command.length() > 5000) {
					quit = true;
				}
			}
			rs.close();
			select.close();

			if (!recnum.isEmpty()) { // record has accepted, set to exec
				String timestamp = Tools.getTimeStamp();
				sql = "update commandq set executed= \"T\",exec_ts=\"" + timestamp + "\" where rec_num in (" + recnum + ")";
				statement.executeUpdate(sql);
			}
			if (command.isEmpty()) {
				command = "OK";
			}

			String timestamp = Tools.getTimeStamp();
			sql = "update termdef set l_access=\"" + timestamp + "\" where termnr=?";
			PreparedStatement access = conn.prepareStatement(sql);
			access.setString(1, terminalsn);
			int rows = access.executeUpdate();
			access.close();
			if (rows == 0) {
				command = "C:0:CHECK";
			}
			return command;
		}
	}
	
	private Map<String, String> getHeaderKeyMap() {
		//Header content
		Map<String, String> map = new HashMap<>();
		try {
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

	/**
	 * Handles the HTTP <code>GET</code> method.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new getrequest().processRequest(request, response); // a new instance for each request, so that its fields hold this request alone
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		new getrequest().processRequest(request, response); // a new instance for each request, so that its fields hold this request alone
	}

	/**
	 * Returns a short description of the servlet.
	 *
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}

}
