/*
 * Converts SearchQuery objects to and from JSON text using the jsonpullparser streaming parser and
 * JsonUtil writers. parseList walks an array and hands each element to parseItem, which fills
 * fields key by key. writeList emits an array by calling writeItem for each element. The reader
 * rejects any key it does not know, so the keys written by writeItem and the keys accepted by
 * parseItem must be kept in step.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes {@link SearchQuery} items as JSON.
 */
public final class SearchQueryJson {

	/**
	 * Expects the parser to sit before the array's opening token, since the first getEventType
	 * call consumes it. A JSON null gives a null list, while an object or any other start throws
	 * JsonFormatException.
	 */
	public static List<SearchQuery> parseList(net.vvakame.util.jsonpullparser.JsonPullParser json) throws IOException, net.vvakame.util.jsonpullparser.JsonFormatException {
		List<SearchQuery> ret = new ArrayList<SearchQuery>();
		final net.vvakame.util.jsonpullparser.JsonPullParser.State start = json.getEventType();
		if (start == net.vvakame.util.jsonpullparser.JsonPullParser.State.VALUE_NULL) {
			ret = null;
		} else {
			if (start != net.vvakame.util.jsonpullparser.JsonPullParser.State.START_ARRAY) {
				if (start == net.vvakame.util.jsonpullparser.JsonPullParser.State.START_HASH) {
					throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!, Do you want the json hash?");
				}
				throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!");
			}
			// lookAhead peeks without consuming, so the loop stops at the closing bracket, while
			// each parseItem call consumes a whole object including its closing brace.
			while (json.lookAhead() != net.vvakame.util.jsonpullparser.JsonPullParser.State.END_ARRAY) {
				ret.add(parseItem(json));
			}
			/* consume end array. */json.getEventType();
		}

		return ret;
	}

	/**
	 * Returns null for a JSON null element, and parseList adds that null to its list as it is.
	 */
	private static SearchQuery parseItem(net.vvakame.util.jsonpullparser.JsonPullParser json) throws IOException, IllegalStateException, net.vvakame.util.jsonpullparser.JsonFormatException {
		final SearchQuery ret = new SearchQuery();
		final net.vvakame.util.jsonpullparser.JsonPullParser.State start = json.getEventType();
		if (start == net.vvakame.util.jsonpullparser.JsonPullParser.State.VALUE_NULL) {
			return null;
		} else if (start != net.vvakame.util.jsonpullparser.JsonPullParser.State.START_HASH) {
			if (start == net.vvakame.util.jsonpullparser.JsonPullParser.State.START_ARRAY) {
				throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'! Do you want the json array?");
			}
			throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'!");
		}
		for (;;) {
			// Each pass reads one KEY token; the matching branch then advances once more onto the
			// value, and END_HASH ends the object.
			final net.vvakame.util.jsonpullparser.JsonPullParser.State k = json.getEventType();
			if (k == net.vvakame.util.jsonpullparser.JsonPullParser.State.END_HASH) {
				break;
			} else if (k != net.vvakame.util.jsonpullparser.JsonPullParser.State.KEY) {
				throw new net.vvakame.util.jsonpullparser.JsonFormatException("expect KEY. we got unexpected value. " + k);
			}

			String key = json.getValueString();
			boolean ok = false;
			if ("item_type".equals(key)) {
				json.getEventType();
				ret.type = (int) json.getValueLong();
				ok = true;
			} else if ("id".equals(key)) {
				json.getEventType();
				ret.itemId = json.getValueLong();
				ok = true;
			} else if ("created_at".equals(key)) {
				// created_at holds epoch milliseconds, and the value token is fetched once to tell
				// a JSON null from a number.
				if (net.vvakame.util.jsonpullparser.JsonPullParser.State.VALUE_NULL.equals(json.getEventType())) {
					ret.createdAt = null;
				} else {
					ret.createdAt = new Date(json.getValueLong());
				}
				ok = true;
			} else if ("position".equals(key)) {
				json.getEventType();
				ret.position = (int) json.getValueLong();
				ok = true;
			} else if ("name".equals(key)) {
				json.getEventType();
				ret.name = json.getValueString();
				ok = true;

			} else if ("query".equals(key)) {
				json.getEventType();
				ret.query = json.getValueString();
				ok = true;
			} else if ("url".equals(key)) {
				json.getEventType();
				ret.url = json.getValueString();
				ok = true;
			} else if ("search_type".equals(key)) {
				json.getEventType();
				ret.searchType = (int) json.getValueLong();
				ok = true;
			}
			if (ok) {
				continue;
			}
			// Unknown keys are not skipped: a single unexpected key makes the whole parse fail.
			throw new net.vvakame.util.jsonpullparser.JsonFormatException("unsupported key. key=" + key);
		}
		return ret;
	}

	public static void writeList(Writer w, List<? extends SearchQuery> list) throws IOException {
		if (list == null) {
			w.write("null");
			w.flush();
		} else {
			w.write("[");
			final int s = list.size();
			for (int i = 0; i < s; i++) {
				final SearchQuery item = list.get(i);
				writeItem(w, item);
				// Commas go only between items, so two items give [{...},{...}] and an empty list
				// gives [].
				if (i + 1 < s) {
					w.write(",");
				}
			}
			w.write("]");
			w.flush();
		}
	}

	/**
	 * Writes the keys in a fixed order with a comma after each one except the last, search_type.
	 * The name key carries getDisplayName() and search_type carries getSearchType(), so an unset
	 * search type of 0 is stored as 10.
	 */
	public static void writeItem(Writer w, SearchQuery item) throws IOException {
		if (item == null) {
			w.write("null");
		} else {
			w.write("{");
			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "item_type");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.type);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.itemId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "created_at");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.createdAt);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "position");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.position);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "name");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.getDisplayName());
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "query");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.query);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "url");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.url);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "search_type");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.getSearchType());

			w.write("}");
			w.flush();
		}
	}

}
