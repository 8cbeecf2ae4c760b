/*
 * Checks what MainActivity shows on start for a given saved login, and how the remember control
 * changes the saved preferences. Each test writes the kvpn preferences before building the
 * activity, so onCreate reads them. Robolectric gives each test a fresh application, so
 * preferences from one test are not seen by the next, which the first-start test relies on.
 */
package site.galnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs "open the app" and "remember login". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("kvpn", Context.MODE_PRIVATE);
    }

    private static MainActivity openWithSavedLogin(boolean remember) {
        // commit writes synchronously, so the values are stored before setupActivity runs
        // onCreate.
        prefs().edit().putString("user", "super1").putString("pass", "pw-super")
                .putBoolean("remember", remember).commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithSavedLoginAndIdleCard() {
        MainActivity a = openWithSavedLogin(true);

        assertEquals("super1", text(a, R.id.user));
        assertEquals("pw-super", text(a, R.id.pass));
        assertTrue(((CheckBox) a.findViewById(R.id.remember)).isChecked());
        assertEquals("super1", text(a, R.id.hdrUser));
        assertEquals("연결 안 됨", text(a, R.id.hdrState));
        assertEquals("super1", text(a, R.id.valUser));
        assertEquals("-", text(a, R.id.valIp));
        assertEquals("00:00:00", text(a, R.id.valConnTime));
        assertTrue(a.findViewById(R.id.btnConn).isEnabled());
        assertFalse(a.findViewById(R.id.btnDisc).isEnabled());
    }

    @Test
    public void opensWithoutPasswordWhenRememberIsOff() {
        MainActivity a = openWithSavedLogin(false);

        assertEquals("super1", text(a, R.id.user));
        // With remember off the password is still stored in preferences, but it is not put in the
        // field.
        assertEquals("", text(a, R.id.pass));
        assertFalse(((CheckBox) a.findViewById(R.id.remember)).isChecked());
    }

    @Test
    public void firstStartShowsNobodyLoggedIn() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);

        assertEquals("로그인 안 됨", text(a, R.id.hdrUser));
        assertEquals("-", text(a, R.id.valUser));
        // With nothing saved, remember starts checked.
        assertTrue(((CheckBox) a.findViewById(R.id.remember)).isChecked());
    }

    @Test
    public void tappingRememberRowTogglesAndDropsSavedPassword() {
        MainActivity a = openWithSavedLogin(true);
        CheckBox remember = a.findViewById(R.id.remember);

        // A click on the surrounding row also toggles the checkbox. Unchecking stores remember as
        // false and removes the saved password key altogether.
        a.findViewById(R.id.rememberRow).performClick();
        assertFalse(remember.isChecked());
        assertFalse(prefs().getBoolean("remember", true));
        assertFalse(prefs().contains("pass"));

        // Clicking the checkbox itself checks it again and stores true.
        remember.performClick();
        assertTrue(remember.isChecked());
        assertTrue(prefs().getBoolean("remember", false));
    }
}
