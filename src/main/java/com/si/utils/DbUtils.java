package com.si.utils;

public class DbUtils {

    // Modifies create current table statement by adding new fields.
    // String newFields - should contains all new fields separated by comma.
    // Example: "new_field_1 varchar(255), new_field_2 int"
    public static String modifyCreateStatement(String oldCreateStmt, String newFields) {
        int end = oldCreateStmt.lastIndexOf(")");
        String result = oldCreateStmt.substring(0, end);

        // remove comma from end of new fields if exists
        String fields = newFields.trim();
        if (fields.endsWith(",")) {
            fields = fields.substring(0, fields.length() - 1);
        }

        // no new fields: the statement stays as it is
        if (fields.isEmpty()) {
            return oldCreateStmt;
        }
        result += ", " + fields + ");";

        return result;
    }
}
