package com.oracle.javafx.authoring.code;

/**
 * Turns Java source into the token string that FXMLControllerClass's patterns read. Comments are
 * dropped, each run of white space becomes one space, and every token is put between '#' marks,
 * adjacent tokens sharing one mark: "package a.b;" gives "#package# #a#.#b#;#". A token is a
 * word (identifier, keyword or number), a string or character literal, or any other single
 * character.
 */
final class JavaTokenizer {

    private JavaTokenizer() {
    }

    static String tokenize(String source) {
        final StringBuilder out = new StringBuilder();
        final int n = source.length();
        boolean space = false;
        int i = 0;
        while (i < n) {
            final char c = source.charAt(i);
            int end;
            // A line comment runs up to the newline, which is then read as white space.
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '/') {
                end = source.indexOf('\n', i);
                i = end == -1 ? n : end;
                space = true;
                continue;
            } else if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                end = source.indexOf("*/", i + 2);
                // An unclosed block comment swallows the rest of the source.
                i = end == -1 ? n : end + 2;
                space = true;
                continue;
            } else if (Character.isWhitespace(c)) {
                i++;
                space = true;
                continue;
            } else if (Character.isJavaIdentifierPart(c)) {
                end = i + 1;
                while (end < n && Character.isJavaIdentifierPart(source.charAt(end))) {
                    end++;
                }
            } else if (c == '"' || c == '\'') {
                end = i + 1;
                // A literal ends at its closing quote or at a line end. A backslash skips the next
                // char, so "a\"b" is one token.
                while (end < n && source.charAt(end) != c && source.charAt(end) != '\n') {
                    end += source.charAt(end) == '\\' ? 2 : 1;
                }
                // Takes in the closing quote. A backslash as the last char can push end to n+1,
                // and Math.min brings it back to n.
                end = Math.min(end + 1, n);
            } else {
                end = i + 1;
            }
            // A space stands only for a gap in the source, so none goes before the first token.
            if (space && out.length() > 0) {
                out.append(' ');
            }
            // After a gap or at the start a new '#' opens the token. Otherwise the previous
            // closing mark opens it, as in "#a#.#b#".
            if (space || out.length() == 0) {
                out.append('#');
            }
            out.append(source, i, end).append('#');
            space = false;
            i = end;
        }
        return out.toString();
    }
}
