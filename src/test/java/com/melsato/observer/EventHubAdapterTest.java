package com.melsato.observer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * A silent hub drops events; batches nest and are announced once around the events, which are
 * still delivered as they are fired.
 */
public class EventHubAdapterTest {

    private enum Property { Name }

    /** Records every callback as a short text. */
    private static final class Recorder implements ModelListener<String> {
        final List<String> log = new ArrayList<String>();

        public void receiveAddition(AdditionEvent<String> e) { log.add("add " + e.getAddedObject()); }
        public void receiveRemoval(RemovalEvent<String> e) { log.add("remove " + e.getRemovedObject()); }
        public void receiveChange(ChangeEvent<String> e) { log.add("change " + e.getProperty() + " " + e.getNewValue()); }
        public void receiveMoving(MoveEvent<String> e) { log.add("move"); }
        public void receiveReset(ResetEvent<String> e) { log.add("reset"); }
        public void batchingStarted() { log.add("start"); }
        public void batchingStopped() { log.add("stop"); }
    }

    private EventHubAdapter<String> hub;
    private Recorder recorder;

    @Before
    public void setUp() {
        hub = new EventHubAdapter<String>();
        hub.setModel("model");
        recorder = new Recorder();
        hub.addListener(recorder);
    }

    private void add(Object o) {
        hub.fireAddition(hub.createAddition("owner", o, Integer.class, -1));
    }

    @Test
    public void silentHubDeliversNothingThenEveryKind() {
        hub.setSilent(true);
        add(1);
        hub.fireChange(hub.createChange("rec", Property.Name, null, "x"));
        hub.fireRemoval(hub.createRemoval("owner", 1, Integer.class, -1));
        hub.pushBatch();
        hub.popBatch();
        hub.setSilent(false);
        add(2);
        hub.fireChange(hub.createChange("rec", Property.Name, "old", "new"));
        hub.fireRemoval(hub.createRemoval("owner", 2, Integer.class, -1));
        assertEquals(Arrays.asList("add 2", "change Name new", "remove 2"), recorder.log);
    }

    @Test
    public void nestedBatchesAreAnnouncedOnce() {
        hub.pushBatch();
        add(1);
        hub.pushBatch();
        add(2);
        hub.popBatch();
        add(3);
        hub.popBatch();
        hub.popBatch(); // unmatched: ignored
        add(4);
        assertEquals(Arrays.asList("start", "add 1", "add 2", "add 3", "stop", "add 4"), recorder.log);
    }

    @Test
    public void batchStaysBalancedPerListener() {
        Recorder late = new Recorder();
        Recorder leaving = new Recorder();
        hub.addListener(leaving);
        hub.pushBatch();
        hub.addListener(late);
        hub.setSilent(true);
        add(1);
        hub.removeListener(leaving);
        hub.setSilent(false);
        hub.popBatch();
        assertEquals(Arrays.asList("start", "stop"), recorder.log);
        assertEquals(Arrays.asList("start"), leaving.log);
        assertEquals(Arrays.<String>asList(), late.log);
    }
}
