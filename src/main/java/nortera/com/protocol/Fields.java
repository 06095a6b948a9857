/*
 * Lists the field kinds, each enum constant paired with the lowercase name that getValue returns,
 * such as TIMESTAMP with "timestamp".
 */
package nortera.com.protocol;

public class Fields {
    public enum FieldEnum {
        ARRAY("array"),
        BITS("bits"),
        BOOL("bool"),
        CHAR("char"),
        DATE("date"),
        DATETIME("datetime"),
        ID("id"),
        FLAGS("flags"),
        FLOAT("float"),
        SIGNED("signed"),
        STRING("string"),
        TIME("time"),
        TIMESTAMP("timestamp"),
        UNSIGNED("unsigned");

        private final String value;

        FieldEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }
}
