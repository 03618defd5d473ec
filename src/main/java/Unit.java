/*
 * Models one game actor whose stats come from the per-type table on its owning Codec, and which
 * the game loop steers, moves, damages and draws. updateAI picks a behavior-driven turnTarget or
 * attack mode. move() walks desiredHeading toward turnTarget and heading toward desiredHeading,
 * then steps position by velocity. checkTriggers() tests the result against game.hotspots and
 * either starts an avoidance turn or restores prevPosition. attack() applies damage in one of two
 * directions, then handles death counting and player healing, reading and writing much shared
 * state on game and game.player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Unit — base game-actor class (player, enemies, projectiles, etc.).
// Owns position/velocity (Tween), heading, health, AI state, and timers for
// one entity. Combat goes through attack() and collisions with map objects
// through checkTriggers(). Subclass overrides: prepareAttack(), reset(),
// draw(), onAttacked().
public class Unit implements GameTables {
    /**
     * Shared game context; nearly every method reads or mutates its fields, including the player,
     * save data and animations.
     */
    Codec game;
    /**
     * Fixed-point world position; Codec.toPixel converts it to pixels for hotspot tests and
     * drawing.
     */
    Tween position;
    Tween velocity;
    /**
     * Buffer that jitterPosition overwrites and returns on each call, so callers must copy it
     * before calling again.
     */
    private Tween scratch;
    /**
     * Last position that checkTriggers(0) accepted without a collision; a colliding unit is
     * snapped back to it.
     */
    Tween prevPosition;
    /**
     * Multiplied by ACCELERATION in updateTurn and by friction in move, and floored at MIN_SPEED
     * after each move.
     */
    int speed;
    int maxSpeed;
    int baseSpeed;
    int heading;          // facing, 256 directions
    /**
     * Heading that move() turns the real heading toward each frame, in the same 0..255 units.
     */
    int desiredHeading;
    /**
     * Goal that desiredHeading is walked toward while turning is nonzero.
     */
    int turnTarget;
    int height;
    int bodySize;
    boolean idle;
    int collisionRadius;
    int defense;
    int attackPower;
    int turnRate;
    /**
     * Pixel range derived in the constructor from screen size and a per-type percentage; limits
     * target acquisition.
     */
    private int aggroRange;
    /**
     * Nonzero while desiredHeading is being walked to turnTarget; AI turns set 1, obstacle
     * avoidance sets 2, and move() resets it to 0 on arrival.
     */
    int turning;
    /**
     * Selects the updateAI case: 0 waits, 1 wanders, 2 turns toward the target, 3 turns away, 4
     * attacks, 5 runs the event sequence, and 7 and 8 do nothing there.
     */
    int behavior;
    int type;
    int partMask;
    int stunTimer;
    /**
     * 0 while alive; attack() sets 1 when health first reaches zero, and later player hits on such
     * a unit heal the player.
     */
    int deadState;
    /**
     * Index into game.slotLists[4], read by type 4 units when they hit a hotspot.
     */
    int itemIndex;
    int auraRange;
    int dashState;
    int health;
    int maxHealth;
    boolean awake;
    boolean triggered;
    boolean firstFrame;
    boolean paused;
    boolean invisible;
    boolean blocked;
    boolean boosted;
    Unit target;
    long idleUntil;
    /**
     * Suppresses the lead-point test in checkTriggers for 1000 ms after an avoidance turn.
     */
    long hitCooldownUntil;
    /**
     * Slot 0 is refreshed 3000 ms ahead on each hit, 1 is the stun expiry, 2 the poison end time
     * and 3 the next poison tick.
     */
    long[] timers;
    /**
     * Distance at which the current target was chosen; only a strictly closer candidate replaces
     * it.
     */
    int targetDistance;
    /**
     * 0 is a timed basic attack, 1 calls prepareAttack, 2 is a delayed attack gated by canAttack;
     * chooseAttackMode never picks 3, and modes 2 and 4 take no player damage in attack().
     */
    int attackMode;
    int comboCount;
    long attackReadyTime;
    boolean canUseItem;
    /**
     * Code of the current event from game.events; value 5 picks frames[0] and value 6 is spared
     * the gold charge.
     */
    int sequence;
    long lastEventTime;
    boolean hidden;
    int movementMode;
    /**
     * While set, move() drives the unit opposite reverseHeading; it clears once speed falls below
     * 100, or 400 when boosted.
     */
    boolean reversed;
    int reverseHeading;
    /**
     * Set when the own-position test hits a hotspot, which stops prevPosition from being updated
     * for that call.
     */
    boolean flagsCleared;
    int patternIndex;
    boolean canAttack;
    boolean detected;
    int faction;
    /**
     * Unit that a type 20 unit attacks when it touches hotspot kind 52.
     */
    Unit summoner;
    int damageType;

    // Stats come from the per-type table game.unitStats.
    Unit(Codec game, int x, int y, int type, int faction) {
        // Columns of unitStats used here: 0 base speed, 1 turn rate, 2 attack power, 3 height, 4
        // body size, 5 aggro percentage, 7 health in whole units.
        this.game = game;
        this.type = type;
        position = new Tween(x, y);
        velocity = new Tween(0, 0);
        this.faction = faction;
        height = game.unitStats[type][3];
        bodySize = game.unitStats[type][4];
        attackPower = game.unitStats[type][2];
        turnRate = game.unitStats[type][1];
        baseSpeed = game.unitStats[type][0];
        // On a 240x320 screen, max(120, 160) is 160, so a percentage of 50 gives an aggro range of
        // 80.
        aggroRange = Math.max(Codec.screenWidth >> 1, Codec.screenHeight >> 1) * game.unitStats[type][5] / 100;
        defense = 0;
        maxSpeed = baseSpeed;
        // Health starts full, and both values are in fixed point so damage can subtract fixed
        // amounts directly.
        health = maxHealth = Codec.toFixed(game.unitStats[type][7]);
        timers = new long[4];
        position.stepX = 0;
        position.stepY = 0;
        scratch = new Tween(0, 0);
        prevPosition = new Tween(0, 0);
        if (faction != 0) {
            // Only units with a nonzero faction get an aura range; type 5 gets the larger one.
            auraRange = type == 5 ? 203 : 152;
        }
        firstFrame = true;
        // -1 means no stun is active; updateTimers sets it back to -1 once timers[1] has passed.
        stunTimer = -1;
        canAttack = true;
    }

    // Speeds up towards maxSpeed and turns heading towards desiredHeading by turnRate.
    void updateTurn() {
        if (speed < maxSpeed) {
            // Acceleration is multiplicative, so it relies on speed being nonzero, which move()
            // ensures by flooring at MIN_SPEED; there is no clamp, so one step can overshoot
            // maxSpeed.
            speed = Codec.mulFixed(speed, GameTables.ACCELERATION);
        }
        int diff = heading - desiredHeading;
        if (Math.abs(diff) <= turnRate) {
            heading = desiredHeading;
        } else if ((0xFF & diff) < 128) {
            heading -= turnRate;
        } else {
            heading += turnRate;
        }
        // Keeps heading in 0..255 after a step past either end.
        heading = 0xFF & heading;
    }

    // Called when another unit explodes into us
    void onAttacked(Unit other) {}

    void draw(Graphics g, Tween viewOffset) {}

    // Main attack dispatch. Computes damage, applies poison/status effects
    // and rewards the player for finished enemies.
    void attack(Unit shooter) {

        ////////////////////////////ATTACKING
        if((deadState != 1 && behavior == 4) || (game.controlMode==3 && type!=0)){
            Codec.angleTo(position, game.player.position);
            if(shooter.type==0 && attackMode!=2 && attackMode!=4 && type!=14){
                // Scaled damage is a random factor of about 3 to 4 times attackPower, both in
                // fixed point; other shooters, modes 2 and 4, and type 14 skip it.
                int dmg=Codec.randomRange(Codec.toFixed(3),Codec.toFixed(4));
                dmg =Codec.mulFixed(Codec.toFixed(shooter.attackPower),dmg);

                // 30% chance when the player is in pose 0.
                if(game.player.pose == 0 && game.random(100) < 30){
                    // Sets the poison window on the shooter's target. updateTimers applies a tick
                    // of damage while timers[2] lies in the future.
                    shooter.target.timers[2] = game.time+3000;
                    game.flashAnim.current.start();
                }
                ////////////////////////specials
                if(game.player.stats[0] == 6 && game.time < game.player.timers2[7]){
                    // The doubled damage applies only while status 0 is 6 and timers2[7] has
                    // not expired.
                    dmg =Codec.mulFixed(dmg,Codec.toFixed(2));
                }

                health -= dmg;
                Tween tw=null;
                // The float text starts at the unit's screen position and slides to the top edge;
                // types 2 and 3 take the damage without a number.
                tw= new Tween(Codec.toPixel(position.x - game.camera.x),Codec.toPixel(position.y - game.camera.y));
                tw.moveTo(Codec.toPixel(position.x - game.camera.x), 0, 25);

                if(type!=3&&type!=2)game.addFloatText(1,("-"+Integer.toString(Codec.toPixel(dmg))),tw,game.damageFont,1,10);
            }
            else if(type==5 || type==8 || type==11){
                // These types take flat attackPower damage when the scaled branch does not apply.
                health -= Codec.toFixed(shooter.attackPower);
            }

            if(attackMode==2){
                // In mode 2 the unit fires event 148 and hits back at the shooter, with itself as
                // shooter, unless that event is pending as the game's command.
                game.triggerEvent(148, Codec.toPixel(position.x), Codec.toPixel(position.y),0);
                if(game.pendingCommand!=148){
                    shooter.attack(this);
                }
                game.finishAttack();
            }
        }



        ////////////////////////////DEFENDING
        else{
            if(deadState!=1){
                if(game.player.pose == 2) {//counter def
                    // With pose 2, a roll of at most 30 counters: the player is frozen, thrown a
                    // quarter turn from its desired heading at double max speed, and the return
                    // skips the timer refresh and death checks below.
                    int roll=game.random(100);
                    if(roll<=30){
                        game.player.timers2[6] = game.time+1500;
                        game.sparkSprite.current.start();

                        timers[0]=game.time+3000;
                        game.player.frozen=true;

                        game.player.heading=(0xFF&game.player.desiredHeading+64);
                        game.player.speed=game.player.maxSpeed<<1;
                        game.player.alertUntil=game.time+500;
                        game.player.canMove = false;
                        game.setFlag(9,false);
                        return;

                    }
                    else{
                        // Damage is attack power minus defense, never below zero: attack 7 against
                        // defense 3 removes 4 whole units.
                        health -= Codec.toFixed(Math.max(shooter.attackPower-defense, 0));
                    }

                }
                else if(game.player.stats[1] == 6 && game.time < game.player.timers2[7]){ //AOE bloodlust
                    // While the bloodlust status is active this unit takes nothing; outside
                    // control mode 3 the scaled damage lands on the player's current target
                    // instead.
                    if(game.controlMode!=3){
                        int dmg=Codec.randomRange(Codec.toFixed(3),Codec.toFixed(4));
                        dmg =Codec.mulFixed(Codec.toFixed(shooter.attackPower),dmg);
                        game.player.target.health-=dmg;
                        game.player.target.timers[0] = game.time+3000;
                    }
                }/////////////////////////////ACTUAL DMG
                else{
                    health -= Codec.toFixed(Math.max(shooter.attackPower-defense, 0));
                }
            }
        }

        // Reached on every path except a successful counter.
        timers[0] = game.time+3000;

        if(type != 0) {
            // Death is handled once, while deadState is still 0; movementMode 2 units keep
            // deadState 0 but the level count is still decremented.
            if(health <= 0 && deadState == 0)
            {
                if(movementMode!=2){ // For units that don't die the normal way
                    deadState = 1;
                    if(shooter.type==0){
                        game.player.deadUntil = game.time + 500;
                    }
                }
                game.save.counts[type][game.currentLevel]--;
            }
            else if(deadState >= 1 && shooter.type == 0)
            {

                int heal;
                // Hitting an already dead unit heals the player by 5 for types 2 and 3, 10
                // otherwise, capped at maxHealth, and faction 2 units heal twice.
                if(type == 2 || type == 3) heal = 5;
                else heal = 10;

                game.player.health = Math.min(game.player.health + Codec.toFixed(heal), game.player.maxHealth);
                if(faction==2) game.player.health = Math.min(game.player.health + Codec.toFixed(heal), game.player.maxHealth); //double heal


                // The first such hit on a type 2 unit also changes music, lowers its count again,
                // heals 5 more and shows a message; triggered then blocks repeats.
                if(type == 2 && triggered == false)
                {
                    game.setMusic(2);
                    game.save.counts[2][game.currentLevel]--;
                    game.player.health = Math.min(game.player.health + Codec.toFixed(5), game.player.maxHealth);
                    game.showMessage(2,167,Codec.screenHeight*3/4);

                }

                triggered = true;
            }
        }
    }

    // Turns towards the turn target or desired heading, then moves the unit
    // along its heading (or reversed) and applies friction.
    final void move(int scale) {
        // Game states 1 and 2 freeze all movement, including friction.
        if (game.gameState != 2 && game.gameState != 1) {
            // Non-player units turn at turnRate; while turning, only desiredHeading moves that
            // frame, and heading follows on later frames.
            if (type != 0) {
                int rate = turnRate;
                if (turning != 0) {
                    int diff = desiredHeading - turnTarget;
                    if (Math.abs(diff) <= rate) {
                        desiredHeading = turnTarget;
                        turning = 0;
                    } else if ((0xFF & diff) < 128) {
                        desiredHeading -= rate;
                    } else {
                        desiredHeading += rate;
                    }
                    desiredHeading = 0xFF & desiredHeading;
                } else if (desiredHeading != heading) {
                    int diff = heading - desiredHeading;
                    if (Math.abs(diff) <= rate) {
                        heading = desiredHeading;
                    } else if ((0xFF & diff) < 128) {
                        heading -= rate;
                    } else {
                        heading += rate;
                    }
                    heading = 0xFF & heading;
                }
            }
            // Step heading by one more unit so no residual is left.
            int residual = 0xFF & heading - desiredHeading;
            if (residual != 0) {
                if (residual < 128) {
                    heading--;
                } else {
                    heading++;
                }
            }
            heading = 0xFF & heading;
            if (speed > GameTables.MIN_SPEED) {
                // Reversed units travel along reverseHeading plus a half turn, regardless of
                // heading.
                int direction = 0xFF & (!reversed ? heading : reverseHeading + 128);
                // Velocity is the full per-frame displacement, speed times scale along the chosen
                // direction.
                velocity.x = Codec.mulFixed(speed * scale, Codec.cos(direction));
                velocity.y = Codec.mulFixed(speed * scale, Codec.sin(direction));
            } else {
                velocity.x = 0;
                velocity.y = 0;
            }
            int reverseMinSpeed = boosted ? 400 : 100;
            if (reversed && speed < reverseMinSpeed) {
                reversed = false;
            }
            // Position is advanced with no collision check; callers rely on checkTriggers
            // afterward to undo overlaps.
            position.x += velocity.x;
            position.y += velocity.y;
            // The boosted friction applies only to the player; other boosted units use normal
            // friction.
            int friction = boosted && type == 0 ? GameTables.BOOST_FRICTION : GameTables.FRICTION;
            speed = Codec.mulFixed(speed, friction);
            if (speed < GameTables.MIN_SPEED) {
                speed = GameTables.MIN_SPEED;
            }
        }
    }

    // Handle collision with map objects. With preBlocked == 1 the point ahead
    // of the unit is tested and the unit turns away; otherwise the unit's own
    // position is tested and it is moved back to its previous position.
    void checkTriggers(int preBlocked){

        // Type 21 units ignore hotspots entirely.
        if(type==21) return;

        int offsetX;
        int offsetY;

        if(preBlocked == 1)
        {
            if(game.time <= hitCooldownUntil) return;

            // for enemies hitting stuff before they reach the tile
            offsetX = Codec.toPixel(position.x + Codec.leadDistance * Codec.cos(desiredHeading));
            offsetY = Codec.toPixel(position.y + Codec.leadDistance * Codec.sin(desiredHeading));

        }
        else
        {
            offsetX=Codec.toPixel(position.x);
            offsetY=Codec.toPixel(position.y);

            // Cleared before the scan; any hit sets it and blocks the prevPosition update at the
            // end.
            flagsCleared = false;
        }

        for(int i2 = 0; i2 < game.hotspots.size(); i2++)
        {
            SpriteState o2 = (SpriteState)game.hotspots.elementAt(i2);
            // Hotspots with flags[4] set are skipped.
            if(o2.flags[4])continue;
            short x1,y1,x2,y2;
            x1 = o2.values[1];
            y1 = o2.values[2];
            x2 = o2.values[3];
            y2 = o2.values[4];

            boolean collision=false;
            // values[0] picks the shape: 0 is a rectangle at (x1, y1) with width x2 and height y2
            // grown by the radius, 1 a circle at (x1, y1) with radius x2; other kinds never
            // collide.
            switch(o2.values[0]){
                case 0:
                    // Example: offsetX 50, radius 8, x1 40, x2 20 gives 58 > 40 and 42 < 60, so x
                    // overlaps.
                    collision = ((offsetX + collisionRadius > x1) && (offsetX - collisionRadius < x1 + x2) && (offsetY + collisionRadius > y1) && (offsetY - collisionRadius < y1 + y2));
                    break;
                case 1:
                    collision = (Codec.distance(offsetX,offsetY,x1,y1) < (collisionRadius+x2));
                    break;
            }

            if(collision)
            {
                if(preBlocked == 1)
                {
                    // Hotspot 52 ends the whole scan without a turn when the player's desired
                    // heading lies outside 32..96.
                    if(o2.values[10] == 52 && (game.player.desiredHeading < 32 || game.player.desiredHeading>96)){
                        break;
                    }

                    int which=1;
                    if(game.random.nextInt() < 0)which=-1;
                    turning = 2;
                    int turnBy;
                    // Idle wanderers turn away by a quarter turn plus up to game.random(128),
                    // others by a quarter turn plus up to game.random(32), in a random direction.
                    if(behavior==1)turnBy=64+game.random(128);
                    else turnBy=64+game.random(32);

                    turnTarget= 0xFF&desiredHeading+ which*turnBy; //slow turn
                    awake=true;

                    hitCooldownUntil = game.time+1000;


                    // Only the first hit lead point is handled per call.
                    break;
                }



                // Type 22 is hit by the player on any hotspot but 38, and returns without
                // restoring its position or updating prevPosition.
                if(type == 22) {
                    if(o2.values[10] != 38) {
                        attack(game.player);
                    }
                    return;
                }
                else if(type==20 && o2.values[10]==52){
                    attack(summoner);
                }
                flagsCleared = true;
                o2.flags[2] = true;

                if(o2.values[10] == 39) {
                    o2.flags[2] = true;

                    // A kind 39 hotspot whose first animation has zero loops does not push the
                    // unit back.
                    if(o2.first.loops == 0) continue;
                }

                if(type == 4) {
                    // Some blocks flip the unit straight back.
                    SpriteState a1 = (SpriteState) game.slotLists[4].elementAt(itemIndex);
                    if(a1.values[10] == 40 || a1.values[10] == 43) {
                        // A half turn reverses both headings at once, so move() does no gradual
                        // turn.
                        desiredHeading=heading= (0xFF&desiredHeading + 128);
                    }
                }

                // canUseItem is cleared on the first hit, so this 12-point hit and the item reward
                // can happen once per charge.
                if(o2.values[10] == 120 && type == 14 && canUseItem){
                    game.setFlag(5,false);

                    health-=Codec.toFixed(12);
                    game.hitObject=o2;


                    game.stunAnim.current.start();

                    canUseItem=false;
                    comboCount=0;
                    attack(game.player);
                    // A type 14 unit killed here pays 300 money, lowers its count only while
                    // positive, and ends the level; the control mode is ended whatever the type.
                    if(health <=0){
                        if(type==14){
                            game.addMoney(300);
                            game.setMusic(4);
                            if(game.save.counts[type][game.currentLevel] >0){
                                game.save.counts[type][game.currentLevel]--;
                            }

                            triggered=true;
                            game.setMusic(3);
                            game.showMessage(3,168,Codec.screenHeight*3/4);
                            game.endLevel(3);
                        }

                        game.endMode(game.controlMode);
                        game.controlMode=0;

                    }

                }

                // Undoes the move into the hotspot; the scan goes on, so later hotspots test the
                // same pre-restore point.
                position.copyFrom(prevPosition);
            }//if collision between map object and this unit
        }
        // Only a clean own-position pass records the new safe position.
        if(preBlocked==0&&flagsCleared==false){
            if(type==9)detected=false;
            prevPosition.copyFrom(position);
        }
    }

    // Called each frame; drives navigation, steering, and attack decisions
    // based on the unit's behavior state.
    final void updateAI(long time)
    {

        if(MenuCanvas.integrityOk1()) {
            return;
        }
        // Behavior 8 also skips the battle-mode steering below, while behavior 7 only skips the
        // switch.
        if(behavior==8){
            return;
        }
        // Player target battle mode
        if((game.controlMode == 1 && behavior!=5) || (game.controlMode == 2 && behavior!=4))
        {
            int offsetX=Codec.toPixel(position.x - game.camera.x);
            int offsetY=Codec.toPixel(position.y - game.camera.y);


            // The window spans from just off the left and top edges to three quarters of the
            // screen plus the collision radius.
            if(offsetX > -collisionRadius && offsetX < (3 * Codec.screenWidth >> 2) + collisionRadius && offsetY > -collisionRadius && offsetY < (3 * Codec.screenHeight >> 2) + collisionRadius)
            {
                awake = true;
                if(game.player.target != null)
                {
                    // One in five calls turns the unit away from the player's target, up to 31
                    // units off the exact opposite heading.
                    if(game.random(5) == 0)
                    {
                        turning = 1;
                        turnTarget= 0xFF&Codec.angleTo(position, game.player.target.position)+128-game.random(32);
                    }
                }
            }
            else{
                maxSpeed = baseSpeed;
            }
        }


        switch (behavior){

            case 0: {

                if (time > idleUntil) //time to switch behaviors
                {
                    enterIdle();
                    return;
                }
                break;
            }
            case 1: {
                // Halves maxSpeed once on entering wandering; the check keeps it from halving
                // again.
                if(maxSpeed >=baseSpeed ){
                    maxSpeed=50*baseSpeed/100;
                }
                if(time > idleUntil) //time to switch behaviors
                {
                    // Wandering ends in a 3 to 5 second pause in behavior 0, which then calls
                    // enterIdle, so the two alternate.
                    behavior = 0;
                    idleUntil = time + 3000+game.random(2000);
                    awake=false;

                    return;
                }

                if(turning==0){
                    // About one call in a hundred starts a random wander turn when not already
                    // turning.
                    if(game.random(100)==0) {
                        turning = 1;
                        turnTarget = game.random(256);
                    } // Do random idle turns sometimes
                }
                awake=true;

                return;
            }

            case 2: {
                if(target == null)
                {
                    enterIdle();
                    return;
                }
                awake=true;

                if(turning==0 && game.random(5)==0){
                    turning = 1;
                    // Chase turns are rare and gradual: one call in five sets turnTarget, and
                    // move() walks there.
                    turnTarget= 0xFF&Codec.angleTo(position, target.position);
                    return;
                }


                break;
            }

            case 3: {

                if(target == null)
                {
                    enterIdle();
                    return;
                }

                awake=true;
                if(turning==0 && game.random(5)==0){
                    turning = 1;
                    turnTarget= 0xFF&Codec.angleTo(position, target.position) + 128;
                    return;
                }
                break;
            }

            case 4: {
                // Attacks pause while the camera is moving.
                if(game.camera.moving == false)
                {

                    switch(attackMode)
                    {
                        case 1: // situational attacks
                        {
                            if(target!=null){
                                // Mode 1 calls prepareAttack on every update while a target
                                // exists.
                                prepareAttack();
                                return;
                            }

                        } // case
                        break;

                        default: // vanilla melee/ranged attacks
                        {
                            if(target != null)
                            {
                                if(time > attackReadyTime && (attackMode != 2 || canAttack))
                                {
                                    // Heading snaps straight at the target before the next mode is
                                    // chosen.
                                    desiredHeading=heading= Codec.angleTo(position, target.position);

                                    attackMode =chooseAttackMode();

                                }

                            }
                        } // default case
                        break;
                    } // switch(attackMode)
                } // if(camera.moving == false)
                break;
            }
            case 5: {
                if(time > game.nextEventTime)
                {
                    // The charge depends on the sequence about to be replaced and on the previous
                    // turn state.
                    if( game.turnState == 0  && sequence != 6) game.save.gold-=15;
                    game.player.hasFired = false;

                    //setting next event
                    int[] next1 = (int[])game.events.elementAt(game.eventIndex);
                    sequence = next1[0];
                    game.nextEventTime = time + next1[1];
                    // Events repeat cyclically: the index wraps to 0 after the last entry.
                    game.eventIndex = (game.eventIndex+1)%game.events.size();
                    game.frameSet.current = (sequence == 5) ? game.frameSet.frames[0] : game.frameSet.frames[1];
                    game.frameSet.current.start();
                    game.turnState = 0;
                    return;
                }

                break;
            }

            case 7:
                return;
        }

    }


    // Detection and chase logic: picks the nearest suitable unit in range
    // as target.
    void acquireTarget(Unit other, int distance)
    {
        // Units that cannot be targeted, or that may not pick targets in the current control mode
        // or game state 5, return first.
        if((game.controlMode == 2 && (type == 0 || behavior == 4))
                || other.faction==1 || other.faction == 3 || other.invisible)return;
        if(game.gameState==5 || (game.controlMode==1 && (type==0||behavior==5)))return;
        if(target == null)
        {
            if(distance < aggroRange && other.type != type)
            {
                if(type==0){
                    if(other.faction==2){
                        // While the player's alert window is open, faction 2 units cannot become
                        // the player's first target.
                        if(game.player.alertUntil>game.time) return;
                        game.triggerEvent(136,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                    }
                    else if(other.type==19){
                        game.triggerEvent(149,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                    }
                    else if(other.type==2||other.type==3){
                        game.triggerEvent(135,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                    }
                }
                target = other;
                targetDistance = distance;

            }
        }
        else if (target==other)
        {
            // The current target is dropped once out of range only in control modes 0 and 1; its
            // stored distance is not refreshed.
            if(game.controlMode<2 && distance > aggroRange)target=null;
        }
        else if(other.type != this.type && distance < aggroRange && distance < targetDistance)
        {
            if(type ==0){
                if(other.type==2||other.type==3){
                    if(!game.save.flags[10])game.triggerEvent(135,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                }
                else if(other.type==19){
                    game.triggerEvent(149,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                }
                else if(!game.save.flags[11] &&other.faction==2){
                    if(game.player.alertUntil>game.time) return;
                    game.triggerEvent(136,Codec.toPixel(other.position.x),Codec.toPixel(other.position.y),0);
                }
                // During the alert window a faction 2 candidate is refused even when flag 11
                // skipped its event.
                if(other.faction==2 && game.player.alertUntil>game.time) return;
                game.combo= 0;
            }

            target = other;
            targetDistance = distance;
        }

        if(type == 0 && target != null) {
            // In control modes 2 and up, whatever the player targets is forced into attack
            // behavior with mode 0.
            if(game.controlMode >= 2 && target.behavior != 4) {
                target.behavior = 4;
                target.attackMode = 0;
            }
        }
    }

    // Draws the health bar above the unit; faction 3 gets a bar with an
    // icon at the bottom of the screen.
    final void drawHealthBar(Graphics g, Tween viewOffset) {
        Image back = game.healthBarBack;
        Image fill = game.healthBarFill;
        if (faction == 3) {
            back = game.bossBarBack;
            fill = game.bossBarFill;
        }
        // Percent uses whole pixels, so toPixel(maxHealth) must be nonzero: 30 of 40 gives 75, and
        // a 40 pixel bar fills 30.
        int percent = Codec.toPixel(health) * 100 / Codec.toPixel(maxHealth);
        int fillWidth = back.getWidth() * percent / 100;
        int x = Codec.toPixel(position.x) - Codec.toPixel(viewOffset.x) - back.getWidth() / 2;
        // The bar floats a quarter of the unit's height plus 20 pixels above its center.
        int y = Codec.toPixel(position.y) - Codec.toPixel(viewOffset.y) - (height >> 2) - 20;
        if (faction == 3) {
            // The boss bar and its icon, with a 2 pixel gap, are centered horizontally, four bar
            // heights above the bottom.
            int iconX = (Codec.screenWidth >> 1) - (back.getWidth() + game.bossIcon.getWidth() + 2 >> 1);
            y = Codec.screenHeight - (back.getHeight() << 2);
            // Anchor 6 is LEFT plus VCENTER in MIDP Graphics, so y is each image's vertical
            // middle.
            g.drawImage(game.bossIcon, iconX, y, 6);
            x = iconX + (game.bossIcon.getWidth() + 2);
        }
        g.drawImage(back, x, y, 6);
        // The clip shows only the first fillWidth pixels of the fill image, matching the
        // vertically centered drawing.
        g.setClip(x, y - (back.getHeight() >> 1), fillWidth, back.getHeight());
        g.drawImage(fill, x, y, 6);
        g.setClip(0, 0, Codec.screenWidth, Codec.screenHeight);
    }

    // Expires the stun and applies poison damage every 500 ms while it lasts.
    void updateTimers(int delta) {
        // The positive check ignores the -1 no-stun value.
        if (stunTimer > 0 && game.time > timers[1]) {
            stunTimer = -1;
        }
        // Poison ticks only in control mode 2, one whole unit every 500 ms, so a 3000 ms window
        // gives about six ticks.
        if (game.controlMode == 2 && timers[2] > game.time && game.time > timers[3]) {
            game.flashAnim.advance(game.frameDelta);
            timers[3] = game.time + 500;
            health -= Codec.toFixed(1);
            Tween tw = new Tween(Codec.toPixel(position.x - game.camera.x), Codec.toPixel(position.y - game.camera.y));
            tw.moveTo(Codec.toPixel(position.x - game.camera.x), 0, 25);
            game.addFloatText(1, "-" + Integer.toString(1), tw, game.damageFont, 1, 10);
        }
    }

    void prepareAttack() {}

    // Advances to the next attack mode of the level's pattern, skipping mode 3.
    final int chooseAttackMode() {
        do {
            // The pattern table starts at level 2, so game.currentLevel must be at least 2. Mode 3 is
            // skipped, so a pattern made only of 3s would loop forever.
            patternIndex = (patternIndex + 1) % LevelData.attackPatterns[game.currentLevel - 2].length;
            attackMode = LevelData.attackPatterns[game.currentLevel - 2][patternIndex];
        } while (attackMode == 3);
        // Mode 0 waits 750 ms, mode 1 acts at once, mode 2 waits 3000 ms for type 18 or 1000 ms
        // otherwise and blocks itself through canAttack.
        switch (attackMode) {
            case 0:
                attackReadyTime = game.time + 750;
                break;
            case 1:
                prepareAttack();
                break;
            case 2: {
                int delay = type == 18 ? 3000 : 1000;
                attackReadyTime = game.time + delay;
                canAttack = false;
                break;
            }
            default:
                break;
        }
        return attackMode;
    }

    // Position with a small random offset; the returned Tween is reused.
    final Tween jitterPosition() {
        // Java's remainder keeps the sign, so each offset is between -4 and 4 whole units.
        scratch.x = position.x + Codec.toFixed(game.random.nextInt() % 5);
        scratch.y = position.y + Codec.toFixed(game.random.nextInt() % 5);
        return scratch;
    }

    final void drawEffect(Graphics g, Tween viewOffset) {
        // Runs while the poison window in timers[2] lasts.
        if (game.time < timers[2]) {
            game.flashAnim.position.x = position.x - viewOffset.x;
            game.flashAnim.position.y = position.y - viewOffset.y;
            game.flashAnim.draw(g, 3, -1);
            TextRenderer.colorMode = 3;
            game.hintFont.drawText(g, game.texts[273], Codec.toPixel(position.x - viewOffset.x), Codec.toPixel(position.y - viewOffset.y), 17);
        }
    }

    final void enterIdle() {
        behavior = 1;
        // Wandering lasts 10 to 15 seconds at half the base speed.
        idleUntil = game.time + 10000 + game.random(5000);
        maxSpeed = 50 * baseSpeed / 100;
    }

    final void startAlert() {
        game.alertAnim.current.start();
        // Keeps the hint visible for 2 seconds from now.
        game.hintUntil = game.time + 2000;
    }

    void reset() {}
}
