/*
 * Writes and reads records of a CSV subset, one record a line, with double-quote quoting.
 * writeRecord quotes only the fields that need it; readRecord reads one character at a time and
 * keeps quoted commas and line breaks inside the field.
 */
package com.moe.anasheed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Comma-separated records: a field with a comma, a quote or a line break is quoted, and a quote
 * inside it is doubled. A null field is written as an empty one.
 */
final class Csv {
    private Csv() {
    }

    static void writeRecord(Writer out, String... fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                out.write(',');
            }
            String field = fields[i] == null ? "" : fields[i];
            // Example: fields a,b then x"y then null are written as "a,b","x""y", followed by a
            // newline.
            if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
                out.write('"' + field.replace("\"", "\"\"") + '"');
            } else {
                out.write(field);
            }
        }
        out.write('\n');
    }

    /**
     * Returns the fields of the next record, or null at the end of the input.
     */
    static List<String> readRecord(BufferedReader in) throws IOException {
        int c = in.read();
        // Only an immediate end of input gives null, so after the last newline the next call
        // returns null.
        if (c < 0) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (; c >= 0; c = in.read()) {
            if (quoted) {
                if (c != '"') {
                    field.append((char) c);
                } else {
                    // Marks one character ahead so a lone quote can be pushed back: a doubled
                    // quote adds one quote, and anything else ends the quoted part.
                    in.mark(1);
                    if (in.read() == '"') {
                        field.append('"');
                    } else {
                        in.reset();
                        quoted = false;
                    }
                }
            } else if (c == '"') {
                // A quote opens quoted mode anywhere in a field, and text after the closing quote
                // is still added, so "a"b reads as ab.
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        // The last field is added even without a trailing newline; a blank line reads as one empty
        // field.
        fields.add(field.toString());
        return fields;
    }
}
