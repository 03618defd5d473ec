/*
 * An enemy unit. Each tick, updateTimers runs reset to choose a behavior and moves the unit unless
 * it is attacking. It also drives a copied animator between a walking mode and an attack animation
 * that plays forward, then reverses. onAttacked pays money and healing when a player touches it
 * during the player's cooldown.
 */
import javax.microedition.lcdui.Graphics;

public final class Shooter extends Unit
		implements GameTables
{
	int attackState;
	private int mode;
	private int active;
	private int kind;
	private Animation2 animator;

	Shooter(Codec codec, int i, int j, int k)
	{
		super(codec, i, j, 3, 0);
		collisionRadius = 7;
		kind = k;
		animator = codec.enemyAnimations[codec.random(5)].copy();
		animator.interval = 140;
		if (k == 3) {
			active = 0;
		} else {
			active = 1;
		}
	}


	final void draw(Graphics graphics, Tween camera)
	{
		int x = Codec.toPixel(position.x - camera.x);
		int y = Codec.toPixel(position.y - camera.y);
		// The heading uses 256 units rounded to eight sectors of 32. Heading 250 gives 266 & 255 =
		// 10, sector 0, and heading 48 gives 64 >> 5 = 2.
		int dir = (desiredHeading + 16 & 0xff) >> 5;

		if (mode == 2) {
			game.attackAnimation.draw(graphics, x, y, animator.frame, dir, 3);
			return;
		}
		animator.draw(graphics, x, y, animator.frame, dir, 3);

	}



	final void reset()
	{
		// With no player, an inactive unit or player pose 3, a type-0 target forces behavior 3.
		// Otherwise behavior 1 with a type-0 target switches to 3 for 3000 ms. Once idleUntil
		// passes, the unit drops to behavior 0 for 3000 ms plus game.random(2000).
		if (game.player == null || active != 1 || game.player.pose == 3) {
			if (behavior != 3 && target != null && target.type == 0) {

				behavior = 3;
				maxSpeed = baseSpeed;

			}
		} else if (behavior == 1 && target != null && target.type == 0) {

			behavior = 3;
			maxSpeed = baseSpeed;
			idleUntil = game.time + 3000L;
		} else if (behavior != 0 && game.time > idleUntil) {

			behavior = 0;
			idleUntil = game.time + 3000L + game.random(2000);
		}
		updateAI(game.time);
		checkTriggers(1);
		if (awake) {
			updateTurn();
			awake = false;
		}
	}


	final void updateTimers(int i)
	{
		super.updateTimers(i);
		reset();
		if (mode != 2 && behavior != 0) {
			move(i);
		} else if (behavior == 0 && mode == 0 && active == 1) {
			mode = 2;
			attackState = 1;
			animator.play(mode, 1, 100);
			animator.endFrame = 3;
		} else if (behavior != 0 && mode == 2 && animator.direction == 1) {
			animator.loops = 1;
			animator.direction = -1;
			animator.endFrame = 0;
		} else if (behavior != 0 && mode == 2 && animator.direction == -1 && animator.frame == 0) {
			mode = 0;
			attackState = 0;
			animator.direction = 1;
			animator.play(mode, 2, 140);
		}
		Animation2 animationEngine = animator;
		long time = game.time;
		animationEngine.update(time, false);
	}


	final void onAttacked(Unit unit)
	{
		if (unit.type == 3 || unit.type == 2 || unit.type != 0)
			return;
		PlayerUnit playerUnit = (PlayerUnit) unit;
		// Effects apply only to type-0 units, only while game.time has not passed cooldownUntil,
		// and only with attackState 0 and triggered false.
		if (game.time > playerUnit.cooldownUntil)
			return;
		if (attackState == 0 && !triggered) {
			game.addMoney(1);
			game.save.counts[kind][game.currentLevel]--;
			game.setMusic(1);
			game.player.health = Math.min(game.player.health + Codec.toFixed(5), game.player.maxHealth);
			Tween tween = new Tween(Codec.toPixel(position.x - game.camera.x),
									Codec.toPixel(position.y - game.camera.y));
			tween.moveTo(Codec.screenWidth >> 1, 0, 25);
			game.showMessage(1, 166, Codec.screenHeight * 3 / 4);
			game.statsChanged = true;
			deadState = 1;
			attack(unit);
			return;
		}
	}
}
