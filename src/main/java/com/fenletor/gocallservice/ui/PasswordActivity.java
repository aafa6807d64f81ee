/*
 * Guards the settings screen with a four-digit keypad. Each digit button appends its digit to the
 * entry and reveals one asterisk. When four digits are in, authenticate compares them: a match
 * opens PreferenceActivity and finishes this screen, and a mismatch clears the entry and shows a
 * toast. The back button starts a new MainActivity and finishes this one.
 */
package com.fenletor.gocallservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenletor.gocallservice.R;

public class PasswordActivity extends Activity {
	static final String ADMIN_PASSWORD = "2803";
	static final int MAX = 4;
	
	/**
	 * Index i holds the view for digit i, so the loop's index is the digit passed to input.
	 */
	int buttons[] = new int[]{
			R.id.b0,
			R.id.b1,
			R.id.b2,
			R.id.b3,
			R.id.b4,
			R.id.b5,
			R.id.b6,
			R.id.b7,
			R.id.b8,
			R.id.b9
	};
	
	/**
	 * One asterisk per digit position; its length must equal MAX, since input indexes it by the
	 * entry's length.
	 */
	int asterisk[] = new int[]{
			R.id.p1,
			R.id.p2,
			R.id.p3,
			R.id.p4
	};
	
	boolean passwordSet[] = new boolean[MAX]; //set to false first.
	String password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		for (int i=0;i<buttons.length;i++) {
			final int value = i;
			// The buttons share one yellow tint, drawn over each background with SRC_ATOP.
			findViewById(buttons[i]).getBackground().setColorFilter(
					getResources().getColor(R.color.yellow),
					PorterDuff.Mode.SRC_ATOP);
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					input(value);
				}
			});
		}
		findViewById(R.id.bclear).getBackground().setColorFilter(
				this.getResources().getColor(R.color.yellow),
				PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.bclear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearPassword();
			}
		});
		findViewById(R.id.bback).getBackground().setColorFilter(
				this.getResources().getColor(R.color.yellow),
				PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.bback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
			    startActivity(intent);
			    finish();
			}
		});
	}
	
	//Method to get which Digit is pressed
	private void input(int num) {
		// The asterisk index is the number of digits entered so far, e.g. after "28" the third
		// asterisk appears. It stays in 0..3 only because authenticate clears the entry or leaves
		// the screen as soon as four digits are in.
		findViewById(asterisk[password.length()]).setVisibility(View.VISIBLE);
		password += num;
		
		if (password.length() == MAX) {
			authenticate();
		}
	}
	
	private void clearPassword() {
		password = "";
		for (int i=0;i<asterisk.length;i++) {
			findViewById(asterisk[i]).setVisibility(View.INVISIBLE);
		}
	}
	
	private void authenticate() {
		//admin password
		if (password.matches(ADMIN_PASSWORD)) {
			Intent intent = new Intent(this, PreferenceActivity.class);
		    startActivity(intent);
		    finish();
			
		//password fail
		} else {
			// A wrong entry hides all asterisks and empties the entry, so the next press starts
			// again at the first position.
			clearPassword();
			Toast.makeText(this, "Incorrect Password", Toast.LENGTH_LONG).show();
		}
	}
}
