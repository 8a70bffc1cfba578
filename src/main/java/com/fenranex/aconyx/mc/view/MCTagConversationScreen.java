/*
 * Shows the conversations under one tag. The launcher puts the tag name in the "tag_name" extra,
 * and onCreate copies it into a new bundle that becomes TagConversationFragment's arguments.
 * onPostCreate runs after onCreate, so mTagName is already set when it builds the toolbar title
 * from it.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.TagConversationFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;

public class MCTagConversationScreen extends BaseActivity {

	private String mTagName;
	private TagConversationFragment tagConversationFragment;

	public static void actionViewTagConversations(Context context, String tagName) {
		Intent intentChatName = new Intent(context, MCTagConversationScreen.class);
		// FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
		// activity.
		intentChatName.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentChatName.putExtra("tag_name", tagName);
		context.startActivity(intentChatName);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_conversation_screen);
		// Must run in onCreate, because onPostCreate reads the mTagName field that this call sets.
		final Bundle extractData = extractDataFromBundle(getIntent());
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		tagConversationFragment = new TagConversationFragment();
		tagConversationFragment.setArguments(extractData);
		fragTransaction.replace(R.id.frag_message, tagConversationFragment);
		fragTransaction.commit();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		// The title is the lbl_tag string, a space, then MCUtil.getFullTagName(mTagName). If the
		// extra was missing, null is passed to getFullTagName.
		actionBar.setTitle(getString(R.string.lbl_tag) + " " + MCUtil.getFullTagName(mTagName));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_black_24dp);
		// The layout's own back and title views are hidden, since the toolbar now provides both.
		findViewById(R.id.layout_back).setVisibility(View.GONE);
		findViewById(R.id.layout_title).setVisibility(View.GONE);

	}

	public Bundle extractDataFromBundle(Intent intent) {
		Bundle data = new Bundle();

		// Without the extra, mTagName keeps its current value, which is null on a new instance,
		// and "tag_name" is stored as null.
		if (intent.hasExtra("tag_name")) {

			mTagName = intent.getStringExtra("tag_name");
		}
		data.putString("tag_name", mTagName);
		return data;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MCUtil.performClickVibrate();
		switch (item.getItemId()) {
		// The toolbar arrow finishes the screen, just as back does.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}
}
