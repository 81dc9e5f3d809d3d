/*
 * Four relation labels, each carrying a stored text value, with a lookup from text that falls back
 * to DEFAULT.
 */
package com.zalmerio.redisgraph.infrastructure.relation;

import java.util.Arrays;

public enum RelationLabel {

    CONNECTS("connect"),
    LOGIN("Login"),
    LOGOUT("Logout"),
    DEFAULT("r");

    RelationLabel(String value) {
        this.value = value;
    }

    private String value;

    public String getValue() {
        return value;
    }

    public static RelationLabel fromString(String s) {
        // The match is case-insensitive and runs against the stored value, not the constant name:
        // "login" gives LOGIN, while "connects" matches nothing and, like null, gives DEFAULT.
        return Arrays.stream(RelationLabel.values())
                .filter(en -> en.value.equalsIgnoreCase(s))
                .findAny()
                .orElse(DEFAULT);
    }
}
