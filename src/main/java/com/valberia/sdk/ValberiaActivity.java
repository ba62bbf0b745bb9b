package com.valberia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class ValberiaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the layout, and inflates the options menu at the top of the action bar when it is
		// present.
		setContentView(R.layout.activity_valberia);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.valberia, menu);
		return true;
	}

}
