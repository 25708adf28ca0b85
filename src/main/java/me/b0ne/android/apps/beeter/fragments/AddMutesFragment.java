/*
 * Shows and edits one stored list of mute entries, either words or client names depending on the
 * mode id given to newInstance. onCreateView builds the input field, add button and list, then
 * onActivityCreated loads the list for that mode and binds it to a MuteWordAdapter. It also wires
 * swipe-to-delete, the keyboard Done action and the add button. Every edit changes the adapter's
 * list in memory, then reloads, changes and saves the stored list for the same mode so both keep
 * one order, and ends with AppUtils.clearCacheAndData.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.MuteWordAdapter;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.MuteWord;

public final class AddMutesFragment extends Fragment {

    Context context;
    EditText inputField;
    RecyclerView recyclerView;
    private ArrayList<MuteWord> mutes;
    private MuteWordAdapter adapter;
    private ImageButton addButton;

    /**
     * Stores the mode under "add_mutes_mode_id". onActivityCreated reads it back with a default of
     * 0; only 1 selects word mode, and any other value stores client names.
     */
    public static AddMutesFragment newInstance(int modeId) {
        AddMutesFragment fragment = new AddMutesFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("add_mutes_mode_id", modeId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_mutes, container, false);

        inputField = (EditText) rootView.findViewById(R.id.mutes_word_input);
        addButton = (ImageButton) rootView.findViewById(R.id.add_btn);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is used for loading, saving, the adapter and the input method
        // service.
        context = getActivity().getApplicationContext();

        final int modeId = getArguments().getInt("add_mutes_mode_id", 0);

        // This same list object is handed to the adapter below, and later edits reach it through
        // adapter.items.
        mutes = MuteWord.load(context, modeId);

        adapter = new MuteWordAdapter(context, mutes, modeId);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(context));

        // Swiping an entry to the right removes it from the list and from storage
        ItemTouchHelper itemTouch = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
            // onMove returns false and isLongPressDragEnabled is false, so the UP and DOWN drag
            // flags never reorder rows; only the right swipe acts.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Deletes the same index from the displayed list and from a fresh copy of the
                // stored list. This relies on both lists sharing one order: both start from
                // MuteWord.load, and every insert goes to index 0 of each. For example, swiping
                // the third row removes index 2 in both.
                int swipedPosition = viewHolder.getAdapterPosition();
                adapter.notifyItemRemoved(swipedPosition);
                adapter.items.remove(swipedPosition);
                ArrayList<MuteWord> savedMutes = MuteWord.load(adapter.context, adapter.modeId);
                savedMutes.remove(swipedPosition);
                MuteWord.save(adapter.context, adapter.modeId, savedMutes);

                // Runs the same clean-up as after an add.
                AppUtils.clearCacheAndData(context);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        itemTouch.attachToRecyclerView(recyclerView);

        // Mode 1 is the word list; every other mode id takes the client-name branch, for both the
        // analytics screen name and the hint.
        if (modeId == 1) {
            AppUtils.sendScreenName(context, "mutes-add-word-preference");
            inputField.setHint(R.string.pref_add_word_hint);
        } else {
            AppUtils.sendScreenName(context, "mutes-add-client-preference");
            inputField.setHint(R.string.pref_add_client_hint);
        }

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is handled. It returns true even when the field is empty,
                // so the action counts as consumed, and it returns false for every other action.
                if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                    String input = inputField.getText().toString();
                    // Empty input adds nothing, while whitespace-only text is not trimmed and is
                    // stored as typed.
                    if (input.length() != 0) {
                        final MuteWord mute = new MuteWord();
                        if (modeId == 1) {
                            mute.word = input;
                        } else {
                            mute.clientName = input;
                        }
                        mute.createdAt = new Date();

                        inputField.setText("");
                        // New entries go to index 0 of both the displayed and the stored list,
                        // newest first, which keeps their positions matched for swipe deletion.
                        adapter.items.add(0, mute);
                        adapter.notifyItemInserted(0);
                        ArrayList<MuteWord> savedMutes = MuteWord.load(adapter.context, adapter.modeId);
                        savedMutes.add(0, mute);
                        MuteWord.save(adapter.context, adapter.modeId, savedMutes);
                        // The scroll is posted so it runs after the RecyclerView has handled the
                        // insert, bringing the new top row into view.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });

                        AppUtils.clearCacheAndData(context);
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Repeats the Done-action block above step for step, so entries added by button and by
        // keyboard are built, shown and stored the same way.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = inputField.getText().toString();
                if (input.length() != 0) {
                    final MuteWord mute = new MuteWord();
                    if (modeId == 1) {
                        mute.word = input;
                    } else {
                        mute.clientName = input;
                    }
                    mute.createdAt = new Date();

                    inputField.setText("");
                    adapter.items.add(0, mute);
                    adapter.notifyItemInserted(0);
                    ArrayList<MuteWord> savedMutes = MuteWord.load(adapter.context, adapter.modeId);
                    savedMutes.add(0, mute);
                    MuteWord.save(adapter.context, adapter.modeId, savedMutes);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    });

                    AppUtils.clearCacheAndData(context);
                }
            }
        });

        // Clears focus, then 100 ms later, on a Handler bound to the current thread, asks the
        // input method manager to hide the soft keyboard for the field's window.
        inputField.clearFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
            }
        }, 100);
    }

}
