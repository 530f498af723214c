/*
 * Starts the MIDlet without a new game and works the title's options. The tests run in name order
 * because the second one begins where the first left the highlight, on help.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MessageForm;
import unnamed.TitleCanvas;

/** The logo, then the title's options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void startsThroughTheLogoToTheTitle() throws Exception {
        Phone.start();
        Phone.waitForScreen(TitleCanvas.class);
    }

    @Test
    public void helpShowsTheFormAndBackReturnsToTheTitle() throws Exception {
        // One DOWN reaches help and FIRE opens its form, whose first command returns to the title.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(MessageForm.class);
        Phone.command();
        Phone.waitForScreen(TitleCanvas.class);
    }

    @Test
    public void loadWithoutASaveMovesTheHighlightToStart() throws Exception {
        // From help (option 2) up to 读取, which finds no save, so the next fire starts the story.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // state is a private field of the title canvas. It stays 0 after 读取 finds no save and
        // becomes 1 once the next FIRE starts the story.
        assertEquals(0, Phone.field(Phone.screen(), "state"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.field(Phone.screen(), "state"));
    }
}
