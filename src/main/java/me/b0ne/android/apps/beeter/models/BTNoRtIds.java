/*
 * Records, per owner account, the users listed in this table and answers membership checks for a
 * pair. Both columns share the group1 index used by the pair queries. Rows are not unique, so
 * isNoRt checks for a count above zero. The delete helpers start from newDeleteQuery and narrow it
 * either to one pair or to a whole owner.
 */
package me.b0ne.android.apps.beeter.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

@Table(name = "bt_no_rt_ids")
public class BTNoRtIds extends Model {

	@Column(name = "ownerId", notNull = true, indexGroups = "group1")
	public long ownerId;
	@Column(name = "userId", notNull = true, indexGroups = "group1")
	public long userId;

	public BTNoRtIds() {
		super();
	}

	public BTNoRtIds(long ownerId, long userId) {
		super();
		this.ownerId = ownerId;
		this.userId = userId;
	}

	private static From newDeleteQuery() {
		return new Delete().from(BTNoRtIds.class);
	}

    public static boolean isNoRt(long ownerId, long userId) {
        return new Select()
                .from(BTNoRtIds.class)
                .where("ownerId = ? and userId = ?", ownerId, userId)
                .count() > 0;
    }

	/**
	 * Removes every row for the pair, so duplicates saved for the same user are cleared at once.
	 */
	public static void deleteNoRt(long ownerId, long userId) {
		newDeleteQuery().where("ownerId = ? and userId = ?", ownerId, userId).execute();
	}

	public static void deleteByOwner(long ownerId) {
		newDeleteQuery().where("ownerId = ?", ownerId).execute();
	}

}
