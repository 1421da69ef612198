/*
 * Parses build.prop-style text into a key-to-value map, either from a file read as UTF-8 or from
 * bytes already held in memory. Both constructors feed one shared parse step, and getProp then
 * answers lookups from the filled map.
 */
package com.cybetra.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads build.prop text: one key=value a line. Blank lines and lines starting with '#' are
 * skipped, as are lines without '='. Keys and values are trimmed; a repeated key keeps its last
 * value.
 */
public class BuildPropParser {
    /**
     * Filled only while a constructor runs, since parse is private and called nowhere else;
     * nothing changes it afterwards.
     */
    private final Map<String, String> props = new HashMap<>();

    public BuildPropParser(File buildPropFile, Context context) throws IOException {
        // The try-with-resources closes the file even when reading fails, and the IOException
        // still reaches the caller.
        try (Reader reader = Files.newBufferedReader(buildPropFile.toPath(), StandardCharsets.UTF_8)) {
            parse(reader);
        }
    }

    public BuildPropParser(ByteArrayOutputStream buildProp, Context context) throws IOException {
        parse(new StringReader(buildProp.toString(StandardCharsets.UTF_8.name())));
    }

    /**
     * Returns the value of key, or null when the text has no such key.
     */
    public String getProp(String key) {
        return props.get(key);
    }

    private void parse(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            // The first '=' splits the line, so for a=b=c the key is a and the value is b=c.
            int separator = line.indexOf('=');
            if (line.startsWith("#") || separator < 0) {
                continue;
            }
            props.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
    }
}
