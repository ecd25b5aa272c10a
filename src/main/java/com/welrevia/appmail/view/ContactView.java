/*
 * A contact chip inside a token field; selecting it shows the contact's full display text with a
 * dialog to delete the chip from the field given to setParent.
 */
package com.welrevia.appmail.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tokenautocomplete.TokenCompleteTextView;
import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.R;

public class ContactView extends LinearLayout {

	private TokenCompleteTextView parent;
	public ContactView(Context context) {
		super(context);
	}

	public ContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		
		// Only selection opens the dialog. A chip with no ChipsItem tag does nothing.
		if (selected) {
			final ChipsItem contact = (ChipsItem) this.getTag();
			if (contact == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(contact.getFullDisplay())
		       .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       })
		       .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // The parent is set by ContactsCompletionView when it builds the chip;
		        	   // without it, Delete just closes the dialog.
		        	   if (parent != null) {
		        		   parent.removeObject(contact);
		        	   }
		           }
		       })
		       .setCancelable(false)
		       .show();
		}
	}

	public void setParent(TokenCompleteTextView parent) {
		this.parent = parent;
	}
}
