/*
 * Amount and currency pair, set once in the constructor and only read afterwards.
 */
package net.wellevo.lib;

public class Tariff {
    private int amount;
    private String currency;

    public Tariff(int amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
