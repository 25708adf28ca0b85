/*
 * Models one saved search entry and keeps a short search history in the app's package key-value
 * storage. saveToHistory reads the stored JSON string, decodes it with fromJson, moves the new
 * entry to the end, trims the list to ten and writes it back through listToJson. loadHistory only
 * reads and decodes. SearchQueryJson does all encoding, and it writes getDisplayName() and
 * getSearchType() instead of the raw name and searchType fields.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.b0ne.android.orcommon.KVStorage;

public final class SearchQuery {

	public int type;

	public long itemId;

	public Date createdAt;

	public int position;

	public String name;

	public String query;

	public String url;

	/**
	 * Search type of a history entry; {@link #getSearchType()} reports 10 while unset.
	 */
	int searchType;

	/**
	 * Only the four search types get a label built from query in the device language: Japanese,
	 * Thai, or otherwise English. For example, a type 12 entry with query cats under English gives
	 * Search images with cats. Any other type, such as item_used from history, returns name
	 * unchanged. Because writeItem stores this result under the name key, the label stays in the
	 * language active when the entry was written.
	 */
	public String getDisplayName() {
		String dispName = name;
		if (type == item_search_tweet || type == item_search_user || type == item_search_img
				|| type == item_search_video) {
			String lang = Locale.getDefault().getLanguage();
			if (lang.equals("ja")) {
				dispName = (type == item_search_tweet) ? query + " でツイート検索"
						: (type == item_search_img) ? query + " で画像検索" : (type == item_search_video) ? query
								+ " で動画検索" : query + " でユーザー検索";
			} else if (lang.equals("th")) {
				dispName = (type == item_search_tweet) ? "ค้นหาทวีตด้วย " + query
						: (type == item_search_img) ? "ค้นหารูปภาพด้วย " + query : (type == item_search_video) ? "ค้นหาวิดีโอด้วย " + query : "ค้นหาผู้ใช้ด้วย " + query;
			} else {
				dispName = (type == item_search_tweet) ? "Search tweets with " + query
						: (type == item_search_img) ? "Search images with " + query : (type == item_search_video) ? "Search video with " + query : "Search users with " + query;
			}
		}
		return dispName;
	}

	public int getSearchType() {
		return (searchType == 0) ? item_search_tweet : searchType;
	}

	/**
	 * Returns null instead of JSON text if the writer throws.
	 */
	public String toJson() {
		StringWriter sw = new StringWriter();
		String ret = null;
		try {
			SearchQueryJson.writeItem(sw, this);
			ret = sw.toString();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public final static int item_used = 3;

	public final static int item_search_tweet = 10;

	public final static int item_search_user = 11;

	public final static int item_search_img = 12;

	public final static int item_search_video = 13;

	private final static String PREF_KEY_HISTORY = "search_history_data";

	public static void saveToHistory(Context context, String setQuery, int queryType) {
		SearchQuery setHistory = new SearchQuery();
		setHistory.type = item_used;
		setHistory.name = setQuery;
		setHistory.query = setQuery;
		setHistory.searchType = queryType;
		
		KVStorage kvs = AppPrefs.getPackageStorage(context);
		ArrayList<SearchQuery> history = null;
		String old = kvs.getString(PREF_KEY_HISTORY);
		if (old != null) {
			history = fromJson(old);
			// drop an older entry for the same query so it moves to the end
			for (int i = 0; i < history.size(); i++) {
				SearchQuery ometa = history.get(i);
				// An entry matches only when both the query text and the search type agree, so the
				// same words saved as a user search and as a tweet search stay separate entries;
				// only the first match is removed.
				if (ometa.query.equals(setQuery) && ometa.getSearchType() == queryType) {
					history.remove(i);
					break;
				}
			}
		} else {
			history = new ArrayList<SearchQuery>();
		}
		history.add(setHistory);
		// Caps the list at ten by dropping the oldest entry at index 0. With ten stored and a new
		// query, the list briefly holds eleven and goes back to ten. If a matching entry was
		// removed first, it stays at ten and nothing else is dropped.
		if (history.size() > 10) {
			history.remove(0);
		}
		kvs.saveString(PREF_KEY_HISTORY, listToJson(history));
	}

	public static ArrayList<SearchQuery> loadHistory(Context context) {
		KVStorage kvs = AppPrefs.getPackageStorage(context);
		ArrayList<SearchQuery> emptay = new ArrayList<SearchQuery>();
		String old = kvs.getString(PREF_KEY_HISTORY);
		// fromJson gives an empty list when the stored text fails to parse, so a damaged history
		// reads as no history.
		if (old != null) {
			return fromJson(old);
		}
		return emptay;
	}

	public static ArrayList<SearchQuery> fromJson(String json) {
		ArrayList<SearchQuery> list = new ArrayList<SearchQuery>();
		if (json != null) {
			try {
				net.vvakame.util.jsonpullparser.JsonPullParser parser = net.vvakame.util.jsonpullparser.JsonPullParser.newParser(json);
				list.addAll(SearchQueryJson.parseList(parser));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (net.vvakame.util.jsonpullparser.JsonFormatException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static String listToJson(ArrayList<SearchQuery> metas) {
		StringWriter sw = new StringWriter();
		try {
			// A null list becomes an empty JSON array rather than the word null that writeList
			// would emit.
			if (metas == null) {
				sw.write("[]");
				sw.flush();
			} else {
				SearchQueryJson.writeList(sw, metas);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
}
