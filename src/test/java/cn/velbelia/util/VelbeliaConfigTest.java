package cn.velbelia.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.velbelia.VelbeliaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gender rules the splash, the tabs' theme and the server host rest on. */
@RunWith(RobolectricTestRunner.class)
public class VelbeliaConfigTest {

	private final VelbeliaApplication app = (VelbeliaApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** As after a restart of the app: the gender is read again from the preferences. */
	private int genderAfterRestart() {
		app.SetGender(-1);
		return VelbeliaConfig.getGender();
	}

	@Test
	public void genderIsFemaleUntilChosenAndAnUnknownValueCountsAsFemale() {
		assertEquals(VelbeliaConfig.Female, VelbeliaConfig.getGender());
		assertEquals("http://shop-search.example", VelbeliaConfig.getHttpHostName());

		prefs.edit().putInt("gender", 7).commit();
		assertEquals(VelbeliaConfig.Female, genderAfterRestart());

		VelbeliaConfig.setGender(VelbeliaConfig.Male);
		VelbeliaConfig.setGender(3);
		assertEquals(VelbeliaConfig.Female, VelbeliaConfig.getGender());
		assertEquals(VelbeliaConfig.Female, prefs.getInt("gender", 0));
	}

	@Test
	public void maleIsKeptAcrossARestart() {
		VelbeliaConfig.setGender(VelbeliaConfig.Male);
		assertEquals(VelbeliaConfig.Male, genderAfterRestart());
	}
}
