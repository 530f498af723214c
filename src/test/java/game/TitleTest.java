package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MessageForm;
import unnamed.TitleCanvas;

public class TitleTest {
    @Test
    public void startsThroughTheLogoToTheTitleAndHelpGoesBack() throws Exception {
        Phone.start();
        Phone.waitForScreen(TitleCanvas.class);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(MessageForm.class);
        Phone.command();
        Phone.waitForScreen(TitleCanvas.class);
        assertTrue(Phone.screen() instanceof TitleCanvas);
    }
}
