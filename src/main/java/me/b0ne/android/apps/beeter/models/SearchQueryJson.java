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
	 * A top-level JSON null gives null, not an empty list. Anything other than an array throws,
	 * with a hint when an object was found.
	 */
	public static List<SearchQuery> parseList(net.a.a.a.b json) throws IOException, net.a.a.a.a_2 {
		List<SearchQuery> ret = new ArrayList<SearchQuery>();
		final net.a.a.a.b.a_2 start = json.b();
		if (start == net.a.a.a.b.a_2.VALUE_NULL) {
			ret = null;
		} else {
			if (start != net.a.a.a.b.a_2.START_ARRAY) {
				if (start == net.a.a.a.b.a_2.START_HASH) {
					throw new net.a.a.a.a_2("not started '['!, Do you want the json hash?");
				}
				throw new net.a.a.a.a_2("not started '['!");
			}
			while (json.a() != net.a.a.a.b.a_2.END_ARRAY) {
				ret.add(parseItem(json));
			}
			/* consume end array. */json.b();
		}

		return ret;
	}

	/**
	 * A null entry returns null, and parseList adds it to the list as it is. Any key not handled
	 * below throws, so one unknown key fails the whole read.
	 */
	private static SearchQuery parseItem(net.a.a.a.b json) throws IOException, IllegalStateException, net.a.a.a.a_2 {
		final SearchQuery ret = new SearchQuery();
		final net.a.a.a.b.a_2 start = json.b();
		if (start == net.a.a.a.b.a_2.VALUE_NULL) {
			return null;
		} else if (start != net.a.a.a.b.a_2.START_HASH) {
			if (start == net.a.a.a.b.a_2.START_ARRAY) {
				throw new net.a.a.a.a_2("not started '{'! Do you want the json array?");
			}
			throw new net.a.a.a.a_2("not started '{'!");
		}
		for (;;) {
			final net.a.a.a.b.a_2 k = json.b();
			if (k == net.a.a.a.b.a_2.END_HASH) {
				break;
			} else if (k != net.a.a.a.b.a_2.KEY) {
				throw new net.a.a.a.a_2("expect KEY. we got unexpected value. " + k);
			}

			String key = json.c();
			boolean ok = false;
			if ("item_type".equals(key)) {
				json.b();
				// The int casts keep the low 32 bits, so a stored 4294967306 reads back as 10.
				ret.type = (int) json.d();
				ok = true;
			} else if ("id".equals(key)) {
				json.b();
				ret.itemId = json.d();
				ok = true;
			} else if ("created_at".equals(key)) {
				if (net.a.a.a.b.a_2.VALUE_NULL.equals(json.b())) {
					ret.createdAt = null;
				} else {
					ret.createdAt = new Date(json.d());
				}
				ok = true;
			} else if ("position".equals(key)) {
				json.b();
				ret.position = (int) json.d();
				ok = true;
			} else if ("name".equals(key)) {
				json.b();
				ret.name = json.c();
				ok = true;

			} else if ("query".equals(key)) {
				json.b();
				ret.query = json.c();
				ok = true;
			} else if ("url".equals(key)) {
				json.b();
				ret.url = json.c();
				ok = true;
			} else if ("search_type".equals(key)) {
				json.b();
				ret.searchType = (int) json.d();
				ok = true;
			}
			if (ok) {
				continue;
			}
			throw new net.a.a.a.a_2("unsupported key. key=" + key);
		}
		return ret;
	}

	/**
	 * A null list writes null, not an empty array; commas go only between items.
	 */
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
				if (i + 1 < s) {
					w.write(",");
				}
			}
			w.write("]");
			w.flush();
		}
	}

	public static void writeItem(Writer w, SearchQuery item) throws IOException {
		if (item == null) {
			w.write("null");
		} else {
			w.write("{");
			// Each key written here needs a matching branch in parseItem, which throws on unknown
			// keys.
			net.a.a.a.a.d.a(w, "item_type");
			net.a.a.a.a.d.a(w, item.type);
			w.write(",");

			net.a.a.a.a.d.a(w, "id");
			net.a.a.a.a.d.a(w, item.itemId);
			w.write(",");

			net.a.a.a.a.d.a(w, "created_at");
			net.a.a.a.a.d.a(w, item.createdAt);
			w.write(",");

			net.a.a.a.a.d.a(w, "position");
			net.a.a.a.a.d.a(w, item.position);
			w.write(",");

			net.a.a.a.a.d.a(w, "name");
			// The display name is stored, so a search-type entry reads back with its localized
			// phrase as name.
			net.a.a.a.a.d.b(w, item.getDisplayName());
			w.write(",");

			net.a.a.a.a.d.a(w, "query");
			net.a.a.a.a.d.b(w, item.query);
			w.write(",");

			net.a.a.a.a.d.a(w, "url");
			net.a.a.a.a.d.b(w, item.url);
			w.write(",");

			net.a.a.a.a.d.a(w, "search_type");
			// An unset search type is written as 10, so after a round trip the field holds 10
			// rather than 0.
			net.a.a.a.a.d.a(w, item.getSearchType());

			w.write("}");
			w.flush();
		}
	}

}
