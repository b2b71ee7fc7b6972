import static org.junit.Assert.*;

import org.junit.Test;

public class ProgramTest {
    @Test
    public void startReachesTheMainMenu() {
        GameScreen game = Phone.boot();
        assertSame(game, MenuScreen.canvas);
        assertEquals(0, MenuScreen.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, MenuScreen.selectedItem);
        Phone.press(Phone.FIRE);
        assertEquals(5, MenuScreen.menuIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, MenuScreen.menuIndex);
    }
}
