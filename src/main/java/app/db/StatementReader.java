/*
 * Splits an SQL script from a stream into statements at each ';'. It replaces // comments with a
 * space and skips fragments that contain no letter. hasStatement and takeNext share a
 * one-statement lookahead held in current, so a caller loops on hasStatement and then calls
 * takeNext. openRawStream opens the script either as a file path or as an Android raw resource.
 */
package app.db;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

import app.ui.Log2;

public class StatementReader {
    private Scanner scanner;
    /**
     * (?s) lets . match line breaks, so a letter on any line of a multi-line fragment counts.
     */
    private Pattern letterPattern = Pattern.compile("(?s)^.*[a-zA-Z]+.*$");
    private String current;

    public StatementReader(InputStream is) {
        scanner = new Scanner(is);
        setDelimiter();
    }

    // Skips statements that contain no letters once comments are stripped.
    private void advance() {
        // When a statement is already buffered it is kept, so repeated hasStatement calls do not
        // skip any statement.
        if ( current != null) return;

        while (current == null && scanner.hasNext()) {
            // Without DOTALL, //.* stops at each line end. For example, "A // x\nB" becomes "A
            // \nB".
            current = stripComments(scanner.next(), " ") ;
            if (!letterPattern.matcher(current).find()) {
                current = null;
            }
        }
    }

    /**
     * With no Context, baseName is treated as a file path, and a missing file is logged and gives
     * null. Otherwise it is looked up as a raw resource name. getIdentifier returns 0 when nothing
     * matches, hence the id > 0 check.
     */
    public static InputStream openRawStream(Context context, String baseName) {
        if(context == null) {
            File file = new File(baseName);

            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log2.logException(e);

                return null;
            }
        }

        int id = -1;

        try {
            id = context.getResources().getIdentifier(baseName, "raw", context.getPackageName());
        }

        catch(Exception ew) {
            Log2.logException(ew);
        }


        if(id > 0)
            return context.getResources().openRawResource(id);

        return null;
    }

    private void setDelimiter() {
        // The ';' is consumed as the delimiter and is not part of the returned statement.
        scanner.useDelimiter("[\\;]");
    }

    public static String stripComments(String line, String repl) {
        return line.replaceAll("//.*", repl);
    }

    /**
     * Returns null once the input holds no more statements.
     */
    public String takeNext() {
        if ( current == null) {
            advance();
        }

        String result = current;
        current = null;

        return result;
    }

    public boolean hasStatement() {
        advance();

        return current != null;
    }
}
