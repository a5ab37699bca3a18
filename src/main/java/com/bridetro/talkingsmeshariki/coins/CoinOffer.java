/*
 * Immutable record filled once through the constructor and read through getters; several getters
 * are aliases, since getId and getName both return the name, and getPoints, getCoins and
 * getCoinsReward all return the same points value.
 */
package com.bridetro.talkingsmeshariki.coins;

/**
 * One way to refill coins, read from the refill_list_item_* arrays. The name is its id;
 * argument1 is the price in cents, argument2 the rate and argument3 the rate tolerance.
 */
public class CoinOffer {
    private final String name;
    private final RefillType type;
    private final int points;
    private final int argument1;
    private final int argument2;
    private final int argument3;
    private final String label;
    private final int iconResId;
    private final String productId;

    /**
     * Values are stored as given, with no range or null checks, so a null label or productId comes
     * back as null from its getter.
     */
    public CoinOffer(String name, RefillType type, int points, int argument1, int argument2, int argument3,
            String label, int iconResId, String productId) {
        this.name = name;
        this.type = type;
        this.points = points;
        this.argument1 = argument1;
        this.argument2 = argument2;
        this.argument3 = argument3;
        this.label = label;
        this.iconResId = iconResId;
        this.productId = productId;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public RefillType getType() {
        return type;
    }

    public int getPoints() {
        return points;
    }

    public int getCoins() {
        return points;
    }

    public int getCoinsReward() {
        return points;
    }

    public int getPrice() {
        return argument1;
    }

    public int getRate() {
        return argument2;
    }

    public int getRateTolerance() {
        return argument3;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getProductId() {
        return productId;
    }
}
