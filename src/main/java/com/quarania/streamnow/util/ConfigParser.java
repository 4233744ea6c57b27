/*
 * Reads res/raw/config.json into a Config of two URLs, the API base and the chat socket, and
 * caches it in a static field. The first call must pass a context, and StreamNowApp makes that
 * call at startup. After that, APIClient and the tests call with null.
 */
package com.quarania.streamnow.util;

import android.content.Context;

import com.quarania.streamnow.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Reads the app's config (res/raw/config.json) once and keeps it.
 */
public class ConfigParser {
    /**
     * Null until the first successful read. A failed read leaves it null, so the next call reads
     * again and needs a context again.
     */
    private static Config config;

    /**
     * The first call, with a context, reads the config; later calls, with null too, return the
     * kept one.
     */
    public static Config getConfig(Context context) {
        if (config == null) {
            // If the config is not loaded yet, a null context throws inside the try. The catch
            // below rethrows that as IllegalStateException.
            try (InputStream in = context.getResources().openRawResource(R.raw.config);
                 Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                JSONObject urls = new JSONObject(scanner.next()).getJSONObject("urls");
                // getString throws if either key is missing, so a config without one of the URLs
                // fails on the first call rather than later.
                config = new Config(new Urls(urls.getString("api_url"), urls.getString("chat_socket_url")));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the app's config", e);
            }
        }
        return config;
    }

    public static class Config {
        private final Urls urls;

        Config(Urls urls) {
            this.urls = urls;
        }

        public Urls getUrls() {
            return urls;
        }
    }

    public static class Urls {
        private final String apiUrl;
        private final String chatSocketUrl;

        Urls(String apiUrl, String chatSocketUrl) {
            this.apiUrl = apiUrl;
            this.chatSocketUrl = chatSocketUrl;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        public String getChatSocketUrl() {
            return chatSocketUrl;
        }
    }
}
