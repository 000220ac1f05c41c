/*
 * Static string helpers: blank checks, case changes, joining, width-aware length, truncation, HTML
 * escaping and stripping, URL encoding, lenient number parsing, version comparison and phone
 * masking. Many helpers pass null through or map it to a fixed value. The parsing helpers swallow
 * exceptions and return a default the caller supplies. compareVersion builds on intConvert, and
 * several helpers build on isBlank.
 */
package com.pellatra.guanzhang.utils;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Random;

@SuppressLint("DefaultLocale")
public class StringUtils {

	private static String versionNumber = null;
	
	public static final String getVersionNumber()
	{
		if (versionNumber==null)
		{
			Random rand = new Random();
			// Made once per process and reused: e.g. 1234567 % 900000 is 334567, plus 100000 gives
			// 434567.
			versionNumber=String.valueOf(Math.abs(rand.nextInt())%900000+100000);
		}
		return versionNumber;
	}
	
	public static final String capitalize(String str) {
		// Null or blank input comes back unchanged, and only the first character changes case.
		if (!isBlank(str))
		{
			if (str.length() == 1) {
				str = str.toUpperCase();
			}
			else {
				str = String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1);
			}
		}

		return str;
	}
	
	public static final String initialLowercase(String str) {
		if (!isBlank(str))
		{
			if (str.length() == 1) {
				str = str.toLowerCase();
			}
			else {
				str = String.valueOf(str.charAt(0)).toLowerCase() + str.substring(1);
			}
		}

		return str;
	}
	
	public static final boolean isBlank(final String str) {
		return str == null || str.trim().length() == 0;
	}

	public static final boolean isNotBlank(final String str) {
		return !isBlank(str);
	}
	
	/**
	 * Null or empty input gives null. A single element is returned untrimmed; with several
	 * elements each is trimmed, e.g. " a " and "b" with "," give "a,b".
	 */
	public static String join(Object[] array, String separator) {
		String retString = null;
		if (array != null && array.length != 0) {
			if (array.length == 1) {
				retString = array[0].toString();
			} else {
				StringBuffer sb = new StringBuffer();
				for (Object obj : array) {
					if (sb.length() > 0) {
						sb.append(separator);
					}
					sb.append(obj.toString().trim());
				}
				retString = sb.toString();
			}
		}
		return retString;
	}
	
	public static String join(Collection<?> list, String separator) {
		String retString = null;
		if (list != null && !list.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Object obj : list) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(obj.toString().trim());
			}
			retString = sb.toString();

		}
		return retString;
	}
	
	/**
	 * Java picks this overload for List arguments as the most specific; it behaves like the
	 * Collection form, trimming even a single element.
	 */
	public static String join(List<?> list, String separator) {
		String retString = null;
		if (list != null && !list.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Object obj : list) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(obj.toString().trim());
			}
			retString = sb.toString();
		}
		return retString;
	}
	
	// Counts non-Latin-1 characters as two
	public static int length(String str) {
		// e.g. "ab中" becomes "ab**", so the length is 4.
		return str == null ? 0 : str.replaceAll("[^\\x00-\\xff]", "**").length();
	}
	
	public static String abbreviate(String str, int maxWidth) {
		// Cuts to maxWidth characters when the string is at least that long, e.g. "abcdef" with 3
		// gives "abc".
		if(str != null && str.length() >= maxWidth) {
			return str.substring(0, maxWidth);
		}
		return str;
	}
	
	public static String replace(String str, int replaceStartIndex, int replaceEndIndex, String replaceString) {
		if (str != null) {
			// Keeps text before replaceStartIndex and from replaceEndIndex on, e.g. "abcdef", 1,
			// 3, "X" gives "aXdef".
			return str.substring(0, replaceStartIndex) + replaceString + str.substring(replaceEndIndex, str.length());
		}
		return str;
	}
	
	
	public static <T> String toString(List<T> list)
	{
		// Null gives an empty string, not "[]"; items go through append, so a null item prints as
		// null and [1, 2] gives "[1,2]".
		if (list != null ) {
			StringBuffer buffer = new StringBuffer("[");
			for (T o : list) {
				if (buffer.length() > 1) {
					buffer.append(",");
				}
				buffer.append(o);
			}
			buffer.append("]");
			return buffer.toString();
		}
		return "";
	}
	
	public static String escapeHtml(String str) {
		// Trims first, then escapes only < and >; & is left alone.
		return str == null ? null : str.trim().replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	public static String html(String str) {
		// Undoes the escapes, then deletes from an opening or closing script tag to the last > on
		// the same line.
		return str == null ? null : str.trim().replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("</*script.*>", "");
	}
	
	public static String filterHtml(String str) {
		// The non-greedy pattern removes each tag separately, e.g. "a<b>c</b>" gives "ac".
		return str == null ? null : str.trim().replaceAll("<.+?>", "");
	}
	
	public static String filterLinebreak(String str) {
		return str == null ? null : str.replaceAll("\n", "");
	}
	
	public static String urlEncode(String value) {
		try {
			// URLEncoder writes spaces as + and other reserved characters as percent-encoded UTF-8
			// bytes.
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			 
		}
		return value;
	}
	
	public static int intConvert(String strValue, int defaultValue) {
		// Blank, non-numeric or out-of-range text returns defaultValue, e.g. "12a" or " 12" gives
		// the default.
		if (!isBlank(strValue)) {
			try {
				return Integer.parseInt(strValue);
			} catch (Exception ex) {
				 
			}
		}
		return defaultValue;
	}
	
	public static long longConvert(String strValue, long defaultValue) {
		if (!isBlank(strValue)) {
			try {
				return Long.parseLong(strValue);
			} catch (Exception ex) {
				 
			}
		}
		return defaultValue;
	}
	
	/**
	 * 按数字逐段比较版本号, 如 1.0.10 新于 1.0.9; 缺少或不是数字的段按 0 算
	 */
	public static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = intConvert(i < a.length ? a[i] : null, 0) - intConvert(i < b.length ? b[i] : null, 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
	
	public static String null2Blank(String value){
		return value == null ? "" : value;
	}
	
	public static String hidePhone(String phone) {
	    String retValue = "";
	    // Only 11-character input is masked, keeping the first three and last four characters,
	    // e.g. 12345678901 becomes 123****8901; anything else gives an empty string.
	    if(phone != null && phone.length() == 11) {
	        String fStr = phone.substring(0, 3);
	        String lStr = phone.substring(7, phone.length());
	        retValue = fStr + "****" + lStr;
	    }
	    return retValue;
	}
}
