package com.valberia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class ValberiaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the layout; onCreateOptionsMenu adds the options menu.
		setContentView(R.layout.activity_valberia);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.valberia, menu);
		return true;
	}

}
