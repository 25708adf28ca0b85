/*
 * Lists a user's main tabs, loaded by user id, and lets the user reorder them by dragging up or
 * down and remove them by swiping right. Each move swaps two entries in the adapter's list, then
 * rewrites the stored position of every tab in one database transaction so the stored order
 * matches the screen. Tabs of type 1, 2 or 3 are protected: getSwipeDirs turns swiping off for
 * them, and onSwiped checks the type again before deleting.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;

import java.util.Collections;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.TabPrefAdapter;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.DividerDecoration;

public final class TabPreferenceFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private TabPrefAdapter adapter;
    private List<BTMainTab> tabs;

    /**
     * The user id is kept in the arguments under "user_id" and read in onActivityCreated to choose
     * whose tabs are loaded.
     */
    public static TabPreferenceFragment newInstance(long userId) {
        TabPreferenceFragment fragment = new TabPreferenceFragment();
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_pref, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        // データ読み込み
        long userId = getArguments().getLong("user_id");
        // The tabs are loaded here, after onCreateView, so the RecyclerView they are shown in
        // already exists.
        tabs = BTMainTab.getTabs(context, userId);

        // リスト表示用の設定
        adapter = new TabPrefAdapter(context, tabs);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(context));

        // リスト更新通知
        adapter.notifyDataSetChanged();

        // ドラッグアンドドロップ、スワイプ処理設定
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.RIGHT
        ) {
            // Only the two given positions are swapped. For example, with tabs A, B, C and a move
            // from 1 to 2, the list becomes A, C, B, and the loop then saves positions 0, 1, 2, so
            // C is stored at 1 and B at 2. Returning true tells ItemTouchHelper the move was
            // applied.
            @Override
            public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // リスト位置の取得
                int previousPosition = viewHolder.getAdapterPosition();
                int newPosition = target.getAdapterPosition();

                // リスト位置を変更
                Collections.swap(adapter.tabs, previousPosition, newPosition);
                adapter.notifyItemMoved(previousPosition, newPosition);
                // The field now points at the adapter's list, so the save loop numbers the tabs in
                // the order now shown.
                tabs = adapter.tabs;

                // データを反映
                ActiveAndroid.beginTransaction();
                for (int i = 0; i < tabs.size(); i++) {
                    BTMainTab tab = tabs.get(i);
                    tab.position = i;
                    tab.save();
                }
                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

                return true;
            }

            @Override
            public final void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // スワイプされたアイテムを削除
                int position = viewHolder.getAdapterPosition();
                // The tab is taken before it leaves the list so it can still be deleted from
                // storage afterwards.
                BTMainTab tab = adapter.tabs.get(position);
                int tabType = tab.type;
                // Protected types are skipped here too, so such a tab stays both in the list and
                // in storage.
                if (tabType != 1
                        && tabType != 2
                        && tabType != 3) {
                    // 種別1〜3のタブ以外は削除できる
                    adapter.tabs.remove(position);
                    adapter.notifyItemRemoved(position);

                    // データを反映
                    tab.delete();
                }
            }

            // Returning 0 turns swiping off for that row, so onSwiped is never reached for types 1
            // to 3. Other rows keep the RIGHT direction given to the callback.
            @Override
            public final int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                BTMainTab tab = adapter.tabs.get(position);
                int tabType = tab.type;
                switch (tabType) {
                    case 1:
                    case 2:
                    case 3:
                        // 種別1〜3のタブはスワイプできない
                        return 0;
                    default:
                        return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // 画面情報をトラッキング
        AppUtils.sendScreenName(context, "tab-preference");
    }
}
