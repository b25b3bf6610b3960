import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Hits and damage: enemies taking hits, the player taking damage, collisions and bombs. */
public class CombatRulesTest {
    private static int hp(Object unit) throws Exception {
        return Flight.paramsOf(unit)[2];
    }

    @Test
    public void hitsKillAndScoreOnceJammedKillsScoreNothingCollisionsAndBombsHurt() throws Exception {
        GameDriver.startToMainMenu();
        Flight.launch(1);
        Flight.closeRadioCall();
        // Paused, the stage holds still while the rules are applied by hand.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> GameDriver.state() == 50 && GameDriver.menu() == 9, 5000);
        // The two enemies highest up the map, far from the fight.
        List<Object> enemies = Flight.entities(50);
        enemies.sort((a, b) -> {
            try {
                return Integer.compare(Flight.intOf(a, "posY"), Flight.intOf(b, "posY"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Object far = enemies.get(0);
        Object farther = enemies.get(1);
        int bonus = Flight.readInt("PlayerEntity.bonus");
        int remaining = Flight.readInt("PlayerEntity.enemiesRemaining");

        // A hit short of its 10 points leaves the enemy flying and shows its gauge for 15 ticks.
        Flight.call(far, "takeHit", 5, 0);
        assertEquals(5, hp(far));
        assertEquals(0, Flight.paramsOf(far)[0]);
        assertEquals(15, Flight.paramsOf(far)[11]);
        // A missile's 1000 kills it: its value goes to the bonus, once only.
        int kills = GameDriver.getInt("stageMissileKills");
        Flight.call(far, "takeHit", 1000, 1);
        assertEquals(1, Flight.paramsOf(far)[0]);
        assertEquals(bonus + Flight.paramsOf(far)[3], Flight.readInt("PlayerEntity.bonus"));
        assertEquals(kills + 1, GameDriver.getInt("stageMissileKills"));
        assertEquals(remaining - 1, Flight.readInt("PlayerEntity.enemiesRemaining"));
        Flight.call(far, "takeHit", 1000, 1);
        assertEquals(bonus + Flight.paramsOf(far)[3], Flight.readInt("PlayerEntity.bonus"));
        // A kill while the jamming spark is out earns no bonus.
        bonus = Flight.readInt("PlayerEntity.bonus");
        Flight.write("Sprite2.jammingActive", true);
        Flight.call(farther, "takeHit", 1000, 0);
        Flight.write("Sprite2.jammingActive", false);
        assertEquals(0, hp(farther));
        assertEquals(bonus, Flight.readInt("PlayerEntity.bonus"));

        // Damage comes off the health and sets off the static on the HUD.
        int health = Flight.readInt("PlayerEntity.health");
        Flight.call("PlayerEntity", "takeDamage", 5);
        assertEquals(health - 5, Flight.readInt("PlayerEntity.health"));
        assertEquals(20, Flight.readInt("PlayerEntity.staticNoiseTimer"));
        GameDriver.choose(2);
        GameDriver.waitFor(() -> GameDriver.state() == 90, 5000);

        // Flying into an enemy costs a fifth of the health and destroys the enemy.
        Object rammed = null;
        for (Object unit : Flight.entities(50)) {
            if (Flight.paramsOf(unit)[0] == 0 && Flight.paramsOf(unit)[1] == 0) {
                rammed = unit;
            }
        }
        Object target = rammed;
        health = Flight.readInt("PlayerEntity.health");
        setPosition(target, Flight.readInt("player.posX"), Flight.readInt("player.posY"));
        GameDriver.waitFor(() -> Flight.paramsOf(target)[0] == 1, 2000);
        assertTrue(Flight.readInt("PlayerEntity.health") <= health - Flight.readInt("PlayerEntity.maxHealth") / 5);

        // On the ground side select drops a bomb, which climbs to its mark and blows up.
        Flight.write("PlayerEntity.highAltitude", false);
        Thread.sleep(200);
        GameDriver.press(GameDriver.SELECT);
        Object bomb = null;
        for (Object missile : Flight.entities(70)) {
            if (Flight.paramsOf(missile)[1] == 2) {
                bomb = missile;
            }
        }
        Object dropped = bomb;
        assertTrue(dropped != null);
        GameDriver.waitFor(() -> Flight.intOf(dropped, "spriteId") == 40, 3000);
    }

    private static void setPosition(Object sprite, int x, int y) throws Exception {
        java.lang.reflect.Field fx = sprite.getClass().getSuperclass().getDeclaredField("posX");
        java.lang.reflect.Field fy = sprite.getClass().getSuperclass().getDeclaredField("posY");
        fx.setAccessible(true);
        fy.setAccessible(true);
        fx.setInt(sprite, x);
        fy.setInt(sprite, y);
    }
}
