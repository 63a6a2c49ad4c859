/*
 * Runs an interactive JavaScript read-eval-print loop against a Scripts engine through Rhino.
 * Input lines are collected in lineSoFar until Rhino reports a compilable unit; that text is then
 * evaluated, the result printed, and the buffer cleared whether evaluation succeeded or failed.
 * run drives execute from standard input and shows a continuation prompt while input is pending,
 * and main builds a standalone engine with an exit() function.
 */
package com.oracle.javafx.authoring.runtime;

import com.oracle.javafx.authoring.Project;
import com.oracle.javafx.authoring.script.Scripts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JsShell {

    public interface Io {

        /** Read user input.  Values of 'boolean continuation' is true if this is a
         * continuation. */
        public String readLine(boolean continuation);

        /** Write results. Values of 'boolean error' is true if the text is an error. */
        public void writeLine(String line, boolean error);
    }

    private final Scripts scripts;

    public JsShell(Element rootElement) {
        // Uses the script engine of the project that owns the given element.
        this(Project.forElement(rootElement).getScripts());
    }

    private JsShell(Scripts scripts) {
        this.scripts = scripts;

    }

    public void run() {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                System.in));

        while (true) {
            // ".. " signals that earlier lines are still waiting for the rest of a statement.
            System.out.print(incomplete() ? ".. " : ">  ");
            String line;
            try {
                line = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                line = null;
            }
            // End of input ends the loop; a read error is printed and treated the same way.
            if (line == null) {
                break;
            }
            execute(line);
        }
    }

    private String lineSoFar = "";

    public boolean incomplete() {
        return !lineSoFar.isEmpty();
    }

    public void cancelIncomplete() {
        lineSoFar = "";
    }

    public void execute(String line) {

        try {
            // A Rhino context must be entered on this thread for stringIsCompilableUnit; the outer
            // finally always exits it.
            final Context cx = Context.enter();
            if (lineSoFar.isEmpty()) {
                lineSoFar = line;
            } else {
                lineSoFar += "\n" + line;
            }
            // For example, "function f() {" is not compilable and stays buffered; the next line
            // "}" is joined with a newline and the whole function is evaluated.
            if (cx.stringIsCompilableUnit(lineSoFar)) {

                try {
                    Object result = scripts.eval(lineSoFar, "input");
                    // Undefined results print nothing; wrapped Java objects are unwrapped and Java
                    // arrays are printed element by element via deepToString.
                    if (!(result instanceof Undefined)) {
                        if (result instanceof Wrapper) {
                            result = ((Wrapper) result).unwrap();
                        }
                        if (result instanceof Object[]) {
                            result = Arrays.deepToString((Object[]) result);
                        }
                        System.out.println(String.valueOf(result));
                    }
                } catch (JavaScriptException e) {
                    // A script-thrown exception gets a full stack trace, while other Rhino errors
                    // print only their message.
                    e.printStackTrace(System.err);
                } catch (RhinoException e) {
                    System.err.println(e.getMessage());
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                } finally {
                    // Clearing here keeps input that failed from staying pending and corrupting
                    // the next statement.
                    lineSoFar = "";
                }
            }

        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public static void main(String[] args) throws Exception {
        Scripts scripts = Scripts.make(null);
        // Defines exit() in the engine so a user can leave the shell from JavaScript.
        scripts.eval("function exit() { java.lang.System.exit(0) }");

        JsShell shell = new JsShell(scripts);

        shell.run();
    }

}
