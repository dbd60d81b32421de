// Stand-in for the peer platform's log (com.outhink.spin.api.common.Log): lines go to stderr and
// <user.data>/spin.log; sendLogsToSupport posts a report to the setting support.url.
package com.outhink.spin.api.common;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	private static File logFile() {
		return new File(TDProperties.userDataDir(), "spin.log");
	}

	private static synchronized void write(String level, String where, String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + where + ": " + msg;
		System.err.println(line);
		try {
			File file = logFile();
			file.getParentFile().mkdirs();
			FileWriter out = new FileWriter(file, true);
			out.write(line + System.lineSeparator());
			out.close();
		} catch (Exception e) {
			System.err.println("Log:write " + e);
		}
	}

	public static void dev(String where, String msg) {
		write("DEV", where, msg);
	}

	public static void err(String where, String msg) {
		write("ERR", where, msg);
	}

	public static void err(String where, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		write("ERR", where, trace.toString().trim());
	}

	/** Posts the report (form field "report") and, when asked, the log file's text (field "log"). */
	public static void sendLogsToSupport(String report, boolean includeAttachments) {
		try {
			String body = "report=" + URLEncoder.encode(report, "UTF-8");
			File file = logFile();
			if (includeAttachments && file.exists())
				body += "&log=" + URLEncoder.encode(new String(Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(TDProperties.getInstance().getProperty("support.url")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			if (code != HttpURLConnection.HTTP_OK)
				err("Log:sendLogsToSupport", "support answered " + code);
			else
				dev("Log:sendLogsToSupport", "report sent");
		} catch (Exception e) {
			err("Log:sendLogsToSupport", e);
		}
	}
}
