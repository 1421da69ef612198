/*
 * These tests check that CSVReader reads the same two rows whatever the file's encoding and line
 * ends, and that it skips comment and blank lines. A helper drains the reader into a list of rows
 * so the result can be compared with the expected rows.
 */
package com.cybetra.sdk.systemManager;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** CSVReader on the encodings and line ends a network file comes in. */
public class CSVReaderTest {
    /**
     * This is the header row and one data row that every variant of the file must produce.
     */
    private static final List<List<String>> ROWS = Arrays.asList(
            Arrays.asList("name", "ssid_priority"), Arrays.asList("Office", "1"));

    @Test
    public void aUtf16FileIsReadByItsByteOrderMark() throws Exception {
        // The leading U+FEFF is a byte order mark. Encoded in each charset, it gives the leading
        // bytes that let the reader pick the encoding, and in none of the three cases may it end
        // up in the first field.
        String text = "\uFEFFname,ssid_priority\nOffice,1\n";
        assertEquals(ROWS, rows(text.getBytes(StandardCharsets.UTF_16BE)));
        assertEquals(ROWS, rows(text.getBytes(StandardCharsets.UTF_16LE)));
        assertEquals(ROWS, rows(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void aCommentLineEndsAtItsLineEnd() throws Exception {
        // A line starting with '#', even after leading spaces, is skipped, and so is a blank line.
        // The second file also uses CRLF line ends and has no final newline.
        assertEquals(ROWS, rows("# networks\nname,ssid_priority\n\n  # office\nOffice,1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(ROWS, rows("# networks\r\nname,ssid_priority\r\nOffice,1".getBytes(StandardCharsets.UTF_8)));
    }

    private static List<List<String>> rows(byte[] file) throws Exception {
        CSVReader reader = new CSVReader(true, ',', new ByteArrayInputStream(file));
        List<List<String>> rows = new ArrayList<>();
        while (reader.hasNext()) {
            rows.add(new ArrayList<>(reader.next()));
        }
        return rows;
    }
}
