/*
 * Reads and writes raw bytes, UTF-8 text and JSON. Files, packaged assets and HTTP responses come
 * in as byte arrays, which binToUtf8 and jsonStrToObj turn into strings and nested
 * HashMap/Object[] values. objToJsonStr, utf8ToFile and binToFile go the other way. The readers
 * report errors through patch.trace and return null, while the file writers only log them.
 * encodeString/decodeString and encodeOrDecodeBin scramble strings and byte arrays reversibly.
 */
package my;

import air.free.freecell.spider.solitaire.App;

import android.content.res.AssetManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataIo {
	// 文件转为二进制
	public static byte[]
	fileToBin(File file) {
		byte[] buf = null;
		try {
			// 准备读取
			FileInputStream input = new FileInputStream(file);
			// For a file stream, available() gives the bytes left to read and sizes the buffer.
			// The loop stops at end of stream, or once the buffer is full, since a zero-length
			// read returns 0.
			int len = input.available();
			buf = new byte[len];
			// 读文件
			int fetchedSize = 0;
			int readSize;
			while (true) {
				readSize = input.read(buf, fetchedSize, len - fetchedSize);
				if (readSize <= 0) {
					break;
				}
				fetchedSize += readSize;
			}
			// 结束
			input.close();
		} catch (Exception e) {
			patch.trace("fileToBin:%s", e.toString());
			buf = null;
		}
		return buf;
	}
	
	// 文件转为utf8编码
	public static String
	fileToUtf8(File file) {
		return binToUtf8(fileToBin(file));
	}

	// 从安装包读文件(assets下)
	public static byte[]
	assetToBin(String path) {
		byte[] buf = null;
		try {
			// 准备读取
			AssetManager assets = App.ins.getResources().getAssets();
			InputStream is = assets.open(path);
			// Same sizing as fileToBin, using the asset stream's available() as its length.
			int len = is.available();
			buf = new byte[len];
			// 读文件
			int fetchedSize = 0;
			int readSize;
			while (true) {
				readSize = is.read(buf, fetchedSize, len - fetchedSize);
				if (readSize <= 0) {
					break;
				}
				fetchedSize += readSize;
			}
			// 结束
			is.close();
		} catch (Exception e) {
			patch.trace("assetToBin:%s", e.toString());
			buf = null;
		}
		return buf;
	}
	
	// 编码同上
	public static String
	assetToUtf8(String file) {
		return binToUtf8(assetToBin(file));
	}
	
	// 取url数据
	public static byte[]
	urlToBin(String urlText, boolean withCompress) {
		return urlToBin(urlText, withCompress, null);
	}
	
	// 取url数据，带进度回调
	public static byte[]
	urlToBin(String urlText, boolean withCompress, DataIoListener listener) {
		// Reads the whole body into memory and returns it only if its size matches Content-Length.
		// An unknown length of -1 accepts whatever arrived. Any exception, including an HTTP error
		// status on getInputStream, gives null.
		byte[] buf = null;
		try {
			// 建立连接
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			URL url = new URL(urlText);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(false);
			if (!withCompress) {
				// Asks the server not to compress, so the bytes read can be checked against
				// Content-Length.
				con.setRequestProperty("Accept-Encoding", "identity");
			}
			// 得到数据
			con.connect();
			// 得到响应状态
			if (listener != null) {
				// The listener gets the status before the body is read. Progress calls pass the
				// bytes received so far and Content-Length, which is -1 when unknown.
				listener.code = con.getResponseCode();
			}
			// 获取数据大小
			int contentLength = con.getContentLength();
			// 获取响应
			InputStream is = con.getInputStream();
			// Only a read chunk; baos collects a body of any size.
			buf = new byte[1024 * 1024 - 1];
			// 读文件
			int readSize;
			while (true) {
				readSize = is.read(buf);
				if (readSize <= 0) {
					break;
				}
				baos.write(buf, 0, readSize);
				// 进度事件
				if (listener != null) {
					listener.onLoading(baos.size(), contentLength);
				}
			}
			// 正常结束
			is.close();
			con.disconnect();
			// 判断是否中途被打断
			if (contentLength == -1) {
				contentLength = baos.size();
			}
			// A size that differs from Content-Length, such as 500 of 1000 bytes, means the stream
			// ended early and gives null.
			buf = (contentLength != baos.size())? null : baos.toByteArray();
		} catch (Exception e) {
			patch.trace("urlToBin:%s", e.toString());
			buf = null;
		}
		return buf;
	}

	public static String
	binToUtf8(byte[] data) {
		// null in gives null out, so a failed read passes through fileToUtf8 and assetToUtf8 as
		// null.
		return (data == null)? null : new String(data, StandardCharsets.UTF_8);
	}

	public static byte[]
	utf8ToBin(String data) {
		return data.getBytes(StandardCharsets.UTF_8);
	}

	static byte[]
	objToBin(Object obj) {
		return utf8ToBin(objToJsonStr(obj));
	}

	public static Object
	jsonStrToObj(String jsonStr) {
		if (jsonStr == null || jsonStr.isEmpty()) {
			return null;
		}
		Object data = null;
		// 去注释，防止导致转换失败
		jsonStr = jsonStr.replaceAll("\\s+//.*", "");
		try {
			// The first character picks the container: { parses as an object, anything else as an
			// array. Leading whitespace before { therefore fails as an array and gives null.
			if (jsonStr.charAt(0) == '{') {
				JSONObject json = new JSONObject(jsonStr);
				data = _jsonObjectToMap(json);
			} else {
				JSONArray json = new JSONArray(jsonStr);
				data = _jsonArrayToList(json);
			}
		} catch (JSONException e) {
			patch.trace("jsonStrToObj:%s", e.toString());
			data = null;
		}
		return data;
	}

	static String
	objToJsonStr(Object obj) {
		String jsonStr = null;
		try {
			// A Map becomes a JSON object. Anything else goes to the JSONArray constructor, which
			// accepts only arrays and throws JSONException otherwise, giving null.
			if (obj instanceof Map) {
				JSONObject json = new JSONObject((Map<?, ?>) obj);
				jsonStr = json.toString();
			} else {
				JSONArray json = new JSONArray(obj);
				jsonStr = json.toString();
			}
		} catch (JSONException e) {
			patch.trace("objToJsonStr:%s", e.toString());
			jsonStr = null;
		}
		return jsonStr;
	}

	// 写文件
	public static void
	utf8ToFile(String data, File file) {
		binToFile(utf8ToBin(data), file);
	}

	// 写文件
	public static void
	binToFile(byte[] data, File file) {
		try {
			// Creates or overwrites file; failures are only logged.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			patch.trace("binToFile:%s", e.toString());
		}
	}

	// 以下为私有函数******************************************************************
	private static HashMap<String, Object>
	_jsonObjectToMap(JSONObject json) throws JSONException {
		// Nested objects and arrays are converted recursively, so the result holds only HashMap,
		// Object[] and JSON leaf values.
		HashMap<String, Object> retrieve = new HashMap<String, Object>();
		for (Iterator<String> iter = json.keys(); iter.hasNext();) {
			String key = iter.next();
			Object value = json.get(key);
			if (value instanceof JSONArray) {
				value = _jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = _jsonObjectToMap((JSONObject) value);
			}
			retrieve.put(key, value);
		}
		return retrieve;
	}

	private static Object[]
	_jsonArrayToList(JSONArray json) throws JSONException {
		ArrayList<Object> retrieve = new ArrayList<Object>();
		for (int i = 0; i < json.length(); ++i) {
			Object value = json.get(i);
			if (value instanceof JSONArray) {
				value = _jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = _jsonObjectToMap((JSONObject) value);
			}
			retrieve.add(value);
		}
		return retrieve.toArray();
	}

	public static String
	encodeString(String data) {
		if (data == null)
			return null;
		// Base64-encodes, reverses, then moves the first len/5 characters to the end. For 10
		// characters pos is 2, so abcdefghij becomes cdefghijab.
		data = binToUtf8(Base64.encode(utf8ToBin(data), Base64.DEFAULT));
		StringBuffer buf = new StringBuffer(data);
		data = buf.reverse().toString();
		int len = data.length();
		int pos = len / 5;
		return data.substring(pos) + data.substring(0, pos);
	}

	public static String
	decodeString(String data) {
		if (data == null)
			return null;
		int len = data.length();
		// Undoes encodeString in reverse order. pos = len - len/5 moves the last len/5 characters
		// back to the front: for 10 characters pos is 8, and cdefghijab becomes abcdefghij. The
		// text is then reversed and Base64-decoded.
		int pos = len - len / 5;
		data = data.substring(pos) + data.substring(0, pos);
		StringBuffer buf = new StringBuffer(data);
		data = buf.reverse().toString();
		return binToUtf8(Base64.decode(data, Base64.DEFAULT));
	}

	// 对二进制数据进行异或。
	public static byte[]
	encodeOrDecodeBin(byte[] data) {
		if (data == null)
			return data;
		// XORs the first 128 and the last 128 bytes with the repeating ekey, choosing the key byte
		// by the byte's index modulo the key length. Because XOR undoes itself, one call encodes
		// and a second call on the result decodes. It changes data in place and returns the same
		// array.
		int offv;
		int i, len = data.length;
		// placeholder key
		final byte[] ekey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		int lenj = ekey.length;
		for (i = 0; i < 128; i++) {
			offv = 0;
			data[offv + i] = (byte) (data[offv + i] ^ ekey[(offv + i) % lenj]);
		}
		for (i = 0; i < 128; i++) {
			offv = len - 1;
			data[offv - i] = (byte) (data[offv - i] ^ ekey[(offv - i) % lenj]);
		}
		return data;
	}
}
