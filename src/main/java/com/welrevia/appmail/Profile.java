/*
 * Keeps one account's contacts and preferences as JSON files through PkgIStore, named after the
 * mail id. Local files are read first, and the server is asked through CmdOper only when they are
 * missing; a server result is saved back. The login key for server calls is fetched once per
 * instance. parseContact turns a contact list into ChipsItems sorted by email, skipping hidden
 * groups and formatting names by the configured name style.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrevia.appmail.store.PkgIStore;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.Preference;
import com.belrodor.api.shared.contact.Contact;
import com.belrodor.api.shared.contact.ContactList;
import com.belrodor.api.shared.contact.Group;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Profile {
	private final static String TAG = "Profile";
	private final static String POST_PREF_FILENAME = ".pref";
	private final static String POST_CONTACT_FILENAME = ".Contact";
	private Context context;
	private Gson gson;
	private PkgIStore pkgIStore;
	/**
	 * Starts null; getKey fills it on first use and reuses it for this instance's later server
	 * calls.
	 */
	private String sKey;
	private long lMailId;
	
	public Profile(Context context, long lMailId) {
		super();
		this.context = context;
		this.lMailId = lMailId;
		this.gson = new Gson();
		this.pkgIStore = new PkgIStore(context);
	}

	public long getMailId() {
		return lMailId;
	}

	/**
	 * Reads the cached copy first. It goes to the server when there is no local file or the JSON
	 * fails to parse, and a server result is cached again; a failed fetch is not.
	 */
	public ContactList getContact(Config config) {
		String jsonString = getLocalContact();
		
		if (jsonString == null) {
			Log.d(TAG, "get server contact");
			return reloadContact(getKey(config));
		}
		else {
			Log.d(TAG, "get local contact");
			try {
				return gson.fromJson(jsonString, new TypeToken<ContactList>() {}.getType());
			} catch (Exception e) {
				Log.w(TAG, "Exception", e);
				return reloadContact(getKey(config));
			}
		}
	}
	
	/**
	 * Returns null for a null list. Contacts without an email are skipped. The map is keyed by
	 * email, so a later put replaces an earlier one: an ungrouped contact beats a personal group
	 * entry, which beats a shared group entry. The result follows String order of the emails.
	 */
	public ArrayList<ChipsItem> parseContact(ContactList contactList, List<ContactGroup> listContactGroup) {
		if (contactList == null)
			return null;
		
		ArrayList<ChipsItem> arrayList = new ArrayList<ChipsItem>();
		//要依email排序, TreeMap<>()預設是依照key來排序的
		TreeMap<String, String> treeMap = new TreeMap<String, String>();
		ChipsItem chipsItem;
		
		//使用者可設定的是Contact name的內容顯示方式, 列舉如下:
		//CACHE_FULL_NAME = 0; 	lastName firstName  
		//CACHE_HALF_NAME = 1;	firstName lastName
		//CACHE_SHORT_NAME = 2;
		//CACHE_COMPANY_NAME = 3;
		//CACHE_CLASSIFIED = 4;	classifiedAs
		int contactSetting = new Config(context).getContactNameType();
		
		//shared group, personal group 依可顯示控制處理
		for (Group gp : contactList.getSharedGroupList()) {
			if (!isShowGroup(listContactGroup, gp, ContactGroup.Type.Shared))
				continue;
			for (Contact contact : gp.getChildren()) {
				if(contact.getEmail() != null)
					treeMap.put(contact.getEmail(), getName(contact.getEmail(), getContactName(contact, contactSetting)));
			}
		}
		for (Group gp : contactList.getGroupList()) {
			if (!isShowGroup(listContactGroup, gp, ContactGroup.Type.Personal))
				continue;
			for (Contact contact : gp.getChildren()) {
				if(contact.getEmail() != null)
					treeMap.put(contact.getEmail(), getName(contact.getEmail(), getContactName(contact, contactSetting)));
			}
		}
		//for group id=0 / no group
		Group group = new Group();
		group.setId("0");
		if (isShowGroup(listContactGroup, group, ContactGroup.Type.Personal)) {
			for (Contact contact : contactList.getContactList()) {
				if(contact.getEmail() != null)
					treeMap.put(contact.getEmail(), getName(contact.getEmail(), getContactName(contact, contactSetting)));
			}	
		}
		
		Map.Entry<String,String> entry; 
		for(Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator();it.hasNext();){
			entry = it.next();
			chipsItem = new ChipsItem(entry.getValue(), entry.getKey());
			arrayList.add(chipsItem);
		}
		
		return arrayList;

	}
	
	/**
	 * listContactGroup lists hidden groups: a group is hidden when an entry has the same type and
	 * id. A null list shows every group.
	 */
	private boolean isShowGroup(List<ContactGroup> listContactGroup, Group gp, ContactGroup.Type type) {
		if (listContactGroup == null)
			return true;
		
		for (ContactGroup c : listContactGroup) {
			if (c.getType() == type && c.getId().equals(gp.getId()))
				return false;
		}
		return true;
	}
	
	/**
	 * A null server reply is neither saved nor replacing the existing cache file; null is
	 * returned.
	 */
	public ContactList reloadContact(String sKey) {
		Log.d(TAG, "load server contact");
		ContactList contactList = CmdOper.getContactList(sKey);
		
		Log.d(TAG, "save contact");
		if (contactList != null)
			saveContact(contactList);
		return contactList;
	}
	
	public String getLocalContact() {
		return read(getContactFileName());
	}
	
	public boolean saveContact(ContactList contactList) {
		return save(getContactFileName(), gson.toJson(contactList));
	} 
	
	private String getName(String email, String name) {
		return ( name == null || name.equals("") ) ? email.split("@")[0] : name;
	}
	
	/**
	 * Unlike getContact, a local file that is present is used as is, with no server fallback when
	 * it fails to parse.
	 */
	public Preference getPref(Config config) {
		Preference pref;
		String jsonPref = read(getPrefFileName());
		if (jsonPref == null) {
			Log.d(TAG, "get server pref");
			pref = reloadPref(getKey(config));
		}
		else {
			Log.d(TAG, "get local pref");
			pref = Utility.fromJson(jsonPref, Preference.class);
		}
		return pref;
	}
	
	
	/**
	 * A null key from getLoginKey is not kept, so the next call asks again.
	 */
	private String getKey(Config config) {
		if (sKey == null)
			sKey = CmdOper.getLoginKey(config);
	
		return sKey;
	}

	/**
	 * Only a non-null preference is saved; null is returned without touching the cached file.
	 */
	public Preference reloadPref(String sKey) {
		Preference pref = CmdOper.getPreference(sKey);
		if (pref == null)
			return null;
		
		save(getPrefFileName(), gson.toJson(pref));
		return pref;
	}
	
	
	private boolean save(String fileName, String content) {
		return pkgIStore.save(fileName, content);
		
	}
	
	private String read(String fileName) {
		return pkgIStore.read(fileName);
	}
	
	/**
	 * For mail id 42 this gives "42.Contact", and getPrefFileName gives "42.pref".
	 */
	private String getContactFileName() {
		return lMailId + POST_CONTACT_FILENAME;
	}
	
	private String getPrefFileName() {
		return lMailId + POST_PREF_FILENAME;
	}

	/**
	 * Falls back to the string resource when the config has no value for this type.
	 */
	public String webmailSignatureTitle(Config config) {
		return config.get(Config.Type.webmailSignatureTitle, context.getString(R.string.EntriesOff_WebMailSignature));
	}
	
	//get formatted contact name
	public String getContactName(Contact contact, int contactSetting) {
		String contactName = "";
		switch (contactSetting) {
		case 0: //CACHE_FULL_NAME
			contactName = contact.getLastName();
			if (contactName == null || contactName.length() <= 0) {
				contactName = contact.getFirstName();
				break;
			}
			if (contact.getFirstName() != null && contact.getFirstName().length() > 0) {
				contactName += " " + contact.getFirstName();
			}
			break;
		case 1: //CACHE_HALF_NAME
			contactName = contact.getFirstName();
			if (contactName == null || contactName.length() <= 0) {
				contactName = contact.getLastName();
				break;
			}
			if (contact.getLastName() != null && contact.getLastName().length() > 0) {
				contactName += " " + contact.getLastName();
			}
			break;
		case 3: //CACHE_COMPANY_NAME
			contactName = contact.getFirstName();
			break;
		case 4: //CACHE_CLASSIFIED
			contactName = contact.getClassifiedAs();
			break;
		case 2: //CACHE_SHORT_NAME
		default:
			contactName = contact.getLastName();
			break;
		}
		return contactName;
	}
	
}
