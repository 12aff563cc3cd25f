package com.cisco.anyconnect.vpn.jni;

import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands for the translation tables of the native ACTranslator (libaclocalejni).
 *
 * Table form: an L10n archive is a zip whose entries LOCALE.properties (e.g. en.properties,
 * de.properties; folders inside the zip are ignored) each hold one table, UTF-8, one line per text:
 * "English text=translation", split at the first "=" not written "\="; on both sides "\n" means a
 * newline, "\=" an "=" and "\\" a backslash; empty lines and lines starting with # are skipped.
 * Tables are kept as $NATIVE_COMPONENT_DATA_DIR/l10n/LOCALE.properties and change only by import.
 * The active locale is the held table matching the default Locale (tag, then language), else "en".
 */
final class L10n {
    private static Map<String, String> table = new HashMap<>();
    private static boolean initialized;

    static List<String> available() {
        TreeSet<String> r = new TreeSet<>(List.of("en"));
        File d = Engine.dir("l10n");
        String[] n = d == null ? null : d.list();
        if (n != null) for (String f : n) if (f.endsWith(".properties")) r.add(f.substring(0, f.length() - 11));
        return new ArrayList<>(r);
    }

    static String active() {
        List<String> a = available();
        Locale l = Locale.getDefault();
        for (String c : new String[]{l.toLanguageTag(), l.toString(), l.getLanguage()}) if (a.contains(c)) return c;
        return "en";
    }

    static synchronized void init() {
        Map<String, String> t = new HashMap<>();
        File d = Engine.dir("l10n");
        if (d != null) try {
            File f = new File(d, active() + ".properties");
            if (f.isFile()) parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), t);
        } catch (IOException ignored) {
        }
        table = t;
        initialized = true;
    }

    static synchronized String translate(String english) {
        return table.getOrDefault(english, english);
    }

    static synchronized void invalidate() {
        table = new HashMap<>();
        initialized = false;
    }

    static void parse(String text, Map<String, String> into) {
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            StringBuilder k = new StringBuilder(), cur = k, v = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length()) {
                    char n = line.charAt(++i);
                    cur.append(n == 'n' ? '\n' : n);
                } else if (c == '=' && cur == k) cur = v;
                else cur.append(c);
            }
            if (cur == v) into.put(k.toString(), v.toString());
        }
    }

    /** Keeps one table and tells ACTranslator the tables changed. */
    static boolean store(String locale, byte[] table) {
        File d = Engine.dir("l10n");
        if (d == null || !Engine.safeName(locale)) return false;
        try {
            Files.write(new File(d, locale + ".properties").toPath(), table);
        } catch (IOException e) {
            return false;
        }
        changed();
        return true;
    }

    static boolean importArchive(File zip) {
        int n = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = new File(e.getName()).getName();
                if (e.isDirectory() || !name.endsWith(".properties")) continue;
                File d = Engine.dir("l10n");
                String locale = name.substring(0, name.length() - 11);
                if (d == null || !Engine.safeName(locale)) return false;
                if (n == 0) for (File held : d.listFiles()) held.delete(); // an archive replaces the held tables
                Files.write(new File(d, name).toPath(), in.readAllBytes());
                n++;
            }
        } catch (IOException e) {
            Engine.log(ACLogEntry.Severity.ERROR, "L10n archive import failed: " + e);
            return false;
        }
        if (n > 0) changed();
        return n > 0;
    }

    private static void changed() {
        boolean tell;
        synchronized (L10n.class) {
            tell = initialized;
        }
        if (tell) {
            init();
            ACTranslator.OnTranslationTableChanged();
        }
    }
}
