package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes {@link BTStatus} objects as JSON.
 */
public final class StatusJson {

	/**
	 * retweeted_status and quoted_status recurse into this method, and a null in their place
	 * yields null. options is only passed on to those nested calls.
	 */
	public static BTStatus parseStatus(net.a.a.a.b json, net.a.a.a.a.e options) throws IOException, IllegalStateException, net.a.a.a.a_2 {
		final BTStatus ret = new BTStatus();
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

			// Every key writeStatus emits needs a branch here, because an unknown key throws and
			// aborts this status and any status that encloses it.
			String key = json.c();
			boolean ok = false;
			if ("owner_id".equals(key)) {
				json.b();
				ret.ownerId = json.d();
				ok = true;
			} else if ("status_id".equals(key)) {
				json.b();
				ret.statusId = json.d();
				ok = true;
			} else if ("created_at".equals(key)) {
				// A null created_at stays null; any other value is taken as milliseconds since the
				// epoch.
				if (net.a.a.a.b.a_2.VALUE_NULL.equals(json.b())) {
					ret.createdAt = null;
				} else {
					ret.createdAt = new Date(json.d());
				}
				ok = true;
			} else if ("source".equals(key)) {
				json.b();
				ret.source = json.c();
				ok = true;
			} else if ("text".equals(key)) {
				json.b();
				ret.text = json.c();
				ok = true;
			} else if (("is_favorited").equals(key)) {
				ret.isFavorited = net.a.a.a.a.c.a(json);
				ok = true;
			} else if (("rt_count").equals(key)) {
				json.b();
				// The int casts keep the low 32 bits, so counts beyond int range wrap.
				ret.rtCount = (int) json.d();
				ok = true;
			} else if (("fav_count").equals(key)) {
				json.b();
				ret.favCount = (int) json.d();
				ok = true;
			} else if (("in_reply_to_status_id").equals(key)) {
				json.b();
				ret.inReplyToStatusId = json.d();
				ok = true;
			} else if (("in_reply_to_user_id").equals(key)) {
				json.b();
				ret.inReplyToUserId = json.d();
				ok = true;
			} else if (("in_reply_to_screen_name").equals(key)) {
				json.b();
				ret.inReplyToScreenName = json.c();
				ok = true;
			} else if (("current_user_retweet_id").equals(key)) {
				json.b();
				ret.currentUserRetweetId = json.d();
				ok = true;
			} else if (("is_retweet").equals(key)) {
				ret.isRetweet = net.a.a.a.a.c.a(json);
				ok = true;
			} else if (("is_retweeted").equals(key)) {
				ret.isRetweeted = net.a.a.a.a.c.a(json);
				ok = true;
			} else if (("is_retweeted_by_me").equals(key)) {
				ret.isRetweetedByMe = net.a.a.a.a.c.a(json);
				ok = true;
			} else if (("user").equals(key)) {
				ret.user = BTTwitterUserJson.readUser(json);
				ok = true;
			} else if (("url_entities").equals(key)) {
				ret.urlEntities = net.a.a.a.a.a_2.a(json);
				ok = true;
			} else if (("img_url_entities").equals(key)) {
				ret.imgUrlEntities = net.a.a.a.a.a_2.a(json);
				ok = true;
			} else if (("media_entities").equals(key)) {
				ret.mediaEntities = MediaEntityJsonMapper.parseList(json);
				ok = true;
			} else if (("extended_media_entities").equals(key)) {
				// The parsed list is kept along with its JSON string form, so writeStatus can
				// rebuild the list from the string when only the string is set.
				ret.extendedMediaList = MediaEntityJsonMapper.parseList(json);
				ret.extendedMediaEntitiesJson = MediaEntity2.toJson(ret.extendedMediaList);
				ok = true;
			} else if (("user_metion_entities").equals(key)) {
				ret.userMentionEntities = net.a.a.a.a.a_2.a(json);
				ok = true;
			} else if (("hashtag_entities").equals(key)) {
				ret.hashtagEntities = net.a.a.a.a.a_2.a(json);
				ok = true;
			} else if (("retweeted_status").equals(key)) {
				ret.retweetedStatus = parseStatus(json, options);
				ok = true;
			} else if (("quoted_status").equals(key)) {
				ret.quotedStatus = parseStatus(json, options);
				ok = true;
			} else if (("view_type").equals(key)) {
				json.b();
				ret.viewType = (int) json.d();
				ok = true;
			} else if (("place").equals(key)) {
				ret.place = net.a.a.a.a.b.a(json);
				ok = true;
			} else if (("geo").equals(key)) {
				ret.geo = net.a.a.a.a.b.a(json);
				ok = true;
			} else if ("is_already_read".equals(key)) {
				ret.isAlreadyRead = net.a.a.a.a.c.a(json);
				ok = true;
			} else if ("tl_user_id".equals(key)) {
				json.b();
				ret.tlUserId = json.d();
				ok = true;
			} else if ("tl_list_owner_id".equals(key)) {
				json.b();
				ret.tlListOwnerId = json.d();
				ok = true;
			} else if ("tl_list_slug".equals(key)) {
				json.b();
				ret.tlListSlug = json.c();
				ok = true;
			} else if ("tl_search_word".equals(key)) {
				json.b();
				ret.tlSearchWord = json.c();
				ok = true;
			} else if ("tl_search_type".equals(key)) {
				json.b();
				ret.tlSearchType = (int) json.d();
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
	 * Writes keys in a fixed order that matches parseStatus. A null item writes null, which
	 * parseStatus reads back as null. Nested statuses are written by recursion.
	 */
	public static void writeStatus(Writer w, BTStatus item) throws IOException {
		if (item == null) {
			w.write("null");
		} else {
			w.write("{");
			net.a.a.a.a.d.a(w, "owner_id");
			net.a.a.a.a.d.a(w, item.ownerId);
			w.write(",");

			net.a.a.a.a.d.a(w, "status_id");
			net.a.a.a.a.d.a(w, item.statusId);
			w.write(",");

			net.a.a.a.a.d.a(w, "created_at");
			net.a.a.a.a.d.a(w, item.createdAt);
			w.write(",");

			net.a.a.a.a.d.a(w, "source");
			net.a.a.a.a.d.b(w, item.source);
			w.write(",");

			net.a.a.a.a.d.a(w, "text");
			net.a.a.a.a.d.b(w, item.text);
			w.write(",");

			net.a.a.a.a.d.a(w, "is_favorited");
			net.a.a.a.a.d.a(w, (item.isFavorited));
			w.write(",");

			net.a.a.a.a.d.a(w, "rt_count");
			net.a.a.a.a.d.a(w, item.rtCount);
			w.write(",");

			net.a.a.a.a.d.a(w, "fav_count");
			net.a.a.a.a.d.a(w, item.favCount);
			w.write(",");

			net.a.a.a.a.d.a(w, "in_reply_to_status_id");
			net.a.a.a.a.d.a(w, item.inReplyToStatusId);
			w.write(",");

			net.a.a.a.a.d.a(w, "in_reply_to_user_id");
			net.a.a.a.a.d.a(w, item.inReplyToUserId);
			w.write(",");

			net.a.a.a.a.d.a(w, "in_reply_to_screen_name");
			net.a.a.a.a.d.b(w, item.inReplyToScreenName);
			w.write(",");

			net.a.a.a.a.d.a(w, "current_user_retweet_id");
			net.a.a.a.a.d.a(w, item.currentUserRetweetId);
			w.write(",");

			net.a.a.a.a.d.a(w, "is_retweet");
			net.a.a.a.a.d.a(w, (item.isRetweet));
			w.write(",");

			net.a.a.a.a.d.a(w, "is_retweeted");
			net.a.a.a.a.d.a(w, (item.isRetweeted));
			w.write(",");

			net.a.a.a.a.d.a(w, "is_retweeted_by_me");
			net.a.a.a.a.d.a(w, (item.isRetweetedByMe));
			w.write(",");

			net.a.a.a.a.d.a(w, "user");
			BTTwitterUserJson.writeUser(w, (item.getUser()));
			w.write(",");

			net.a.a.a.a.d.a(w, "url_entities");
			if (item.getUrlEntities() != null) {
				item.getUrlEntities().a(w);
			} else {
				// Without the cast, a bare null would be ambiguous between the String and Date
				// overloads.
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "img_url_entities");
			if (item.getImgUrlEntities() != null) {
				item.getImgUrlEntities().a(w);
			} else {
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "media_entities");
			MediaEntityJsonMapper.writeList(w, (item.getMediaEntities()));
			w.write(",");

			net.a.a.a.a.d.a(w, "extended_media_entities");
			// rebuild the list from its stored JSON form when it was not parsed yet
			if (item.extendedMediaList == null) {
				if (item.extendedMediaEntitiesJson != null) {
					item.extendedMediaList = MediaEntity2.fromJson(item.extendedMediaEntitiesJson);
				} else {
					item.extendedMediaList = new ArrayList<>();
				}
			}
			MediaEntityJsonMapper.writeList(w, (item.extendedMediaList));
			w.write(",");

			net.a.a.a.a.d.a(w, "user_metion_entities");
			if (item.getUserMentionEntities() != null) {
				item.getUserMentionEntities().a(w);
			} else {
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "hashtag_entities");
			if (item.getHashtagEntities() != null) {
				item.getHashtagEntities().a(w);
			} else {
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "retweeted_status");
			writeStatus(w, (item.getRetweetedStatus()));
			w.write(",");

			net.a.a.a.a.d.a(w, "quoted_status");
			writeStatus(w, (item.getQuotedStatus()));
			w.write(",");

			net.a.a.a.a.d.a(w, "view_type");
			net.a.a.a.a.d.a(w, item.viewType);
			w.write(",");

			net.a.a.a.a.d.a(w, "place");
			if (item.getPlace() != null) {
				item.getPlace().a(w);
			} else {
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "geo");
			if (item.getGeo() != null) {
				item.getGeo().a(w);
			} else {
				net.a.a.a.a.d.a(w, (Object) null);
			}

			w.write(",");

			net.a.a.a.a.d.a(w, "is_already_read");
			net.a.a.a.a.d.a(w, item.isAlreadyRead);
			w.write(",");

			net.a.a.a.a.d.a(w, "tl_user_id");
			net.a.a.a.a.d.a(w, item.tlUserId);
			w.write(",");

			net.a.a.a.a.d.a(w, "tl_list_owner_id");
			net.a.a.a.a.d.a(w, item.tlListOwnerId);
			w.write(",");

			net.a.a.a.a.d.a(w, "tl_list_slug");
			net.a.a.a.a.d.b(w, item.tlListSlug);
			w.write(",");

			net.a.a.a.a.d.a(w, "tl_search_word");
			net.a.a.a.a.d.b(w, item.tlSearchWord);
			w.write(",");

			// This is the last field and has no trailing comma; a field added after it needs a
			// comma written before it.
			net.a.a.a.a.d.a(w, "tl_search_type");
			net.a.a.a.a.d.a(w, item.tlSearchType);

			w.write("}");
			w.flush();
		}
	}

}
