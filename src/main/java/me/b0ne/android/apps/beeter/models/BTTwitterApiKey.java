package me.b0ne.android.apps.beeter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * Declares no columns, so rows carry only the Id column that ActiveAndroid adds.
 */
@Table(name = "bt_twitter_api_key")
public class BTTwitterApiKey extends Model {

	public BTTwitterApiKey() {
		super();
	}
}
