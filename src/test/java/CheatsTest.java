/*
 * With the cheat attribute in the descriptor, pressing 9 in state 60 sets lastUnlockedStage to 9,
 * and pressing it again in state 70 adds 1000 credits.
 */
import org.junit.Test;

public class CheatsTest {
    @Test
    public void theDescriptorSwitchOpensAllStagesAndGivesCredits() throws Exception {
        GameDriver.startToMainMenu("AC-Cheats-Enabled: nordennavic");
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 60, 15000);
        GameDriver.press('9');
        GameDriver.waitFor(() -> GameDriver.getInt("lastUnlockedStage") == 9, 5000);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(() -> GameDriver.state() == 70, 5000);
        // Credits are read before the second press, so the wait passes only on a rise of exactly
        // 1000.
        int credits = GameDriver.getInt("credits");
        GameDriver.press('9');
        GameDriver.waitFor(() -> GameDriver.getInt("credits") == credits + 1000, 5000);
    }
}
