package nortera.com;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import nortera.com.protocol.FieldArray;
import nortera.com.protocol.FieldBase;
import nortera.com.protocol.FieldBits;
import nortera.com.protocol.FieldBool;
import nortera.com.protocol.FieldChar;
import nortera.com.protocol.FieldDate;
import nortera.com.protocol.FieldDateTime;
import nortera.com.protocol.FieldFlags;
import nortera.com.protocol.FieldFloat;
import nortera.com.protocol.FieldId;
import nortera.com.protocol.FieldSigned;
import nortera.com.protocol.FieldString;
import nortera.com.protocol.FieldTime;
import nortera.com.protocol.FieldTimestamp;
import nortera.com.protocol.FieldUnsigned;

/**
 * Central registry mapping field type names (e.g., "unsigned", "string") to the corresponding field classes.
 * Used to dynamically instantiate protocol field objects from configuration data.
 */
public class FieldMap {

    /**
     * Mapping of field type names to factory functions that create field objects.
     */
    public static final Map<String, BiFunction<String, Map<String, Object>, FieldBase>> FIELD_MAP = new HashMap<>();
    static{
        // Each key must equal the "type" string in a field's definition. Format looks the type up
        // here and calls the factory with the field name and that field's own config map. A type
        // missing from this map has no factory, so every new field class needs its own line. Names
        // are case-sensitive. The map is filled once, when the class is initialised.
        FIELD_MAP.put("array", FieldArray::new);
        FIELD_MAP.put("bits", FieldBits::new);
        FIELD_MAP.put("bool", FieldBool::new);
        FIELD_MAP.put("char", FieldChar::new);
        FIELD_MAP.put("date", FieldDate::new);
        FIELD_MAP.put("datetime", FieldDateTime::new);
        FIELD_MAP.put("id", FieldId::new);
        FIELD_MAP.put("flags", FieldFlags::new);
        FIELD_MAP.put("float", FieldFloat::new);
        FIELD_MAP.put("signed", FieldSigned::new);
        FIELD_MAP.put("string", FieldString::new);
        FIELD_MAP.put("time", FieldTime::new);
        FIELD_MAP.put("timestamp", FieldTimestamp::new);
        FIELD_MAP.put("unsigned", FieldUnsigned::new);
    }
}
