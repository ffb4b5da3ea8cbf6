package com.lanvino.common.mdm;

import com.lanvino.common.mdm.nomdm.DefaultIOFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the factories of files, preferences and HTTP clients. This build has no device
 * management, so they are the plain ones (DefaultIOFactory, DefaultHttpClient).
 */
public class Factories {

    public interface HttpClientFactory {
        public HttpClient newHttpClient();
    }

    private static final IOFactory sIOFactory = new DefaultIOFactory();

    private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory() {
        @Override
        public HttpClient newHttpClient() {
            return new DefaultHttpClient();
        }
    };

    public static IOFactory getIOFactory() {
        return sIOFactory;
    }

    public static HttpClientFactory getHttpClientFactory() {
        return sHttpClientFactory;
    }
}
