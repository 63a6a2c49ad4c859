package com.oracle.javafx.authoring.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

/**
 * Utilities for input/output.
 */
public class IoUtilities
{
    private IoUtilities()
    {
        assert false;
    }

    /**
     * Read Reader and return the characters it contains
     * @return the characters read
     * @throws IOException there is a problem reading the file
     */
    private static String read(Reader r) throws IOException
    {
        // A null reader yields an empty string, not an exception.
        if (r != null)
        {
            String line;
            StringBuilder sb = new StringBuilder();
            try
            {
                BufferedReader reader = new BufferedReader(r);
                while ((line = reader.readLine()) != null)
                {
                    // Every line, including the last one, ends in "\n" whatever the source line
                    // endings were. A file without a trailing newline therefore gains one.
                    sb.append(line).append("\n");
                }
            }
            finally
            {
                r.close();
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Reads the contents of the stream is
     * @return the contents
     * @throws IOException there is a problem reading the file or stream
     */
    public static String readStream(InputStream is) throws IOException
    {
        return read(new InputStreamReader(is, "UTF-8"));
    }

    /**
     * Reads the contents of the file
     * @return the contents
     * @throws IOException there is a problem reading the file or stream
     */
    public static String readFile (File f) throws IOException
    {
        // FileReader uses the platform default charset, unlike readStream, which always decodes
        // UTF-8.
        return read(new FileReader(f));
    }

    /**
     * Make sure that the directory exists.
     * @param f the directory to be a created if needed
     * @return {@code f}
     * @throws IOException directory cannot be created
     */
    public static File createIfNeededDir(File f) throws IOException
    {
        if (!f.exists())
        {
            boolean ret = f.mkdirs();
            if (!ret)
            {
                throw new IOException("Directory "+f+" can't be created");
            }
        }
        return f;
    }

    public static void createNewFile(File f) throws IOException
    {
        boolean created = f.createNewFile();
        if (!created)
        {
            throw new IOException("Could not create " + f);
        }
    }

    public static void writeUTF8File(File file, String content) throws IOException
    {
        BufferedWriter fo = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "UTF-8"));
        try
        {
            fo.append(content);
            fo.flush();
        }
        finally
        {
            fo.close();
        }
    }

    public static void writeFile(File file, String content) throws IOException
    {
        // FileWriter uses the platform default charset. Use writeUTF8File when the encoding must
        // be fixed.
        FileWriter fo = new FileWriter(file);
        try
        {
            fo.append(content);
            fo.flush();
        }
        finally
        {
            fo.close();
        }
    }

    public static void saveUTF8(File file, String content) throws IOException
    {
        // Content is written to "name~" first, so the existing file stays intact until the rename.
        File newFile = new File(file + "~");
        assert newFile.getParentFile().canRead() : "can't read directory "
                + newFile.getParent();
        writeUTF8File(newFile, content);
        if (file.canRead())
        {
            // The previous contents are kept as "name.bak" before being replaced.
            File backupFile = new File(file + ".bak");
            copyFile(file, backupFile);
        }
        // Fall back to writing the file directly if the temporary file
        // could not be renamed into place
        if (!newFile.renameTo(file)
                && (!file.canRead() || !file.delete() || !newFile.renameTo(file)))
        {
            Utils.println("[DTL-1732] Unable to rename " + newFile + " to "
                    + file);
            if (!file.exists())
            {
                IoUtilities.createNewFile(file);
            }
            IoUtilities.writeUTF8File(file, content);
        }
    }

    public static void copyFile(File fromFile, File toFile) throws IOException
    {
        FileInputStream from = null;
        try
        {
            from = new FileInputStream(fromFile);
            copyStream(from, toFile);
        }
        finally
        {
            if (from != null)
            {
                from.close();
            }
        }
    }

    /**
     * The caller's stream is closed here in finally, and again by copyFile.
     */
    private static void copyStream(InputStream fromStream, File toFile)
            throws IOException
    {
        InputStream from = null;
        FileOutputStream to = null;
        try
        {
            from = new BufferedInputStream(fromStream);
            to = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = from.read(buffer)) != -1)
            {
                to.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            if (from != null)
            {
                from.close();
            }
            if (to != null)
            {
                // The output is flushed before closing so buffered bytes reach the file even if
                // reading failed part way.
                to.flush();
                to.close();
            }
            if (fromStream != null)
            {
                fromStream.close();
            }
        }
    }

    /**
     * @return the file's absolute URI as a string, e.g. "file:/home/u/p/"
     */
    public static String fileToUri(File f)
    {
        return f.toURI().toString();
    }

    /**
     * Writes everything the stream holds into the file, then closes the stream.
     */
    public static void writeStream(InputStream fromStream, File toFile) throws IOException
    {
        copyStream(fromStream, toFile);
    }

    /**
     * Copies the directory's content into toDir (made as needed), overwriting files already there.
     */
    public static void copyDirectory(File fromDir, File toDir) throws IOException
    {
        copyDirectory(fromDir, toDir, true);
    }

    /**
     * Copies the directory's content into toDir (made as needed), sub-directories included; files
     * that already exist in toDir are replaced only when overwrite is true.
     */
    public static void copyDirectory(File fromDir, File toDir, boolean overwrite) throws IOException
    {
        createIfNeededDir(toDir);
        File[] children = fromDir.listFiles();
        if (children == null)
        {
            throw new IOException("Cannot list directory " + fromDir);
        }
        for (File child : children)
        {
            File target = new File(toDir, child.getName());
            if (child.isDirectory())
            {
                copyDirectory(child, target, overwrite);
            }
            else if (overwrite || !target.exists())
            {
                copyFile(child, target);
            }
        }
    }

    /**
     * Deletes the file or directory with all it holds.
     * @return true if it is gone
     */
    public static boolean deleteDir(File dir)
    {
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * @return true if both files hold the same bytes
     */
    public static boolean compareData(File file1, File file2) throws IOException
    {
        if (file1.length() != file2.length())
        {
            return false;
        }
        InputStream in1 = new BufferedInputStream(new FileInputStream(file1));
        try
        {
            InputStream in2 = new BufferedInputStream(new FileInputStream(file2));
            try
            {
                int b;
                do
                {
                    b = in1.read();
                    if (b != in2.read())
                    {
                        return false;
                    }
                } while (b != -1);
                return true;
            }
            finally
            {
                in2.close();
            }
        }
        finally
        {
            in1.close();
        }
    }

    /**
     * Replaces every occurrence of target in the UTF-8 file by replacement.
     */
    public static void replaceStringInFile(File file, String target, String replacement) throws IOException
    {
        String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        writeUTF8File(file, content.replace(target, replacement));
    }
}
