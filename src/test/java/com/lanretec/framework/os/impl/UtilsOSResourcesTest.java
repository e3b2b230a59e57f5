/*
 * Checks that UtilsOS resolves layout, view and drawable names to the app's generated resource
 * ids. It also checks that the list row layout holds the views the list code looks up by name,
 * with the expected view types.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.apppack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsOSResourcesTest
{
	@Test
	public void listViewInflatesByNameAndItsViewsAreFoundByName()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int layout = UtilsOS.getAndroidLayoutId("list_view");
		// The name lookup gives the same id as the generated R field.
		assertEquals(R.layout.list_view, layout);
		// OSControlList falls back to list_view when this lookup gives -1
		assertEquals(-1, UtilsOS.getAndroidLayoutId("list_view_unaligned"));

		// With a null parent, the inflated row root itself is returned and searched.
		View row = LayoutInflater.from(activity).inflate(layout, null);
		assertTrue(row.findViewById(UtilsOS.getAndroidId("icon")) instanceof ImageView);
		assertTrue(row.findViewById(UtilsOS.getAndroidId("icon_right")) instanceof ImageView);
		assertNotNull(row.findViewById(UtilsOS.getAndroidId("title_only_layout")));
		assertNotNull(row.findViewById(UtilsOS.getAndroidId("title_and_lower_layout")));
		String[] texts = {"title", "title_right", "title_mid", "title_right_mid", "text_left", "text_right", "text_mid"};
		// Each of these ids must name a TextView; the id is also the failure message.
		for (int i = 0; i < texts.length; i++)
		{
			assertTrue(texts[i], row.findViewById(UtilsOS.getAndroidId(texts[i])) instanceof TextView);
		}

		// the code casts the drawables it finds by name to BitmapDrawable
		int icon = UtilsOS.getAndroidDrawableId("app_icon");
		assertEquals(R.drawable.app_icon, icon);
		assertTrue(activity.getResources().getDrawable(icon) instanceof BitmapDrawable);
	}
}
