/*
 * Persists the main-screen tabs of each owner account. A type code decides what a tab shows, and
 * extra columns are filled for certain types: userId for user and list tabs, list id and slug for
 * lists, and a query for searches. The add methods append a tab at the position equal to the
 * owner's current tab count. getTabs returns the tabs sorted by that position, and
 * createDefaultTabs seeds home, mention and DM tabs for an owner who has none. getTypeName turns
 * the type code into a localized label.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.models.config.AdConfig;

@Table(name = "bt_main_tab")
public class BTMainTab extends Model {

    /**
     * ownerId, position and type share the group1 index used by the per-owner queries.
     */
    @Column(name = "ownerId", indexGroups = { "group1" })
    public long ownerId;
    @Column(name = "position", indexGroups = { "group1" })
    public int position;
    /**
     * Type codes used in this class: 1 home, 2 mention, 3 DM, 4 list, 5 search, 6 user, 7 fav or
     * like, 100 web view.
     */
    @Column(name = "type", indexGroups = { "group1" })
    public int type;
    @Column(name = "name")
    public String name;
    @Column(name = "userId")
    public long userId;
    @Column(name = "url")
    public String url;
    @Column(name = "listId")
    public long listId;
    @Column(name = "listSlug")
    public String listSlug;
    @Column(name = "searchQuery")
    public String searchQuery;
    /**
     * Every tab row carries 10 unless it is changed. addSearchTab also sets the same value
     * explicitly.
     */
    @Column(name = "searchType")
    public int searchType = 10;

    public BTMainTab() {
        super();
    }

    public final String getTypeName(Context context) {
        String string;
        // Unknown type codes fall to the default and yield an empty string rather than throwing.
        switch (type) {
            default:
                string = "";
                break;
            case 1:
                string = context.getString(R.string.pref_tab_type_home);
                break;
            // When isShowFavToLike returns true the fav label is used, and when it returns false
            // the like label is used.
            case 7:
                // 設定を優先する
                string = context.getString(AppPrefs.isShowFavToLike(context)?
                        R.string.pref_tab_type_fav:
                        R.string.pref_tab_type_like);
                break;
            case 2:
                string = context.getString(R.string.pref_tab_type_mention);
                break;
            case 3:
                string = context.getString(R.string.pref_tab_type_dm);
                break;
            case 4:
                string = context.getString(R.string.pref_tab_type_list);
                break;
            case 6:
                string = context.getString(R.string.pref_tab_type_user);
                break;
            case 5:
                string = context.getString(R.string.pref_tab_type_search);
                break;
            case 100:
                string = context.getString(R.string.pref_tab_type_webview);
                break;
        }

        return string;
    }
    private static From selectQuery() {
        return new Select().from(BTMainTab.class);
    }

    /**
     * Counts every tab of the owner, whatever its type. The add methods use this count as the next
     * position.
     */
    public static int countByOwner(long ownerId) {
        return selectQuery()
                .where("ownerId = ?", ownerId)
                .count();
    }

    /**
     * Appends at the end. With three tabs at positions 0, 1 and 2 the count is 3, which becomes
     * the new position. This relies on positions running from 0 without gaps: with tabs at 0 and
     * 2, the count 2 would repeat an existing position.
     */
    public static void addUserTab(long ownerId, String name, long userId) {
        BTMainTab tab = new BTMainTab();
        tab.ownerId = ownerId;
        tab.position = countByOwner(ownerId);
        tab.name = name;
        tab.type = 6;
        tab.userId = userId;
        tab.save();
    }

    /**
     * Adds a type 7 tab at the end. getTabs leaves it out unless the isBeeterS flag is set.
     */
    public static void addFavTab(long ownerId, String name) {
        BTMainTab tab = new BTMainTab();
        tab.ownerId = ownerId;
        tab.position = countByOwner(ownerId);
        tab.name = name;
        tab.type = 7;
        tab.save();
    }

    /**
     * A list tab keeps the list owner's user id, the list id and the slug. The position rule is
     * the same as in addUserTab.
     */
    public static void addListTab(long ownerId, String name, long userId,
            long listId, String listSlug) {
        BTMainTab tab = new BTMainTab();
        tab.ownerId = ownerId;
        tab.position = countByOwner(ownerId);
        tab.name = name;
        tab.type = 4;
        tab.userId = userId;
        tab.listId = listId;
        tab.listSlug = listSlug;
        tab.save();
    }

    /**
     * The display name doubles as the stored search query.
     */
    public static void addSearchTab(long ownerId, String name) {
        BTMainTab tab = new BTMainTab();
        tab.ownerId = ownerId;
        tab.position = countByOwner(ownerId);
        tab.name = name;
        tab.type = 5;
        tab.searchQuery = name;
        tab.searchType = 10;
        tab.save();
    }

    /**
     * Without isBeeterS, type 7 rows are filtered out in SQL, so they stay stored but are not
     * returned.
     */
    public static List<BTMainTab> getTabs(Context context, long ownerId) {
        String where = "ownerId = ?";
        if (!AdConfig.load(context).isBeeterS) {
            where = where + " and type != 7";
        }

        // Sorted by position ascending, which is the order the add methods assign.
        return selectQuery()
                .where(where, ownerId)
                .orderBy("position ASC")
                .execute();
    }

    /**
     * Returns early when the owner already has any tab, so calls after the first add nothing.
     */
    public static void createDefaultTabs(Context context, long ownerId) {
        if (countByOwner(ownerId) != 0) {
            return;
        }

        // おなじみのタブを追加する
        List<BTMainTab> tabsList = new ArrayList<BTMainTab>();
        BTMainTab tab;

        // ホームタブ
        tab = new BTMainTab();
        tab.name = context.getString(R.string.main_tab_title_home);
        tab.type = 1;
        tabsList.add(tab);

        // Mention, DM
        tab = new BTMainTab();
        tab.name = context.getString(R.string.main_tab_title_mention);
        tab.type = 2;
        tabsList.add(tab);

        tab = new BTMainTab();
        tab.name = context.getString(R.string.main_tab_title_dm);
        tab.type = 3;
        tabsList.add(tab);

        // 保存開始
        ActiveAndroid.beginTransaction();
        // Positions come from the list order: home gets 0, mention 1 and DM 2.
        for (int position = 0; position < tabsList.size(); position++) {
            tab = tabsList.get(position);
            tab.ownerId = ownerId;
            tab.position = position;
            tab.save();
        }

        // All three saves run in one transaction and are committed together here.
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

}
