// Stand-in for the JavaFX 1.x/2.0-beta class javafx.json.JSONFactory (gone from JavaFX 2.0 on): makes a reader that
// parses JSON text into a JSONDocument; only the members this program calls. The parsing is handed on to gson.
package javafx.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONFactory {

    private static final JSONFactory INSTANCE = new JSONFactory();

    protected JSONFactory() {
    }

    public static JSONFactory instance() {
        return INSTANCE;
    }

    public DocumentReader makeReader(Reader reader) {
        return new DocumentReader(reader);
    }

    /** Reads one JSON document (an object or an array) from a character stream. */
    public static class DocumentReader {

        private final Reader reader;

        DocumentReader(Reader reader) {
            this.reader = reader;
        }

        /** Parses the whole stream; a malformed text or a top level that is no object/array throws. */
        public JSONDocument build() {
            JsonElement root = JsonParser.parseReader(reader);
            if (root.isJsonObject()) {
                return new JSONDocument(JSONDocument.Type.OBJECT, toMap(root.getAsJsonObject()), null);
            }
            if (root.isJsonArray()) {
                return new JSONDocument(JSONDocument.Type.ARRAY, null, toList(root.getAsJsonArray()));
            }
            throw new IllegalArgumentException("JSON text is neither an object nor an array: " + root);
        }

        private static Map<String, Object> toMap(JsonObject o) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                map.put(e.getKey(), toJava(e.getValue()));
            }
            return map;
        }

        private static List<Object> toList(JsonArray a) {
            List<Object> list = new ArrayList<Object>(a.size());
            for (JsonElement e : a) {
                list.add(toJava(e));
            }
            return list;
        }

        private static Object toJava(JsonElement e) {
            if (e == null || e.isJsonNull()) {
                return null;
            }
            if (e.isJsonObject()) {
                return toMap(e.getAsJsonObject());
            }
            if (e.isJsonArray()) {
                return toList(e.getAsJsonArray());
            }
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                BigDecimal d = p.getAsBigDecimal();
                try {
                    return d.longValueExact();
                } catch (ArithmeticException notIntegral) {
                    return d.doubleValue();
                }
            }
            return p.getAsString();
        }
    }
}
