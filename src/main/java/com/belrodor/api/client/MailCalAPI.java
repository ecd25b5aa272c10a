/*
 * Client-side calls to the server's calendar endpoints. Each public method builds a request object
 * with its builder, turns it into JSON with Gson, and posts it through doPost to MailAPI's base
 * URL plus an endpoint name. The reply text is parsed into the matching response class, or null
 * comes back when nothing usable was read. doPost holds the HTTP connection from opening to
 * disconnect, so callers must handle both a null result and the unchecked ConnectRuntimeException.
 */
package com.belrodor.api.client;

import com.google.gson.Gson;
import com.belrodor.api.client.exception.ConnectRuntimeException;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarInvitation;
import com.belrodor.api.shared.servlet.DeleteCalendarRequestObject;
import com.belrodor.api.shared.servlet.DeleteCalendarResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarGroupRequestObject;
import com.belrodor.api.shared.servlet.GetCalendarGroupResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarRequestObject;
import com.belrodor.api.shared.servlet.GetCalendarResponseObject;
import com.belrodor.api.shared.servlet.SaveCalendarRequestObject;
import com.belrodor.api.shared.servlet.SaveCalendarResponseObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

public class MailCalAPI {

	/**
	 * Fetches the calendar groups of the given account; the request carries only the account.
	 */
	public static GetCalendarGroupResponseObject getCalendarGroup(String account) {
		Gson gson = new Gson();
		String url = MailAPI.getURL() + "getCalendarGroup";
		String paramData = gson.toJson(new GetCalendarGroupRequestObject.Builder(account).build());
		String data = doPost(url, paramData, true);
		// An empty body counts as no reply, so a non-200 status and a blank 200 answer both end in
		// null.
		if(data != null && data.length() > 0) {
			return gson.fromJson(data, GetCalendarGroupResponseObject.class);
		}
		return null;
	}
	
	/**
	 * Requests the calendars of the listed groups, with start and end passed unchanged into the
	 * request.
	 */
	public static GetCalendarResponseObject getCalendars(String account, List<GetCalendarRequestObject.CalendarGroupSimpleInfo> calendarList, long start, long end) {
		Gson gson = new Gson();
		String url = MailAPI.getURL() + "getCalendar";

		GetCalendarRequestObject object = 
			new GetCalendarRequestObject.Builder(account)
				.setCalendarList(calendarList)
				.setStart(start)
				.setEnd(end)
				.build();
		String paramData = gson.toJson(object);
		
		String data = doPost(url, paramData, true);
		if(data != null && data.length() > 0) {
			return gson.fromJson(data, GetCalendarResponseObject.class);
		}
		return null;
	}	
	
	/**
	 * Sends one calendar entry together with its invitations, keyed by string, to be saved.
	 */
	public static SaveCalendarResponseObject saveCalendar(String account, CalendarData calendar, HashMap<String, CalendarInvitation> invitationMap) {
		Gson gson = new Gson();
		String url = MailAPI.getURL() + "saveCalendar";

		SaveCalendarRequestObject object = 
			new SaveCalendarRequestObject.Builder(account)
				.setCalendarData(calendar)
				.setInvitationMap(invitationMap)
				.build();
		String paramData = gson.toJson(object);
		
		String data = doPost(url, paramData, true);
		if(data != null && data.length() > 0) {
			return gson.fromJson(data, SaveCalendarResponseObject.class);
		}
		return null;
	}	
	
	/**
	 * Sends the calendar entry to be deleted for the given account.
	 */
	public static DeleteCalendarResponseObject deleteCalendar(String account, CalendarData calendar) {
		Gson gson = new Gson();
		String url = MailAPI.getURL() + "deleteCalendar";

		DeleteCalendarRequestObject object = 
			new DeleteCalendarRequestObject.Builder(account)
				.setCalendarData(calendar)
				.build();
		String paramData = gson.toJson(object);
		
		String data = doPost(url, paramData, true);
		if(data != null && data.length() > 0) {
			return gson.fromJson(data, DeleteCalendarResponseObject.class);
		}
		return null;
	}	
	
	/**
	 * Posts paramData as a UTF-8 body and returns the whole reply body for HTTP 200. Any other
	 * status, a malformed URL, or a key or algorithm error returns null. Every caller passes
	 * isjson as true.
	 */
	private static String doPost(String url, String paramData, boolean isjson) {
		HttpURLConnection conn = null;
		byte[] outputInBytes = null;
		try {
			outputInBytes = paramData.getBytes("UTF-8");
			conn = MailAPI.createConnection(url);
			
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    conn.setRequestMethod("POST");
		    // 10000 ms is 10 s, for connecting and for each read.
		    conn.setConnectTimeout(10000);
		    conn.setReadTimeout(10000);
		    conn.setUseCaches(false);
		    conn.setInstanceFollowRedirects(true);
		    conn.setAllowUserInteraction(false);
		    // The fixed length is the byte count rather than the character count, so multi-byte
		    // UTF-8 text still matches the body written below.
		    conn.setFixedLengthStreamingMode(outputInBytes.length);
		    // Asks the server to close the connection after this reply instead of keeping it open
		    // for reuse.
		    conn.setRequestProperty("connection", "close");
		    
		    if(isjson)
		    	conn.setRequestProperty("Content-Type", "application/json");
			else
	  	      	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
		    // Output
		    OutputStream out = conn.getOutputStream();
		    out.write(outputInBytes);
		    out.flush();
		    out.close();
		    
		    // Input
		    int responseCode = conn.getResponseCode();
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		        // readLine drops line breaks, so a multi-line reply is joined with no separator;
		        // JSON still parses because breaks between tokens are only whitespace.
		        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
		        StringBuilder response = new StringBuilder();
		        String responseLine = null;
		        while ((responseLine = in.readLine()) != null)
		        	response.append(responseLine);
		        in.close();
		        return response.toString();
		    }
	    } catch(ConnectException e) {
	    	// ConnectException is caught ahead of the general IOException, so a refused connection
	    	// is reported as NONETWORK rather than TIMEOUT.
	    	throw new ConnectRuntimeException();
	    } catch (MalformedURLException e1) {
			// MalformedURLException is also an IOException; catching it first makes it return null
			// instead of throwing.
			return null;
		} catch (IOException e) {
			// Any other I/O failure is reported as a timeout
			throw new ConnectRuntimeException(ConnectRuntimeException.ConnectErrorType.TIMEOUT);
		} catch (KeyManagementException e) {
			// In this block only MailAPI.createConnection can throw these checked exceptions,
			// since the other calls are JDK methods that do not declare them.
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		} finally {
			// Runs on every path, including early returns and thrown exceptions, so the connection
			// is always released.
			if(conn != null)
				conn.disconnect();
		}
		
		return null;
	}
}
