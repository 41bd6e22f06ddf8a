package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Static helpers shared by the app. The XML builder is created on first use and then shared by
 * every caller.
 */
public class ATiltUtility {

	/**
	 * Board height is 1.5 times its width, so the board is always taller than it is wide.
	 */
	public static final float BOARD_ASPECT_RATIO = 1.5f;// 3/2 aspect ratio

	// Set of 28 characters used for encoding values.
	public static final String[] ENCODING_ALPHABET = { "2", "3", "4", "5", "6",
			"7", "8", "9", "B", "C", "D", "F", "G", "H", "J", "K", "M", "N",
			"P", "Q", "R", "S", "T", "V", "W", "X", "Y", "Z" };
	// Character to prepend to a pack's download key
	public static final String DOWNLOAD_KEY_METACHAR = "%";

	// These are for converting milliseconds to a time string
	private static final int MS_PER_SECOND = 1000;
	private static final int MS_PER_MINUTE = 60000;

	// These are for reading/writing xml data
	private static DocumentBuilderFactory m_dbFactory = null;
	private static DocumentBuilder m_documentBuilder = null;

	public static int getPlatformVersion() {
		int retVal;
		// The SDK level arrives as a string; parseInt throws if it is not numeric.
		String buildVersionString = Build.VERSION.SDK;
		retVal = Integer.parseInt(buildVersionString);
		return retVal;
	}

	public static int getScreenOrientation(Activity activity) {
		Resources res = activity.getResources();
		// Check screen orientation
		int orientation = res.getConfiguration().orientation;
		// Fall back to comparing the display dimensions when the orientation
		// is undefined.
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = dm.heightPixels;
			int width = dm.widthPixels;
			// Equal dimensions are reported as square.
			if (height == width) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				if (width < height) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
		}
		return orientation;
	}

	/**
	 * Fits the largest 2:3 (width:height) board inside the given size. A 480x800 screen gives
	 * 480x720; a landscape 800x480 screen gives floor(480 / 1.5) = 320, so 320x480.
	 */
	public static Point getBoardDimensions(int screenWidth, int screenHeight) {
		int boardWidth = screenWidth;
		int boardHeight = screenHeight;
		if (BOARD_ASPECT_RATIO * boardWidth <= boardHeight) {
			// make max-sized board of this aspect ratio
			boardHeight = (int) (Math.floor(boardWidth * BOARD_ASPECT_RATIO));
		} else {
			// make max-sized board of this aspect ratio
			boardWidth = (int) (Math.floor(boardHeight / BOARD_ASPECT_RATIO));
		}
		return new Point(boardWidth, boardHeight);
	}

	// This version uses the default character encoding
	public static String streamToString(InputStream is) throws IOException {
		return streamToString(is, Charset.defaultCharset());
	}

	// This version allows for setting the character encoding
	public static String streamToString(InputStream is, Charset encoding)
			throws IOException {
		// Every line gets "\n" appended, including the last one, so "\r\n" becomes "\n". An empty
		// stream gives "". The stream is closed after the read, also when the read fails.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				encoding));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	// This function assumes iso-8859-1 encoding.
	public static String gzippedBytesToString(byte[] byteArray) {
		// Returns null on any failure, such as a null array or invalid gzip data.
		String outString = null;
		try {
			GZIPInputStream gzipInStream = new GZIPInputStream(
					new ByteArrayInputStream(byteArray));
			Charset latin1 = Charset.forName("ISO-8859-1");
			outString = streamToString(gzipInStream, latin1);
		} catch (Exception e) {
			// Do nothing
		}
		return outString;
	}

	/**
	 * The GZIPInputStream constructor reads the gzip header, so a bad header returns null here.
	 * Damage past the header only shows up when reading.
	 */
	public static InputStream gzippedBytesToStream(byte[] byteArray) {
		InputStream inStream = null;
		try {
			inStream = new GZIPInputStream(new ByteArrayInputStream(byteArray));
		} catch (Exception e) {
			// Do nothing
		}
		return inStream;
	}

	// This function assumes iso-8859-1 encoding.
	public static byte[] stringToGzippedBytes(String str) {
		// Characters outside Latin-1 are written as '?'. Reading back with gzippedBytesToString
		// adds a trailing "\n" to the text. Returns null on failure.
		byte[] outBytes = null;
		try {
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutStream = new GZIPOutputStream(byteOutStream);
			gzipOutStream.write(str.getBytes("ISO-8859-1"));
			gzipOutStream.flush();
			// close() writes the gzip trailer, so toByteArray must come after it or the output is
			// truncated.
			gzipOutStream.close();
			outBytes = byteOutStream.toByteArray();
		} catch (Exception e) {
			// Do nothing
		}
		return outBytes;
	}

	// Quick convenience to read a raw resource by id into a string
	public static String rawResourceToString(Resources res, int id) {
		// Returns "" on a read failure, not null. A bad id throws from openRawResource, outside
		// the try.
		String outputStr = "";
		InputStream rawStream = res.openRawResource(id);
		try {
			outputStr = streamToString(rawStream);
		} catch (Exception e) {
			// Do nothing
		}
		return outputStr;
	}

	// Convert a time in milliseconds to a [minutes]:[seconds] string
	// with min and sec localized into appropriate characters
	public static String millisecondsToString(Context context, long milliseconds) {
		// 125432 ms gives 2 minutes and 5432 ms, which is 5.432 s.
		int minutes = (int) (milliseconds / MS_PER_MINUTE);
		long secondMilliseconds = milliseconds - (minutes * MS_PER_MINUTE);
		float seconds;
		seconds = ((float) secondMilliseconds) / MS_PER_SECOND;
		String timeString;

		if (minutes != 0) {
			// The resource format must take an int followed by a float, in that order.
			timeString = context.getResources().getString(
					R.string.utility_time_minutes_seconds, minutes, seconds);
		} else {
			timeString = context.getResources().getString(
					R.string.utility_time_seconds, seconds);
		}
		return timeString;
	}

	/**
	 * The registration form's rule: an address holds an "@" and a ".".
	 */
	public static boolean isEmailAddressValid(String email) {
		return email != null && email.contains("@") && email.contains(".");
	}

	// Convert a time in milliseconds to a "xm y.zs" string format
	public static String millisecondsToStringEnglish(long milliseconds) {
		int minutes = (int) (milliseconds / MS_PER_MINUTE);
		long secondMilliseconds = milliseconds - (minutes * MS_PER_MINUTE);
		float seconds;
		seconds = ((float) secondMilliseconds) / MS_PER_SECOND;
		String timeString;

		// A null locale means no localization, so the decimal separator is always '.'. For
		// example, 65500 ms gives "1m 5.500s".
		Locale nullLocale = null;

		if (minutes != 0) {
			timeString = String.format(nullLocale, "%dm %.3fs", minutes,
					seconds);
		} else {
			timeString = String.format(nullLocale, "%.3fs", seconds);
		}
		return timeString;
	}

	// Converts an InputStream into a (Java) Document that represents the stream
	// as
	// an XML file. Returns null if the Document could not be created.
	public static Document documentFromInputStream(InputStream inStream) {
		// If building the parser failed, m_documentBuilder stays null. The parse call then throws
		// inside the try, so this returns null, and creation is retried on the next call.
		if (m_dbFactory == null || m_documentBuilder == null) {
			// Create our document builder stuff
			createDocumentBuilders();
		}
		Document mapXml = null;
		try {
			mapXml = m_documentBuilder.parse(inStream);
		} catch (Exception e) {
			// Do nothing
		}
		return mapXml;
	}

	// Same as above, but allows for setting the character set for string fields
	public static Document documentFromInputStream(InputStream inStream,
			String encoding) {
		if (m_dbFactory == null || m_documentBuilder == null) {
			// Create our document builder stuff
			createDocumentBuilders();
		}
		Document mapXml = null;
		try {
			InputSource inSource = new InputSource(inStream);
			// The encoding applies to the byte stream; a name the parser rejects makes this return
			// null.
			inSource.setEncoding(encoding);
			mapXml = m_documentBuilder.parse(inSource);
		} catch (Exception e) {
			// Do nothing
		}
		return mapXml;
	}

	// Converts a string in XML format into a Document.
	// Returns null upon failure.
	public static Document documentFromString(String docString) {
		if (m_dbFactory == null || m_documentBuilder == null) {
			// Create our document builder stuff
			createDocumentBuilders();
		}
		Document mapXml = null;
		try {
			mapXml = m_documentBuilder.parse(new InputSource(new StringReader(
					docString)));
		} catch (Exception e) {
			// Do nothing
		}
		return mapXml;
	}

	// Creates all the static document builders we need
	private static void createDocumentBuilders() {
		// If the parser does not support the entity features below, the factory is used without
		// them.
		m_dbFactory = DocumentBuilderFactory.newInstance();
		// Keep the parser from resolving external entities
		m_dbFactory.setExpandEntityReferences(false);
		try {
			m_dbFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			m_dbFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		try {
			m_documentBuilder = m_dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Leave the builder unset
		}
	}

	// Writes a bitmap to an SD card
	public static void writeBitmapToSdCard(Bitmap bitmap, String filename) {
		try {
			// The format the pictures will be saved as
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			// PNG is lossless, so the quality value is ignored.
			int quality = 100;

			File sdRoot = Environment.getExternalStorageDirectory();
			// Any directories in filename must already exist; all failures are silently dropped.
			FileOutputStream fos = new FileOutputStream(sdRoot.getAbsolutePath()
					+ "/" + filename);
			bitmap.compress(format, quality, fos);
			fos.close();
		} catch (Exception e) {
			// Ignore write failures
		}
	}

	// Encodes a long value as a string, given a particular "alphabet" of
	// characters.
	public static String baseEncode(long value, String[] alphabet) {
		// return alphabet[0] if value is 0;
		if (0 == value) {
			return alphabet[0];
		}

		// Do the encoding (backwards, "digitwise")

		String backwards = "";
		// The base is the alphabet size. With the 28-entry alphabet, 100 = 3*28 + 16, which gives
		// "5M". The value must not be negative, because % would then give a negative index. Each
		// entry must be a single character, because the reversal works char by char.
		int base = alphabet.length;
		while (0 != value) {
			int current = (int) (value % base);
			value = value / base;
			backwards += alphabet[current];
		}

		// Reverse the output string to produce the correct output

		String result = "";
		for (int i = backwards.length() - 1; i >= 0; --i) {
			result += backwards.charAt(i);
		}

		return result;
	}

	// Encode packId into a shorter string to use as an identifying key for
	// downloading the pack.
	public static String packIdToDownloadKey(long packId) {
		// For example, pack 100 gives "%5M".
		return DOWNLOAD_KEY_METACHAR + baseEncode(packId, ENCODING_ALPHABET);
	}

	// Encode phoneId into a shorter string to display to the user.
	public static String phoneIdFromLong(long longId) {
		return baseEncode(longId, ENCODING_ALPHABET);
	}

	// Returns true if the device appears to have a connection to the network
	public static boolean isNetworkConnected(Context context) {
		boolean connected;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as disconnected.
		if (connManager == null) {
			connected = false;
		} else {
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo == null) {
				connected = false;
			} else {
				connected = netInfo.isConnected();
			}
		}
		return connected;
	}

	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	public static int getDisplayHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	public static Bitmap readBitmapFromResourceId(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);
		Bitmap bm;
		try {
			// decodeStream gives null if the data cannot be decoded. The stream is closed either
			// way.
			bm = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore
			}
		}
		return bm;
	}

	public static boolean isLocaleUS() {
		boolean retVal;
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		String lang = locale.getLanguage();

		// See what country we're in
		if (country.equals("US")) {
			retVal = true;
		} else if (country.equals("") && (lang.equals("en") || lang.equals(""))) {
			// en_US and a bare "en" count as US; en_GB does not.
			retVal = true;
		} else {
			// Regions not matching the above are from some other country
			retVal = false;
		}
		return retVal;
	}
}
