package com.oracle.javafx.authoring.deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Util class for deploy supports
 *
 */
public final class DeployUtil {
    
    public static final String URL_SEPARATOR = "/";  // NOI18N
    
    private static final Logger LOGGER = Logger.getLogger(DeployUtil.class.getName());

    
    private DeployUtil() {
        
    }
    
    /**
     * Returns the directory part of the application's code source location as a URI string, always
     * ending with "/" so a relative path can be appended directly.
     */
    public static String getRootCodeBase(Object application) throws IOException {
        URL url = application.getClass().getProtectionDomain().getCodeSource().getLocation();
        String urlStr = url.toString();
        URI uri = null;
        System.out.println("************************** Application URL " + urlStr); // NOI18N
        try {
            // Local file locations go through toFileURI so path segments with spaces or other
            // characters illegal in a URI are encoded first; url.toURI() would throw on them.
            if (urlStr.startsWith("file")){ // NOI18N
                uri = toFileURI(url);
            } else {
                uri = url.toURI();
            }
        } catch (URISyntaxException ex) {
            throw new IOException("URISyntaxException in :"+urlStr+": cause :"+ex); // NOI18N
        }
        System.out.println("************************** Application URI " + uri); // NOI18N
        String uriStr = uri.toString();
        // Keeps everything up to and including the last "/", e.g. "file:/a/b/app.jar" gives
        // "file:/a/b/".
        String dir = uriStr.substring(0, uriStr.lastIndexOf(URL_SEPARATOR) + 1);
   
        return dir;
    }
	
    /**
     * Opens a stream on a file relative to the code base, over HTTP or from
     * the local file system.
     *
     * @param rootCodeBase
     * @param filePath
     * @param anchor
     * @return 
     * @throws IOException 
     */
    public static InputStream createInputStream(String rootCodeBase, String filePath, Object anchor) throws IOException {
        // The path is appended as is, so rootCodeBase is expected to end with "/", as
        // getRootCodeBase returns it.
        String fileXMLURL = rootCodeBase + filePath;
        URI fileXMLURI = null;
        try {
            fileXMLURI = new URI(fileXMLURL);
        } catch (URISyntaxException ex) {
            throw new IOException("URISyntaxException for uri "+fileXMLURL+" :"+ex);
        }
        System.out.println("************************** FILE PATH " + fileXMLURI); // NOI18N
        InputStream in;
        // Any code base starting with "http" (including "https") is read over a connection;
        // everything else is treated as a local file path.
        if (rootCodeBase.startsWith("http")) { // NOI18N
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(fileXMLURL).openConnection();
            in = urlConnection.getInputStream();
        } else {
            in = new FileInputStream(
                    new File(fileXMLURI.getPath().toString().replace("%20", " ")));// NOI18N
        }
        return in;
    }

    /**
     * Removes all trailing slashes from the given path
     * 
     * @param dir
     * @return 
     */
    public static String cleanslash(String dir) {
        // Loops rather than chopping once, so "a///" becomes "a"; a string made only of slashes
        // becomes empty.
        while (dir.endsWith(URL_SEPARATOR)) {
            dir = dir.substring(0, dir.length() - 1);
        } // chop slash
        return dir;
    }

    
    
    /**
     * Returns the URI from the URL considering space as "%20".
     *
     * @param fileURL the fileURL
     * @return the URI for a file type
     * @throws UnsupportedEncodingException 
     * @throws URISyntaxException 
     */
    protected static URI toFileURI(URL fileURL) throws UnsupportedEncodingException, URISyntaxException {
        // URLEncoder encodes spaces as "+", which a URI path would keep literally, so they are
        // rewritten as "%20".
        return createFileURI(encodePath(fileURL.getPath()).replace("+", "%20")); // NOI18N
    }
    
    /**
     * Encodes each path segment separately while keeping the "/" delimiters, which
     * returnDelims=true on the tokenizer yields as their own tokens.
     */
    private static String encodePath(String path)
            throws UnsupportedEncodingException {
        StringTokenizer tk = new StringTokenizer(path,"/",true);

        StringBuilder buff = new StringBuilder();
        while(tk.hasMoreTokens()){
            String t = tk.nextToken();
            if(t.equals("/")){
                buff.append("/");
            } else {
                String encoded = t;
                // A segment already holding "%20" is taken as already encoded and left alone, so
                // it is not encoded twice into "%2520".
                if (!t.contains("%20")){
                    encoded = URLEncoder.encode(t, "UTF-8");
                }
                
                buff.append(encoded);
            }
        }
        return buff.toString();
    }

    protected static URI createFileURI(String path) throws URISyntaxException, UnsupportedEncodingException {
        return new URI(createFileURIStr(path));
    }
    
    protected static String createFileURIStr(String path)  {
        StringBuilder builder = new StringBuilder();
        builder.append("file:"); // NOI18N
        // Ensures "file:" is followed by a slash, e.g. "C:/x" becomes "file:/C:/x" while "/x"
        // becomes "file:/x".
        if (!path.startsWith("/")){ // NOI18N
            builder.append("/"); // NOI18N
        }
        builder.append(path);
        return builder.toString();
    }
    
    /**
     * Utility to delete an existing directory including all of its contents.
     *
     * @param dir directory to be deleted
     */
    public static void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }
        // listFiles returns null when dir is not a directory or cannot be read; nothing is deleted
        // then, not even a plain file.
        if (dir.listFiles() == null) {
            return;
        }
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                deleteDirectory(f); // recursive
            } else {
                // Delete results are ignored, so a file that cannot be removed leaves its
                // directory non-empty and that directory's delete fails silently too.
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * to find location of asset files.
     *
     * @return the asset file location.
     */
    public static String findAssetLocation(Object application) {
        URL url = application.getClass().getProtectionDomain().getCodeSource().getLocation();
        System.out.println("************************** Application URL " + application); // NOI18N
        String urlStr = url.toString();
        String dir = urlStr.substring(0, urlStr.lastIndexOf(URL_SEPARATOR));
        String assets = dir.substring(0, dir.lastIndexOf(URL_SEPARATOR) + 1) + "assets/";

        System.out.println("************************** Application ASSETS " + assets); // NOI18N

        return assets;
    }

    /**
     * Copies a file based on the URL into {@code toDirectory} over an HTTP connection
     *
     * @param from the source file URL
     * @param toDirectory the output directory
     * @throws IOException
     * @return the copied file
     */
    public static File copyFile(URL from, File toDirectory) throws IOException {
        InputStream input = null;
        FileOutputStream fos = null;
        String strUrl = from.toString();
        // The file name is everything after the last "/" of the URL, including any query string.
        String fileName = strUrl.substring(strUrl.lastIndexOf(URL_SEPARATOR) + 1, strUrl.length());

        File to = new File(toDirectory, fileName);

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) from.openConnection();
            input = urlConnection.getInputStream();

            fos = new FileOutputStream(to);
            byte[] buf = new byte[1024];
            int len;
            // Stops on a read of 0 as well as on end of stream (-1).
            while ((len = input.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        } finally {
            // Each stream is closed only if it was opened; if closing input throws, fos is not
            // closed.
            if (input != null) {
                input.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        return to;
    }

    /**
     * convert the fileName to URL style relative file
     * @param fileName local file name like src/xxx/xxx/image.jpg
     * @return the URL path like src/xxx/xxx/image.jpg
     * @throws UnsupportedEncodingException 
     */
    public static String toURLPath(String fileName) throws UnsupportedEncodingException {
        // Splits on the platform separator; on Windows "/" in the name is not treated as a
        // separator and gets encoded as "%2F".
        StringTokenizer st = new StringTokenizer(fileName, File.separator, true);

        StringBuilder buffer = new StringBuilder();
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            if (s.equals(File.separator)) {
                buffer.append(URL_SEPARATOR);
            } else {
                String encoded = URLEncoder.encode(s, "UTF-8");
                buffer.append(encoded);
            }
        }

        return buffer.toString();
    }
    
    public static String toFileName (String path)
            throws UnsupportedEncodingException {
        
        StringTokenizer tk = new StringTokenizer(path,URL_SEPARATOR,true);

        StringBuilder buff = new StringBuilder();
        while(tk.hasMoreTokens()){
            String t = tk.nextToken();
            if(t.equals(URL_SEPARATOR)){
                buff.append(File.separator);
            } else {
                // URLDecoder turns "+" into a space, so a literal "+" in a segment does not
                // survive.
                String decoded = URLDecoder.decode(t, "UTF-8");
                buff.append(decoded);
            }
        }

        return buff.toString();
    }
    
    public static String decodePath(String path)
            throws UnsupportedEncodingException {
        StringTokenizer tk = new StringTokenizer(path,"/",true);

        StringBuilder buff = new StringBuilder();
        while(tk.hasMoreTokens()){
            String t = tk.nextToken();
            if(t.equals("/")){
                buff.append("/");
            } else {
                String decoded = URLDecoder.decode(t, "UTF-8");
                buff.append(decoded);
            }
        }
        return buff.toString();
    }
    /**
     * Append item to path with slash to avoid redirections
     * @param path
     * @param item 
     */
    public static String appendURLPath(String path, String item) {    
        // Both parts get a trailing "/", e.g. ("a", "b") gives "a/b/"; item is treated as a folder
        // too.
        return avoidRedirectURLPath(path) + avoidRedirectURLPath(item);
    }

    /**
     * Add / for URL path, to avoid redirections
     * @param folderUrlPath Folder URL
     */
    public static String avoidRedirectURLPath(String folderUrlPath) {
        // A null path is rejected here, so appendURLPath also fails with IllegalArgumentException
        // on null.
        if (folderUrlPath == null) {
            throw new IllegalArgumentException("Invalid null URL");
        }

        if (folderUrlPath.endsWith(URL_SEPARATOR)) {
            return folderUrlPath;
        }

        return folderUrlPath + URL_SEPARATOR;
    }
    
    /**
     * Decode a given URI to File URI
     * @param uri
     * @return a File URI 
     * @throws URISyntaxException
     * @throws UnsupportedEncodingException 
     */
    public static String decodeFileURI(URI uri) throws URISyntaxException, UnsupportedEncodingException {
        // Uses the decoded path of the URI only, so scheme, host and query are dropped.
        return createFileURIStr(decodePath(uri.getPath()));
    }
    
     private static String describe(Throwable thr) {
        StringBuilder sb = new StringBuilder(400);
        final int MAX_FRAMES = 20;
        for (Throwable t = thr; t != null; t = t.getCause()) {
            if (sb.length() != 0) {
                sb.append("Caused by: "); // NOI18N
            }
            sb.append(t.getClass());
            if (t.getMessage() != null) {
                sb.append(": "); // NOI18N
                sb.append(t.getMessage());
            }
            sb.append("\n"); // NOI18N
            int lineNo = 0;
            for (StackTraceElement e : t.getStackTrace()) {
                sb.append("\t"); // NOI18N
                sb.append(e.getFileName());
                sb.append(':');
                sb.append(e.getLineNumber());
                if (e.getMethodName() != null) {
                    sb.append(':');
                    sb.append(' ');
                    sb.append(e.getMethodName());
                }
                sb.append("\n"); // NOI18N
                // Prints at most MAX_FRAMES frames per throwable in the cause chain, then a "..."
                // line.
                if (++lineNo == MAX_FRAMES) {
                    sb.append("\t...\n");   // NOI18N
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    private static class OutputFile {
        File    packagePathDir; // Directory is common source tree of packageName
        String  packageName; // dot separated package name corresponding to class
        String  simpleClassName; // Simple name of class
        String targetName;    // Simple name of class with suffix
    }
    
    /**
     * className must contain a dot: with none, lastIndexOf is -1 and substring(0, -1) throws.
     */
    private static OutputFile outputFileForClass(String className, String suffix, File deployDir) {
        OutputFile out = new OutputFile();
        int lastDot = className.lastIndexOf('.');
        out.packageName = className.substring(0, lastDot);
        out.simpleClassName = className.substring(lastDot + 1);
        String packagePath = "src" + File.separator + out.packageName.replace(".", File.separator);
        out.packagePathDir = new File(deployDir, packagePath);
        // Creates src/<package path> under deployDir as a side effect; the mkdirs result is not
        // checked.
        out.packagePathDir.mkdirs();
        out.targetName = out.simpleClassName + suffix;
        return out;
    }
    
    private static final String[] SUFFIXES = new String[] { ".fx", ".java" };  //NOI18N
    private static final FileFilter fxFileFilter = 
        new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".fx");  //NOI18N
            }
        };

    /**
* Run a process using the passed in arguments.
*
* @param cmd List of command line arguments, element 0 is command
* @param wDir Working directory
* @param displayCmd print the command line and log errors
* @return Standard Output - as a String
* @throws IOException
*/
public static String executeProcess(List<String> cmd, File wDir, boolean displayCmd) throws IOException {
    if (displayCmd) {
        System.out.println("Executing command line: " + createCommandLine(cmd));  //NOI18N
    }
    try {
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder = builder.directory(wDir);
            // Merging stderr into stdout means one reader thread drains everything, so the process
            // cannot block on a full error pipe.
            builder.redirectErrorStream(true);
            final Process p = builder.start();                        
            final InputStream toolIs = p.getInputStream();
            final ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            Thread readThread = new Thread("Tool Read Output Thread") {  //NOI18N
                public void run() {
                    try {
                        byte[] bytes = new byte[4096];
                        int n;
                        // The output is echoed to the console as it arrives and also collected for
                        // the return value.
                        while ((n = toolIs.read(bytes)) > 0) {
                            System.out.println(new String(bytes, 0, n));
                            oStream.write(bytes, 0, n);
                        }
                        toolIs.close();
                    } catch (IOException ex) {
                        Logger.getLogger(DeployUtil.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }                
            };
            readThread.setDaemon(true);
            readThread.start();
            
            // The process is waited for, then the reader thread, so all output still buffered in
            // the pipe is in the returned string.
            p.waitFor();
            readThread.join();
            p.destroy();
                
            if (p.exitValue() != 0) {
                throw new IOException("Process execution failed:\n" +
                        oStream.toString()); //NOI18N
            }
            return oStream.toString();
        } catch (Exception ex) {
            if (displayCmd) {
                LOGGER.severe("Process execution Error " + ex);
            }
            // Any non-IO failure, such as an interrupt during waitFor, is rethrown as an
            // IOException with the original as its cause.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            } else {
                IOException ioe = new IOException(ex.toString());
                ioe.initCause(ex);
                throw ioe;
            }
        }
    } finally {

    }
}

/**
* Create diagnostic command line.
*
* @param lst
* @return
*/
public static String createCommandLine(List<String> lst) {
    StringBuilder builder = new StringBuilder();
    for (String arg : lst) {
        // Each argument is followed by a space, so the result has a trailing space and arguments
        // are not quoted.
        builder.append(arg + " ");  //NOI18N
    }

    return builder.toString();
}

    /**
    * Get the list of relevant options to propogate from the runtime.
    *
    * @param prefixWith Prefix to add to start of the option
    * @return List of prefixed VM options
    */
    public static List<String> getToolVMOptions(@Nonnull String prefixWith) {
        List<String> vmOptions = new ArrayList<String>();
        List<String> allOptions = ManagementFactory.getRuntimeMXBean().getInputArguments();
    
        for (String option : allOptions) {
            // Only heap size settings are propagated, e.g. "-Xmx512m" with prefix "-J" becomes
            // "-J-Xmx512m".
            if (option.startsWith("-Xmx") || option.startsWith("-Xms")) {  //NOI18N
                vmOptions.add(prefixWith + option);
            }
        }
       
        return vmOptions;
    }

    /**
    * Encapsulate argument with quote if contains space
    * @param str
    * @return
    */
    public static String quote(String str) {
        // Null and strings without a space are returned unchanged; embedded quotes are not
        // escaped.
        return (str != null && str.contains(" ")) ? "\"" + str + "\"" : str;
    }

}
