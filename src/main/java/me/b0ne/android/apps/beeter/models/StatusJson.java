/*
 * Converts BTStatus timeline items to and from JSON text using the jsonpullparser streaming parser
 * and JsonUtil writers. parseStatus reads an object key by key and hands users to
 * BTTwitterUserJson and media lists to MediaEntityJsonMapper. It keeps raw entity arrays and place
 * or geo objects as JsonArray and JsonHash values. Retweeted and quoted statuses recurse into
 * parseStatus, and writeStatus emits the same keys, recursing the same way. Since the reader
 * throws on unknown keys, every key writeStatus emits must also be handled by parseStatus, with
 * identical spelling.
 */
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
	 * The parser must sit before the object's opening brace. A JSON null returns null, so a nested
	 * status written as null reads back as null. The options listener is only passed on to the
	 * nested parseStatus calls.
	 */
	public static BTStatus parseStatus(net.vvakame.util.jsonpullparser.JsonPullParser json, net.vvakame.util.jsonpullparser.util.OnJsonObjectAddListener options) throws IOException, IllegalStateException, net.vvakame.util.jsonpullparser.JsonFormatException {
		final BTStatus ret = new BTStatus();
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
			// Each pass takes one KEY token; scalar branches then call getEventType once to move
			// onto the value before reading it.
			final net.vvakame.util.jsonpullparser.JsonPullParser.State k = json.getEventType();
			if (k == net.vvakame.util.jsonpullparser.JsonPullParser.State.END_HASH) {
				break;
			} else if (k != net.vvakame.util.jsonpullparser.JsonPullParser.State.KEY) {
				throw new net.vvakame.util.jsonpullparser.JsonFormatException("expect KEY. we got unexpected value. " + k);
			}

			String key = json.getValueString();
			boolean ok = false;
			if ("owner_id".equals(key)) {
				json.getEventType();
				ret.ownerId = json.getValueLong();
				ok = true;
			} else if ("status_id".equals(key)) {
				json.getEventType();
				ret.statusId = json.getValueLong();
				ok = true;
			} else if ("created_at".equals(key)) {
				// Epoch milliseconds; reading the value token once distinguishes a JSON null from
				// a number.
				if (net.vvakame.util.jsonpullparser.JsonPullParser.State.VALUE_NULL.equals(json.getEventType())) {
					ret.createdAt = null;
				} else {
					ret.createdAt = new Date(json.getValueLong());
				}
				ok = true;
			} else if ("source".equals(key)) {
				json.getEventType();
				ret.source = json.getValueString();
				ok = true;
			} else if ("text".equals(key)) {
				json.getEventType();
				ret.text = json.getValueString();
				ok = true;
			} else if (("is_favorited").equals(key)) {
				// Unlike the scalar branches, this one does not call getEventType first, and
				// leaves the value token for parserBoolean to take.
				ret.isFavorited = net.vvakame.util.jsonpullparser.util.JsonParseUtil.parserBoolean(json);
				ok = true;
			} else if (("rt_count").equals(key)) {
				json.getEventType();
				ret.rtCount = (int) json.getValueLong();
				ok = true;
			} else if (("fav_count").equals(key)) {
				json.getEventType();
				ret.favCount = (int) json.getValueLong();
				ok = true;
			} else if (("in_reply_to_status_id").equals(key)) {
				json.getEventType();
				ret.inReplyToStatusId = json.getValueLong();
				ok = true;
			} else if (("in_reply_to_user_id").equals(key)) {
				json.getEventType();
				ret.inReplyToUserId = json.getValueLong();
				ok = true;
			} else if (("in_reply_to_screen_name").equals(key)) {
				json.getEventType();
				ret.inReplyToScreenName = json.getValueString();
				ok = true;
			} else if (("current_user_retweet_id").equals(key)) {
				json.getEventType();
				ret.currentUserRetweetId = json.getValueLong();
				ok = true;
			} else if (("is_retweet").equals(key)) {
				ret.isRetweet = net.vvakame.util.jsonpullparser.util.JsonParseUtil.parserBoolean(json);
				ok = true;
			} else if (("is_retweeted").equals(key)) {
				ret.isRetweeted = net.vvakame.util.jsonpullparser.util.JsonParseUtil.parserBoolean(json);
				ok = true;
			} else if (("is_retweeted_by_me").equals(key)) {
				ret.isRetweetedByMe = net.vvakame.util.jsonpullparser.util.JsonParseUtil.parserBoolean(json);
				ok = true;
			} else if (("user").equals(key)) {
				ret.user = BTTwitterUserJson.readUser(json);
				ok = true;
			} else if (("url_entities").equals(key)) {
				// Raw entity arrays are kept as untyped JsonArray values rather than mapped to
				// model classes.
				ret.urlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(json);
				ok = true;
			} else if (("img_url_entities").equals(key)) {
				ret.imgUrlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(json);
				ok = true;
			} else if (("media_entities").equals(key)) {
				ret.mediaEntities = MediaEntityJsonMapper.parseList(json);
				ok = true;
			} else if (("extended_media_entities").equals(key)) {
				// Extended media is kept in two forms: the parsed list, and a JSON string rebuilt
				// from it with MediaEntity2.toJson, which writeStatus falls back on when the list
				// is absent.
				ret.extendedMediaList = MediaEntityJsonMapper.parseList(json);
				ret.extendedMediaEntitiesJson = MediaEntity2.toJson(ret.extendedMediaList);
				ok = true;
			} else if (("user_metion_entities").equals(key)) {
				ret.userMentionEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(json);
				ok = true;
			} else if (("hashtag_entities").equals(key)) {
				ret.hashtagEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(json);
				ok = true;
			} else if (("retweeted_status").equals(key)) {
				// A retweet or quote is parsed as a full BTStatus, so its own retweeted_status or
				// quoted_status can nest again.
				ret.retweetedStatus = parseStatus(json, options);
				ok = true;
			} else if (("quoted_status").equals(key)) {
				ret.quotedStatus = parseStatus(json, options);
				ok = true;
			} else if (("view_type").equals(key)) {
				json.getEventType();
				ret.viewType = (int) json.getValueLong();
				ok = true;
			} else if (("place").equals(key)) {
				ret.place = net.vvakame.util.jsonpullparser.util.JsonHash.fromParser(json);
				ok = true;
			} else if (("geo").equals(key)) {
				ret.geo = net.vvakame.util.jsonpullparser.util.JsonHash.fromParser(json);
				ok = true;
			} else if ("is_already_read".equals(key)) {
				ret.isAlreadyRead = net.vvakame.util.jsonpullparser.util.JsonParseUtil.parserBoolean(json);
				ok = true;
			} else if ("tl_user_id".equals(key)) {
				json.getEventType();
				ret.tlUserId = json.getValueLong();
				ok = true;
			} else if ("tl_list_owner_id".equals(key)) {
				json.getEventType();
				ret.tlListOwnerId = json.getValueLong();
				ok = true;
			} else if ("tl_list_slug".equals(key)) {
				json.getEventType();
				ret.tlListSlug = json.getValueString();
				ok = true;
			} else if ("tl_search_word".equals(key)) {
				json.getEventType();
				ret.tlSearchWord = json.getValueString();
				ok = true;
			} else if ("tl_search_type".equals(key)) {
				json.getEventType();
				ret.tlSearchType = (int) json.getValueLong();
				ok = true;
			}
			if (ok) {
				continue;
			}
			// Any unrecognised key aborts the parse with JsonFormatException instead of being
			// skipped.
			throw new net.vvakame.util.jsonpullparser.JsonFormatException("unsupported key. key=" + key);
		}
		return ret;
	}

	/**
	 * Writes the keys in a fixed order with a comma after each one except the last,
	 * tl_search_type, and writes JSON null for a null status. Some fields are read through getters
	 * and others directly. Output is flushed after closing each non-null object.
	 */
	public static void writeStatus(Writer w, BTStatus item) throws IOException {
		if (item == null) {
			w.write("null");
		} else {
			w.write("{");
			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "owner_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.ownerId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "status_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.statusId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "created_at");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.createdAt);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "source");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.source);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "text");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.text);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "is_favorited");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (item.isFavorited));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "rt_count");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.rtCount);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "fav_count");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.favCount);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "in_reply_to_status_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.inReplyToStatusId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "in_reply_to_user_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.inReplyToUserId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "in_reply_to_screen_name");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.inReplyToScreenName);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "current_user_retweet_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.currentUserRetweetId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "is_retweet");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (item.isRetweet));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "is_retweeted");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (item.isRetweeted));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "is_retweeted_by_me");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (item.isRetweetedByMe));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "user");
			BTTwitterUserJson.writeUser(w, (item.getUser()));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "url_entities");
			// JsonArray values serialise themselves through toJson. A missing list is written as
			// JSON null, and the (Object) cast selects a single put overload for the bare null.
			if (item.getUrlEntities() != null) {
				item.getUrlEntities().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "img_url_entities");
			if (item.getImgUrlEntities() != null) {
				item.getImgUrlEntities().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "media_entities");
			// Media lists are written by MediaEntityJsonMapper, the same class parseStatus reads
			// them with.
			MediaEntityJsonMapper.writeList(w, (item.getMediaEntities()));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "extended_media_entities");
			// rebuild the list from its stored JSON form when it was not parsed yet
			if (item.extendedMediaList == null) {
				if (item.extendedMediaEntitiesJson != null) {
					item.extendedMediaList = MediaEntity2.fromJson(item.extendedMediaEntitiesJson);
				} else {
					// This branch and the fromJson branch both assign to item, so writing a status
					// also fills its extendedMediaList, and later writes reuse it. With neither
					// form present, the key gets an empty list rather than null.
					item.extendedMediaList = new ArrayList<>();
				}
			}
			MediaEntityJsonMapper.writeList(w, (item.extendedMediaList));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "user_metion_entities");
			if (item.getUserMentionEntities() != null) {
				item.getUserMentionEntities().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "hashtag_entities");
			if (item.getHashtagEntities() != null) {
				item.getHashtagEntities().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "retweeted_status");
			// Nested statuses recurse, and a missing one is written as null by the null check at
			// the top of this method.
			writeStatus(w, (item.getRetweetedStatus()));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "quoted_status");
			writeStatus(w, (item.getQuotedStatus()));
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "view_type");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.viewType);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "place");
			// place and geo are JsonHash values that serialise themselves, with JSON null when
			// absent.
			if (item.getPlace() != null) {
				item.getPlace().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "geo");
			if (item.getGeo() != null) {
				item.getGeo().toJson(w);
			} else {
				net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, (Object) null);
			}

			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "is_already_read");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.isAlreadyRead);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "tl_user_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.tlUserId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "tl_list_owner_id");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.tlListOwnerId);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "tl_list_slug");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.tlListSlug);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "tl_search_word");
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.tlSearchWord);
			w.write(",");

			net.vvakame.util.jsonpullparser.util.JsonUtil.putKey(w, "tl_search_type");
			// This is the last key, so no comma follows before the closing brace.
			net.vvakame.util.jsonpullparser.util.JsonUtil.put(w, item.tlSearchType);

			w.write("}");
			w.flush();
		}
	}

}
