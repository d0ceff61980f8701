package by.talriren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The external game's screen. Started with extras "activity" (the game activity's class name) and
 * "state" (JSON); it returns the state to that activity as "result" when the player finishes, or
 * as "cancel" when the player backs out.
 */
public class OverrideActivity extends Activity {
	private String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = getIntent().getStringExtra("state");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(state);
		layout.addView(text);
		Button done = new Button(this);
		done.setId(R.id.done_button);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToGame("result");
			}
		});
		layout.addView(done);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		returnToGame("cancel");
	}

	private void returnToGame(String extra) {
		Intent intent = new Intent();
		intent.setClassName(this, getIntent().getStringExtra("activity"));
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(extra, state);
		startActivity(intent);
		finish();
	}
}
