package net.wellevo.lib;

public class MonetizationConfiguration {
    /** Stops the background synchronization, turns errorLog/warnLog into exceptions and serves HTTP from the registered stubs */
    public static boolean unitTestMode = false;

    /** Hides Google billing from isPaymentMethodAvailable */
    public static boolean marketUnavailable = false;

    private static boolean testApplicationServerEnabled = false;

    public static boolean isTestApplicationServerEnabled() {
        return testApplicationServerEnabled;
    }

    public static void setTestMode(boolean aIsTestModeActivated) {
        testApplicationServerEnabled = aIsTestModeActivated;
    }
}
