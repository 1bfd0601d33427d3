/*
 * Maps the configured store to the links used to open an app's listing. getStorePrefix gives a
 * store-app scheme prefix and getStoreUrl a web URL, and for most stores the caller appends the
 * package name to either. The selected store and an extra URL part live in MarketConfig, held by a
 * singleton that init creates or reconfigures and getInstance returns. NOKIA shares the Google
 * links, and OPERA has no app prefix, so callers go straight to its web link.
 */
package com.selrito.rating;

public final class Market {

    private static Market instance;

    private MarketConfig config;

    public static synchronized Market init(MarketConfig config) {
        if (instance == null) {
            instance = new Market(config);
        } else {
            instance.config = config;
        }
        return instance;
    }

    /**
     * Throws until init has run, and AppRater's store-opening code depends on it.
     */
    public static synchronized Market getInstance() {
        if (instance == null) {
            throw new RuntimeException("Market getInstance() called before init()");
        }
        return instance;
    }

    private Market(MarketConfig config) {
        this.config = config;
    }

    private final String emptyUrl = "";
    private final String operaWebUrl = "http://apps.opera.com/it_it/";

    private final String amazonMarketUrl = "amzn://apps/android?p=";
    private final String amazonWebUrl = "http://www.amazon.com/gp/mas/dl/android?p=";

    private final String googleMarketUrl = "market://details?id=";
    private final String googleWebUrl = "http://play.google.com/store/apps/details?id=";

    /**
     * The fallbacks reuse the Google links and are read only by the default branches.
     */
    private final String fallbackMarketUrl = googleMarketUrl;
    private final String fallbackWebUrl = googleWebUrl;



    public enum Store {
        AMAZON, GOOGLE, OPERA, NOKIA;
    }

    public static class MarketConfig {

        protected final Store store;
        /**
         * Used only by getStoreUrl for OPERA, where it is appended to the Opera web URL.
         */
        protected final String fallbackUrl;

        public MarketConfig(Store store, String fallbackUrl) {
            this.store = store;
            this.fallbackUrl = fallbackUrl;
        }
    }

    /**
     * Returns an empty string for OPERA, which callers treat as having no app link. A null store
     * throws NullPointerException from the switch.
     */
    public String getStorePrefix(Store store) {
        String prefix = "";
        switch (store) {
            case AMAZON:
                prefix = amazonMarketUrl;
                break;
            case GOOGLE:
                prefix = googleMarketUrl;
                break;
            case NOKIA:
                prefix = googleMarketUrl;
                break;
            case OPERA:
                prefix = emptyUrl;
                break;
            // All four Store constants have cases, so none of them reaches this branch.
            default:
                prefix = fallbackMarketUrl;
        }
        return prefix;
    }

    public String getStoreUrl(Store store) {
        String url = "";
        switch (store) {
            case AMAZON:
                url = amazonWebUrl;
                break;
            case GOOGLE:
                url = googleWebUrl;
                break;
            case NOKIA:
                url = googleWebUrl;
                break;
            case OPERA:
                // the Opera link is complete here; callers don't append the package name
                url = operaWebUrl+config.fallbackUrl;
                break;
            default:
                url = fallbackWebUrl;
        }
        return url;
    }

    public Store getStore() {
        return config.store;
    }

}
