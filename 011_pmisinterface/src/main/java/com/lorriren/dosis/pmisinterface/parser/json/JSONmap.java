package com.lorriren.dosis.pmisinterface.parser.json;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens a parsed JSON object into dotted-path keys with string values, computed lazily on first
 * access.
 */
class JSONmap {

    private Map map;
    Map mappings;
    private final LinkedHashMap<String, String> data_map = new LinkedHashMap<>();
    private static final String sep = "\\.";
    String mapping_separator;

    JSONmap(Map map, String mapping_separator) {
        this.map = map;
        this.mapping_separator = mapping_separator;
        this.mappings = new HashMap();
    }

    LinkedHashMap<String, String> getDataMap() {
        // Computed only while empty, so a JSON object with no string values is walked again on
        // every call.
        if (data_map.isEmpty()) {
            setmappings(this.map, "", 0);
        }
        return data_map;
    }

    private void setmappings(Map gmap, String mapping, int l) {
        /*
         recursively flattens nested maps into separator-joined keys for their string values
         */
        for (Object o : gmap.keySet()) {
            if (o instanceof String) {
                if (gmap.get(o) instanceof String || gmap.get(o) instanceof Number || gmap.get(o) instanceof Boolean) {
                    // replaceFirst takes a regex, so "." matches any first character; it works
                    // because the path always begins with the separator. Example: root "a" under
                    // "x" gives ".x.a", then "x.a". Numbers and booleans are kept as their text.
                    String tmapping = mapping.concat(this.mapping_separator + (String) o).replaceFirst(this.mapping_separator, "");
                    data_map.put(tmapping,  String.valueOf(gmap.get(o)));
                } else if (gmap.get(o) instanceof Map) {
                    // Only nested objects are walked; arrays and null values are not included.
                    setmappings((Map) gmap.get(o), mapping + this.mapping_separator + (String) o, l + 1);
                }
            }
        }
    }
}
