package net.wellevo.lib;

/**
 * Payment methods; the code is the value kept in transaction_list.payment_method and sent by the server.
 */
public enum PaymentMethod {
    PAYMENT_METHOD1(1), // SMS
    PAYMENT_METHOD2(2), // Google Play in-app billing
    PAYMENT_METHOD5(5); // Samsung in-app

    private final int code;

    PaymentMethod(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PaymentMethod fromCode(int code) {
        for (PaymentMethod method : values()) {
            if (method.code == code) {
                return method;
            }
        }
        return null;
    }
}
