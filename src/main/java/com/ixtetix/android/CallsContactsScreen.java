/*
 * Shows contacts, coded in views, for starting chats and voice or video calls, built from the
 * rooms array of a shared JSON state object. show() builds the layout when the ready supplier
 * allows it and makes it the activity's content. render() rebuilds the list on each search edit.
 * The chat and call buttons check ready again before calling Actions. pause() marks the screen
 * inactive and clears its views, and resume() rebuilds it with show(), keeping the query.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallsContactsScreen {
	interface Actions {
		void call(JSONObject room, boolean video);

		void chat(JSONObject room);
	}

	final Activity activity;
	final JSONObject state;
	final BooleanSupplier ready;
	final Actions actions;
	final Runnable back;
	LinearLayout root;
	LinearLayout list;
	boolean active;
	/**
	 * Runs after the layout becomes the content view and before the first render; it does nothing
	 * by default.
	 */
	Runnable onLayout = () -> {};
	/**
	 * Kept across pause and resume and written back into the new search field.
	 */
	String query = "";

	CallsContactsScreen(Activity activity, JSONObject state, BooleanSupplier ready,
			Actions actions, Runnable back) {
		this.activity = activity;
		this.state = state;
		this.ready = ready;
		this.actions = actions;
		this.back = back;
	}

	void show() {
		// active is set even when not ready, so no views are built and render stays a no-op until
		// show runs again.
		active = true;
		if (!ready.getAsBoolean())
			return;
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(20, 40, 20, 24);
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			// Replaces the initial padding with the system bar insets plus 20 at top and bottom.
			view.setPadding(20, insets.getSystemWindowInsetTop() + 20, 20,
					insets.getSystemWindowInsetBottom() + 20);
			return insets;
		});
		TextView title = new TextView(activity);
		title.setText(L10n.t("Calls"));
		title.setTextSize(26);
		root.addView(title);
		Button close = new Button(activity);
		close.setText(L10n.t("Back"));
		close.setOnClickListener(view -> close());
		root.addView(close);
		TextView info = new TextView(activity);
		info.setText(L10n.t("Contacts are shown while the conversation is active. This is not a call history."));
		root.addView(info);
		EditText search = new EditText(activity);
		search.setSingleLine(true);
		search.setHint(L10n.t("Search"));
		search.setText(query);
		root.addView(search);
		ScrollView scroll = new ScrollView(activity);
		list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		// Zero height with weight 1 lets the scroll area fill the remaining space.
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence value, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence value, int start, int before, int count) {
				query = value.toString();
				render();
			}

			@Override
			public void afterTextChanged(Editable value) {
			}
		});
		activity.setContentView(root);
		onLayout.run();
		render();
	}

	void render() {
		// Skips while paused, while not ready, or before show has created the list.
		if (!active || !ready.getAsBoolean() || null == list)
			return;
		list.removeAllViews();
		try {
			JSONArray rooms = state.getJSONArray("rooms");
			ArrayList<JSONObject> items = new ArrayList<>();
			for (int index = 0; index < rooms.length(); index++) {
				JSONObject room = rooms.getJSONObject(index);
				// Only rooms with a secret (or ratchet) and a role are listed. The name filter ignores case in
				// the default locale, and an empty query matches every room.
				if ((room.has("secret") || room.has("ratchet")) && room.has("role") &&
						room.optString("name", "").toLowerCase(Locale.getDefault())
								.contains(query.toLowerCase(Locale.getDefault())))
					items.add(room);
			}
			// Sorted by name ignoring case. A room without a name sorts as an empty string, so it
			// comes first, though its button reads "Independent".
			items.sort((first, second) -> first.optString("name").compareToIgnoreCase(
					second.optString("name")));
			if (items.isEmpty()) {
				TextView empty = new TextView(activity);
				empty.setText(L10n.t("No results"));
				list.addView(empty);
			}
			for (JSONObject room : items) {
				LinearLayout item = new LinearLayout(activity);
				item.setOrientation(LinearLayout.VERTICAL);
				Button name = new Button(activity);
				name.setText(room.optString("name", "Independent"));
				name.setAllCaps(false);
				name.setOnClickListener(view -> {
					if (ready.getAsBoolean())
						actions.chat(room);
				});
				item.addView(name);
				LinearLayout row = new LinearLayout(activity);
				Button voice = new Button(activity);
				Button video = new Button(activity);
				voice.setText(L10n.t("Voice call"));
				video.setText(L10n.t("Video call"));
				voice.setOnClickListener(view -> {
					if (ready.getAsBoolean())
						actions.call(room, false);
				});
				video.setOnClickListener(view -> {
					if (ready.getAsBoolean())
						actions.call(room, true);
				});
				row.addView(voice, new LinearLayout.LayoutParams(0, -2, 1));
				row.addView(video, new LinearLayout.LayoutParams(0, -2, 1));
				item.addView(row);
				list.addView(item);
			}
		} catch (Exception unavailable) {
			TextView error = new TextView(activity);
			error.setText(L10n.t("Unable to load contacts"));
			list.addView(error);
		}
	}

	void pause() {
		active = false;
		// The list reference survives, but render stays idle because active is now false.
		if (null != root)
			root.removeAllViews();
	}

	void resume() {
		show();
	}

	void close() {
		pause();
		// The screen is paused before back runs, so no later edit re-renders it.
		back.run();
	}
}
