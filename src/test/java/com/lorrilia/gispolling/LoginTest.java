package com.lorrilia.gispolling;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

public class LoginTest extends AppTestBase {

    @Test
    public void onlineLoginOpensTheMainScreen() {
        MainActivity main = loginToMain("inspector", "123456");
        assertNotNull(main.findViewById(R.id.gisMap));
    }
}
