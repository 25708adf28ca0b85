/*
 * Shows a direct message conversation with one user and sends new messages to that user.
 * onActivityCreated loads the stored messages involving the opponent screen name from the current
 * user's Realm database in id order. It takes the opponent's user info from the first matching
 * message, or from the JSON argument when no message supplies it, and hands the list to
 * DirectMessageAdapter. The text watcher keeps remainingChars current and the send button checks
 * it before starting SendDmTask. On success that task saves the returned message and appends it to
 * the adapter's list. The adapter's selected position is saved and restored through instance
 * state.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.DirectMessageAdapter;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DirectMessage2;
import me.b0ne.android.apps.beeter.models.TwitterConfiguration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import twitter4j.DirectMessage;
import twitter4j.Twitter;

/**
 * ダイレクトメッセージ（会話）画面
 */
public final class DmConversationFragment extends Fragment {
    private RecyclerView recyclerView;

    EditText inputEdit;
	private TextView countdownText;
    Button sendButton;
    CDialogFragment loadingDialog;

	public DirectMessageAdapter messageAdapter;

	/**
	 * This value appears in the counter until the first edit; the text watcher then replaces it
	 * with the computed remaining count. A negative value blocks sending.
	 */
	int remainingChars = 10000;
	/**
	 * Loaded in onActivityCreated and passed to the character counter on every text change.
	 */
	private TwitterConfiguration textLengthConfig;

	Context appContext;
	private BTTwitterUser opponentUser;
	private BTTwitterUser currentUser;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dm_conversation, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        LinearLayoutManager lm = new LinearLayoutManager(this.getActivity());
        // Stacking from the end anchors the list at the bottom, so the last messages in id order
        // are visible when the screen opens.
        lm.setStackFromEnd(true);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
		inputEdit = (EditText) v.findViewById(R.id.input_dm);
		
		countdownText = (TextView) v.findViewById(R.id.text_countdown);
        countdownText.setText(String.valueOf(this.remainingChars));
		
		this.sendButton = (Button) v.findViewById(R.id.send_btn);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        Context context = this.getActivity().getApplicationContext();
        appContext = context;

        // Loaded before the watcher is attached, because the watcher reads it on every change.
        this.textLengthConfig = TwitterConfiguration.loadConfiguration(context);
		String inReplyToScreenName;
		io.realm.Realm realm;
		io.realm.RealmQuery query;
		io.realm.RealmResults storedMessages;
        ArrayList<DirectMessage2> messages;
        DirectMessage2 message;
        ActionBar actionBar;
        String userString;

        this.currentUser = BTTwitterUser.loadCurrentUser(context);

		// 編集欄の文字数カウンターを実装
		inputEdit.addTextChangedListener(this.textWatcher);
        inputEdit.requestFocus();

		// ローディングダイアログ
		loadingDialog = CDialogFragment.newInstance();
		loadingDialog.setLoading(true);
		loadingDialog.setContentViewId(R.layout.loading_dialog);

		// 引数からデータ取得
		inReplyToScreenName = this.getArguments().getString("conversation_opponent_screen_name");

		// データベース接続
		realm = AppPrefs.openRealm(context, this.currentUser.getUserId());
		
		// 専用クエリでDBからデータを引っ張ってくる
		query = realm.where(DirectMessage2.class);
		// When the opponent is the current user, only messages both sent and received by that name
		// match. Otherwise any message whose sender or recipient is the opponent matches: with
		// opponent "bob", both a message to bob and a message from bob are loaded.
		if (inReplyToScreenName.equals(this.currentUser.screenName)) {
            storedMessages = query.equalTo("senderScreenName", inReplyToScreenName)
                    .equalTo("recipientScreenName", inReplyToScreenName)
                    .findAllSorted("id");
        }
        else {
            storedMessages = query.equalTo("senderScreenName", inReplyToScreenName)
                    .or().equalTo("recipientScreenName", inReplyToScreenName)
                    .findAllSorted("id");
        }

        messages = new ArrayList<>();
		// Each result is added to a plain ArrayList for the adapter. The first message involving
		// the opponent decides whether the sender or the recipient user record becomes
		// opponentUser.
		for (int i = 0; i < storedMessages.size(); i++) {
            message = (DirectMessage2) storedMessages.get(i);
            messages.add(message);
            // 相手のユーザ情報をDMのリレーションから取得
            if (this.opponentUser == null) {
                if (message.getSenderScreenName().equals(inReplyToScreenName)) {
                    this.opponentUser = DirectMessage2.getSenderUser(message);
                }
                else if (message.getRecipientScreenName().equals(inReplyToScreenName)) {
                    this.opponentUser = DirectMessage2.getRecipientUser(message);
                }
            }
		}
		
		// データベースを閉じる
		realm.close();

        // 引数のユーザ情報を取得
        userString = this.getArguments().getString("dm_user_json_string");
        // The JSON argument is used only when no stored message supplied the opponent, for example
        // in a conversation with no stored messages yet.
        if (this.opponentUser == null && userString != null) {
            // データが1件もない場合は自分で生成する
            this.opponentUser = BTTwitterUser.parseUser(userString);
        }

        // アクションバー
        actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setTitle(this.opponentUser.name);
        actionBar.setSubtitle("@" + this.opponentUser.screenName);

        // Adapterを設定
        this.messageAdapter = new DirectMessageAdapter(context, this.getFragmentManager(), messages);
		// The adapter gets the opponent screen name as given in the arguments.
		this.messageAdapter.partnerScreenName = inReplyToScreenName;
		// Restored from the key that onSaveInstanceState writes.
		if (savedInstanceState != null) {
            this.messageAdapter.selectedPosition = savedInstanceState.getInt("selected_position");
        }
        recyclerView.setAdapter(this.messageAdapter);

        /* DM送信ボタンのリスナーを設定 */
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text or a negative remaining count aborts the send. Otherwise the button
                // stays disabled until SendDmTask.onPostExecute re-enables it, so a second send
                // cannot start while one is running.
                String inputText = inputEdit.getText().toString();
                // 空の入力や文字数超過の場合は送信しない
                if (inputText.length() == 0 || remainingChars < 0) {
                    return;
                }

                // 送信ボタンを無効化
                sendButton.setEnabled(false);

                // ローディングダイアログ
                getFragmentManager().beginTransaction().add(loadingDialog, null).commitAllowingStateLoss();

                // キーボードを隠す
                Utils.closeKeyBoard(appContext, inputEdit);

                // DM送信タスクを開始
                new SendDmTask().execute(inputText);
            }
        });
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the adapter's current selection under the key that onActivityCreated reads back.
		super.onSaveInstanceState(outState);

		// 選択位置を保存
		outState.putInt("selected_position", this.messageAdapter.selectedPosition);
	}

	/**
	 * Runs sendMessage off the UI thread. A null result means the send failed; the input text is
	 * then kept so it can be sent again.
	 */
	class SendDmTask extends AsyncTask<String, Void, DirectMessage> {
		@Override
        protected DirectMessage doInBackground(String... textStr) {
			return this.sendMessage(textStr);
		}

        @Override
        protected void onPostExecute(DirectMessage message) {
			// 送信ボタンを有効化
			sendButton.setEnabled(true);
			
			// ローディングダイアログを閉じる
			if (message == null) {
				// On failure only the loading dialog is removed; the input keeps its text.
				getFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
			else {
				// 入力欄をクリア
				inputEdit.setText("");

                // 追加を通知
                DirectMessage2 dm = DirectMessage2.fromDirectMessage(message);
                // The sent message is saved in the current user's database, then its stored copy
                // is appended so it shows without a reload.
                dm = AppPrefs.runRealmTransaction(appContext, currentUser.getUserId(), dm);
                // notifyDataSetChanged redraws the whole list, and with stackFromEnd the appended
                // message appears at the bottom.
                messageAdapter.messages.add(dm);
                messageAdapter.notifyDataSetChanged();

				// ローディングダイアログ
				getFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
			}
		}
		
		/**
		 * DM送信の実体
		 */
		private DirectMessage sendMessage(String... textStr) {
            String textParam = textStr[0];
            DirectMessage result = null;
            Twitter twitter;

			twitter = TwitterHelper.createTwitter();
			try {
				// The message is addressed by opponentUser's id, not by the screen name argument.
				// lookupUsers then fills in user data on the result. If the send succeeds but the
				// lookup throws, the exception is logged and the non-null result is still
				// returned.
				result = twitter.sendDirectMessage(opponentUser.getUserId(), textParam);
				DirectMessage2.lookupUsers(Collections.singletonList(result));
			}
			catch (Exception twe) {
				Log.e("beeter", "DmConversationFragment:" + SendDmTask.class.getSimpleName() + ":" + twe.getMessage());
			}
			
			return result;
		}
	}

	/**
	 * 編集フィールドの文字数カウンター実装
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// no operation
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The final true is passed straight to getRemainingCharacters. The result is stored
			// for the send check and colours the counter: gray when zero or above, red when
			// negative.
			int len = TwitterHelper.getRemainingCharacters(textLengthConfig, s.toString(), true);
			remainingChars = len;
			countdownText.setText(String.valueOf(len));

            if (len >= 0) {
                countdownText.setTextColor(ContextCompat.getColor(appContext, R.color.gray_777));
            }
            else {
                countdownText.setTextColor(Color.RED);
            }
		}

		@Override
		public void afterTextChanged(Editable s) {
			// no operation
		}
	};

	/**
	 * 会話ビューを生成する
	 * @param screenName  相手のスクリーン名
	 * @param userString  相手のユーザ情報のJSON文字列
	 * @return 会話フラグメント
	 */
	public static DmConversationFragment newConversation(String screenName, String userString) {
		// Both values are stored as given. screenName must be non-null, while userString may be
		// null when a stored message can supply the opponent.
		DmConversationFragment fragment = new DmConversationFragment();
		Bundle args = new Bundle();
		args.putString("conversation_opponent_screen_name", screenName);
		args.putString("dm_user_json_string", userString);
		fragment.setArguments(args);

		return fragment;
	} 
}
