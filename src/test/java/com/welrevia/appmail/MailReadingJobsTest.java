package com.welrevia.appmail;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.activity.LoginMail;
import com.welrevia.appmail.fragments.ListMailsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MailReadingJobsTest extends AppTest {

	private FolderMails openMain(String folder) throws Exception {
		Intent i = new Intent(ctx, LoginMail.class);
		if (folder != null)
			i.putExtra("Notifying_Folder", folder);
		LoginMail login = Robolectric.buildActivity(LoginMail.class, i).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(FolderMails.class, next).setup().get();
	}

	private String tree(FolderMails a) {
		ListView tree = a.findViewById(R.id.tree_boxes);
		ListAdapter ta = tree.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < ta.getCount(); p++) {
			View v = ta.getView(p, null, tree);
			sb.append(((TextView) v.findViewById(R.id.demo_list_item_description)).getText()).append('=')
					.append(((TextView) v.findViewById(R.id.num_of_mails)).getText()).append(' ');
		}
		return sb.toString();
	}

	private ListMailsFragment list(FolderMails a) {
		return (ListMailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void explore() throws Exception {
		login(ALICE, ALICE_PW);
		FolderMails a = openMain(null);
		waitFor(() -> a.findViewById(R.id.tree_boxes) != null && ((ListView) a.findViewById(R.id.tree_boxes)).getAdapter() != null);
		System.out.println("TREE " + tree(a));
		waitFor(() -> list(a) != null && list(a).adapter.getCount() > 0);
		System.out.println("LIST " + list(a).adapter.getCount() + " " + a.getActionBar().getTitle() + " / " + a.getActionBar().getSubtitle());
		Thread.sleep(1000); idle();
		System.out.println("TREE " + tree(a));
	}
}
