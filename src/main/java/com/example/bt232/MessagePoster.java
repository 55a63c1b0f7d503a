/*
 * Keeps a TextView and a message and, when run, sets the view's text to that message.
 */
package com.example.bt232;

import android.widget.TextView;

public class MessagePoster implements Runnable {

	private TextView textView;
	private String message;

	public MessagePoster(TextView textView, String message) {
		this.textView = textView;
		this.message = message;
	}

	@Override
	public void run() {
		textView.setText(message);
	}
}
