package com.dalvazo.network;

import java.util.Map;

/**
 * Supplies the base urls and the headers that RequestBuilder adds to every request it builds.
 */
public interface DefaultRequestValues {

    /**
     * returns the url of the server
     * @return the url
     */
    String getUrl();

    /**
     * returns the secure url of the server
     * @return the secure url
     */
    String getSecureUrl();

    /**
     * returns the default headers to be sent with request
     * @return the headers
     */
    Map<String, String> getDefaultHeaders();
}
