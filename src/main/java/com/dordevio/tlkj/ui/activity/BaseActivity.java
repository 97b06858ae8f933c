/*
 * Stores the activity itself in mContext during onCreate, so subclasses and their inner listeners
 * can use it as their Context.
 */
package com.dordevio.tlkj.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}
}
