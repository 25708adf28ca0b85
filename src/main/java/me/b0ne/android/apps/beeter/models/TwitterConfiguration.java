/*
 * Holds a set of service limits (short URL lengths, photo size limit, media limits, photo size
 * variants and reserved path names) and converts it between JSON text and fields. When AppUtils
 * reports the stored copy stale, fetchConfiguration runs ApiConfigFetcher on an I/O thread. On the
 * main thread it then saves the result as JSON from toJson, plus a save time in seconds, in
 * package storage. loadConfiguration later reads that stored JSON, or a built-in default when
 * nothing is stored, and parses it by hand into a new instance. toJson writes exactly the seven
 * keys that loadConfiguration accepts, so saved data reads back; any other key makes loading fail
 * as a whole.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import me.b0ne.android.orcommon.KVStorage;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public final class TwitterConfiguration {
    /**
     * The fields are package-private and have no setters: loadConfiguration fills them, and
     * TwitterHelper.getRemainingCharacters reads the two short-URL lengths directly. A key missing
     * from the parsed JSON leaves its int at 0 and the hash or array at null.
     */
    int shortUrlLength;
    int shortUrlLengthHttps;
    int photoSizeLimit;
    net.vvakame.util.jsonpullparser.util.JsonHash photoSizes;
    int charactersReservedPerMedia;
    int maxMediaPerUpload;
    net.vvakame.util.jsonpullparser.util.JsonArray nonUsernamePaths;

    /**
     * Builds one JSON object by hand in a fixed key order: the five int limits first, then
     * photo_sizes and non_username_paths. The result is parsed back by loadConfiguration, whose
     * key names must stay identical to these. Returns null, after printing the stack trace, if any
     * write throws IOException.
     */
    public final String toJson() {
        try {
            Writer w = new StringWriter();
            w.write("{");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "photo_size_limit");
            net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, this.photoSizeLimit);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "short_url_length");
            net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, this.shortUrlLength);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "short_url_length_https");
            net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, this.shortUrlLengthHttps);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "characters_reserved_per_media");
            net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, this.charactersReservedPerMedia);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "max_media_per_upload");
            net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, this.maxMediaPerUpload);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "photo_sizes");
            // The nested hash serializes itself into the same writer; a null field becomes a JSON
            // null, which loadConfiguration passes to JsonHash.fromParser.
            if (this.photoSizes != null)
                this.photoSizes.toJson(w);
            else
                net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
            w.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "non_username_paths");
            if (this.nonUsernamePaths != null)
                this.nonUsernamePaths.toJson(w);
            else
                net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
            w.write("}");
            w.flush();

            return w.toString();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing and returns null unless AppUtils.isHelpConfStale says a refresh is due, so
     * callers must handle a null result. Otherwise the returned Subscription belongs to the
     * caller, who can unsubscribe to stop the result from being saved.
     */
    public static Subscription fetchConfiguration(final Context context) {
        Subscription subscription = null;

        if(AppUtils.isHelpConfStale(context)) {
            ApiConfigFetcher fetcher = new ApiConfigFetcher();
            // The fetch runs on Schedulers.io() and results are buffered if the observer lags.
            // Delivery happens on the Android main thread, so the storage writes in onNext run
            // there.
            subscription = Observable.create(fetcher)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .onBackpressureBuffer()
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public final void onNext(Object objResult) {
                            // The emitted object is cast to TwitterConfiguration; an emission of
                            // any other type would throw ClassCastException here.
                            TwitterConfiguration apiConfig = (TwitterConfiguration)objResult;

                            KVStorage storage = AppPrefs.getPackageStorage(context);
                            // Stores the JSON under help_conf_data, the same key loadConfiguration
                            // reads.
                            storage.saveString("help_conf_data", apiConfig.toJson());
                            // Records the save time in whole seconds: 12,345,678 ms becomes 12345.
                            // The round trip through String makes Integer.valueOf do the
                            // long-to-int step, and it throws NumberFormatException for any value
                            // above Integer.MAX_VALUE.
                            storage.saveInt("help_conf_data_saved_time",
                                    Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000L)));
                        }

                        @Override
                        public final void onCompleted() { }

                        @Override
                        public final void onError(Throwable throwable) { }
                    });
        }

        return subscription;
    }

    /**
     * Returns a new instance, or null when the top-level value is JSON null, the text is
     * malformed, or any unknown key appears. Parse errors are logged under the tag beeter rather
     * than thrown.
     */
    public static TwitterConfiguration loadConfiguration(final Context context) {
        String helpConf = AppPrefs.getPackageStorage(context).getString("help_conf_data");

        try {
            String json = null;
            if(helpConf != null) {
                // older saved data carries a misspelled key
                json = helpConf.replace("characters_recerved_per_media", "characters_reserved_per_media");
            }
            else {
                // Built-in default used before any fetch has been saved. It uses the same seven
                // keys that toJson writes, so callers get nonzero limits even on first run.
                json = "{\n" +
                        "  \"characters_reserved_per_media\": 23,\n" +
                        "  \"max_media_per_upload\": 1,\n" +
                        "  \"non_username_paths\": [\n" +
                        "    \"about\",\n" +
                        "    \"account\",\n" +
                        "    \"accounts\",\n" +
                        "    \"activity\",\n" +
                        "    \"all\",\n" +
                        "    \"announcements\",\n" +
                        "    \"anywhere\",\n" +
                        "    \"api_rules\",\n" +
                        "    \"api_terms\",\n" +
                        "    \"apirules\",\n" +
                        "    \"apps\",\n" +
                        "    \"auth\",\n" +
                        "    \"badges\",\n" +
                        "    \"blog\",\n" +
                        "    \"business\",\n" +
                        "    \"buttons\",\n" +
                        "    \"contacts\",\n" +
                        "    \"devices\",\n" +
                        "    \"direct_messages\",\n" +
                        "    \"download\",\n" +
                        "    \"downloads\",\n" +
                        "    \"edit_announcements\",\n" +
                        "    \"faq\",\n" +
                        "    \"favorites\",\n" +
                        "    \"find_sources\",\n" +
                        "    \"find_users\",\n" +
                        "    \"followers\",\n" +
                        "    \"following\",\n" +
                        "    \"friend_request\",\n" +
                        "    \"friendrequest\",\n" +
                        "    \"friends\",\n" +
                        "    \"goodies\",\n" +
                        "    \"help\",\n" +
                        "    \"home\",\n" +
                        "    \"i\",\n" +
                        "    \"im_account\",\n" +
                        "    \"inbox\",\n" +
                        "    \"invitations\",\n" +
                        "    \"invite\",\n" +
                        "    \"jobs\",\n" +
                        "    \"list\",\n" +
                        "    \"login\",\n" +
                        "    \"logo\",\n" +
                        "    \"logout\",\n" +
                        "    \"me\",\n" +
                        "    \"mentions\",\n" +
                        "    \"messages\",\n" +
                        "    \"mockview\",\n" +
                        "    \"newtwitter\",\n" +
                        "    \"notifications\",\n" +
                        "    \"nudge\",\n" +
                        "    \"oauth\",\n" +
                        "    \"phoenix_search\",\n" +
                        "    \"positions\",\n" +
                        "    \"privacy\",\n" +
                        "    \"public_timeline\",\n" +
                        "    \"related_tweets\",\n" +
                        "    \"replies\",\n" +
                        "    \"retweeted_of_mine\",\n" +
                        "    \"retweets\",\n" +
                        "    \"retweets_by_others\",\n" +
                        "    \"rules\",\n" +
                        "    \"saved_searches\",\n" +
                        "    \"search\",\n" +
                        "    \"sent\",\n" +
                        "    \"settings\",\n" +
                        "    \"share\",\n" +
                        "    \"signup\",\n" +
                        "    \"signin\",\n" +
                        "    \"similar_to\",\n" +
                        "    \"statistics\",\n" +
                        "    \"terms\",\n" +
                        "    \"tos\",\n" +
                        "    \"translate\",\n" +
                        "    \"trends\",\n" +
                        "    \"tweetbutton\",\n" +
                        "    \"twttr\",\n" +
                        "    \"update_discoverability\",\n" +
                        "    \"users\",\n" +
                        "    \"welcome\",\n" +
                        "    \"who_to_follow\",\n" +
                        "    \"widgets\",\n" +
                        "    \"zendesk_auth\",\n" +
                        "    \"media_signup\"\n" +
                        "  ],\n" +
                        "  \"photo_size_limit\": 3145728,\n" +
                        "  \"photo_sizes\": {\n" +
                        "    \"thumb\": {\n" +
                        "      \"h\": 150,\n" +
                        "      \"resize\": \"crop\",\n" +
                        "      \"w\": 150\n" +
                        "    },\n" +
                        "    \"small\": {\n" +
                        "      \"h\": 480,\n" +
                        "      \"resize\": \"fit\",\n" +
                        "      \"w\": 340\n" +
                        "    },\n" +
                        "    \"medium\": {\n" +
                        "      \"h\": 1200,\n" +
                        "      \"resize\": \"fit\",\n" +
                        "      \"w\": 600\n" +
                        "    },\n" +
                        "    \"large\": {\n" +
                        "      \"h\": 2048,\n" +
                        "      \"resize\": \"fit\",\n" +
                        "      \"w\": 1024\n" +
                        "    }\n" +
                        "  },\n" +
                        "  \"short_url_length\": 22,\n" +
                        "  \"short_url_length_https\": 23\n" +
                        "}";
            }

            // The pull parser is fed the whole string; each getEventType call below advances it by
            // one event.
            net.vvakame.util.jsonpullparser.JsonPullParser jreader = net.vvakame.util.jsonpullparser.JsonPullParser.newParser(json);

            TwitterConfiguration data = new TwitterConfiguration();

            // The first event must open an object. A top-level null yields null, while an array or
            // any other start throws JsonFormatException, which the catch below turns into a
            // logged null.
            net.vvakame.util.jsonpullparser.JsonPullParser.State token = jreader.getEventType();
            if (token == net.vvakame.util.jsonpullparser.JsonPullParser.State.VALUE_NULL) return null;
            if (token != net.vvakame.util.jsonpullparser.JsonPullParser.State.START_HASH) {
                if (token == net.vvakame.util.jsonpullparser.JsonPullParser.State.START_ARRAY)
                    throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'! Do you want the json array?");
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'!");
            }

            String key;
            boolean isLoopEnd;
            // Each pass reads one event: END_HASH returns the filled object, a KEY is dispatched
            // by name, and anything else throws. isLoopEnd stays true only when the key was
            // recognized, which keeps the loop going.
            do {
                token = jreader.getEventType();
                if (token == net.vvakame.util.jsonpullparser.JsonPullParser.State.END_HASH) {
                    return data;
                }
                else if (token == net.vvakame.util.jsonpullparser.JsonPullParser.State.KEY) {
                    key = jreader.getValueString();
                    isLoopEnd = false;
                    if ("photo_size_limit".equals(key)) {
                        // Advances from the key to its value event, which getValueLong then reads.
                        // The long is narrowed to int, so a number outside int range keeps only
                        // its low 32 bits.
                        jreader.getEventType();
                        data.photoSizeLimit = ((int) jreader.getValueLong());

                        isLoopEnd = true;
                    }
                    else if ("short_url_length".equals(key)) {
                        jreader.getEventType();
                        data.shortUrlLength = ((int) jreader.getValueLong());

                        isLoopEnd = true;
                    }
                    else if ("short_url_length_https".equals(key)) {
                        jreader.getEventType();
                        data.shortUrlLengthHttps = ((int) jreader.getValueLong());

                        isLoopEnd = true;
                    }
                    else if ("characters_reserved_per_media".equals(key)) {
                        jreader.getEventType();
                        data.charactersReservedPerMedia = ((int) jreader.getValueLong());

                        isLoopEnd = true;
                    }
                    else if ("max_media_per_upload".equals(key)) {
                        jreader.getEventType();
                        data.maxMediaPerUpload = ((int) jreader.getValueLong());

                        isLoopEnd = true;
                    }
                    else if ("photo_sizes".equals(key)) {
                        // JsonHash.fromParser consumes the whole nested value itself, so no
                        // getEventType call comes before it here or for the array below.
                        data.photoSizes = net.vvakame.util.jsonpullparser.util.JsonHash.fromParser(jreader);

                        isLoopEnd = true;
                    }
                    else if ("non_username_paths".equals(key)) {
                        data.nonUsernamePaths = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(jreader);

                        isLoopEnd = true;
                    }
                }
                else {
                    throw new net.vvakame.util.jsonpullparser.JsonFormatException("expect KEY. we got unexpected value. " + token);
                }
            }
            while(isLoopEnd);

            // Reached only when a KEY matched none of the seven names and isLoopEnd stayed false.
            // The exception is caught below, so one extra key makes the whole load return null
            // instead of being skipped.
            throw new net.vvakame.util.jsonpullparser.JsonFormatException("unsupported key. key=" + key);
        }
        catch(IOException e) {
            Log.e("beeter","BTTwitterAPIConfiguration:" + e.getMessage());
        }
        catch(net.vvakame.util.jsonpullparser.JsonFormatException e) {
            Log.e("beeter","BTTwitterAPIConfiguration:" + e.getMessage());
        }

        // Shared exit for both caught exception types; END_HASH and a top-level null return
        // earlier.
        return null;
    }
}
