// Stand-in for the JavaFX 1.x/2.0-beta class javafx.json.JSONDocument (gone from JavaFX 2.0 on): a JSON object or
// array held as a live Java Map or List (nested objects as Map, arrays as List, strings as String, numbers as
// Number, booleans as Boolean); only the members this program calls. Writing is handed on to gson.
package javafx.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONDocument {

    public enum Type { OBJECT, ARRAY }

    private static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create();

    private final Type type;
    private final Map<String, Object> object;
    private final List<Object> array;

    public JSONDocument(Type type) {
        this(type, type == Type.OBJECT ? new LinkedHashMap<String, Object>() : null,
                type == Type.ARRAY ? new ArrayList<Object>() : null);
    }

    JSONDocument(Type type, Map<String, Object> object, List<Object> array) {
        this.type = type;
        this.object = object;
        this.array = array;
    }

    /** The members of an object document (live: changes are seen by the document). */
    public Map<String, Object> object() {
        if (type != Type.OBJECT) {
            throw new IllegalStateException("JSON document is an " + type + ", not an OBJECT");
        }
        return object;
    }

    /** The elements of an array document (live: changes are seen by the document). */
    public List<Object> array() {
        if (type != Type.ARRAY) {
            throw new IllegalStateException("JSON document is an " + type + ", not an ARRAY");
        }
        return array;
    }

    public void setString(String name, String value) {
        object().put(name, value);
    }

    public void setNumber(String name, Number value) {
        object().put(name, value);
    }

    /** The document as JSON text. */
    public String toJSON() {
        return GSON.toJson(type == Type.OBJECT ? object : array);
    }
}
