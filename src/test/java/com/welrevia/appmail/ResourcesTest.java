/*
 * Reads every id field of the generated R.layout and R.menu classes by reflection and inflates
 * each resource in a Robolectric activity. A layout fails the test when inflation throws, and a
 * menu fails when inflation throws or it comes out empty.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Every layout inflates with the view classes it names, and every menu has its items. */
	@Test
	public void layoutsAndMenusInflate() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		for (Field f : R.layout.class.getFields())
			LayoutInflater.from(a).inflate(f.getInt(null), new FrameLayout(a), true);
		for (Field f : R.menu.class.getFields()) {
			Menu m = new PopupMenu(a, null).getMenu();
			a.getMenuInflater().inflate(f.getInt(null), m);
			// The field name is the assertion message, so a failure names the empty menu.
			assertTrue(f.getName(), m.size() > 0);
		}
	}
}
