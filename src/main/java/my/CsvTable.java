/*
 * Parses CSV text into a typed table and looks up rows in it. New splits the text into rows of
 * string cells with stringToArray. arrayToTable then reads the first row as the header, where each
 * cell is name:type, and converts every later cell by its column's type. Cells of the types
 * object, array and strings are kept as JSON text. They become maps or Object[] arrays only when
 * selectAll or selectObjectWhenEqual builds a name-to-value HashMap through rowToObject. Parsing
 * returns null on an unterminated quoted cell or an unknown column type.
 */
package my;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CsvTable {
	/**
	 * One CsvField per column, in header order.
	 */
	CsvField[]  head;
	/**
	 * Each element is an Object[] row whose cells are typed values in head's order.
	 */
	Object[]    body;
	
	// 产生新表格
	public static
	CsvTable New(String text) {
		ArrayList<ArrayList<String>> rows = stringToArray(text);
		return (rows != null)? arrayToTable(rows) : null;
	}
	
	// 查找
	public static final String[] JSON_OBJ_TYPES = { "object", "array", "strings" };
	private
	HashMap<String,Object> rowToObject(Object[] row) {
		// Maps each header name to the row's value. For the three JSON types, the stored text is
		// parsed by DataIo.jsonStrToObj into a HashMap or Object[]. One value is read per header
		// field, so the row needs at least that many cells.
		HashMap<String,Object> obj = new HashMap<String,Object>();
		int len = head.length;
		for (int i = 0; i < len; i++) {
			String name = head[i].name;
			String type = head[i].type;
			Object val  = row[i];
			if (Arrays.asList(JSON_OBJ_TYPES).indexOf(type) != -1) {
				obj.put(name, DataIo.jsonStrToObj((String) val));
			}else {
				obj.put(name, val);
			}
		}
		return obj;
	}
	private
	Object[] rowsToObjects(Object[] rows) {
		ArrayList<Object> list = new ArrayList<Object>();
		int len = rows.length;
		for (int i = 0; i < len; i++) {
			Object[] row = (Object[])rows[i];
			list.add(rowToObject(row));
		}
		return list.toArray();
	}
	// 选中全部
	Object[]
	selectAll() {
		return rowsToObjects(body);
	}
	// 关联key的值为value，返回单个项目(Object类型)
	HashMap<String,Object>
	selectObjectWhenEqual(Object value, int keyid) {
		// null when no row matches.
		Object[] row = selectRowWhenEqual(value, keyid);
		return (row != null)? rowToObject(row) : null;
	}	
	// 关联key的值为value，返回单行(Object类型)
	Object[]
	selectRowWhenEqual(Object value, int keyid) {
		// Linear scan returning the first matching row. Both sides are compared by toString, so
		// the Integer 7 matches the String "7".
		Object[] row = null;
		int len = body.length;
		for (int i = 0; i < len; i++) {
			row = (Object[])body[i];
			if (row[keyid].toString().equals(value.toString())) {
				return row;
			}
		}
		return null;
	}
	// 内部代码
	private static
	ArrayList<ArrayList<String>> stringToArray(String text) {
		// Each outer pass works on the text left from tp and consumes one row; tp then advances by
		// the characters consumed. Rows end only at \r\n, so a bare \n stays inside a cell.
		ArrayList<ArrayList<String>> array = new ArrayList<ArrayList<String>>();
		// The scans below look one or two characters past a comma or a closing quote, so the last
		// row ends with \r\n too.
		if (!text.endsWith("\r\n")) { text += "\r\n"; }
		int tp = 0;
		boolean rowEnd;
		boolean cellEnd;
		int cellEdgeA;
		int cellEdgeB = 0;
		int ptrA, ptrB;
		int rowLen;
		int maxLen = text.length();
		String str;
		String row;
		char chr;
		do {
			row = text.substring(tp);
			rowLen = row.length();
			cellEdgeB = 0;
			ArrayList<String> cells = new ArrayList<String>();
			// 迭代一行
			while (cellEdgeB < rowLen) {
				cellEdgeA = cellEdgeB;
				chr = row.charAt(cellEdgeB);
				// The cursor moves past \r\n, so tp lands on the start of the next row.
				if (chr == '\r' && row.charAt(cellEdgeB + 1) == '\n') {
					cellEdgeB += 2;
					break;
				}
				// An empty cell shows up as a comma followed by another comma or by the row end.
				// For a,,b, the first comma sees a second comma and adds "", giving a, "", b.
				if (chr == ',') {
					// A comma that starts the row follows an empty first cell.
					if (cellEdgeB == 0) {
						cells.add("");
					}
					chr = row.charAt(cellEdgeB + 1);
					if (chr == ',') {
						cellEdgeB++;
						cells.add("");
					}else if (chr == '\r' && row.charAt(cellEdgeB + 2) == '\n') {
						// Stops on the \r, so the next pass ends the row.
						cellEdgeB++;
						cells.add("");
					}else {
						cellEdgeB++;
					}
					continue;
				}
				// cellend
				if (chr == '"') {
					// Quoted cell: find the closing quote, stepping over each doubled quote, so
					// "say ""hi""" yields say "hi".
					cellEdgeB++;
					while (true) {
						cellEdgeB = row.indexOf("\"", cellEdgeB);
						if (cellEdgeB == -1) {
							patch.trace("invalidColonEnd");
							return null;
						}
						// A quote followed by another quote is an escaped quote, not the end of
						// the cell.
						if (row.charAt(cellEdgeB + 1) != '"') {
							break;
						}
						cellEdgeB += 2;
					}
					str = row.substring(cellEdgeA + 1, cellEdgeB); 
					str = str.replace("\"\"", "\"");
					cells.add(str);
					// Step past the closing quote; the following comma or \r\n is handled on the
					// next pass.
					cellEdgeB++;
				}else {
					// Unquoted cell: runs to the nearer of the next comma or \r\n. A search that
					// finds nothing counts as the end of the text.
					ptrA = row.indexOf(",", cellEdgeB);
					ptrB = row.indexOf("\r\n", cellEdgeB);
					if (ptrA == -1) { ptrA = rowLen; }
					if (ptrB == -1) { ptrB = rowLen; }
					rowEnd = ptrB < ptrA;
					cellEnd = !rowEnd;
					if (cellEnd) {
						cellEdgeB = ptrA;
					}else {
						cellEdgeB = ptrB;
					}
					str = row.substring(cellEdgeA, cellEdgeB);
					cells.add(str);
				}
			}
			array.add(cells);
			tp += cellEdgeB;
		}while (tp < maxLen);
		return array;
	}
	private static
	CsvTable  arrayToTable(ArrayList<ArrayList<String>> array) {
		ArrayList<Object[]> body;
		int i, len, lenJ, j;
		String cell;
		StringBuilder stringbuilder;
		ArrayList<String> row;
		String[] pair;
		// 处理表头
		row = array.remove(0);
		CsvField field, fields[] = new CsvField[row.size()];
		for (i = 0, len = fields.length; i < len; i++) {
			// A header cell must contain a colon: "hp:int" gives the name hp and the type int.
			pair = row.get(i).split(":");
			field = new CsvField();
			field.name = pair[0];
			field.type = pair[1];
			fields[i] = field;
		}
		// 处理内容
		body = new ArrayList<Object[]>();
		for (i = 0, len = array.size(); i < len; i++) {
			row = array.get(i);
			ArrayList<Object> item = new ArrayList<Object>();
			for (j = 0, lenJ = row.size(); j < lenJ; j++) {
				cell = row.get(j);
				switch (fields[j].type) {
				case "int":
					// Empty numeric cells become 0. The 0b and 0x types read binary and hex
					// digits, so 101 gives 5 and ff gives 255.
					item.add(Integer.valueOf(!cell.isEmpty()? Integer.parseInt(cell) : 0));
					break;
				case "0b":
					item.add(Integer.valueOf(!cell.isEmpty()? Integer.parseInt(cell, 2) : 0));
					break;
				case "0x":
					item.add(Integer.valueOf(!cell.isEmpty()? Integer.parseInt(cell, 16) : 0));
					break;
				case "string":
					item.add(cell);
					break;
				case "number":
					item.add(Float.valueOf(!cell.isEmpty()? Float.parseFloat(cell) : 0f));
					break;
				case "object":
					// object and array cells hold JSON without the outer braces or brackets. "a":1
					// is stored as {"a":1}, and an empty cell as {} or [].
					if (!cell.isEmpty()) {
						stringbuilder = new StringBuilder();
						stringbuilder.append("{");
						stringbuilder.append(cell);
						stringbuilder.append("}");
						cell = stringbuilder.toString();
					}else {
						cell = "{}";
					}
					item.add(cell);
					break;
				case "array":
					if (!cell.isEmpty()) {
						stringbuilder = new StringBuilder();
						stringbuilder.append("[");
						stringbuilder.append(cell);
						stringbuilder.append("]");
						cell = stringbuilder.toString();
					}else {
						cell = "[]";
					}
					item.add(cell);
					break;
				case "strings":
					stringbuilder = new StringBuilder();
					stringbuilder.append("[\"");
					// Splits the cell on commas into a JSON array of strings, after escaping
					// backslashes and quotes. a,b becomes ["a","b"], and an empty cell gives [""],
					// a one-element array.
					stringbuilder.append(cell.replace("\\", "\\\\").replace("\"", "\\\"").replace(",", "\",\""));
					stringbuilder.append("\"]");
					cell = stringbuilder.toString();
					item.add(cell);
					break;
				default:
					// Any other type discards the whole table.
					patch.trace("unknownFieldType");
					return null;
				}
			}
			body.add(item.toArray());
		}
		// 返回值
		CsvTable table = new CsvTable();
		table.head = fields;
		table.body = body.toArray();
		return table;
	}
}
