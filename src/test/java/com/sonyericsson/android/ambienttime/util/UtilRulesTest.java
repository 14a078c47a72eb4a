/*
 * Tests utility classes on their own, each with worked values: PairArray's serialize and perseSet
 * round trip, MovablePoint's timed move, DatabaseHelper with and without a context, and
 * PeriodicProcedure stopping and starting again as its only observer leaves and comes back.
 */
package com.sonyericsson.android.ambienttime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The rules under the jobs: saved attributes, eased moves, the database helper, the timer. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void pairArraySerializesSimpleValuesAndParsesThemBack() {
        PairArray<Integer, Object> saved = new PairArray<Integer, Object>(Integer.class, Object.class);
        saved.add(1, true);
        saved.add(8, 120);
        saved.add(18, 5000L);
        saved.add(9, 1.5);
        saved.add(30, "text");
        // A bitmap is not a simple value; the round trip is expected to drop it.
        saved.add(15, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        PairArray<Integer, Object> read = new PairArray<Integer, Object>(Integer.class, Object.class);
        // A stale pair in the target shows that a successful parse replaces the contents rather
        // than adding to them: afterwards 99 is gone and five of the six saved pairs remain.
        read.add(99, 0);
        assertTrue(read.perseSet(saved.serialize()));
        assertEquals(5, read.size());
        assertEquals(true, read.getObject(1));
        assertEquals(120, read.getObject(8));
        assertEquals(5000L, read.getObject(18));
        assertEquals(1.5, read.getObject(9));
        assertEquals("text", read.getObject(30));
        assertFalse(read.hasKey(15));
        assertFalse(read.hasKey(99));

        // A failed parse returns false and leaves the array empty, both for text with no pairs and
        // for a serialized string whose Long class name is swapped for one that does not exist.
        assertFalse(read.perseSet("no pairs here"));
        assertEquals(0, read.size());
        String broken = saved.serialize().replace("java.lang.Long", "java.lang.Nothing");
        assertFalse(read.perseSet(broken));
        assertEquals(0, read.size());
    }

    @Test
    public void movablePointEasesOutAndArrivesAtItsTime() {
        MovablePoint point = new MovablePoint();
        point.setCurrentPoint(0, 0);
        point.setTargetPoint(100, -40);
        point.prepareMoving();
        // After 120 ms the point has covered 70% of both offsets, (70, -28) of (100, -40); a
        // further 130 ms takes it past arrival.
        point.updatePointBy(120);
        assertEquals(70, point.getCurrentPoint().x);
        assertEquals(-28, point.getCurrentPoint().y);
        assertTrue(point.isMoving());
        assertFalse(point.reachesTarget());
        point.updatePointBy(130);
        assertTrue(point.reachesTarget());
        assertFalse(point.isMoving());
        // The rest time keeps counting below zero after arrival, -10 here, rather than stopping at
        // 0.
        assertEquals(-10, point.getRestTime());
    }

    @Test
    public void databaseHelperWithoutAnOpenDatabaseRefusesEveryCall() {
        // A helper built on a null context and never given a database: each call is expected to
        // report failure, false or a null cursor, rather than throw.
        DatabaseHelper helper = new DatabaseHelper(null);
        PairArray<String, Object> row = new PairArray<String, Object>(String.class, Object.class);
        row.add("color", 1);
        assertFalse(helper.createTable("colorset", "create table colorset(color integer);"));
        assertFalse(helper.insert("colorset", row));
        assertFalse(helper.update("colorset", null, row));
        assertFalse(helper.delete("colorset", null));
        assertNull(helper.read("colorset", new String[] {"color"}, null));
        assertFalse(helper.dropTable("colorset"));
    }

    @Test
    public void databaseHelperCreatesATableOnceAndKeepsLongs() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.createDB("rules.db", DatabaseHelper.CREATE_MODE_PRIVATE));
        String schema = "create table stamps(stamp integer);";
        assertTrue(helper.createTable("stamps", schema));
        // Creating the same table a second time still returns true.
        assertTrue(helper.createTable("stamps", schema));
        PairArray<String, Object> row = new PairArray<String, Object>(String.class, Object.class);
        // A value above the int range shows that the long comes back from insert and read
        // unchanged.
        row.add("stamp", 1765900000000L);
        assertTrue(helper.insert("stamps", row));
        Cursor cursor = helper.read("stamps", new String[] {"stamp"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1765900000000L, cursor.getLong(0));
        cursor.close();
        helper.close();
    }

    @Test
    public void periodicProcedureRunsAgainWhenAnObserverComesAfterTheLastLeft() throws Exception {
        PeriodicProcedure timer = PeriodicProcedure.getNewInstance();
        AtomicInteger calls = new AtomicInteger();
        PeriodicProcedure.PeriodicObserver observer = elapsed -> calls.incrementAndGet();
        try {
            for (int start = 0; start < 2; start++) {
                calls.set(0);
                // The second pass adds the same observer again after it was removed, so the timer
                // must start again once it has stopped.
                timer.addObserver(observer, 5);
                timer.startTimer();
                // Waits at most 100 times 10 ms, about a second, for the first call.
                for (int i = 0; i < 100 && calls.get() == 0; i++) {
                    Thread.sleep(10);
                }
                assertTrue(calls.get() > 0);
                // Removing the only observer is expected to stop the timer.
                timer.removeObserver(observer);
                assertFalse(timer.isRun());
            }
        } finally {
            // The finally makes destroy run even when an assertion fails.
            PeriodicProcedure.destroy();
        }
    }
}
