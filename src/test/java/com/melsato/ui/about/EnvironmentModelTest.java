package com.melsato.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsato.config.AboutInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Only a version flag as the first argument is answered; other arguments are not.
 */
public class EnvironmentModelTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream savedOut;

    @Before
    public void captureOut() {
        savedOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut() {
        System.setOut(savedOut);
    }

    @Test
    public void versionFlagIsAnswered() {
        assertTrue(EnvironmentModel.checkForVersionRequest(new String[] {"-version"}, "Test Title"));
        final String text = out.toString();
        assertTrue(text, text.startsWith("Test Title"));
        assertTrue(text, text.contains(AboutInfo.getProductVersion()));
    }

    @Test
    public void otherArgumentsAreNotAnswered() {
        assertFalse(EnvironmentModel.checkForVersionRequest(new String[] {"-verbose"}, "Test Title"));
        assertFalse(EnvironmentModel.checkForVersionRequest(new String[0], "Test Title"));
        assertEquals("", out.toString());
    }
}
