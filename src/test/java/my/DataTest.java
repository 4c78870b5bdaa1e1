/*
 * Checks how CsvTable parses a header of name:type cells and CRLF rows, how DataIo converts
 * objects, bytes and JSON text, and which string column Language picks. Bad CSV or JSON input is
 * expected to give null rather than throw.
 */
package my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Test
    public void csvCellTypesQuotesAndEmptyCells() {
        // Row 7 has one cell per type: 101 as 0b gives 5, ff as 0x gives 255, doubled quotes
        // become one, and the object and array cells hold JSON without its outer brackets.
        CsvTable t = CsvTable.New("i:int,b:0b,x:0x,s:string,n:number,o:object,a:array,l:strings\r\n"
                + "7,101,ff,\"x,\"\"y\"\"\",1.5,\"\"\"k\"\":1\",\"1,2\",\"p,q\"\r\n"
                + "8,,,,,,,\r\n"
                + "9,1,1,z,2,,,\r\n");
        HashMap<String, Object> r = t.selectObjectWhenEqual(7, 0);
        assertEquals(5, r.get("b"));
        assertEquals(255, r.get("x"));
        assertEquals("x,\"y\"", r.get("s"));
        assertEquals(1.5f, r.get("n"));
        assertEquals(1, ((HashMap) r.get("o")).get("k"));
        assertArrayEquals(new Object[] { 1, 2 }, (Object[]) r.get("a"));
        assertArrayEquals(new Object[] { "p", "q" }, (Object[]) r.get("l"));
        Object[] empty = t.selectRowWhenEqual(8, 0);
        // Empty cells give 0, 0f and "", but the object, array and strings columns give the text
        // {}, [] and [""].
        assertArrayEquals(new Object[] { 8, 0, 0, "", 0f, "{}", "[]", "[\"\"]" }, empty);
        // a row ending in empty cells does not run into the next one
        assertEquals("z", t.selectObjectWhenEqual(9, 0).get("s"));
        // selectAll counts the body rows only, not the header.
        assertEquals(3, t.selectAll().length);

        // An unknown type or an unclosed quote gives null.
        assertNull(CsvTable.New("a:date\r\n1\r\n"));
        assertNull(CsvTable.New("a:string\r\n\"q"));
        // an empty first cell, and last rows with no line break
        CsvTable open = CsvTable.New("a:string,b:string\r\n,y\r\nx,");
        assertArrayEquals(new Object[] { "", "y" }, (Object[]) open.body[0]);
        assertArrayEquals(new Object[] { "x", "" }, (Object[]) open.body[1]);
        assertArrayEquals(new Object[] { "q", "" }, (Object[]) CsvTable.New("a:string,b:string\r\n\"q\",\"\"").body[0]);
    }

    @Test
    public void jsonRoundTripAndEncodedText() {
        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("s", "中文");
        obj.put("a", new Object[] { 1, "b", new Object[] { 2 } });
        // Nested arrays come back as Object[] holding Integer values.
        HashMap back = (HashMap) DataIo.jsonStrToObj(DataIo.binToUtf8(DataIo.objToBin(obj)));
        assertEquals("中文", back.get("s"));
        assertEquals(2, ((Object[]) ((Object[]) back.get("a"))[2])[0]);
        assertNull(DataIo.jsonStrToObj("{bad"));

        // jsonStrToObj parses the object despite the trailing // comment.
        String text = "{\"k\": \"中文 value\"} // note";
        assertEquals(text, DataIo.decodeString(DataIo.encodeString(text)));
        assertEquals("中文 value", ((HashMap) DataIo.jsonStrToObj(text)).get("k"));
    }

    @Test
    public void languageFallsBackToFirstSupported() {
        CsvTable support = CsvTable.New("lang:string,name:string\r\nen,English\r\nzh,中文\r\n");
        CsvTable strings = CsvTable.New("id:int,en:string,zh:string\r\n1,Loading,加载\r\n");
        Language.Init(support, strings, "zh");
        assertEquals("加载", Language.id(1));
        // fr is not a support row, so the column of the first support row, en, is used.
        Language.Init(support, strings, "fr");
        assertEquals("Loading", Language.id(1));
    }
}
