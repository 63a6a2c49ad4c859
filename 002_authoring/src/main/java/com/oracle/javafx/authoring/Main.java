/*
 * Entry point for the JavaFX application. main parses the command line into the static Arguments
 * holder. On a bad argument it prints the message and the option usage and exits with status 1;
 * otherwise it starts the JavaFX runtime. start then picks a launcher for those same arguments and
 * hands it the primary stage, so parsing must finish before start runs.
 */
package com.oracle.javafx.authoring;

import com.oracle.javafx.authoring.util.OptionParser;
import com.oracle.javafx.authoring.util.Utils;
import com.sun.javafx.util.Logging;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {

  private static Arguments arguments = new Arguments();    

  @KeepUnused
  public static void main(String[] args) {
      try {
          parseArguments(args, arguments);
      } catch (IllegalArgumentException e) {
	  PrintStream err = System.err;
	  err.println(e.getMessage());
	  err.println("Known options:");
	  err.println(OptionParser.usage(new Options()));
	  System.exit(1);
      }
      Application.launch(Main.class, args);
  }

  public static Arguments parseArguments(String[] rawArgs, Arguments args) throws IllegalArgumentException {
    int arg;
    args.rawArgs = rawArgs;
      arg = OptionParser.parse(rawArgs, args.options, args.orphans);
      // Unconsumed arguments are an error only when the parser collected no orphans; with three
      // arguments, parse returning 2 and no orphans, the third one is reported.
      if (args.orphans.isEmpty() && arg < rawArgs.length) {
	  throw new IllegalArgumentException("Extra arguments on command line: "+ Arrays.asList(rawArgs).subList(arg, rawArgs.length));
      }
    return args;	
  }       

  public static class Options {
    public boolean openLatest;
  }
    
  public static class Arguments {
    public Options options = new Options();
    public List<String> orphans = Utils.newList();
    public String[] rawArgs;
  }    

  @Override
  public void start(final Stage primaryStage) {
      // Disabling the layout logger silences it.
      Logging.getLayoutLogger().disableLogging();
      SceneBuilderLauncher.getLauncher(arguments).launch(primaryStage);
  }    
}
