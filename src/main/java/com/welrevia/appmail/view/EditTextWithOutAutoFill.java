/*
 * An EditText that reports no autofill type, so the system autofill service does not offer to fill
 * it.
 */
package com.welrevia.appmail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithOutAutoFill extends EditText {

	public EditTextWithOutAutoFill(Context context) {
		super(context);
	}

	public EditTextWithOutAutoFill(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextWithOutAutoFill(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditTextWithOutAutoFill(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returning AUTOFILL_TYPE_NONE makes the platform skip this field for autofill.
	 */
	@Override
	public int getAutofillType() {
		return AUTOFILL_TYPE_NONE;
	}

}
