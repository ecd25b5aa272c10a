/*
 * An email recipient field built on TokenCompleteTextView. Each entry becomes a ChipsItem chip,
 * with an error background when its address fails isValid. checkRecipient turns all chips into
 * EmailAddress objects only when every one is valid, and getInValidEmail reports the first invalid
 * one.
 */
package com.welrevia.appmail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;
import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.shared.EmailAddress;

import java.util.HashSet;

// Be careful with extending things like EditText. Check the parent class to see which constructors you need to implement.
public class ContactsCompletionView extends TokenCompleteTextView {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the chip, tags it with the contact, and links it back to this field so its delete
     * dialog can remove it.
     */
    @Override
    protected View getViewForObject(Object object) {
        ChipsItem contact = (ChipsItem) object;
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ContactView token = (ContactView)l.inflate(R.layout.contact_token, (ViewGroup)ContactsCompletionView.this.getParent(), false);
        ((TextView) token.findViewById(R.id.name)).setText(contact.getDisplayName());
        if (!isValid(contact.getMail())) {
            token.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.token_error_background));
        } else {
            token.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.token_background));
        }
        token.setTag(contact);
        token.setParent(this);
        return token;
    }

    @Override
    protected Object defaultObject(String completionText) {
        //Stupid simple example of guessing if we have an email or not
        int index = completionText.indexOf('@');
        if (index == -1) {
        	Config conf = new Config(getContext());
        	String companyName = conf.getEmail().split("@")[1];
            return new ChipsItem(completionText, completionText.replace(" ", "")+"@"+companyName);
        } else {
            // Text with '@' keeps the whole text as the address and uses the part before '@' as
            // the name.
            return new ChipsItem(completionText.substring(0, index), completionText);
        }
    }

	@Override
	public int getAutofillType() {
		return AUTOFILL_TYPE_NONE;
	}
	
	/**
	 * Returns null as soon as any token is invalid or is not a ChipsItem. With no tokens it
	 * returns an empty set.
	 */
	public HashSet<EmailAddress> checkRecipient() {
		HashSet<EmailAddress> addresses = new HashSet<EmailAddress>();
		for (Object object : getObjects()) {
			if (object instanceof ChipsItem) {
				ChipsItem contact = (ChipsItem) object;
				if (isValid(contact.getMail())) {
					addresses.add(new EmailAddress(contact.getName(), contact.getMail()));
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		return addresses;
	}
	
	public String getInValidEmail() {
		for (Object object : getObjects()) {
			if (object instanceof ChipsItem) {
				ChipsItem contact = (ChipsItem) object;
				if (!isValid(contact.getMail())) {
					return contact.getFullDisplay();
				}
			}
		}
		return null;
	}
	
	private boolean isValid(CharSequence target) {
		String email = target.toString().toLowerCase();
        String emailPattern = "^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$";
        if (email.matches(emailPattern))
        {
            return true;
        } else {
        	return false;
        }
	}
}
