package lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/** Localised texts by numeric id, read from a plain-text language resource. */
public final class LangHolder {

    /** Codes of the shipped languages; each has the resource /lang/code.txt */
    private static final String[] LANGUAGES = { "en" };
    /** Texts of the loaded language by id */
    private static Hashtable texts = new Hashtable();

    private LangHolder() {
    }

    /** Returns the text with the given id, or the id itself if the language has none. */
    public static String getText(int id) {
        // A missing id shows as its number, never as null.
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : String.valueOf(id);
    }

    /** Codes of the shipped languages, in the order of Settings.languageIndex. */
    public static String[] getLanguages() {
        return LANGUAGES;
    }

    /** Reads the language resource: one "id=text" entry a line, UTF-8. */
    public static void loadLanguage(String code) throws Exception {
        InputStream in = LangHolder.class.getResourceAsStream("/lang/" + code + ".txt");
        if (in == null) {
            throw new Exception("No language " + code);
        }
        Hashtable table = new Hashtable();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        try {
            int c;
            do {
                c = reader.read();
                // End of stream also closes the last line, so a file without a final newline keeps
                // its last entry.
                if (c == '\n' || c == -1) {
                    String entry = line.toString().trim();
                    int eq = entry.indexOf('=');
                    // Lines without "=" (blank lines, comments) are skipped.
                    if (eq > 0 && !entry.startsWith("#")) {
                        // The key must be an integer, or the exception leaves loadLanguage. The
                        // text is everything after the first '=', including any space right after
                        // it.
                        table.put(new Integer(Integer.parseInt(entry.substring(0, eq).trim())), entry.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    // Carriage returns are dropped, so CRLF files read the same.
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            reader.close();
        }
        // The table replaces the old one only after the whole file has been read, so a failed load
        // keeps the previous language.
        texts = table;
    }
}
