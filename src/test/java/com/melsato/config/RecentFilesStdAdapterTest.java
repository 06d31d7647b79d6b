package com.melsato.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melsato.BaseException;
import com.melsato.Configuration;

/**
 * Recent files are kept most recent first, each once, at most nine, and saved in the settings.
 */
public class RecentFilesStdAdapterTest {

    private static final String KEY = "app.recent.projects";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String savedHome;

    @Before
    public void setHome() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.newFolder("home").getPath());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    private static Configuration settings() throws BaseException {
        return new Configuration("gsamplicon", "Amplicons") { };
    }

    @Test
    public void keptInOrderWithoutRepeatsAndSaved() throws Exception {
        File a = folder.newFolder("a");
        File b = folder.newFolder("b");
        File c = new File(folder.getRoot(), "c-missing");
        RecentFiles recent = new RecentFilesStdAdapter(settings(), KEY);
        assertTrue(recent.read().isEmpty());

        recent.writeAfterAdding(a);
        recent.writeAfterAdding(b);
        recent.writeAfterAdding(new File(b.getParentFile(), "x/../a")); // the same folder as a
        recent.writeAfterAdding(c);
        List<File> expected = Arrays.asList(c.getAbsoluteFile(), new File(b.getParentFile(), "x/../a"), b);
        assertEquals(expected, recent.read());

        Configuration reopened = settings();
        assertEquals(expected, new RecentFilesStdAdapter(reopened, KEY).read());
        assertEquals(3, reopened.getItem(KEY).split("\n").length);
    }

    @Test
    public void onlyTheNineMostRecentAreKept() throws Exception {
        RecentFiles recent = new RecentFilesStdAdapter(settings(), KEY);
        List<File> added = new ArrayList<File>();
        for (int i = 1; i <= 12; i++) {
            File f = new File(folder.getRoot(), "project" + i);
            added.add(0, f);
            recent.writeAfterAdding(f);
        }
        assertEquals(added.subList(0, 9), new RecentFilesStdAdapter(settings(), KEY).read());
    }
}
