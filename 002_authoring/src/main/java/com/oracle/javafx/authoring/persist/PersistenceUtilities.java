package com.oracle.javafx.authoring.persist;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * General persistence and FXML utilities that have no definite home.
 */
public class PersistenceUtilities {

    private PersistenceUtilities() {
        assert false;
    }

    /**
     * Escapes the characters that break a quoted attribute, in either quote style; control
     * characters such as tab become numeric references like "&#9;". '>' is written as is.
     */
    public static void writeXmlAttributeText(@Nonnull Writer writer, @Nonnull CharSequence s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ('<' == ch) {
                writer.write("&lt;");
            } else if ('&' == ch) {
                writer.write("&amp;");
            } else if ('\'' == ch) {
                writer.write("&apos;");
            } else if ('"' == ch) {
                writer.write("&quot;");
            } else if (Character.isISOControl(ch)) {
                writer.write("&#" + (int) ch + ";");
            } else {
                writer.write(ch);
            }
        }
    }

    /**
     * Writes two spaces per level, so indent 3 gives six spaces; zero or a negative value writes
     * nothing.
     */
    public static void indent(@Nonnull Writer writer, @Nonnegative int indent) throws IOException {
        for (int i = 0; i < indent; i++) {
            writer.write("  ");
        }
    }

}
