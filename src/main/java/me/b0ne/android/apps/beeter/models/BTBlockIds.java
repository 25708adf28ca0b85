/*
 * Stores one row per blocked user for each owner account and answers whether a given pair is
 * blocked. Both columns share the group1 index that backs the pair lookup. Nothing here prevents
 * duplicate rows, so isBlocked treats any count above zero as blocked, and deleteByOwner clears
 * all of an account's rows at once.
 */
package me.b0ne.android.apps.beeter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "bt_block_ids")
public class BTBlockIds extends Model {

	@Column(name = "ownerId", notNull = true, indexGroups = "group1")
	public long ownerId;
	@Column(name = "userId", notNull = true, indexGroups = "group1")
	public long userId;

	public BTBlockIds() {
		super();
	}

	/**
	 * This only builds the row. It is written to the table when save is called.
	 */
	public BTBlockIds(long ownerId, long userId) {
		super();
		this.ownerId = ownerId;
		this.userId = userId;
	}

    public static boolean isBlocked(long ownerId, long userId) {
        return new Select()
                .from(BTBlockIds.class)
                .where("ownerId = ? and userId = ?", ownerId, userId)
                .count() > 0;
    }

	public static void deleteByOwner(long ownerId) {
		new Delete().from(BTBlockIds.class).where("ownerId = ?", ownerId).execute();
	}
}
