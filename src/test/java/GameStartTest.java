/*
 * Drives the real MIDlet through each item of its main menu, one test per item, in name order
 * because every test shares the one MIDlet and screen that MidletHarness starts. Each test begins
 * at the main menu where the previous one left it, and menuItem holds the item last chosen so that
 * choose can count the DOWN presses from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

// start, instructions, about, top score, exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest extends MidletHarness {

    @BeforeClass
    public static void setUp() throws Exception {
        // start boots the emulator only once per JVM, so later tests carry on from where this one
        // stops.
        start();
    }

    @Test
    public void a_splashThenIntroThenMenuWhoseKeysWrapRound() throws Exception {
        assertEquals(8, screen.state);
        long started = System.currentTimeMillis();
        waitFor(7, 5000);
        // The state must hold at least a second before the paints of the repaint timer move it on
        // to 7.
        assertTrue(System.currentTimeMillis() - started >= 1000);
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
        // From item 0, two UPs wrap round to item 4 (0, 5, 4), and six DOWNs go once round the six
        // items back to 4, About.
        press(Canvas.UP);
        press(Canvas.UP);
        for (int i = 0; i < 6; i++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(105, screen.state); // About, the fifth item
        press(Canvas.FIRE);
        // FIRE leaves About with the cursor still on item 4, which choose needs to count from.
        menuItem = 4;
    }

    @Test
    public void b_instructionsTurnTwoPagesThenFireGoesBack() throws Exception {
        // From item 4, choose presses DOWN (1 - 4 + 6) % 6 = 3 times, wrapping to item 1.
        choose(1);
        assertEquals(101, screen.state);
        paint();
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        // Two DOWNs leave selection at 1, so paging stops at the second page.
        assertEquals(1, screen.selection);
        paint();
        press(Canvas.UP);
        assertEquals(0, screen.selection);
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void c_aboutTurnsTwoPagesThenFireGoesBack() throws Exception {
        choose(4);
        assertEquals(105, screen.state);
        press(Canvas.DOWN);
        assertEquals(1, screen.selection);
        paint();
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void d_topScoreShowsTheTopFiveOfTheRecordStore() throws Exception {
        choose(2);
        assertEquals(103, screen.state);
        paint();
        // The names come from the single record of the FoosBall record store, which the paint has
        // read.
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E"}, FoosBall_S1.playerNames);
        RecordStore store = RecordStore.openRecordStore("FoosBall", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press(Canvas.FIRE);
        assertEquals(BaseScreen.STATE_MENU, screen.state);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        choose(5);
        // After Exit the emulator's current MIDlet is no longer this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
