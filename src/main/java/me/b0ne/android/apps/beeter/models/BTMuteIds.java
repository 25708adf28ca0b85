/*
 * Stores one row per muted user for each owner account and answers whether a given pair is muted.
 * The two columns share the group1 index behind the pair lookup. Duplicate rows are not prevented,
 * so isMuted treats any count above zero as muted, and deleteByOwner removes every row of one
 * account.
 */
package me.b0ne.android.apps.beeter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "bt_mute_ids")
public class BTMuteIds extends Model {

	@Column(name = "ownerId", notNull = true, indexGroups = "group1")
	public long ownerId;
	@Column(name = "userId", notNull = true, indexGroups = "group1")
	public long userId;

	public BTMuteIds() {
		super();
	}

	/**
	 * This only builds the row. It is stored when save is called.
	 */
	public BTMuteIds(long ownerId, long userId) {
		super();
		this.ownerId = ownerId;
		this.userId = userId;
	}

    public static boolean isMuted(long ownerId, long userId) {
        return new Select()
                .from(BTMuteIds.class)
                .where("ownerId = ? and userId = ?", ownerId, userId)
                .count() > 0;
    }

    public static void deleteByOwner(long ownerId) {
        new Delete().from(BTMuteIds.class).where("ownerId = ?", ownerId).execute();
    }
}
