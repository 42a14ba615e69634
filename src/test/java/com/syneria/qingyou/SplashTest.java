package com.syneria.qingyou;

import static com.syneria.qingyou.support.Ui.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.support.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashTest extends AppTest {

    @Test
    public void handsOverToMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void merchantModeWithSavedLoginHandsOverToTheDashboard() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("login", true).putString("user_id", "laoli").putString("password", "abc123")
                .putBoolean("mode", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(com.syneria.qingyou.business.MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
