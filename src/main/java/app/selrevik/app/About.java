/*
 * Android screen that logs a start message, then shows the about layout with no further logic.
 */
package app.selrevik.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.selrevik.R;

public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("ABOUT"," Start");
		// Without this layout the activity would open with nothing on screen.
		setContentView(R.layout.activity_about);
		
	}	
}
