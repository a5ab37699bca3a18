/*
 * Mutable holder for a purchasable tariff, filled in through setters: an id and a title, store
 * product details in the nested Google class, pricing details in the nested PaymentMethod1 class,
 * and the set of payment methods the tariff is enabled for. Monetization.findSuperTariff calls
 * isPaymentMethodEnabled to decide whether to return a tariff for the requested method.
 */
package net.wellevo.lib;

import java.util.HashSet;
import java.util.Set;

public class SuperTariff {
    private SuperTariff.Google google;
    private String tariffId;
    private String title;

    /**
     * Starts as an empty instance rather than null, so getPaymentMethod1 always returns an object,
     * whereas google stays null until setGoogle is called.
     */
    private SuperTariff.PaymentMethod1 paymentMethod1 = new SuperTariff.PaymentMethod1();
    /**
     * Being a HashSet, adding the same method twice has no effect, and a tariff with no methods
     * added is enabled for none of them.
     */
    private Set<PaymentMethod> paymentMethods = new HashSet<PaymentMethod>();

    public void addPaymentMethod( PaymentMethod aMethod) {
        paymentMethods.add( aMethod );
    }

    public SuperTariff.Google getGoogle() {
        return google;
    }

    public SuperTariff.PaymentMethod1 getPaymentMethod1() {
        return paymentMethod1;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Pure membership test on the set filled by addPaymentMethod; a method that was never added
     * gives false.
     */
    public boolean isPaymentMethodEnabled(PaymentMethod aPaymentMethod) {
        return paymentMethods.contains(aPaymentMethod);
    }

    public void setGoogle(SuperTariff.Google aGoogle) {
        this.google = aGoogle;
    }

    public void setPaymentMethod1(SuperTariff.PaymentMethod1 aPaymentMethod1) {
        this.paymentMethod1 = aPaymentMethod1;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public void setTitle(String aTitle) {
        this.title = aTitle;
    }

    /**
     * The price is a boxed Integer, so it stays null until set, whereas the int fields of
     * PaymentMethod1 default to 0.
     */
    public static class Google {
        private String currency;
        private String googleProductId;
        private Integer price;

        public String getCurrency() {
            return currency;
        }

        public String getGoogleProductId() {
            return googleProductId;
        }

        public Integer getPrice() {
            return price;
        }

        public void setCurrency(String aCurrency) {
            this.currency = aCurrency;
        }

        public void setGoogleProductId(String aGoogleProductId) {
            this.googleProductId = aGoogleProductId;
        }

        public void setPrice(Integer aPrice) {
            this.price = aPrice;
        }
    }

    /**
     * Setters store values exactly as given, without range checks, so nothing here enforces that
     * minPrice is at most maxPrice or that a price falls between them.
     */
    public static class PaymentMethod1 {
        private int maxPrice;
        private int minPrice;
        private String originalCurrency;
        private int originalPrice;
        private Tariff smsTariff;
        private String userCurrency;
        private int userPrice;

        public int getMaxPrice() {
            return maxPrice;
        }

        public int getMinPrice() {
            return minPrice;
        }

        public String getOriginalCurrency() {
            return originalCurrency;
        }

        public int getOriginalPrice() {
            return originalPrice;
        }

        public Tariff getSmsTariff() {
            return smsTariff;
        }

        public String getUserCurrency() {
            return userCurrency;
        }

        public int getUserPrice() {
            return userPrice;
        }

        public void setMaxPrice( int aMaxPrice ) {
            this.maxPrice = aMaxPrice;
        }

        public void setMinPrice( int aMinPrice ) {
            this.minPrice = aMinPrice;
        }

        public void setOriginalCurrency( String aOriginalCurrency ) {
            this.originalCurrency = aOriginalCurrency;
        }

        public void setOriginalPrice( int aOriginalPrice ) {
            this.originalPrice = aOriginalPrice;
        }

        public void setSmsTariff( Tariff aTariff ) {
            this.smsTariff = aTariff;
        }

        public void setUserCurrency( String aUserCurrency ) {
            this.userCurrency = aUserCurrency;
        }

        public void setUserPrice( int aUserPrice ) {
            this.userPrice = aUserPrice;
        }
    }
}
