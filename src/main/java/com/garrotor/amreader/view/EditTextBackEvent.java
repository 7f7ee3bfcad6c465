package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.garrotor.amreader.listener.EditTextBackListener;

/**
 * An EditText that reports the back key pressed while the soft keyboard is up, with its text.
 */
public class EditTextBackEvent extends EditText {

	private EditTextBackListener backListener;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEditTextImeBackListener(EditTextBackListener listener) {
		backListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backListener != null) {
			backListener.onTextBack(this, getText().toString());
		}
		// The keyboard still closes as usual.
		return super.onKeyPreIme(keyCode, event);
	}
}
