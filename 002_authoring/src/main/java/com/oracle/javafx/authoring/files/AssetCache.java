/*
 * Records where an asset was imported from and where it was copied to, with both files'
 * modification times and a length-based checksum, and stores such records in a small
 * brace-delimited text form. make takes a snapshot of two files, and isStale with the two
 * is...Stale methods compares a record against the disk. toFxString and write emit one record;
 * fromFxString, readNext and read parse records back through a shared parser base that has a
 * string-backed and a stream-backed subclass. Only the copiedTo path passes through the caller's
 * makeRelative or makeAbsolute function, so a record can be written with a relative path and read
 * back with an absolute one.
 */
package com.oracle.javafx.authoring.files;

import com.oracle.javafx.authoring.NodeSequence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class AssetCache {

    /**
     * The timestamp is checked first, so the length is only queried when the times agree. For a
     * missing file java.io.File reports both lastModified and length as 0, so a record with a
     * nonzero time reads as stale.
     */
    public static boolean isStale(long lastModified, String quickCheckSum, File file) {
	boolean modified = lastModified != file.lastModified();
	if (modified) {
	    return true;
	}
	boolean checksumChanged = !quickCheckSum.equals(computeQuickCheckSum(file));
	return checksumChanged;
    }

    public static String computeQuickCheckSum(File file) {
	// a simple checksum which just uses the length as an easier to compute alternative
	return String.valueOf(file.length());
    }

    /**
     * Both timestamps are read now, but the checksum comes from toFile only; isImportDataStale and
     * isCopyDataStale both compare against that one value.
     */
    public static AssetCache make(File fromFile, File toFile) {
	AssetCache cache = new AssetCache();
	cache.setImportedFrom(fromFile.getAbsolutePath());
	cache.setImportLastModified(fromFile.lastModified());
	cache.setCopiedTo(toFile.getAbsolutePath());
	cache.setCopyLastModified(toFile.lastModified());
	cache.setQuickCheckSum(computeQuickCheckSum(toFile));
	return cache;
    }

    /**
     * Output is a leading newline, then "AssetCache {", then one indented "name: value" line per
     * field, each ending in a comma except the last, then "}". Both paths are quoted; the two
     * times and the checksum are not, which matches how readQuotedString and readString read them
     * back. A null makeRelative leaves copiedTo as stored.
     */
    public static String toFxString(AssetCache cache, NodeSequence.Function1<String, String> makeRelative) {
	NodeSequence.Function1<String, String> relative = makeRelative;
	final ObservableList<Object> value = FXCollections.observableArrayList();
	value.addAll(
		cache.getImportedFrom(),
		cache.getImportLastModified(),
		relative == null ? cache.getCopiedTo() : relative.invoke(cache.getCopiedTo()),
		cache.getCopyLastModified(),
		cache.getQuickCheckSum());

	final ObservableList<Object> items = value;

	ObservableList<String> names = NAMES;
	// Fields are written by position, so NAMES.get(k) must name items.get(k); reordering either
	// list changes the output, and readNext expects this exact sequence.
	String res = ""
		+ "\n" + ASSET_TOKEN + " {"
		+ "\n   " + names.get(0) + COLUMN_TOKEN + " " + QUOTE_TOKEN + items.get(0) + QUOTE_TOKEN + COMA_TOKEN
		+ "\n   " + names.get(1) + COLUMN_TOKEN + " " + items.get(1) + COMA_TOKEN
		+ "\n   " + names.get(2) + COLUMN_TOKEN + " " + QUOTE_TOKEN + items.get(2) + QUOTE_TOKEN + COMA_TOKEN
		+ "\n   " + names.get(3) + COLUMN_TOKEN + " " + items.get(3) + COMA_TOKEN
		+ "\n   " + names.get(4) + COLUMN_TOKEN + " " + items.get(4)
		+ "\n" + CLOSE_TOKEN + "\n";

	return res;
    }

    /**
     * The writer uses the platform default charset and is flushed but not closed, so the caller
     * still owns out and can append further records for read to parse in sequence.
     */
    public static void write(OutputStream out, AssetCache cache, NodeSequence.Function1<String, String> makeRelative) throws IOException {
	Writer writer = new OutputStreamWriter(out);
	writer.write(toFxString(cache, makeRelative));
	writer.flush();
	out.flush();
    }

    /**
     * A fresh parser is made for each call, so its line count restarts at zero. Parsing stops one
     * character past the closing brace, and that character stays in the discarded parser; with
     * write's output it is the newline after the brace.
     */
    public static AssetCache readNext(InputStream input, String filename, NodeSequence.Function1<String, String> makeAbsolute) throws IOException {
	AssetCacheStreamParser parser = new AssetCacheStreamParser();
	parser.setFilename(filename);
	parser.setStream(input);
	parser.setMakeAbsolute(makeAbsolute);
	AssetCache next = parser.readNext();
	return next;
    }

    /**
     * Returns the records parsed before the end of the stream or before the first record that
     * fails; a failure only prints a syntax error and shortens the list.
     */
    public static ObservableList<AssetCache> read(InputStream input, String filename, NodeSequence.Function1<String, String> makeAbsolute) throws IOException {
	AssetCacheStreamParser parser = new AssetCacheStreamParser();
	parser.setFilename(filename);
	parser.setStream(input);
	parser.setMakeAbsolute(makeAbsolute);
	ObservableList<AssetCache> res = parser.parse();
	return res;
    }

    /**
     * Only the first record in data is parsed; anything after its closing brace is ignored.
     */
    public static AssetCache fromFxString(String data, NodeSequence.Function1<String, String> makeAbsolute) throws IOException {
	AssetCacheStringParser parser = new AssetCacheStringParser();
	parser.setData(data);
	parser.setMakeAbsolute(makeAbsolute);
	AssetCache res = parser.readNext();
	return res;
    }

    /**
     * Walks data by index; its i is a separate field from the base class's private i.
     */
    static class AssetCacheStringParser extends AssetCacheParser {

	private String data;

	public String getData() {
	    return data;
	}

	public void setData(String data) {
	    this.data = data;
	}

	int i = 0;

	protected char charAt() {
	    return getData().charAt(i);
	}

	/**
	 * The first advance counts the starting char, because no earlier step saw it; after that, each
	 * char is counted as it becomes current, and the new index is returned.
	 */
	protected Object advance() {
	    if (i == 0) {
		checkLine(charAt());
	    }
	    i++;
	    if (!eof()) {
		checkLine(charAt());
	    }
	    return i;
	}

	protected boolean eof() {
	    return i >= getData().length();
	}

	protected Object name() {
	    return getData();
	}
    }

    /**
     * Reads the stream one byte at a time into a single-slot buffer, and each byte becomes one
     * char, so a multi-byte character in a path comes back as several chars.
     */
    static class AssetCacheStreamParser extends AssetCacheParser {

	private InputStream stream;
	private String filename;

	AssetCacheStreamParser() {
	    // Seeding the slot with a space makes charAt return whitespace before any read, so the
	    // first skipWhiteSpaces call advances and reads the first real byte.
	    buf.addAll(new Character(" ".charAt(0)));
	}

	public InputStream getStream() {
	    return stream;
	}

	public void setStream(InputStream stream) {
	    this.stream = stream;
	}

	public String getFilename() {
	    return filename;
	}

	public void setFilename(String filename) {
	    this.filename = filename;
	}
	int i = 0;

	/**
	 * At end of stream read returns -1, end becomes true and the slot holds (char) -1; eof is then
	 * true, so callers stop before using that value as data.
	 */
	private void readchar() throws IOException {
	    int res = getStream().read();
	    buf.set(0, (char) res);
	    end = res < 0;
	    if (!end) {
		checkLine(buf.get(0));
	    }
	}
	private boolean end = false;
	private ObservableList<Character> buf = FXCollections.<Character>observableArrayList();

	protected char charAt() {
	    return buf.get(0);
	}

	protected Object advance() throws IOException {
	    readchar();
	    return i++;
	}

	protected boolean eof() {
	    return end;
	}

	protected Object name() {
	    return getFilename();
	}
    }

    /**
     * Holds the grammar, while subclasses supply charAt, advance, eof and name for error messages.
     * Its private i is never advanced: it stays 0 until a step fails and then holds -1 from then
     * on, because expect returns it unchanged. It therefore works as an error flag that readNext
     * checks after each step.
     */
    static abstract class AssetCacheParser {

	private int i = 0;
	private NodeSequence.Function1<String, String> makeAbsolute;

	public NodeSequence.Function1<String, String> getMakeAbsolute() {
	    return makeAbsolute;
	}

	public void setMakeAbsolute(NodeSequence.Function1<String, String> makeAbsolute) {
	    this.makeAbsolute = makeAbsolute;
	}

	public int getLine() {
	    return line;
	}

	public void setLine(int line) {
	    this.line = line;
	}

	protected abstract char charAt();

	protected abstract Object advance() throws IOException;

	protected abstract boolean eof();

	protected abstract Object name();
	/**
	 * Counts the newlines seen so far, starting at zero.
	 */
	private int line;

	void checkLine(char c) {
	    if (c == "\n".charAt(0)) {
		setLine(getLine() + 1);
	    }
	}

	private void skipWhiteSpaces() throws IOException {
	    while (!eof() && Character.isWhitespace(charAt())) {
		advance();
	    }
	}

	/**
	 * Consumes matching chars one by one, and on a partial match the consumed chars are not put
	 * back. On success it returns the flag i, so a flag already at -1 stays -1. Errors are printed
	 * to standard output rather than thrown.
	 */
	private int expect(String text) throws IOException {
	    int j = 0;
	    while (!eof() && j < text.length() && Character.valueOf(charAt()).equals(text.charAt(j))) {
		j++;
		advance();
	    }
	    if (j == text.length()) {
		return i;
	    }
	    System.out.println("Syntax error: expected " + text + " not found at line " + (getLine()) + " (" + i + ") in " + name() + " - found '" + charAt() + "'");
	    return -1;
	}

	/**
	 * Whitespace may come before each token; the first token that is missing leaves -1 in i and
	 * ends the loop.
	 */
	private int skip(ObservableList<String> toSkip) throws IOException {
	    int start = i;
	    for (final String tok : toSkip) {
		skipWhiteSpaces();
		i = expect(tok);
		if (i < 0) {
		    return i;
		}
	    }
	    return i;
	}

	/**
	 * No escape sequence is handled, so the first quote after the opening one ends the value. With
	 * the one-char quote, j is 0 for an ordinary char, which is appended, or 1 for the closing
	 * quote, which is consumed; the partial-match branch only applies to a longer token. Input "a
	 * b" yields a b, with the current char just past the closing quote.
	 */
	private String readQuotedString() throws IOException {
	    if ((i = expect(QUOTE_TOKEN)) < 0) {
		return null;
	    }
	    final int start = i;
	    StringBuilder sb = new StringBuilder();
	    int j;
	    char c = ' ';
	    boolean found = false;
	    while (!eof()) {
		for (j = 0; j < QUOTE_TOKEN.length() && (c = charAt()) == QUOTE_TOKEN.charAt(j); j++) {
		    advance();
		}
		if (j > 0 && j < QUOTE_TOKEN.length()) {
		    sb.append(QUOTE_TOKEN.substring(0, j));
		} else if (j > 0) {
		    found = true;
		    break;
		} else {
		    sb.append(c);
		    advance();
		}
	    }
	    if (!found) {
		System.out.println("Syntax error: expected closing quote not found at line " + (getLine()) + " (" + (start) + ") in " + name());
		i = -1;
		return null;
	    }
	    return sb.toString();
	}

	/**
	 * Reads a bare value up to whitespace or the first char of end and leaves that char unread for
	 * the next skip; "1700," yields "1700". Reaching end of input before a terminator fails even
	 * when chars were read.
	 */
	private String readString(String end) throws IOException {
	    int start = i;
	    StringBuilder sb = new StringBuilder();
	    char c = ' ';
	    boolean found = false;
	    while (!eof()) {
		c = charAt();
		if (Character.isWhitespace(c) || c == end.charAt(0)) {
		    break;
		}
		sb.append(c);
		advance();
	    }
	    if (eof()) {
		System.out.println("Syntax error: expected closing quote not found at line " + (getLine()) + " (" + (start) + ") in " + name());
		i = -1;
		return null;
	    }
	    return sb.toString();
	}

	/**
	 * Follows the fixed layout that toFxString writes: literal tokens and field names in order,
	 * quoted values for the paths and bare values for the rest. A non-numeric time makes
	 * Long.valueOf throw NumberFormatException instead of returning null.
	 */
	public AssetCache readNext() throws IOException {
	    ObservableList<String> tokens;
	    tokens = FXCollections.<String>observableArrayList();
	    tokens.addAll(ASSET_TOKEN, OPEN_TOKEN, NAMES.get(0), COLUMN_TOKEN);
	    skip(tokens);

	    if (i < 0) {
		return null;
	    }
	    skipWhiteSpaces();

	    String importedFrom;
	    importedFrom = readQuotedString();

	    if (i < 0) {
		return null;
	    }

	    ObservableList<String> tokens2;

	    tokens2 = FXCollections.<String>observableArrayList();
	    tokens2.addAll(COMA_TOKEN, NAMES.get(1), COLUMN_TOKEN);
	    skip(tokens2);

	    if (i < 0) {
		return null;
	    }

	    String text;

	    skipWhiteSpaces();

	    long importLastModified;
	    text = readString(COMA_TOKEN);
	    importLastModified = Long.valueOf(text);
	    ObservableList<String> tokens3;

	    tokens3 = FXCollections.<String>observableArrayList();
	    tokens3.addAll(COMA_TOKEN, NAMES.get(2), COLUMN_TOKEN);
	    skip(tokens3);
	    if (i < 0) {
		return null;
	    }

	    String copiedTo;
	    skipWhiteSpaces();

	    copiedTo = readQuotedString();

	    if (i < 0) {
		return null;
	    }
	    ObservableList<String> tokens4;
	    tokens4 = FXCollections.<String>observableArrayList();
	    tokens4.addAll(COMA_TOKEN, NAMES.get(3), COLUMN_TOKEN);
	    skip(tokens4);

	    if (i < 0) {
		return null;
	    }

	    skipWhiteSpaces();

	    long copiedLastModified;
	    text = readString(COMA_TOKEN);
	    copiedLastModified = Long.valueOf(text);
	    ObservableList<String> tokens5;

	    tokens5 = FXCollections.<String>observableArrayList();
	    tokens5.addAll(COMA_TOKEN, NAMES.get(4), COLUMN_TOKEN);
	    skip(tokens5);

	    skipWhiteSpaces();


	    String checkSum;
	    if (i < 0) {
		return null;
	    }

	    // The checksum ends at the closing brace or at whitespace, so the last field needs no
	    // comma.
	    text = readString(CLOSE_TOKEN);
	    checkSum = text;

	    ObservableList<String> tokens6;
	    tokens6 = FXCollections.<String>observableArrayList();
	    tokens6.addAll(CLOSE_TOKEN);
	    // The outcome of this skip is not checked before the record is built, so a missing brace
	    // only prints an error.
	    skip(tokens6);

	    AssetCache cache = new AssetCache();
	    cache.setImportedFrom(importedFrom);
	    cache.setImportLastModified(importLastModified);
	    // Only copiedTo passes through makeAbsolute, the counterpart of makeRelative in
	    // toFxString; importedFrom is stored exactly as read.
	    cache.setCopiedTo(getMakeAbsolute() != null ? makeAbsolute.invoke(copiedTo) : copiedTo);
	    cache.setCopyLastModified(copiedLastModified);
	    cache.setQuickCheckSum(checkSum);
	    return cache;
	}

	/**
	 * Stops at end of input, including after trailing whitespace, or at the first record readNext
	 * rejects, and returns the records parsed so far.
	 */
	public ObservableList<AssetCache> parse() throws IOException {
	    ObservableList<AssetCache> res = FXCollections.observableArrayList();
	    while (!eof() && i >= 0) {
		skipWhiteSpaces();
		if (eof()) {
		    break;
		}
		if (i >= 0) {
		    AssetCache next = readNext();
		    if (next == null) {
			break;
		    }
		    res.add(next);
		}
	    }
	    return res;
	}
    }

    private static final String COLUMN_TOKEN = ":";
    private static final String COMA_TOKEN = ",";
    private static final String ASSET_TOKEN = "AssetCache";
    private static final String QUOTE_TOKEN = "\"";
    private static final String OPEN_TOKEN = "{";
    private static final String CLOSE_TOKEN = "}";
    /**
     * Field names in serialized order; toFxString and readNext both use positions 0 to 4.
     */
    private static final ObservableList<String> NAMES = FXCollections.observableArrayList();

    static {
	NAMES.addAll("importedFrom",
		"importLastModified",
		"copiedTo",
		"copyLastModified", "quickCheckSum");
    }
    private String importedFrom;
    private long importLastModified;
    private String copiedTo;
    private long copyLastModified;
    private String quickCheckSum;

    /**
     * @return the importedFrom
     */
    public String getImportedFrom() {
	return importedFrom;
    }

    /**
     * @param importedFrom the importedFrom to set
     */
    public void setImportedFrom(String importedFrom) {
	this.importedFrom = importedFrom;
    }

    /**
     * @return the importLastModified
     */
    public long getImportLastModified() {
	return importLastModified;
    }

    /**
     * @param importLastModified the importLastModified to set
     */
    public void setImportLastModified(long importLastModified) {
	this.importLastModified = importLastModified;
    }

    /**
     * @return the copiedTo
     */
    public String getCopiedTo() {
	return copiedTo;
    }

    /**
     * @param copiedTo the copiedTo to set
     */
    public void setCopiedTo(String copiedTo) {
	this.copiedTo = copiedTo;
    }

    /**
     * @return the copyLastModified
     */
    public long getCopyLastModified() {
	return copyLastModified;
    }

    /**
     * @param copyLastModified the copyLastModified to set
     */
    public void setCopyLastModified(long copyLastModified) {
	this.copyLastModified = copyLastModified;
    }

    /**
     * @return the quickCheckSum
     */
    public String getQuickCheckSum() {
	return quickCheckSum;
    }

    /**
     * @param quickCheckSum the quickCheckSum to set
     */
    public void setQuickCheckSum(String quickCheckSum) {
	this.quickCheckSum = quickCheckSum;
    }

    /**
     * Uses the serialized form with copiedTo left unchanged.
     */
    @Override
    public String toString() {
	return toFxString(this, null);
    }

    /**
     * Compares the source file with its stored time and with the checksum that make took from the
     * copy.
     */
    public boolean isImportDataStale() {
	return isStale(getImportLastModified(), getQuickCheckSum(), new File(getImportedFrom()));
    }

    public boolean isCopyDataStale() {
	return isStale(getCopyLastModified(), getQuickCheckSum(), new File(getCopiedTo()));
    }
}
