/*
 * Runs the JavaScript console entry point on scripted standard input and checks what it prints to
 * standard output and standard error.
 */
package com.oracle.javafx.authoring.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JsShellTest {

    @Test
    void consoleEvaluatesStatementsFunctionsOverSeveralLinesAndGoesOnAfterAnError() throws Exception {
        // The function definition spans two input lines, g(1) calls an undefined name to raise an
        // error, and 'after' shows that input still runs after that error.
        String input = "var a = [3,4]\na.length * 10\nfunction f(x) {\n  return x * x; }\nf(7)\ng(1)\n'after'\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        InputStream in0 = System.in;
        PrintStream out0 = System.out, err0 = System.err;
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            JsShell.main(new String[0]);
        } finally {
            // Restored in finally so that a failing run does not leave later tests reading or
            // writing the redirected streams.
            System.setIn(in0);
            System.setOut(out0);
            System.setErr(err0);
        }
        String shown = out.toString(StandardCharsets.UTF_8);
        // 2 times 10 is printed as 20.0, f(7) as 49.0, and the ".." form is expected while the
        // unfinished function definition is read.
        assertTrue(shown.contains(">  20.0\n"), shown);
        assertTrue(shown.contains(">  .. "), shown);
        assertTrue(shown.contains(">  49.0\n"), shown);
        assertTrue(shown.contains(">  after\n"), shown);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("ReferenceError: \"g\" is not defined."), err.toString());
    }
}
