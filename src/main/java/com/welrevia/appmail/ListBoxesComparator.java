/*
 * Orders folders by turning each full name into a sort key. INBOX, the draft, sent, sent_sent and
 * trash folders, and their subfolders get space-padded prefixes that sort before ordinary names,
 * and dots sort below every other character. Each system name met during comparison is recorded.
 * After Collections.sort, getSysBoxNum therefore gives how many sorted entries come before the
 * first user folder.
 */
package com.welrevia.appmail;

import com.belrodor.api.shared.MailFolder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ListBoxesComparator implements Comparator<MailFolder> {
    private Map<String,String> map = new HashMap<String,String>();
    private Set<String> set = new HashSet<String>();

    public ListBoxesComparator() {
    	
		// A space sorts below the '!' that follows each prefix, so more spaces sort earlier; with
		// INBOX's five spaces the order is INBOX, drafts, sent, sent_sent, trash.
		map.put(ListBoxes.boxDraft, "    ");
		map.put(ListBoxes.boxSent, "   ");
		map.put(ListBoxes.boxSent_sent, "  ");
		map.put(ListBoxes.boxTrash, " ");
    }

    public int compare(MailFolder o1, MailFolder o2) {
        return compareTo(getName(o1.getFullName()).toString().toLowerCase(Locale.getDefault()),
        		getName(o2.getFullName()).toString().toLowerCase(Locale.getDefault()));
    }
    
    public int compareTo(String o1, String o2) {
    	char[] c1 = o1.toCharArray();
        char[] c2 = o2.toCharArray();
        int len1 = c1.length;
        int len2 = c2.length;
        int n = Math.min(len1, len2);
        for (int i = 0; i < n; i++) {
            char c_1 = c1[i];
            char c_2 = c2[i];
            // A dot becomes char 0, so subfolders sort right after their parent and before
            // siblings such as inbox.a-b that continue with another character.
            if (c_1 == '.') {
                c_1 = 0;
            }
            if (c_2 == '.') {
                c_2 = 0;
            }
            if (c_1 != c_2) {
                return c_1 - c_2;
            }
        }
        // When one key is a prefix of the other, the shorter key sorts first.
        return len1 - len2;
    }
    
    /**
     * 
     * @return return 1st user box position
     */
    public int getSysBoxNum() {
    	return set.size();
    }

    private String getName(String name) {

        if (name.equals(ListBoxes.INBOX)) {
        	set.add(name);
            return "     !";
        } else {
            for (String key : map.keySet()) {
                int keyLength = key.length();
                if (keyLength <= name.length()) {
                    if (key.equals(name)) {
                    	set.add(name);
                        return (map.get(key) + "!");
                    } else if (name.matches(key + "\\..+")) {
                    	set.add(name);
                        return (map.get(key) + "!") + name.substring(keyLength + 1);
                    }
                }
            }
            return name;
        }
    }
}
