package com.melsato.ui.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

/**
 * Lines typed into the terminal model reach its reader, which blocks until a line is there; text
 * written to its writer shows in the model.
 */
public class TermModelTest {

    @Test(timeout = 10000)
    public void submittedLineIsReadByTheBlockedReader() throws Exception {
        final TermModel model = new TermModelImpl();
        final BufferedReader reader = new BufferedReader(new TermModelReader(model));
        final BlockingQueue<String> lines = new ArrayBlockingQueue<String>(4);
        Thread cli = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.put(line);
                    }
                    lines.put("<eof>");
                } catch (Exception e) {
                    lines.add("error " + e);
                }
            }
        }, "reader");
        cli.start();

        // the reader waits for input
        assertNull(lines.poll(200, TimeUnit.MILLISECONDS));
        assertFalse(model.ready());

        model.submitLine("open project");
        assertEquals("open project", lines.poll(5, TimeUnit.SECONDS));
        model.submitLine("");
        assertEquals("", lines.poll(5, TimeUnit.SECONDS));

        // the typed lines are echoed in the transcript
        assertEquals("open project\n\n", model.getText(0));

        model.close();
        assertEquals("<eof>", lines.poll(5, TimeUnit.SECONDS));
        cli.join(5000);
    }

    @Test
    public void writerTextShowsInTheModel() {
        TermModel model = new TermModelImpl();
        final AtomicInteger changes = new AtomicInteger();
        model.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                changes.incrementAndGet();
            }
        });
        PrintWriter writer = new PrintWriter(new TermModelWriter(model));
        writer.print("> ");
        writer.flush();
        assertEquals("> ", model.getText(0));
        model.submitLine("help");
        writer.println("Commands:");
        writer.flush();
        assertEquals("> help\nCommands:" + System.lineSeparator(), model.getText(0));
        assertEquals("help\nCommands:" + System.lineSeparator(), model.getText(2));
        assertEquals("", model.getText(1000));
        assertTrue(changes.get() >= 3);
    }
}
