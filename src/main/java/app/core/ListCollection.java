/*
 * Copies each item's title, in index order, into a list that an ArrayAdapter shows in a ListView
 * built in code and set as the whole content view, so row n is item n of the feed. The options
 * menu holds one Settings entry, and any selection opens Settings.
 */
package app.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.parser.RSSFeed;

import freefallapps.bangladesh.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * News list: one row per item of the feed that SplashActivity passes as "feed0", showing its title.
 */
public class ListCollection extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this extra, feed is null and the loop below throws, so the screen must be
		// started with the feed in its intent.
		RSSFeed feed = (RSSFeed) getIntent().getSerializableExtra("feed0");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < feed.getItemCount(); i++) {
			titles.add(feed.getItem(i).getTitle());
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the menu show. Because this is the only item, onOptionsItemSelected
		// does not check the item id.
		menu.add(R.string.title_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, Settings.class));
		return true;
	}
}
