/*
 * Static logging front end that writes each message both through XLog into one file in the app's
 * external files directory and to Android Logcat. initializeLogger must run before file output
 * works; it first deletes the file if it has nearly reached its size limit, then installs a single
 * file printer. Debug messages pass through replaceKeys, which masks listed keys inside a JSON
 * payload, while the info, warn, verbose and error paths write text unchanged. writeLogFile
 * rebuilds that same file from the rows LogDbHelper keeps and hands its path to FeedbackFragment.
 * Most methods catch their own exceptions and print the stack trace instead of throwing.
 */
package com.fenranex.aconyx.mcf.logger;

import android.util.Log;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.view.fragments.FeedbackFragment;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogAdapter {
	public static final int LOG_LEVEL_TRACE = 1;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_DEBUG = 3;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_OFF = 5;
	private static final String TAG = "LogAdapter";
	private static int sLogLevel;
	private static final String LINE_SEPERATOR = "\n#@#@";

	/**
	 * Keys are matched by exact, case-sensitive name through JSONObject.has, which is why several
	 * appear in more than one spelling or casing.
	 */
	static List<String> keysList =
			Arrays.asList("FIRSTNAME", "LASTNAME", "LOCATION", "PASSCODE", "PASSWORD", "PHONENUMBER", "gender", "age", "first-name", "last-name",
					"phone-number", "marital-status", "location", "patient-info", "title", "messageSubject", "message", "Confirm-Password", "new-password",
					"new-passcode", "update-security-question", "security-answer", "patient-age", "patient-address", "patient-gender", "patient-occupation",
					"lastName", "firstName", "passcode", "password", "location", "phoneNumber");

	/**
	 * Deletes the log file when it is within 2 KB of the limit, so a fresh file starts before it
	 * overflows; for example, 10240 KB gives 10,485,760 bytes, and the file is deleted once it
	 * exceeds 10,483,712 bytes. A missing file is left alone.
	 */
	private static void resetLogFile(String fileName, int fileSizeKb) {
		try {
			File filesDir = MobileCare.app.getExternalFilesDir(null);
			File logFile = new File(filesDir.getAbsolutePath(), fileName);
			if (!logFile.exists()) {
				return;
			}
			int fileSize = 1024 * fileSizeKb;
			if ((logFile.length() + (1024 * 2)) > fileSize) {
				logFile.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initializeLogger(String fileName, int fileSizeKb) {
		try {

			resetLogFile(fileName, fileSizeKb);
			File filesDir = MobileCare.app.getExternalFilesDir(null);
			// Each line carries date, level, tag and message; the tag is usually empty because
			// callers put it into the message text themselves.
			PatternFlattener flattener = new PatternFlattener("{d yy/MM/dd hh:mm:ss} {l}|{t}: {m}");
			// ChangelessFileNameGenerator keeps every line in the one named file rather than
			// rotating names, which is what lets resetLogFile and emptyLogFile find it.
			XLog.init(new Printer[]{new FilePrinter.Builder(filesDir.getPath())
					.fileNameGenerator(new ChangelessFileNameGenerator(fileName))
					.flattener(flattener)
					.build()});
			info(TAG, "Logger initialized: ");

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Builds one text block: the tag, the throwable's message, each stack frame on its own line,
	 * then the direct cause's localized message and frames. Only one level of cause is included.
	 */
	public static  void trace(String tag, Throwable t) {

		try {
			StringBuilder traceMesg = new StringBuilder();
			traceMesg.append(tag + "\n" + t.getMessage() + "\n");
			StackTraceElement[] traceElements = t.getStackTrace();
			int length = traceElements.length;
			for (int i = 0; i < length; i++) {
				traceMesg.append(traceElements[i].toString());
				traceMesg.append("\n");
			}
			if (t.getCause() != null) {
				traceMesg.append("Caused by: " + t.getCause().getLocalizedMessage() + "\n");
				if (t.getCause().getStackTrace() != null) {
					StackTraceElement[] excepElements = t.getCause().getStackTrace();
					int length2 = excepElements.length;
					for (int j = 0; j < length2; j++) {
						traceMesg.append(excepElements[j].toString());
						traceMesg.append("\n");
					}
				}
			}

			XLog.e(traceMesg);
			Log.e("dk", traceMesg.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    public static  void info(String message) {

		try {
			XLog.i(message);
			Log.i("dk", message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    public static  void error(String tag, String message){

        try {
            XLog.e(tag + ": " + message);
            Log.e(tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
	public static  void error(String tag, String message, Throwable t) {
		try {
			XLog.e(tag + ": " + message, t);
			Log.e(tag, message, t);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static  void debug(String message) {
		debug("dk", message);
	}

	public static  void error(String message) {
		error("dk", message);
	}

	public static  void debug(String tag, String message) {

		try {
			// Only this path masks sensitive JSON fields before writing to the file or Logcat.
			message = replaceKeys(message);
			XLog.d(tag + ": " + message);
			Log.d(tag, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    public static  void verbose(String tag, String message) {

        try {
            XLog.v(tag + ": " + message);
            Log.v(tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
	public static  void info(String tag, String message) {

		try {
			XLog.i(tag + ": " + message);
			Log.i(tag, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static  void warn(String tag, String message) {

		try {
			XLog.w(tag + ": " + message);
			Log.w(tag, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static  void deleteLogFile() {

	}

	/**
	 * The "Flushing" line is written into the file just before it is deleted, so it does not
	 * survive. The logger is re-initialised with 10 * 1024 KB, a 10 MB limit.
	 */
	public static void emptyLogFile() {
		File filesDir = MobileCare.app.getExternalFilesDir(null);
		File logFile = new File(filesDir.getAbsolutePath(), "MobileCare.log");
		if (!logFile.exists()) {
			return;
		}
		try {
			info(TAG,"Flushing.. Log file ");
			logFile.delete();
		initializeLogger("MobileCare.log", 10 * 1024);
			info(TAG,"New Log file created");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Masks the values of sensitive keys in a JSON payload embedded in the message
	static String replaceKeys(String logMsg) {
		try {
			if (logMsg.contains("{")) {
				String frontStr = StringUtils.substringBefore(logMsg, "{");
				String jsonStr = logMsg.substring(logMsg.indexOf("{"));
				JSONObject jsonObject = new JSONObject(jsonStr);
				handleJsonObject(jsonObject);
				logMsg = frontStr + jsonObject.toString();
			}
		} catch (Exception e) {

		}
		return logMsg;
	}

	/**
	 * Masking happens before the walk, so a sensitive key holding an object or array is replaced
	 * whole by "*****" and not descended into. The walk then recurses into every nested object and
	 * array value.
	 */
	private static void handleJsonObject(JSONObject jsonObject) throws Exception {

		Iterator<String> iterator = jsonObject.keys();

		for (String key : keysList) {
			if (jsonObject.has(key)) {
				jsonObject.put(key, "*****");
			}
		}
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (jsonObject.get(key) instanceof JSONObject) {

				JSONObject jObj = (JSONObject) jsonObject.get(key);
				handleJsonObject(jObj);

			} else if (jsonObject.get(key) instanceof JSONArray) {

				try {
					handleJSONArray((JSONArray) jsonObject.get(key));
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Recurses through arrays so objects at any depth of nesting get masked; primitive items are
	 * ignored, and a failure on one item does not stop the rest.
	 */
	static void handleJSONArray(JSONArray jArray) {

		if (jArray == null && jArray.length() == 0) {
			return;
		}
		for (int i = 0; i < jArray.length(); i++) {
			Object objItem = jArray.opt(i);
			try {
				if (objItem instanceof JSONObject) {
					JSONObject jObjItem = (JSONObject) objItem;
					handleJsonObject(jObjItem);
				} else if (objItem instanceof JSONArray) {
					handleJSONArray((JSONArray) objItem);
				}
			} catch (Exception exe) {
			}
		}
	}

	/**
	 * Recreates MobileCare.log from every database row, one row per line with its formatted
	 * timestamp, then passes the file to FeedbackFragment.appendADBLogs. Returns true only if all
	 * of that finished without an exception.
	 */
	public static boolean writeLogFile(){
		boolean success = false;
		try {
			final File logFile = new File(MobileCare.app.getExternalFilesDir(null).getAbsolutePath(), "MobileCare.log");
			if(logFile.exists()) {
				logFile.delete();
			}
			logFile.createNewFile();
			try (FileWriter fileWriter = new FileWriter(logFile)) {
				if (logFile.exists()) {
					List<String> logs = LogDbHelper.getInstance(MobileCare.app).getLogs(MobileCare.app);
					for (String log : logs){
						fileWriter.append(log).append("\n");
					}
					fileWriter.flush();
					fileWriter.close();
					FeedbackFragment.appendADBLogs(logFile.getAbsolutePath());
					success = true;
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
}
