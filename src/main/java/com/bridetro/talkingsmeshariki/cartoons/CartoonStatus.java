/*
 * Maps stored status strings to constants. fromValue compares each constant's value in turn and
 * throws IllegalArgumentException for null or unknown text, so the case must match exactly.
 */
package com.bridetro.talkingsmeshariki.cartoons;

public enum CartoonStatus {
    NONE("NONE"),
    DOWNLOADED("DOWNLOADED"),
    PURCHASED("PURCHASED");

    private final String value;

    private CartoonStatus(String value){
        this.value = value;
    }

    public static final CartoonStatus fromValue(String value) {
        CartoonStatus[] values = CartoonStatus.values();
        for (CartoonStatus status: values) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("unknown value " + value);
    }

    public String getValue() {
        return value;
    }
}
