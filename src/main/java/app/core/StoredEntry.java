/*
 * Parses one stored part with org.json: element 0 becomes the name and element 1 the long
 * duration, so a part ["load",20] gives load and 20.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One record read back from the string that TimingRecorder.saveRecords stores, where each record
 * is written as a JSON array of its name and duration. A part in any other form throws.
 */
public class StoredEntry extends StatsEntry {
    public StoredEntry(String part) throws JSONException {
        this(new JSONArray(part));
    }

    private StoredEntry(JSONArray record) throws JSONException {
        super(record.getString(0), record.getLong(1));
    }
}
