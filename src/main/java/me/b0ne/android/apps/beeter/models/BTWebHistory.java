/*
 * Records web pages opened from a status as ActiveAndroid rows, keeping the status as JSON beside
 * the title, URL and creation time. addToHistory inserts a URL only once. listRecent and
 * countRecent read up to a capacity of 50 or 12 rows, depending on the AdConfig flag.
 * trimOldEntries deletes rows older than the oldest row in that window. getStatus rebuilds the
 * status from its JSON on first use and caches it.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import me.b0ne.android.apps.beeter.models.config.AdConfig;

@Table(name = "bt_web_history")
public class BTWebHistory extends Model {

    @Column(name = "name") public String title;

    @Column(name = "url", indexGroups = {"group1"}) public String url;

    @Column(name = "sourceStatusJson") public String sourceStatusJson;

    /**
     * Not a column; addToHistory sets it, or getStatus fills it lazily.
     */
    public BTStatus status;

    @Column(name = "createdAt", indexGroups = {"group1"}) public Date createdAt;

    public final BTStatus getStatus() {
        if (this.status != null) {
            return this.status;
        } else {
            if (this.sourceStatusJson != null) {
                this.status = BTStatus.fromJson(this.sourceStatusJson);
            }
            return this.status;
        }
    }

    /**
     * Writes a JSON object with keys name, created_at, url and source_status, and returns null if
     * writing fails.
     */
    public final String toJsonString() {
        String result = null;

        try {
            StringWriter writer = new StringWriter();
            writer.write("{");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(writer, "name"); net.vvakame.util.jsonpullparser.util.JsonUtil.put(writer, this.title); writer.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(writer, "created_at"); net.vvakame.util.jsonpullparser.util.JsonUtil.put(writer, this.createdAt); writer.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(writer, "url"); net.vvakame.util.jsonpullparser.util.JsonUtil.put(writer, this.url); writer.write(",");
            net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(writer, "source_status"); StatusJson.writeStatus(writer, getStatus());
            writer.write("}");
            writer.flush();
            result = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static From select() {
        return new Select().from(BTWebHistory.class);
    }

    private static From deleteQuery() {
        return new Delete().from(BTWebHistory.class);
    }

    public static List<BTWebHistory> listRecent(Context context) {
        int max = maxEntries(context);
        From query = BTWebHistory.select()
                .limit(max)
                .orderBy("createdAt DESC");
        return query.execute();
    }

    public static int countRecent(Context context) {
        int max = maxEntries(context);
        return BTWebHistory.select().limit(max).count();
    }

    public static void trimOldEntries(Context context) {
        int max = maxEntries(context);
        List<BTWebHistory> all = listRecent(context);
        // With max 12 and 15 rows, the list holds the 12 newest, and rows older than the 12th
        // newest are deleted, leaving 12. Rows sharing its exact createdAt are kept.
        if (all.size() >= max) {
            BTWebHistory last = all.get(all.size() - 1);
            BTWebHistory.deleteQuery().where("createdAt < ?", last.createdAt).execute();
        }
    }

    public static void addToHistory(String title, String url, BTStatus status) {
        // A URL already present anywhere in the table is not stored again, and its createdAt is
        // not refreshed. status must be non-null, because toJson is called on it.
        if (select().where("url = ?", url).count() <= 0) {
            BTWebHistory history = new BTWebHistory();
            history.title = title == null ? "" : title;
            history.url = url;
            history.status = status;
            history.sourceStatusJson = status.toJson();
            history.createdAt = new Date();
            history.save();
        }
    }

    private static int maxEntries(Context context) {
        AdConfig config = AdConfig.load(context);
        return config.isBeeterS ? 50 : 12;
    }

    public static void clearAll() {
        deleteQuery().execute();
    }
}
