package com.fenranex.aconyx.mc.util;

import android.content.Context;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the XML request templates kept in the app's assets.
 */
public class XMLReaderUtil {

	private static final String TAG = "XMLReaderUtil";

	/**
	 * Returns the whole text of the asset file, or an empty string when it cannot be read.
	 */
	public static String readXmlfromAsset(Context context, String fileName) {
		StringBuilder xml = new StringBuilder();
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				xml.append(line).append('\n');
			}
		} catch (IOException e) {
			LogAdapter.trace(TAG + ".readXmlfromAsset " + fileName, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogAdapter.trace(TAG, e);
				}
			}
		}
		return xml.toString();
	}
}
