package me.b0ne.android.apps.beeter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A consumer key and secret entered on the custom API key screen.
 */
@Table(name = "bt_twitter_api_key")
public class BTTwitterApiKey extends Model {

	@Column(name = "consumerKey")
	public String consumerKey;

	@Column(name = "consumerSecret")
	public String consumerSecret;

	public BTTwitterApiKey() {
		super();
	}

	public static int count() {
		return new Select().from(BTTwitterApiKey.class).count();
	}

	/**
	 * The row saved first, or null when there is none.
	 */
	public static BTTwitterApiKey first() {
		return new Select().from(BTTwitterApiKey.class).orderBy("Id ASC").executeSingle();
	}

	/**
	 * The consumer key of the row saved first, or defaultKey when none is saved.
	 */
	public static String getConsumerKey(String defaultKey) {
		BTTwitterApiKey apiKey = first();
		return apiKey != null ? apiKey.consumerKey : defaultKey;
	}

	public static String getConsumerSecret(String defaultSecret) {
		BTTwitterApiKey apiKey = first();
		return apiKey != null ? apiKey.consumerSecret : defaultSecret;
	}
}
