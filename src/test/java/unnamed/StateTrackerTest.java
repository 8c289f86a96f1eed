package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StateTrackerTest {

    /** A sample as GpsManager's receivers build it: accuracy 2 m, 10 m/s; a negative course is none. */
    private static Sample sample(int longitude, int latitude, boolean fix, int course) {
        Sample s = new Sample();
        s.longitude = longitude;
        s.latitude = latitude;
        s.valid = true;
        s.status = fix ? Status.FIX : Status.NO_FIX;
        s.accuracy = FixedMath.toFixed(2);
        s.setSpeed(FixedMath.toFixed(10));
        if (course >= 0) {
            s.setCourse(course);
        }
        return s;
    }

    @Test
    public void fixesAreKeptWhenCloseAndBlendedWhenFar() {
        StateTracker tracker = new StateTracker();
        Sample broken = sample(144000, 4360000, true, 0);
        broken.clearCoordinates();
        assertFalse(tracker.update(broken));
        assertNull(tracker.getState());

        // No state yet: the first fix is taken as it is.
        assertTrue(tracker.update(sample(144000, 4360000, true, 180)));
        Sample state = tracker.getState();
        assertEquals(4360000, state.latitude);
        assertTrue(state.isRmcValid());
        assertEquals(180, state.getHeading());

        // About 4 m away and accurate: the position stays, the course is the new one.
        assertTrue(tracker.update(sample(144000, 4359996, true, 170)));
        assertEquals(4360000, tracker.getState().latitude);
        assertEquals(170, tracker.getState().getHeading());
        // A close fix whose sentence has no course: the state has no heading either.
        assertTrue(tracker.update(sample(144000, 4359996, true, -1)));
        assertFalse(tracker.getState().hasHeading);
        assertTrue(tracker.update(sample(144000, 4359996, true, 170)));
        assertTrue(tracker.getState().hasHeading);

        // About 44 m away: halfway between, as both are equally accurate.
        assertTrue(tracker.update(sample(144000, 4359960, true, 160)));
        assertEquals(4359980, tracker.getState().latitude);
        assertEquals(160, tracker.getState().getHeading());
        assertTrue(tracker.getState().hasHeading);
        // Far again without a course: the new sample's missing heading is kept.
        assertTrue(tracker.update(sample(144000, 4359900, true, -1)));
        assertFalse(tracker.getState().hasHeading);
    }

    @Test
    public void withoutAFixThePreviousPositionIsKept() {
        StateTracker tracker = new StateTracker();
        // No state yet: even a sample without a fix becomes the state.
        assertTrue(tracker.update(sample(144000, 4360000, false, 90)));
        assertEquals(4360000, tracker.getState().latitude);

        tracker = new StateTracker();
        tracker.update(sample(144000, 4360000, true, 90));
        // A hiccup within 3 m: previous position, no speed, no course.
        tracker.update(sample(144001, 4360001, false, -1));
        Sample state = tracker.getState();
        assertEquals(144000, state.longitude);
        assertEquals(4360000, state.latitude);
        assertEquals(0, state.speed);
        assertEquals(0, state.getHeading());
        assertFalse(state.hasHeading);
        assertSame(Status.NO_FIX, state.status);

        // Farther off without a fix: only the status follows.
        tracker.update(sample(144000, 4360100, true, 90));
        int latitude = tracker.getState().latitude;
        tracker.update(sample(144000, 4361000, false, 90));
        assertEquals(latitude, tracker.getState().latitude);
        assertSame(Status.NO_FIX, tracker.getState().status);
    }
}
