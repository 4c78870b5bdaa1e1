/*
 * Loads one language column of the strings table into an id-to-text map that id() then serves.
 * Init must run before id(), and each Init clears and refills the whole map.
 */
package my;

import java.util.HashMap;
import java.util.Locale;

// 多语言文字：support表为 lang,name；strings表为 id 加每种语言一列
public class Language {
    private static HashMap<Integer, String> _strings = new HashMap<Integer, String>();

    // lang为null时用系统语言，不支持时用第一种语言
    public static void Init(CsvTable support, CsvTable strings, String lang) {
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        // A language code missing from column 0 of the support table falls back to the code in the
        // first body row.
        if (support.selectRowWhenEqual(lang, 0) == null) {
            lang = (String) ((Object[]) support.body[0])[0];
        }
        _strings.clear();
        for (Object o : strings.selectAll()) {
            HashMap row = (HashMap) o;
            _strings.put((Integer) row.get("id"), (String) row.get(lang));
        }
    }

    public static String id(int id) {
        // An id that is not in the map gives null.
        return _strings.get(id);
    }
}
