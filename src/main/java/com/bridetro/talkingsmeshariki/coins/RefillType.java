/*
 * Kinds of refill offer, each tied to the type string used in the refill resource arrays and
 * matched by fromTypeName.
 */
package com.bridetro.talkingsmeshariki.coins;

public enum RefillType {
    FACEBOOK_FEEDBACK("fb_feedback"),
    VKONTAKTE_FEEDBACK("vk_feedback"),
    MARKET_FEEDBACK("mkt_feedback"),
    YOUTUBE_UPLOAD("youtube"),
    OFFER_WALL("offerwall"),
    SMS_PURCHASE("sms_purchase"),
    IN_APP_PURCHASE("in_app_purchase");
    private String typeName;

    RefillType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Matches case-insensitively, so "OfferWall" maps to OFFER_WALL. An unknown name throws
     * IllegalArgumentException instead of returning null.
     */
    public static RefillType fromTypeName(String typeName) {
        for (RefillType type : RefillType.values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown type " + typeName);
    }
}
