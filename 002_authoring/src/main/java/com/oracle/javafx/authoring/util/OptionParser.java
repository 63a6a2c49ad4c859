package com.oracle.javafx.authoring.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.TreeMap;

/**
 * Helper class to parse command line options. Each option name is mapped to
 * a corresponding field in an object using reflection. The fields must be
 * public and the field names should be prefixed with an underscore. For
 * example, suppose that the following object is supplied to parse():
 * <pre>
 * static class Options
 * {
 *     // try to make an SVG version
 *     public boolean _svg = false;
 *     // name of the output file
 *     public String _output = null;
 * }
 * </pre>
 *
 * It would be used to map the following option keys to fields:
 *<ul>
 *   <li>"svg" : _svg</li>
 *   <li>"output" : _output</li>
 *</ul>
 *
 * Fields that are booleans must be
 * initialized to FALSE, and they receive a value of TRUE if the option is set.
 * The other types (int, long, String) should be initialized to: the default
 * value or zero. The default value is optional. If provided, it is displayed in
 * the "usage" message. At the moment, default values don't affect parsing of
 * options.
 */
public class OptionParser
{
    /**
     * Most checks in this class are explicit throws guarded by this flag, so they run only when
     * assertions are enabled for OptionParser.
     */
    private static final boolean assertionsOff = !OptionParser.class.desiredAssertionStatus();

    private OptionParser()
    {
        if (!assertionsOff) throw new AssertionError();
    }

    /**
     * Parses the option arguments from the array into the options object
     * @param args command line arguments
     * @param options object tracking the arguments supplied on the command line
     * @param orphans list of non-option arguments
     * @return the number of arguments processed
     * @throws IllegalArgumentException the arguments are not legal
     */
    public static int parse(String[] args, Object options, List<String> orphans)
            throws IllegalArgumentException
    {
        try
        {
            return parse1(args, options, orphans);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static int parse1(String[] args, Object options, List<String> orphans)
            throws IllegalAccessException
    {
        OptMap optMap = optionMap(options);
        int arg = 0;
        // Two passes over the same arguments. Pass 0 collects orphans and validates every flag and
        // its value, including unknown options, missing values and number format, without storing
        // anything. Pass 1 stores the values. Bad input therefore leaves the options object
        // untouched.
        for (int pass = 0; pass < 2; pass++)
        {
            // pass == 0 --> find "orphan" arguments that are separate from
            // flags and their arguments
            // pass == 1 --> find recognized flags and their arguments
            arg = 0;
            while (arg < args.length)
            {
                // Is this a flag? If not, or if it is a OSX process identifier,
                // then skip over it.
                if (!args[arg].startsWith("-"))
                {
                    if (pass == 0)
                    {
                        orphans.add(args[arg]);
                    }
                }
                else if (Utils.IS_MAC && args[arg].startsWith("-psn_"))
                {
                    // Is the identifier for the OSX process and not a real flag
                    // so skip it and go to the next argument.
                }
                else // it is a flag
                {
                    // Use everything after the hyphen as the flag key
                    String opt = args[arg].substring(1);
                    // Does it correspond to one of the fields of interest?
                    Field field = optMap.get(opt);
                    if (field == null)
                    {
                        String msg = "Unknown option: -" + opt;
                        throw new IllegalArgumentException(msg);
                    }
                    // Get the field type: Boolean won't have an argument
                    Class<?> type = field.getType();
                    // Now try to get the value for the flag
                    Object value = null;
                    // Boolean flags take no value. Any other flag consumes the next argument even
                    // if it starts with "-".
                    if (type == Boolean.TYPE)
                    {
                        value = Boolean.TRUE;
                    }
                    else if (arg + 1 == args.length) // flag is last on cmd line
                    {
                        String msg = "Missing argument after -" + opt;
                        throw new IllegalArgumentException(msg);
                    }
                    else
                    {
                        arg++;
                        String input = args[arg];
                        if (type == Integer.TYPE)
                        {
                            // decode accepts hex such as "0x1F" (giving 31), "#" and leading-zero
                            // octal. A malformed or overflowing value throws
                            // NumberFormatException, which is an IllegalArgumentException.
                            value = Integer.decode(input);
                        }
                        else if (type == Long.TYPE)
                        {
                            value = Long.decode(input);
                        }
                        else if (type == String.class)
                        {
                            value = input;
                        }
                        else if (!assertionsOff) throw new AssertionError();
                    }
                    if (pass != 0)
                    {
                        // The value is good, store it in the field
                        field.set(options, value);
                    }
                }
                // A flag's value was consumed inside the branch above, so this steps past the flag
                // or plain argument.
                arg++;
            }
        }
        // Tell caller how many arguments were processed
        return arg;
    }

    /**
     * Provides a message explaining the legal options
     * @param options object enumerating the legal options
     * @return a usage message
     */
    public static String usage(Object options)
    {
        try
        {
            return usage1(options);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static String usage1(Object options) throws IllegalAccessException
    {
        OptMap optMap = optionMap(options);

        // find the longest flag name so the help strings line up
        int longest = 0;
        for (String opt : optMap.keySet())
        {
            longest = Math.max(longest, opt.length());
        }

        StringBuilder buf = new StringBuilder();
        for (String opt : optMap.keySet())
        {
            Field field = optMap.get(opt);
            buf.append('-').append(opt);

            if (field.getType() == Boolean.TYPE)
            {
                // just a simple flag, so no need for a "type" string
            }
            else
            {
                // add some spaces so the help text lines up nicely
                for (int i = longest + 2 - opt.length(); i > 0; i--)
                {
                    buf.append(' ');
                }

                /*
                 * For options that take an argument, describe the type of the
                 * argument and provide the default, if any.
                 */
                buf.append(typeString(options, field));
            }
            buf.append('\n');
        }
        return buf.toString();
    }

    private static String typeString(Object options, Field field)
            throws IllegalAccessException
    {
        Class<?> type = field.getType();
        StringBuilder buf = new StringBuilder();
        if (type == Integer.TYPE)
        {
            buf.append("integer");
            int value = (Integer)field.get(options);
            // Zero or null is treated as "no default", so a real default of 0 cannot be shown.
            if (value != 0)
            {
                buf.append(", default ").append(value);
            }
        }
        else if (type == Long.TYPE)
        {
            buf.append("long");
            long value = (Long)field.get(options);
            if (value != 0)
            {
                buf.append(", default ").append(value);
            }
        }
        else if (type == String.class)
        {
            buf.append("string");
            String value = (String)field.get(options);
            if (value != null)
            {
                buf.append(", default ").append(quoteString(value));
            }
        }
        else if (!assertionsOff) throw new AssertionError();
        return buf.toString();
    }

    private static String quoteString(String s)
    {
        StringBuilder buf = new StringBuilder();
        buf.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\':
                case '\"': buf.append('\\').append(c); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                default:
                    if (c >= ' ' && c <= '~')
                    {
                        buf.append(c);
                    }
                    else
                    {
                        // escape other characters
                        buf.append('\\').append('u');
                        String hex = Integer.toHexString(c);
                        for (int j = 4 - hex.length(); j > 0; j--)
                        {
                            buf.append('0');
                        }
                        buf.append(hex);
                    }
                    break;
            }
        }
        buf.append('"');
        return buf.toString();
    }

    /**
     * Maps option names to public fields, including inherited ones. With assertions on, it checks
     * that each field is non-final, of type int, long, boolean or String, that booleans start
     * false, and that names are non-empty and unique. A field named "_" fails the name check.
     */
    private static OptMap optionMap(Object options) throws IllegalAccessException
    {
        OptMap optMap = new OptMap();

        Field[] fields = options.getClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            if (!assertionsOff && (field.getModifiers() & Modifier.FINAL) != 0)
                throw new AssertionError();
            Class<?> type = field.getType();
            if (!assertionsOff && type != Integer.TYPE && type != Long.TYPE
                    && type != Boolean.TYPE && type != String.class)
            {
                throw new AssertionError();
            }
            if (type == Boolean.TYPE)
            {
                if (!assertionsOff && !field.get(options).equals(Boolean.FALSE)) throw new AssertionError();
            }
            String name = field.getName();
            // Only one leading underscore is stripped. A field without one is used under its own
            // name.
            if (name.startsWith("_"))
            {
                name = name.substring(1);
            }
            if (!assertionsOff && name.length() <= 0)
                throw new AssertionError();
            if (!assertionsOff && optMap.containsKey(name))
                throw new AssertionError();
            optMap.put(name, field);
        }
        return optMap;
    }

    /**
     * TreeMap keeps the options sorted by name in the usage text.
     */
    private static class OptMap extends TreeMap<String,Field>
    {
        public OptMap()
        {

        }
    }
}
