package com.telrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import org.junit.Test;

public class LoginTest extends AppTest {
	@Test
	public void launcherCreatesTheDatabaseAndShowsTheSignInForm() {
		login l = openLogin();
		assertEquals(View.VISIBLE, l.findViewById(R.id.loginLayout).getVisibility());
		Cursor c = login.db.rawQuery("select name from sqlite_master where type='table' and name not like 'android%' and name not like 'sqlite%'", null);
		assertEquals(20, c.getCount());
		c.close();
		assertTrue(l.findViewById(R.id.button).isEnabled());
	}
}
