/*
 * Plays the bomber mode end to end through Game: mode select, bombs, the nuke, cluster bombs,
 * ground units, SAMs, MiGs, crashes and wave changes. The helpers find the first live member of an
 * actor array, sum the terrain heights to tell when a crater was cut, and place a standing unit.
 * Most tests quiet the field first, so only the actors placed by hand act.
 */
package org.calretra.bomberfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceShadow.class)
public class BomberPlayTest {
	/**
	 * Scans in array order and returns null when no member is alive.
	 */
	static <T extends Sprite> T firstAlive(T[] group) {
		for (T s : group) {
			if (s.alive) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A crater lowers vertex heights, so a smaller sum after an explosion shows the ground was
	 * cut.
	 */
	static double terrainSum(theview v) {
		double sum = 0;
		for (Vector2 p : v.terrain) {
			sum += p.y;
		}
		return sum;
	}

	/** A unit standing still at x, on the ground. */
	static GroundUnit unitAt(Game game, int kind, double x) {
		// Always slot 0, so a second call takes over the same unit.
		GroundUnit unit = game.view.groundUnits[0];
		unit.alive = true;
		unit.kind = kind;
		unit.x = x;
		unit.y = game.view.terrainHeight(x);
		// -1 marks it as not a wreck.
		unit.wreckTime = -1;
		unit.speed = 0;
		// The vertex nearest x, so the unit has no other vertex to drive to while speed is 0.
		unit.targetVertex = (int) Math.round(x / game.view.terrainStep);
		unit.hits = unit.level = 100;
		return unit;
	}

	@Test
	public void modeSelectStartsABomberGame() {
		Game game = new Game();
		// The menu's new-game button opens mode select.
		game.tap(170, 100);
		assertEquals(theview.GAME_STATE_MODE, game.view.state);
		// The bomber button starts wave 1 with 2 lives left.
		game.tap(290, 220);
		assertEquals(theview.GAME_STATE_PLAYING, game.view.state);
		assertEquals(theview.GAME_MODE_BOMBER, game.view.mode);
		assertEquals(1, game.view.wave);
		assertEquals(2, game.view.livesLeft);
	}

	@Test
	public void aBombCratersTheGroundDestroysAUnitAndABuildingAndItsBonusIsPickedUp() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER);
		theview v = game.view;
		// The house is taken before quiet clears structures, then revived.
		House house = firstAlive(v.structures);
		game.quiet();
		house.alive = true;
		// The tank stands 10 units from the house, inside the blast.
		GroundUnit tank = unitAt(game, 0, house.x + 10);
		double ground = terrainSum(v);

		game.key(KeyEvent.KEYCODE_SPACE);
		Bomb bomb = firstAlive(v.projectiles);
		assertNotNull(bomb);
		// The bomb is held still 20 units above the house, so it falls straight onto it.
		bomb.x = house.x;
		bomb.y = house.y + 20;
		bomb.vx = 0;
		bomb.vy = 0;
		game.seconds(1);

		assertFalse(bomb.alive);
		assertFalse(house.alive);
		assertEquals(theview.ENEMY_TANK_DESTROYED, tank.kind);
		assertTrue(tank.wreckTime > 0);
		// The house and the tank make two kills.
		assertEquals(2, v.kills);
		assertTrue(terrainSum(v) < ground);

		// The destroyed building leaves a bonus, which floats upward.
		PowerUp bonus = firstAlive(v.powerUps);
		double y = bonus.y;
		game.seconds(0.5);
		assertTrue(bonus.y > y);
		// A sum of the three weapon stocks; picking up the bonus raises exactly one of them by 1.
		int weapons = v.burstLength + v.jetFuel + v.blastPower;
		v.player.x = bonus.x;
		v.player.y = bonus.y;
		game.frames(1, 20);
		assertFalse(bonus.alive);
		assertEquals(weapons + 1, v.burstLength + v.jetFuel + v.blastPower);

		// reset gave the wreck 4 s; 4.5 s more is past it.
		game.seconds(4.5);
		assertFalse("the wreck is removed", tank.alive);
	}

	@Test
	public void theNukeArmsThenLeavesAMushroomCloudAndKillsWide() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		v.jetFuel = 1;
		// The first press only starts arming, so jetFuel stays 1.
		game.key(KeyEvent.KEYCODE_Z);
		assertEquals("not armed yet", 1, v.jetFuel);
		game.seconds(3.3);
		assertTrue(v.weaponReady);
		assertEquals("--- WEAPON READY! ---", v.messageTop);

		GroundUnit tank = unitAt(game, 0, 300);
		// Once armed, the second press drops the nuke as kind 17 and spends the stock.
		game.key(KeyEvent.KEYCODE_Z);
		assertEquals(0, v.jetFuel);
		Bomb nuke = firstAlive(v.projectiles);
		assertEquals(17, nuke.kind);
		nuke.x = 200;
		// Held still 1 unit above the ground at x 200, so it lands within 0.3 s.
		nuke.y = game.view.terrainHeight(200) + 1;
		nuke.vx = 0;
		nuke.vy = 0;
		game.seconds(0.3);
		assertFalse(nuke.alive);
		assertTrue(v.nukeFlash);
		assertTrue(v.blasts[0].alive);
		// The tank at x 300, 100 units away, is destroyed too.
		assertEquals(theview.ENEMY_TANK_DESTROYED, tank.kind);
		game.seconds(1);
		assertTrue("the cap rises and grows", v.blasts[0].width > 100 && v.blasts[0].soundPlayed);
	}

	@Test
	public void aClusterWaveDropsClusterBombsThatSplitIntoBomblets() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		// Wave 4 with nothing left to spawn, so the wave clears and wave 5 starts within 3 s with
		// a cluster bonus of kind 35.
		v.wave = 4;
		v.groundUnitsToSpawn = 0;
		game.seconds(3);
		assertEquals(5, v.wave);
		PowerUp cluster = firstAlive(v.powerUps);
		assertEquals(35, cluster.kind);
		v.player.x = cluster.x;
		v.player.y = cluster.y;
		game.frames(1, 20);
		assertEquals(1, v.clusterEquipped);

		// Raised to 150 so the kind-38 bomb splits in the air within 0.8 s, into 8 bomblets of
		// kind 39 and some debris.
		v.player.y = 150;
		game.key(KeyEvent.KEYCODE_SPACE);
		Bomb bomb = firstAlive(v.projectiles);
		assertEquals(38, bomb.kind);
		game.seconds(0.8);
		assertFalse(bomb.alive);
		int bomblets = 0;
		for (Bomb b : v.projectiles) {
			if (b.alive && b.kind == 39) {
				bomblets++;
			}
		}
		assertEquals(8, bomblets);
		assertNotNull(firstAlive(v.debrisProjectiles));
	}

	@Test
	public void unitsDriveAlongTheGroundAndArmourFires() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER);
		theview v = game.view;
		// 0.1 s lets the first unit appear.
		game.seconds(0.1);
		GroundUnit unit = firstAlive(v.groundUnits);
		double x = unit.x;
		game.seconds(2);
		assertTrue(Math.abs(unit.x - x) > 8);
		// After 2 s of driving, more than 8 units covered, the unit still sits within 1 unit of
		// the terrain.
		assertEquals(game.view.terrainHeight(unit.x), unit.y, 1.0);

		game.quiet();
		GroundUnit armour = unitAt(game, theview.ENEMY_TANK_ARMORED, 300);
		// An armoured unit at x 300 with range 200 has the plane 120 units above, inside its
		// range.
		armour.range = 200;
		// Up to 500 frames, 10 s. The plane is put back each frame because it keeps flying away.
		for (int i = 0; i < 500 && firstAlive(v.bullets) == null; i++) {
			v.player.x = 300;
			v.player.y = armour.y + 120;
			game.frames(1, 20);
		}
		assertNotNull(firstAlive(v.bullets));
	}

	@Test
	public void aSamLaunchesAndTurnsTowardThePlane() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		SamSite site = v.samSites[0];
		site.alive = true;
		// flat ground under the site, as the game carves it, so the missile on its rail is above it
		v.carveTerrain(270, 330);
		site.x = 300;
		site.y = game.view.terrainHeight(300);
		SamMissile sam = site.target;
		sam.alive = true;
		sam.kind = 12;
		// The missile sits on its rail, 6 right of and 7 above the site.
		sam.x = site.x + 6;
		sam.y = site.y + 7;
		sam.angle = Math.PI / 2;
		v.samLaunchRate = 1e-9;
		// 99 s of invulnerability, so a hit can't end the test.
		v.player.invulnerableTime = 99;
		game.frames(1, 20);
		// Launched: kind 12 becomes 11, and the missile climbs over the next 10 frames.
		assertEquals(11, sam.kind);
		double y = sam.y;
		double before = Math.abs(Math.atan2(v.player.y - sam.y, v.player.x - sam.x) - sam.angle);
		game.frames(10, 20);
		assertTrue(sam.y > y);
		// The plane moves to (100, 250); over 10 frames the gap between the missile's angle and
		// the bearing to the plane must shrink.
		v.player.x = 100;
		v.player.y = 250;
		double off = Math.abs(Math.atan2(v.player.y - sam.y, v.player.x - sam.x) - sam.angle);
		game.frames(10, 20);
		assertTrue(Math.abs(Math.atan2(v.player.y - sam.y, v.player.x - sam.x) - sam.angle) < off);
	}

	@Test
	public void aMigFliesInAndFires() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		// With the timer at 0 a MiG appears on the next frame.
		v.nextMigTimer = 0;
		game.frames(1, 20);
		Mig mig = firstAlive(v.enemyPlanes);
		assertEquals(-80, mig.vx, 0.0);
		double x = mig.x;
		game.seconds(1);
		// 80 units in 1 s, within 2.
		assertEquals(x - 80, mig.x, 2.0);
		mig.x = 450;
		// The plane is 160 units to the MiG's left at the same height, right in its path, and the
		// MiG fires.
		v.player.x = mig.x - 160;
		v.player.y = mig.y;
		game.frames(1, 20);
		assertNotNull(firstAlive(v.bullets));
	}

	@Test
	public void crashesCostLivesAndTheLastEndsTheGame() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		// Below the ground counts as a crash, taking lives from 2 to 1.
		v.player.y = -5;
		game.frames(1, 20);
		assertEquals(1, v.livesLeft);
		v.player.y = -5;
		game.frames(1, 20);
		// A second crash straight after costs nothing while the plane is invulnerable.
		assertEquals("invulnerable after a crash", 1, v.livesLeft);

		// On the last life with no invulnerability, one frame passes before the final crash.
		v.livesLeft = 0;
		v.player.invulnerableTime = 0;
		game.frames(1, 20);
		v.player.y = -5;
		game.frames(1, 20);
		assertFalse(v.player.alive);
		// 3.2 s after the crash the stats screen shows.
		game.seconds(3.2);
		assertEquals(theview.GAME_STATE_STATS, v.state);
	}

	@Test
	public void aClearedWaveStartsTheNext() {
		Game game = new Game().newGame(theview.GAME_MODE_BOMBER).quiet();
		theview v = game.view;
		// With nothing left to spawn the wave counts as cleared.
		v.groundUnitsToSpawn = 0;
		game.seconds(1);
		// "Wave 2" shows for a while before the wave number changes to 2 with 4 units to spawn.
		assertEquals("Wave 2", v.messageMiddle);
		assertEquals(1, v.wave);
		game.seconds(2);
		assertEquals(2, v.wave);
		assertEquals(4, v.groundUnitsToSpawn);
	}
}
