package com.cybetra.sdk.systemManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming CSV parser that yields one row per hasNext() call. Quoted fields may contain
 * separators and line breaks, and a doubled quote inside quotes stands for one quote. A line whose
 * first non-blank character is # is skipped. An empty field at the very end of a line is dropped:
 * "a,b," gives ["a", "b"], while "a,,b" gives ["a", "", "b"].
 */
public class CSVReader {

    private final boolean skipBlankLines;
    private final char separator;
    private final ArrayList<String> currentRow;
    private boolean finished;
    private final Reader reader;

    public CSVReader(boolean skipBlankLines, char separator, Reader reader) {
        this.skipBlankLines = skipBlankLines;
        this.separator = separator;
        this.currentRow = new ArrayList<>();
        this.finished = false;
        // Wrapped in a BufferedReader because the parser relies on mark() and reset() to peek one
        // character ahead.
        this.reader = new BufferedReader(reader);
    }

    public CSVReader(boolean skipBlankLines, char separator, InputStream inputStream) throws IOException {
        this.skipBlankLines = skipBlankLines;
        this.separator = separator;
        this.currentRow = new ArrayList<>();
        this.finished = false;

        Reader readerWithCharset = detectCharset(inputStream);
        this.reader = new BufferedReader(readerWithCharset);
    }

    private static Reader detectCharset(InputStream inputStream) throws IOException {
        // A pushback capacity of 3 lets every byte read for the BOM check be unread when no BOM
        // matches.
        PushbackInputStream pushbackStream = new PushbackInputStream(inputStream, 3); // Max 3 bytes for detection

        byte[] bom = new byte[3];
        // A short stream returns fewer than 3 bytes, so each check below tests read before looking
        // at the bytes.
        int read = pushbackStream.read(bom, 0, 3);

        // Check for UTF-8 BOM
        if (read == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            // The three BOM bytes stay consumed, so the BOM never reaches the parsed text.
            return new InputStreamReader(pushbackStream, StandardCharsets.UTF_8);
        }
        // Check for UTF-16 BE BOM
        else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            pushbackStream.unread(bom, 2, read - 2);
            return new InputStreamReader(pushbackStream, StandardCharsets.UTF_16BE);
        }
        // Check for UTF-16 LE BOM
        else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            pushbackStream.unread(bom, 2, read - 2);
            return new InputStreamReader(pushbackStream, StandardCharsets.UTF_16LE);
        }

        // No BOM found, push back bytes and use UTF-8 as default
        if (read > 0) {
            // Guarded because read is -1 on an empty stream.
            pushbackStream.unread(bom, 0, read);
        }
        return new InputStreamReader(pushbackStream, StandardCharsets.UTF_8);
    }

    /**
     * Each call parses the next row into currentRow, so calling it twice without next() skips a
     * row. A last row cut off by end of file is still reported. Once end of file has been seen, it
     * always returns false.
     */
    public boolean hasNext() throws IOException {
        if (finished) return false;

        currentRow.clear();
        finished = parseRow(reader, currentRow);

        return !finished || !currentRow.isEmpty();
    }

    /**
     * Returns the internal list, which the next hasNext() call clears, so callers that keep a row
     * must copy it.
     */
    public List<String> next() {
        return currentRow;
    }

    /**
     * Returns true when end of file was reached and false when more input remains. A mark limit of
     * 10 is enough because at most one character is read between each mark and reset.
     */
    private static boolean consumeBlankLines(Reader reader, boolean skipBlankLines) throws IOException {
        if (skipBlankLines) {
            // Keep consuming \r and \n until we find non-blank content
            reader.mark(10); // Generous buffer
            int ch;
            while ((ch = reader.read()) != -1) {
                char c = (char) ch;
                if (c == '\r' || c == '\n') {
                    reader.mark(10); // Reset mark after successful consumption
                    continue;
                } else {
                    reader.reset(); // Back to start of this non-blank content
                    return false; // Found content
                }
            }
            return true; // End of file
        } else {
            // Single blank line mode
            reader.mark(10);
            // Reached only after a CR. A blank line that follows is not consumed and comes back as
            // an empty row.
            int nextChar = reader.read();
            if (nextChar == -1) {
                return true; // End of file
            }

            if ((char) nextChar == '\n') {
                // Consumed the \n part of \r\n
                return false;
            } else {
                // Not a proper line ending, reset
                reader.reset();
                return false;
            }
        }
    }

    /**
     * Discards characters up to and including the next CR or LF, or to end of file. It then applies
     * the same line-end handling as a row end and returns true at end of file.
     */
    private boolean skipCommentLine(Reader reader) throws IOException {
        int ch;
        // Skip to end of line
        while ((ch = reader.read()) != -1) {
            if ((char) ch == '\r') {
                break;
            } else if ((char) ch == '\n') {
                return skipBlankLines && consumeBlankLines(reader, true);
            }
        }

        // Handle the blank lines after comment
        return consumeBlankLines(reader, skipBlankLines);
    }

    /**
     * Reads one row into row and returns true when end of file was reached.
     */
    private boolean parseRow(Reader reader, ArrayList<String> row) throws IOException {
        StringBuilder currentField = new StringBuilder();

        int nextChar;
        while ((nextChar = reader.read()) != -1) {
            char c = (char) nextChar;

            // Handle line endings
            if (c == '\r') {
                if (currentField.length() > 0) {
                    row.add(currentField.toString());
                    currentField.delete(0, currentField.length());
                }
                return consumeBlankLines(reader, skipBlankLines);
            } else if (c == '\n') {
                if (currentField.length() > 0) {
                    row.add(currentField.toString());
                    currentField.delete(0, currentField.length());
                }

                if(skipBlankLines) {
                    return consumeBlankLines(reader, true);
                } else {
                    return false;
                }
            }

            // Quoted field, a doubled quote stands for one quote character
            if (c == '"') {
                while ((nextChar = reader.read()) != -1) {
                    char quoted = (char) nextChar;

                    if (quoted != '"') {
                        currentField.append(quoted);
                    } else {
                        // found a char "
                        reader.mark(10);
                        // Looks at the character after the quote. End of file or a line break
                        // closes the field and the row. Another quote is a literal quote. Anything
                        // else is pushed back so the outer loop reads it, typically a separator,
                        // as outside the quotes.
                        afterQuote:
                        {
                            nextChar = reader.read();

                            if (nextChar == -1) {
                                if (currentField.length() > 0) {
                                    row.add(currentField.toString());
                                    currentField.delete(0, currentField.length());
                                }
                                return true;
                            }

                            quoted = (char) nextChar;
                            if (quoted == '\n') {
                                if (currentField.length() > 0) {
                                    row.add(currentField.toString());
                                    currentField.delete(0, currentField.length());
                                }

                                if (skipBlankLines) {
                                    return consumeBlankLines(reader, true);
                                } else {
                                    return false;
                                }
                            } else if (quoted == '\r') {
                                if (currentField.length() > 0) {
                                    row.add(currentField.toString());
                                    currentField.delete(0, currentField.length());
                                }
                                return consumeBlankLines(reader, skipBlankLines);
                            } else if (quoted != '"') {
                                reader.reset();
                                break afterQuote;
                            }

                            currentField.append(quoted);
                            // Resumes the quoted loop, so the field stays open after a doubled
                            // quote.
                            continue;
                        }
                        // Reached only through break afterQuote, which leaves the quoted
                        // section.
                        break;
                    }
                }
                // Input ran out before a closing quote; the partial field still becomes the last
                // value.
                if (nextChar == -1) {
                    if (currentField.length() > 0) {
                        row.add(currentField.toString());
                        currentField.delete(0, currentField.length());
                    }
                    return true;
                }
            } else if (c == this.separator) {
                // Value separator outside quotes
                row.add(currentField.toString());
                currentField.delete(0, currentField.length());
            } else if (c == '#' && row.isEmpty() && currentField.toString().trim().isEmpty()) {
                // Skip comment line
                if (skipCommentLine(reader)) {
                    return true; // End of file while skipping comment
                }
                // Whitespace before the # would otherwise prefix the first field of the next line.
                // The row is still empty, so the next line fills it.
                currentField.delete(0, currentField.length()); // Reset field after comment
            } else {
                // Normal character
                currentField.append(c);
            }
        }

        // End of file reached
        if (currentField.length() > 0) {
            row.add(currentField.toString());
            currentField.delete(0, currentField.length());
        }
        return true;
    }
}
