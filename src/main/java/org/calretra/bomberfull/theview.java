/*
 * Runs a side-view air attack game on a SurfaceView. It loads sprites and sounds, keeps every game
 * object in fixed-size pools, and drives a state machine: menu, mode select, playing, paused,
 * stats, high scores, splash and control customizing. The static updateFrame advances timers,
 * spawning, steering, weapons and collisions by one step, and the static drawFrame renders
 * whatever screen the state selects; both take the view and share all of its fields. Touch, key,
 * state and layout changes lock on _surfaceHolder. Saves, settings, control layout and high scores
 * go through SharedPreferences, and worker threads are started with MessageChecker, ScoreSubmitter
 * and CounterIncrementer.
 */
package org.calretra.bomberfull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Two coordinate spaces are in use. World sprites use logical units of scale pixels each, over
 * LOGICAL_WIDTH by logicalHeight. Buttons, HUD icons and menu hit boxes use layout units of
 * worldScale pixels each, over WORLD_WIDTH by WORLD_HEIGHT. Both spaces put y = 0 at the bottom,
 * and every draw helper flips with screenHeight - y. Multiplying a logical value by uniformScale
 * gives the layout value, which is how touch points reach the button tests.
 */
public class theview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * RGB triple for gridPaint, the frame lines around the customize screen's buttons.
     */
    static final int[] COLOR_BROWN = {71, 38, 0};
    /**
     * Values of dragTarget: which control the customize screen moves with a swipe and resizes with
     * the size buttons.
     */
    static final int DRAGGING_BOMB = 0;
    static final int DRAGGING_NUKE = 1, DRAGGING_JOYSTICK = 2;
    //state
    static final int GAME_STATE_MENU = 0;
    /**
     * Entering this state in setState computes score and posts SHOW_SCORE; any tap then moves on
     * to GAME_STATE_HIGHSCORES.
     */
    static final int GAME_STATE_STATS = 1;  //  game over, score entry
    static final int GAME_STATE_PAUSED = 2;
    static final int GAME_STATE_HIGHSCORES = 3;
    static final int GAME_STATE_PLAYING = 4;
    /**
     * Mode select screen, reached from the new game button. Its two touch bands pick
     * GAME_MODE_BOMBER or GAME_MODE_A10 and start a game.
     */
    static final int GAME_STATE_MODE = 5;
    static final int GAME_STATE_SPLASH = 6;
    /**
     * Control layout editor. setState records the state it came from in lastState, and
     * saveControlLayout returns there.
     */
    static final int GAME_STATE_CUSTOMIZE = 7;
    /**
     * Values of mode. In GAME_MODE_A10 the bomb button fires gun bursts and the nuke button fires
     * rockets; startGame resets any other value to GAME_MODE_BOMBER.
     */
    static final int GAME_MODE_BOMBER = 0;
    static final int GAME_MODE_A10 = 1;

    /**
     * Codes carried in Message.arg1 of messages sent to uiHandler; SHOW_SCORE also carries the
     * score in arg2.
     */
    final static int SHOW_ACHIEVMENT = 6;
    final static int EXIT_APP = 3;
    final static int SET_BUTTON_VIEW_STATE = 1;
    final static int SHOW_SCORE = 4;
    final static int SHOW_SETTINGS = 8;
    final static int DOWNLOAD_FULL = 2;

    /**
     * Indexes into spriteFrames and the size arrays that name a sprite kind. Only some kinds have
     * constants; the rest appear as literals, such as 3 for the blast1 to blast3 frames, 14 for
     * the big blast, 27 for the flash and 11 for a launched SAM.
     */
    final static int ENEMY_TANK = 0;
    final static int ENEMY_TANK_ARMORED = 6;
    final static int ENEMY_TANK_DESTROYED = 16;
    final static int IMAGE_DARKSMOKE = 19;
    final static int SAM_LAUNCHER = 12;
    final static int IMAGE_TRUCK = 21;
    final static int IMAGE_JEEP = 22;
    final static int IMAGE_ZSU2 = 23;
    final static int IMAGE_BUNKER = 28;
    final static int IMAGE_BULLET = 5;

    /**
     * Rows in the local high score table. Each online table holds twice as many, which
     * drawHighScores shows as two columns of this length.
     */
    final int SCORE_LIST_LENGTH = 6;

    /**
     * Activity set through setBomber and used for preferences and the application context. The
     * constructor already reads preferences from it, so setBomber must run before the view is
     * constructed.
     */
    static volatile Bomber bomber;
    /**
     * Created by each constructor call; every message this class posts goes through it.
     */
    static volatile Handler uiHandler;
    /**
     * Final score, computed in setState on entering GAME_STATE_STATS and read by addHighScore.
     */
    static int score;
    /**
     * Joystick placement in layout units. JOYSTICK_LEFT and JOYSTICK_TOP are the centre and
     * JOYSTICK_RADIUS the half-width; the hit test in handleCustomizeTouch and the drawing at
     * centre minus and plus the radius both rely on this. defaultJoyX/Y are set in initLayout.
     */
    int defaultJoyY;
    int JOYSTICK_RADIUS;
    int JOYSTICK_LEFT;
    int JOYSTICK_TOP;
    //enemy ground units
    GroundUnit[] groundUnits;
    //Player-fired weaponry
    Bomb[] projectiles;
    //Bomb fragments
    Bomb[] debrisProjectiles;
    //Player plane
    Plane[] playerPlane;
    /**
     * Same object as playerPlane[0]. The one-element array lets move, drawEntities and
     * animateFrames handle the plane like any pool.
     */
    Plane player;
    Explosion[] explosions;
    //Projectiles fired by enemies
    Bullet[] bullets;
    /**
     * Drifting smoke puffs, filled only through spawnTrail.
     */
    Smoke[] smokePuffs;
    //Structures
    House[] structures;
    //Bonus items
    PowerUp[] powerUps;
    //enemy planes
    Mig[] enemyPlanes;
    /**
     * Holds each Mig's helper Fire, so index j here is the smoke of enemyPlanes[j]; destroyMig
     * switches it on.
     */
    Fire[] planeSmokes;
    /**
     * Index-matched with samMissiles: samSites[j].target always refers to samMissiles[j].
     */
    SamSite[] samSites;
    SamMissile[] samMissiles;
    Rocket[] missiles;
    /**
     * Fires burning on wrecks, made by spawnSpark; each one emits dark smoke every second in
     * updateFrame.
     */
    Fire[] sparks;
    Grass[] grassTufts;
    /**
     * Mushroom cloud caps and stems are paired by index. detonateAt uses the cap's slot number for
     * the stem too, and drawFrame grows and retires both together.
     */
    MushroomCap[] blasts;
    MushroomStem[] blastFrames;
    Tree[] scenery;
    /**
     * Fading tracer polygons of the gun, four corners each in xs and ys; fireGunRound fills them
     * and updateFrame widens them.
     */
    GunTrace[] gunTraces;
    //array of terrain vertices
    Vector2[] terrain;
    /**
     * Reusable path for the filled ground below the terrain line, rebuilt every frame.
     */
    Path terrainPath;
    /**
     * Scratch points reused instead of allocating: hitPoint receives intersectSegments results,
     * aimPoint the hit found by handleAim, and nosePoint and tailPoint the plane's collision
     * circle centres.
     */
    Vector2 hitPoint;
    Vector2 aimPoint;
    Vector2 nosePoint;
    Vector2 spareTerrainPoint;
    Vector2 tailPoint;
    Path smokePath;
    Paint fadedPaint;
    Paint labelPaint;
    Paint gridPaint;
    /**
     * Per-wave speeds set in startWave; bulletSpeed also drains each enemy bullet's range budget.
     */
    double tankSpeed;
    double bulletSpeed;
    /**
     * MiG firing zone: a circle of radius enemyRadius centred enemyOffsetX units left of the MiG,
     * which is ahead of it because MiGs fly left.
     */
    double enemyOffsetX;
    double enemyRadius;
    //high score list
    int[] scores;
    /**
     * Local high score table, highest first, loaded from the preference keys score0 to score5 and
     * name0 to name5.
     */
    String[] names;
    //online high scores
    int[] weekScores;
    /**
     * Online tables, shown by drawHighScores when hasOnlineScores is true; addHighScore refills
     * them with 0 and "-".
     */
    String[] weekNames;
    int[] todayScores;
    String[] todayNames;
    int[] recentScores;
    String[] recentNames;
    boolean hasOnlineScores;
    /**
     * Prepended to each online table heading in drawHighScores.
     */
    String scorePrefix;
    int onlineCount;
    int onlineTotal;
    /**
     * Pixels per logical unit, screenHeight / logicalHeight, snapped to exactly 1 when within 3%.
     */
    float scale;
    /**
     * Whether a resumable save exists: 0 means not yet checked, 1 yes, -1 no. drawMenu resolves 0.
     * crashPlayer and the pause screen's end button reset it to 0, so the next menu frame checks
     * again.
     */
    int savedGameState;
    /**
     * Seconds of play since startGame, advanced by updateFrame; the steering hint needs more than
     * 12.
     */
    double elapsedTime;
    /**
     * saveCounter counts new games in preference key ia and wraps to 0 above 32767. saveSalt is a
     * random value kept in ib. Both feed the sw checksum, so a save only validates with the
     * counter and salt of the game that wrote it.
     */
    int saveCounter;
    int saveSalt;
    /**
     * Frames in which a steering touch was consumed; fewer than 2 keeps the steering hint
     * eligible.
     */
    int touchCount;
    /**
     * Wall-clock milliseconds of the frame, set by drawFrame while playing and 0 while paused.
     * Animation timers and updateFrame's step are measured against it.
     */
    long frameTime;
    /**
     * Seconds covered by the current update: at most 0.1, halved in nuke slow motion, and 0 while
     * paused.
     */
    double deltaTime;
    /**
     * Homing turn rate of launched SAMs in radians per second: 0.4π in bomber mode and 0.36π in
     * A10 mode, set by startGame.
     */
    double turnRate;
    boolean showWaveTitle;
    /**
     * True while the plane is still rotating toward targetHeading; updateFrame keeps turning while
     * it is set, even without a new touch.
     */
    boolean turning;
    /**
     * Heading in radians that the plane turns toward, taken from the last steering touch.
     */
    double targetHeading;
    /**
     * Seconds the three message lines stay on screen; each show method sets 4 and updateFrame
     * counts it down.
     */
    double messageTimer;
    double bombCooldown;
    double nukeCooldown;
    double bombIconCooldown;
    double nukeIconCooldown;
    /**
     * Seconds since special ammo arrived in bomber mode while the weapon was unarmed. It drives
     * the four staged safety messages and reaches weaponReady at 3.2 s.
     */
    double safetyTimer;
    /**
     * Whether the nuke can be dropped. A10 mode sets it at start; bomber mode sets it after the
     * arming sequence.
     */
    boolean weaponReady;
    /**
     * Seconds left of the blinking MiG warning icon; a negative value means hidden.
     */
    double migWarningTimer;
    /**
     * Countdown to the next MiG. It is set to migIntervalBase each wave and to 999999 after a MiG
     * is downed, which keeps another from appearing until the next wave.
     */
    double nextMigTimer;
    /**
     * Seconds since the nuke flash started. The flash fades over 2 s, and the first 1.3 s run at
     * half speed.
     */
    double flashTimer;
    boolean nukeFlash;
    /**
     * While positive, ACTION_MOVE events during play are ignored. Buttons that resume or start
     * play set it.
     */
    double touchLockTimer;
    /**
     * Delay before a back-key pause takes effect. When it runs out, updateFrame pauses a running
     * game or resumes a paused one.
     */
    double hintTimer;
    double migReloadTime;
    /**
     * Mean seconds between launches per loaded SAM site: each frame launches with probability
     * deltaTime / samLaunchRate.
     */
    double samLaunchRate;
    int wave;
    /**
     * Units the wave still has to send; the wave cannot end until this reaches 0.
     */
    int groundUnitsToSpawn;
    int groundUnitsAlive;
    /**
     * spawnTimer: seconds to the next spawn attempt. waveEndTimer: seconds since the field was
     * cleared, where 0 means the end-of-wave message is still to be shown. noPlaneTimer: seconds
     * since the last life was lost.
     */
    double spawnTimer;
    double waveEndTimer;
    double noPlaneTimer;
    /**
     * Mean seconds between MiGs; the actual gap is this times a random 0.5 to 1.5.
     */
    double migIntervalBase;
    /**
     * Spare lives. startGame gives 2, and the game ends 3 s after the count drops below 0.
     */
    int livesLeft;
    int kills;
    /**
     * shotsFired counts every drop, burst and rocket of the whole game and sets the final
     * accuracyPercent. shotsTotal and hits are per wave and reset when the wave ends.
     */
    int shotsFired;
    /**
     * Special ammunition: nukes in bomber mode, rockets in A10 mode, which gains 4 per bonus
     * instead of 1.
     */
    int jetFuel;
    /**
     * In bomber mode, the most bombs airborne at once, capped at 10 by pickups. In A10 mode, the
     * rounds per gun burst.
     */
    int burstLength;
    /**
     * Regular and cluster bombs in the air. fireBomb recounts it before each drop, and the HUD
     * shows burstLength - activeBombs.
     */
    int activeBombs;
    /**
     * Ranges from 0 to 2 and is used directly as the detonateAt mode of bombs and rockets, so each
     * level gives a larger blast and crater.
     */
    int blastPower;
    /**
     * clusterEquipped is 0 or 1 and is copied into each new bomb's bombType. clusterWave is the
     * wave it was picked up in; startWave removes it after that wave.
     */
    int clusterEquipped;
    int clusterWave;
    int shotsTotal;
    int hits;
    /**
     * 1 / scale, turning touch pixels into logical units.
     */
    float inverseScale;
    Paint yellowTextPaint;
    private Paint blackTitlePaint;
    private Paint leftTextPaint;
    Paint targetPaint;
    Paint healthPaint;
    Paint damagePaint;
    Paint terrainPaint;
    /**
     * Current GAME_STATE_* value. setState notifies the UI and updates dependent fields; a few
     * menu taps assign it directly.
     */
    int state;
    /**
     * Time the high score screen began cycling its online tables; 0 restarts the cycle.
     */
    long statsCycleStart;
    /**
     * burstTimer: seconds to the next gun round of a burst. gunBurstTimer: seconds the plane stays
     * slowed after a round, which also blocks a new burst. burstRemaining: rounds left in the
     * current burst.
     */
    double burstTimer;
    double gunBurstTimer;
    int burstRemaining;
    /**
     * Horizontal spacing of terrain vertices in logical units, LOGICAL_WIDTH / 49 for 50 vertices;
     * a width of 569 gives about 11.6.
     */
    double terrainStep;
    /**
     * Stream of the gun sound returned by SoundPool.play, stopped when the burst ends.
     */
    int gunStreamId;
    int mode;
    Paint smallTextPaint;
    Paint whitePaint;
    private Paint hudPaint;
    Paint hudTextPaint;
    Paint dashedPaint;
    /**
     * Pixels per layout unit, fitting a 569 by 320 box inside the screen.
     */
    float worldScale;
    /**
     * Equals scale / worldScale. WORLD_WIDTH and WORLD_HEIGHT come out close to the screen size
     * over worldScale at any zoom, so buttons keep their place while zoom changes only the world.
     */
    float uniformScale;
    double WORLD_WIDTH;
    double WORLD_HEIGHT;
    /**
     * Row height and column width of the customize screen's button grid.
     */
    int TEXT_LINE_SPACING;
    int BUTTON_SPACING;
    int versionCode;
    //achievement text
    String achievementTitle;
    /**
     * Text for the SHOW_ACHIEVMENT message, set just before posting it.
     */
    String achievementText;
    boolean gameStarted;
    boolean joystickOn;
    boolean soundOn;
    boolean gunSoundPlaying;
    /**
     * Final accuracy: 100 × kills / shotsFired rounded, or 100 when nothing was fired. It can
     * exceed 100 because one shot can kill several units.
     */
    int accuracyPercent;
    String playerName;
    /**
     * Set by a steering touch and consumed by updateFrame, which counts it and resumes turning.
     */
    boolean steeringTouch;
    /**
     * Last steering touch in logical units; startGame and toggleJoystick reset it to the
     * joystick's right edge.
     */
    double joystickTargetX;
    double joystickTargetY;
    /**
     * Previous pointer position for the 25-unit drag threshold that lets a swipe across a weapon
     * button fire it.
     */
    double lastDragX;
    double lastDragY;
    int defaultJoyX;
    /**
     * Logical world width; initLayout recomputes it as the screen width over scale, rounded up.
     */
    int LOGICAL_WIDTH = 569;
    int logicalHeight = 320;
    /**
     * Weapon button geometry in layout units. LEFT is the left edge and TOP the top edge, and the
     * button reaches HEIGHT downward. These defaults match the initLayout fallbacks and the Reset
     * All button.
     */
    int BUTTON_BOMB_WIDTH = 50;
    int BUTTON_BOMB_HEIGHT = 60;
    int BUTTON_NUKE_WIDTH = 50;
    int BUTTON_NUKE_HEIGHT = 60;
    int BUTTON_BOMB_LEFT = 7;
    int BUTTON_BOMB_TOP = 67;
    int BUTTON_NUKE_LEFT = 7;
    int BUTTON_NUKE_TOP = 207;
    /**
     * Fraction of a customize drag not yet applied, because positions are whole layout units.
     */
    double dragResidualX = 0.0;
    double dragResidualY = 0.0;
    double lastTouchX = 0.0;
    double lastTouchY = 0.0;
    boolean dragging = false;
    /**
     * Control selected in the customize screen; setState resets it to the bomb button on entering
     * that screen.
     */
    int dragTarget = DRAGGING_BOMB;
    /**
     * State to return to when customizing ends.
     */
    int lastState = 0;
    //online connection
    public volatile boolean onlineLoaded = false;
    /**
     * Online message text, written by another thread and therefore volatile; getOnlineMessage
     * returns it together with messageId.
     */
    public volatile String messageId = "", messageTitle = "", messageLine1 = "", messageLine2 = "", messageLine3 = "";
    // the online message's fewest games played and lowest SDK level
    public volatile int messageMinGames, messageMinSdk;
    /**
     * When set, the next startWave ends the process.
     */
    boolean exitRequested = false;
    /**
     * Name passed to submitScore for the CounterIncrementer thread.
     */
    String submitName = "";
    /**
     * Surface size in pixels, set by surfaceChanged before initLayout.
     */
    int screenHeight = 1, screenWidth = 1;
    /**
     * Timestamp the next update measures from. Start and resume set it 100 ms ahead, so no update
     * runs before then.
     */
    long resumeTime = 0L;
    /**
     * Set by startGameThread and cleared by stopGameThread before it joins the thread.
     */
    boolean threadFlag = false;
    /**
     * From the zoomlevel setting: -1, 0 or 1 give logicalHeight 448, 320 or 256, so 1 shows the
     * world larger.
     */
    int zoomLevel = 0;
    /**
     * Spawn odds per unit type, set in startWave. A roll picks armored, plain tank, jeep or truck
     * from cumulative bands of these four, in that order.
     */
    double tankSpawnChance = 0.25;
    double armoredSpawnChance = 0.25;
    double jeepSpawnChance = 0.25;
    double truckSpawnChance = 0.25;
    /**
     * Share of armored spawns that are kind 23, which aims with lead; the rest are kind 6 and
     * shoot straight at the plane.
     */
    double armoredFraction = 0.5;
    /**
     * Given to every armored spawn as its firing range in logical units, drawn as the dashed
     * circle. startWave raises it with the waves from 100 to 250.
     */
    double armorHp = 200.0;
    /**
     * Hit points removed per gun round. At 50, a 200-hit tank takes 4 rounds and a 150-hit house
     * 3.
     */
    int bulletDamage = 50;
    /**
     * Lines of the centred message, drawn while messageTimer is positive.
     */
    String messageTop = "";
    String messageMiddle = "";
    String messageBottom = "";
    /**
     * "Wave N" title and, on accuracy waves, the accuracy line under it.
     */
    String waveLabel = "";
    String accuracyLabel = "";
    //SURFACE
    final SurfaceHolder _surfaceHolder = getHolder();
    /**
     * Frames per sprite kind, indexed [kind][phase]; animateFrames cycles phase through the second
     * index.
     */
    Drawable[][] spriteFrames;
    /**
     * Per kind, spriteWidthPx and spriteHeightPx are drawing sizes in pixels, and spriteWidth and
     * spriteHeight are the intrinsic sizes used as logical units for collisions and placement.
     * computeSpriteSizes fills all four.
     */
    int[] spriteWidthPx;
    int[] spriteHeightPx;
    int[] spriteWidth;
    int[] spriteHeight;
    //sound effects
    SoundPool soundPool;
    /**
     * Sample ids from SoundPool.load, passed to playSound or playSoundId.
     */
    int soundSmallBoom, soundMediumBoom, soundLargeBoom, soundPlaneHit, soundMissileLaunch, soundShot, soundAtomic, soundBeep, soundMissileHit, soundTankHit, soundEmptySiteHit, soundHouseFall, soundButton, soundWoodCrack, soundGau8, soundRocket, soundClusterBurst;
    //button images
    Drawable dropBombButtonImg, dropNukeButtonImg, gau8ButtonImg, rocketButtonImg, bombIconImg, nukeIconImg, gau8IconImg, rocketIconImg;
    Drawable scoreIconImg, migWarningImg, newGameButtonImg, exitGameButtonImg, endGameButtonImg, buyGameButtonImg, resumeGameButtonImg;
    Drawable joystickButtonImg, soundOnButtonImg, soundOffButtonImg, settingsButtonImg, joystickImg, continueButtonImg;
    Drawable modeSelectStandardImg, modeSelectA10Img, splashFullButtonImg, splashMainButtonImg;
    Drawable bonusBombImg, bonusNukeImg, bonusGau8Img, bonusRocketImg;
    /**
     * Full-screen backgrounds, rescaled to the surface size by initLayout.
     */
    Bitmap sky;
    Bitmap instructions;
    private Bitmap gameOverBitmap;
    Bitmap screenshot;
    /**
     * Games started on this device, from key gamesplayed; fewer than 2 allows the steering hint.
     */
    int gamesPlayed;
    /**
     * Render thread. It is created here, started from surfaceCreated through startGameThread, and
     * replaced when it has terminated.
     */
    private RenderThread gameThread;

    /**
     * Registers the surface callback, creates the message handler and entity pools, loads all
     * sounds, drawables and bitmaps, reads gamesplayed and starts the online message thread.
     * Layout-dependent setup waits for surfaceChanged, and the render thread is only created here,
     * not started.
     */
    public theview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // register our interest in hearing about changes to our surface
        _surfaceHolder.addCallback(this);
        uiHandler = new GameHandler(this);
        // make the SurfaceView focusable so it can handle events
        setFocusable(true);
        // Pools and terrain must exist before anything below uses them; initArrays allocates them
        // all.
        initArrays(context);
        final Context activity = context.getApplicationContext();
        Resources resources = activity.getResources();
        // Every kind first gets a one-frame array, and animated kinds replace theirs below. All 40
        // indexes receive a frame 0, which computeSpriteSizes reads for each kind.
        spriteFrames = new Drawable[40][1];
        spriteWidthPx = new int[40];
        spriteHeightPx = new int[40];
        spriteWidth = new int[40];
        spriteHeight = new int[40];

        // define the SoundPool we'll be using
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // SoundPool.Builder and AudioAttributes exist only from Lollipop on, so older devices
            // use the constructor with 4 streams on the music stream.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        } else {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            builder.setMaxStreams(8);
            soundPool = builder.build();
        }

        // Load the sounds
        soundSmallBoom = soundPool.load(activity, R.raw.smboom, 1);
        soundMediumBoom = soundPool.load(activity, R.raw.mdboom, 1);
        soundLargeBoom = soundPool.load(activity, R.raw.lgboom, 1);
        soundPlaneHit = soundPool.load(activity, R.raw.planehit, 1);
        soundMissileLaunch = soundPool.load(activity, R.raw.missilelaunch, 1);
        soundShot = soundPool.load(activity, R.raw.shot, 1);
        soundAtomic = soundPool.load(activity, R.raw.atomic, 1);
        soundBeep = soundPool.load(activity, R.raw.beep, 1);
        soundMissileHit = soundPool.load(activity, R.raw.missilehit, 1);
        soundTankHit = soundPool.load(activity, R.raw.tankhit, 1);
        soundEmptySiteHit = soundPool.load(activity, R.raw.emptysitehit, 1);
        soundHouseFall = soundPool.load(activity, R.raw.housefall, 1);
        soundButton = soundPool.load(activity, R.raw.button, 1);
        soundWoodCrack = soundPool.load(activity, R.raw.woodcrack, 1);
        soundGau8 = soundPool.load(activity, R.raw.gau8, 1);
        soundRocket = soundPool.load(activity, R.raw.rocket, 1);
        soundClusterBurst = soundPool.load(activity, R.raw.clusterburst, 1);
        dropBombButtonImg = ContextCompat.getDrawable(activity, R.drawable.dropbombbutton);
        dropNukeButtonImg = ContextCompat.getDrawable(activity, R.drawable.dropnukebutton);
        gau8ButtonImg = ContextCompat.getDrawable(activity, R.drawable.gau8button);
        rocketButtonImg = ContextCompat.getDrawable(activity, R.drawable.rocketbutton);
        bombIconImg = ContextCompat.getDrawable(activity, R.drawable.bombicon);
        nukeIconImg = ContextCompat.getDrawable(activity, R.drawable.nukeicon);
        gau8IconImg = ContextCompat.getDrawable(activity, R.drawable.gau8icon);
        rocketIconImg = ContextCompat.getDrawable(activity, R.drawable.rocketicon);
        scoreIconImg = ContextCompat.getDrawable(activity, R.drawable.scoreicon);
        migWarningImg = ContextCompat.getDrawable(activity, R.drawable.migwarning);
        newGameButtonImg = ContextCompat.getDrawable(activity, R.drawable.newgamebutton);
        exitGameButtonImg = ContextCompat.getDrawable(activity, R.drawable.exitgamebutton);
        endGameButtonImg = ContextCompat.getDrawable(activity, R.drawable.endgamebutton);
        buyGameButtonImg = ContextCompat.getDrawable(activity, R.drawable.buygamebutton);
        resumeGameButtonImg = ContextCompat.getDrawable(activity, R.drawable.resumegamebutton);
        joystickButtonImg = ContextCompat.getDrawable(activity, R.drawable.joystickbutton);
        soundOnButtonImg = ContextCompat.getDrawable(activity, R.drawable.soundonbutton);
        soundOffButtonImg = ContextCompat.getDrawable(activity, R.drawable.soundoffbutton);
        settingsButtonImg = ContextCompat.getDrawable(activity, R.drawable.settingsbutton);
        joystickImg = ContextCompat.getDrawable(activity, R.drawable.joystick);
        continueButtonImg = ContextCompat.getDrawable(activity, R.drawable.continuebutton);
        modeSelectStandardImg = ContextCompat.getDrawable(activity, R.drawable.modeselectbuttonstandard);
        modeSelectA10Img = ContextCompat.getDrawable(activity, R.drawable.modeselectbuttona10);
        splashFullButtonImg = ContextCompat.getDrawable(activity, R.drawable.splashfullbutton);
        splashMainButtonImg = ContextCompat.getDrawable(activity, R.drawable.splashmainbutton);
        // Kind 2, the regular bomb dropped by fireBomb.
        spriteFrames[2][0] = ContextCompat.getDrawable(activity, R.drawable.ironbomb);

        // Kind 1 is the bomber plane; kinds 32 and 34 below are the A10 plane in level flight and
        // diving.
        spriteFrames[1] = new Drawable[2];
        spriteFrames[1][0] = ContextCompat.getDrawable(activity, R.drawable.plane);
        spriteFrames[1][1] = ContextCompat.getDrawable(activity, R.drawable.plane2);

        spriteFrames[ENEMY_TANK] = new Drawable[2];
        spriteFrames[ENEMY_TANK][0] = ContextCompat.getDrawable(activity, R.drawable.tank1);
        spriteFrames[ENEMY_TANK][1] = ContextCompat.getDrawable(activity, R.drawable.tank2);

        spriteFrames[3] = new Drawable[3];
        spriteFrames[3][0] = ContextCompat.getDrawable(activity, R.drawable.blast1);
        spriteFrames[3][1] = ContextCompat.getDrawable(activity, R.drawable.blast2);
        spriteFrames[3][2] = ContextCompat.getDrawable(activity, R.drawable.blast3);

        spriteFrames[IMAGE_BULLET] = new Drawable[2];
        spriteFrames[IMAGE_BULLET][0] = ContextCompat.getDrawable(activity, R.drawable.bullet1);
        spriteFrames[IMAGE_BULLET][1] = ContextCompat.getDrawable(activity, R.drawable.bullet2);

        spriteFrames[4][0] = ContextCompat.getDrawable(activity, R.drawable.smoke);

        spriteFrames[ENEMY_TANK_ARMORED] = new Drawable[2];
        spriteFrames[ENEMY_TANK_ARMORED][0] = ContextCompat.getDrawable(activity, R.drawable.zsu57);
        spriteFrames[ENEMY_TANK_ARMORED][1] = ContextCompat.getDrawable(activity, R.drawable.zsu572);

        spriteFrames[7] = new Drawable[2];
        spriteFrames[7][0] = ContextCompat.getDrawable(activity, R.drawable.building);
        spriteFrames[7][1] = ContextCompat.getDrawable(activity, R.drawable.building2);

        bonusBombImg = ContextCompat.getDrawable(activity, R.drawable.bonusbomb);
        bonusNukeImg = ContextCompat.getDrawable(activity, R.drawable.bonusnuke);
        bonusGau8Img = ContextCompat.getDrawable(activity, R.drawable.bonusgau8);
        bonusRocketImg = ContextCompat.getDrawable(activity, R.drawable.bonusrocket);

        // Kinds 8 and 9 are the burst and special-ammo bonuses; startGame swaps their images for
        // the gun and rocket versions in A10 mode.
        spriteFrames[8][0] = bonusBombImg;
        spriteFrames[9][0] = bonusNukeImg;
        spriteFrames[10][0] = ContextCompat.getDrawable(activity, R.drawable.mig1);

        spriteFrames[13][0] = ContextCompat.getDrawable(activity, R.drawable.samsite);

        spriteFrames[SAM_LAUNCHER] = new Drawable[2];
        spriteFrames[SAM_LAUNCHER][0] = ContextCompat.getDrawable(activity, R.drawable.sam);
        // Two frames with the same image, so animateFrames can step a SAM on its site without a
        // visible change.
        spriteFrames[SAM_LAUNCHER][1] = ContextCompat.getDrawable(activity, R.drawable.sam);

        spriteFrames[11] = new Drawable[2];
        spriteFrames[11][0] = ContextCompat.getDrawable(activity, R.drawable.sam1);
        spriteFrames[11][1] = ContextCompat.getDrawable(activity, R.drawable.sam2);

        spriteFrames[14] = new Drawable[4];
        spriteFrames[14][0] = ContextCompat.getDrawable(activity, R.drawable.bigblast1);
        spriteFrames[14][1] = ContextCompat.getDrawable(activity, R.drawable.bigblast2);
        spriteFrames[14][2] = ContextCompat.getDrawable(activity, R.drawable.bigblast3);
        spriteFrames[14][3] = ContextCompat.getDrawable(activity, R.drawable.bigblast4);

        spriteFrames[15][0] = ContextCompat.getDrawable(activity, R.drawable.bonusblast);

        spriteFrames[ENEMY_TANK_DESTROYED] = new Drawable[3];
        spriteFrames[ENEMY_TANK_DESTROYED][0] = ContextCompat.getDrawable(activity, R.drawable.deadtank1);
        spriteFrames[ENEMY_TANK_DESTROYED][1] = ContextCompat.getDrawable(activity, R.drawable.deadtank2);
        spriteFrames[ENEMY_TANK_DESTROYED][2] = ContextCompat.getDrawable(activity, R.drawable.deadtank3);

        spriteFrames[17][0] = ContextCompat.getDrawable(activity, R.drawable.nukebomb);
        spriteFrames[18] = new Drawable[3];
        spriteFrames[18][0] = ContextCompat.getDrawable(activity, R.drawable.fire1);
        spriteFrames[18][1] = ContextCompat.getDrawable(activity, R.drawable.fire2);
        spriteFrames[18][2] = ContextCompat.getDrawable(activity, R.drawable.fire3);
        spriteFrames[IMAGE_DARKSMOKE][0] = ContextCompat.getDrawable(activity, R.drawable.blacksmoke);
        spriteFrames[20] = new Drawable[4];
        spriteFrames[20][0] = ContextCompat.getDrawable(activity, R.drawable.airblast1);
        spriteFrames[20][1] = ContextCompat.getDrawable(activity, R.drawable.airblast2);
        spriteFrames[20][2] = ContextCompat.getDrawable(activity, R.drawable.airblast3);
        spriteFrames[20][3] = ContextCompat.getDrawable(activity, R.drawable.airblast4);
        spriteFrames[IMAGE_TRUCK][0] = ContextCompat.getDrawable(activity, R.drawable.truck);
        spriteFrames[IMAGE_JEEP][0] = ContextCompat.getDrawable(activity, R.drawable.jeep);
        spriteFrames[IMAGE_ZSU2][0] = ContextCompat.getDrawable(activity, R.drawable.zsu57veteran);
        spriteFrames[24][0] = ContextCompat.getDrawable(activity, R.drawable.grass);

        spriteFrames[26][0] = ContextCompat.getDrawable(activity, R.drawable.nukestem);

        spriteFrames[25] = new Drawable[4];
        spriteFrames[25][0] = ContextCompat.getDrawable(activity, R.drawable.nuketop1);
        spriteFrames[25][1] = ContextCompat.getDrawable(activity, R.drawable.nuketop2);
        spriteFrames[25][2] = ContextCompat.getDrawable(activity, R.drawable.nuketop3);
        spriteFrames[25][3] = ContextCompat.getDrawable(activity, R.drawable.nuketop4);
        spriteFrames[27][0] = ContextCompat.getDrawable(activity, R.drawable.flash);
        spriteFrames[IMAGE_BUNKER] = new Drawable[2];
        spriteFrames[IMAGE_BUNKER][0] = ContextCompat.getDrawable(activity, R.drawable.bunker1);
        spriteFrames[IMAGE_BUNKER][1] = ContextCompat.getDrawable(activity, R.drawable.bunker2);
        spriteFrames[29][0] = ContextCompat.getDrawable(activity, R.drawable.tree);
        spriteFrames[30][0] = ContextCompat.getDrawable(activity, R.drawable.tree2);
        spriteFrames[31][0] = ContextCompat.getDrawable(activity, R.drawable.tree3);
        spriteFrames[32] = new Drawable[2];
        spriteFrames[32][0] = ContextCompat.getDrawable(activity, R.drawable.warthog1);
        spriteFrames[32][1] = ContextCompat.getDrawable(activity, R.drawable.warthog2);
        spriteFrames[34] = new Drawable[2];
        spriteFrames[34][0] = ContextCompat.getDrawable(activity, R.drawable.warthogdiving1);
        spriteFrames[34][1] = ContextCompat.getDrawable(activity, R.drawable.warthogdiving2);
        spriteFrames[33] = new Drawable[6];
        spriteFrames[33][0] = ContextCompat.getDrawable(activity, R.drawable.rocket1);
        spriteFrames[33][1] = ContextCompat.getDrawable(activity, R.drawable.rocket2);
        spriteFrames[33][2] = ContextCompat.getDrawable(activity, R.drawable.rocket3);
        spriteFrames[33][3] = ContextCompat.getDrawable(activity, R.drawable.rocket4);
        spriteFrames[33][4] = ContextCompat.getDrawable(activity, R.drawable.rocket5);
        spriteFrames[33][5] = ContextCompat.getDrawable(activity, R.drawable.rocket6);

        spriteFrames[39][0] = ContextCompat.getDrawable(activity, R.drawable.bomblet);
        spriteFrames[35][0] = ContextCompat.getDrawable(activity, R.drawable.bonuscluster);
        spriteFrames[36][0] = ContextCompat.getDrawable(activity, R.drawable.bombupperfragment);
        spriteFrames[37][0] = ContextCompat.getDrawable(activity, R.drawable.bomblowerfragment);
        spriteFrames[38][0] = ContextCompat.getDrawable(activity, R.drawable.clusterbomb);

        // Decoded at resource size; initLayout scales them to the surface.
        sky = BitmapFactory.decodeResource(resources, R.drawable.sky);
        instructions = BitmapFactory.decodeResource(resources, R.drawable.instructions);
        gameOverBitmap = BitmapFactory.decodeResource(resources, R.drawable.gameover);
        screenshot = BitmapFactory.decodeResource(resources, R.drawable.screenshot);

        // Read from the activity's own preferences (mode 0), the same file that holds saves and
        // high scores.
        gamesPlayed = bomber.getPreferences(0).getInt("gamesplayed", 0);

        this.onlineLoaded = false;
        // onlineLoaded is cleared before the MessageChecker thread starts.
        new Thread(new MessageChecker(this)).start();
        // Not started here; surfaceCreated starts it once a surface exists.
        gameThread = new RenderThread(this);
    }

    /**
     * Handles the back key outside the main menu, and the menu key. When paused it resumes. When
     * playing it sets hintTimer to 0.4 s, after which updateFrame pauses; a press while that timer
     * runs does not restart it. When customizing it saves the layout and returns to the previous
     * state. Other states ignore it.
     */
    private void handleBack() {
        if (state == GAME_STATE_PAUSED) {
            resumeCountdown();
        } else if (state == GAME_STATE_PLAYING) {
            if (hintTimer <= 0.0) {
                hintTimer = 0.4f;
            }
        } else if (state == GAME_STATE_CUSTOMIZE) {
            saveControlLayout();
        }
    }

    /**
     * Recomputes every size derived from the surface and zoom, then builds the paints, sprite
     * pixel sizes, saved control layout and scaled backgrounds. Example at 1280×720 and zoom 0:
     * worldScale = min(2.2496, 2.25) = 2.2496, scale = 720/320 = 2.25, LOGICAL_WIDTH = ceil(568.9)
     * = 569, uniformScale ≈ 1.0002, and the layout box is about 569 × 320. At zoom 1, scale
     * becomes 2.8125, LOGICAL_WIDTH 456 and uniformScale 1.25, while the layout box stays about
     * 570 × 320.
     */
    private void initLayout() {
        worldScale = (float) Math.min(screenWidth / 569.0, screenHeight / 320.0);

        if (zoomLevel == -1) {
            logicalHeight = 448;
        } else if (zoomLevel == 1) {
            logicalHeight = 256;
        } else {
            logicalHeight = 320;
        }

        // Within 3% of 1, the next step snaps scale to 1, so sprites draw at their intrinsic size.
        scale = (float) screenHeight / logicalHeight;

        //resolution makes little difference so use original proportions
        if (scale < 1.03 && scale > 0.97) {
            scale = 1.0f;
        }

        inverseScale = 1.0f / scale;

        // Logical width follows the screen's aspect ratio, so wider screens see more world; ceil
        // makes the world cover the right edge.
        LOGICAL_WIDTH = (int) Math.ceil(screenWidth * inverseScale);

        uniformScale = scale / worldScale;
        WORLD_WIDTH = LOGICAL_WIDTH * uniformScale;
        WORLD_HEIGHT = logicalHeight * uniformScale;
        TEXT_LINE_SPACING = 45;

        // Three grid columns across the layout width; the customize buttons sit in column 1, the
        // middle third.
        BUTTON_SPACING = (int) (WORLD_WIDTH / 3.0);

        // Default joystick centre, 85 layout units in from the right and top edges. This matches
        // drawMenu's preview at WORLD_WIDTH - 160, WORLD_HEIGHT - 10 with its 75 radius.
        defaultJoyX = (int) WORLD_WIDTH - 160 + 75;
        defaultJoyY = (int) WORLD_HEIGHT - 10 - 75;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setARGB(255, 0, 0, 255);
        hudPaint = new ScaledPaint(this);
        hudPaint.setAntiAlias(true);
        hudPaint.setARGB(180, 255, 255, 255);

        Paint labelFill = new Paint();
        labelFill.setAntiAlias(true);
        labelFill.setARGB(255, 255, 255, 255);
        hudTextPaint = new ScaledPaint(this);
        hudTextPaint.setAntiAlias(true);
        hudTextPaint.setARGB(255, 255, 255, 255);
        hudTextPaint.setTextAlign(Paint.Align.CENTER);
        // HUD text sizes scale with worldScale so they keep their size relative to the layout box;
        // labelPaint and gridPaint follow scale instead.
        hudTextPaint.setTextSize(18.0f * worldScale);

        smallTextPaint = new ScaledPaint(this);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setARGB(255, 255, 255, 255);
        smallTextPaint.setTextSize(13.0f * worldScale);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setARGB(255, 255, 255, 255);

        smokePath = new Path();

        targetPaint = new Paint();
        targetPaint.setAntiAlias(true);
        targetPaint.setARGB(255, 255, 0, 100);

        healthPaint = new Paint();
        healthPaint.setAntiAlias(true);
        healthPaint.setARGB(60, 0, 174, 0);

        damagePaint = new Paint();
        damagePaint.setAntiAlias(true);
        damagePaint.setARGB(60, 160, 0, 0);

        //ground
        terrainPaint = new Paint();
        terrainPaint.setAntiAlias(true);
        terrainPaint.setARGB(255, 25, 191, 45);
        terrainPaint.setStrokeWidth(1.0f);
        terrainPaint.setStrokeCap(Paint.Cap.ROUND);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setARGB(255, 255, 255, 128);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(1.5f);
        // Dashes of 5 and gaps of 20 layout units for the range circles.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{5.0f * worldScale, 20.0f * worldScale}, 1.0f));

        yellowTextPaint = new ScaledPaint(this);
        yellowTextPaint.setAntiAlias(true);
        yellowTextPaint.setARGB(255, 255, 255, 0);
        yellowTextPaint.setTextAlign(Paint.Align.CENTER);
        yellowTextPaint.setTextSize(18.0f * worldScale);
        if (zoomLevel == 1) {
            yellowTextPaint.setTextSize(24.0f * worldScale);
        }

        blackTitlePaint = new ScaledPaint(this);
        blackTitlePaint.setAntiAlias(true);
        blackTitlePaint.setARGB(255, 0, 0, 0);
        blackTitlePaint.setTextAlign(Paint.Align.CENTER);
        blackTitlePaint.setTextSize(22.0f * worldScale);

        leftTextPaint = new ScaledPaint(this);
        leftTextPaint.setAntiAlias(true);
        leftTextPaint.setARGB(255, 0, 0, 0);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);
        leftTextPaint.setTextSize(16.0f * worldScale);

        labelPaint = new ScaledPaint(this);
        labelPaint.setAntiAlias(true);
        labelPaint.setARGB(255, 0, 0, 0);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(28.0f * scale);

        fadedPaint = new Paint();
        fadedPaint.setARGB(100, 255, 255, 255);
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setARGB(255, COLOR_BROWN[0], COLOR_BROWN[1], COLOR_BROWN[2]);
        gridPaint.setStrokeWidth(4.0f * scale);

        // Needs the new scale, so it must follow the scale calculation.
        computeSpriteSizes();

        // Loads the saved control layout. The joystick falls back to defaultJoyX/Y computed above,
        // so this has to come after them.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext());
        BUTTON_BOMB_HEIGHT = settings.getInt("customBOMBBUTTONHEIGHT", 60);
        BUTTON_NUKE_HEIGHT = settings.getInt("customNUKEBUTTONHEIGHT", 60);
        BUTTON_BOMB_WIDTH = settings.getInt("customBOMBBUTTONWIDTH", 50);
        BUTTON_NUKE_WIDTH = settings.getInt("customNUKEBUTTONWIDTH", 50);
        BUTTON_BOMB_LEFT = settings.getInt("customBOMBBUTTONX", 7);
        BUTTON_BOMB_TOP = settings.getInt("customBOMBBUTTONY", 67);
        BUTTON_NUKE_LEFT = settings.getInt("customNUKEBUTTONX", 7);
        BUTTON_NUKE_TOP = settings.getInt("customNUKEBUTTONY", 207);
        JOYSTICK_RADIUS = settings.getInt("customJOYSTICKHALFWIDTH", 75);
        JOYSTICK_LEFT = settings.getInt("customjoystickx", defaultJoyX);
        JOYSTICK_TOP = settings.getInt("customjoysticky", defaultJoyY);

        //scale bitmaps
        sky = Bitmap.createScaledBitmap(sky, screenWidth, screenHeight, true);
        instructions = Bitmap.createScaledBitmap(instructions, screenWidth, screenHeight, true);
        gameOverBitmap = Bitmap.createScaledBitmap(gameOverBitmap, screenWidth, screenHeight, true);
        screenshot = Bitmap.createScaledBitmap(screenshot, screenWidth, screenHeight, true);
    }

    /**
     * Leaves the pause by setting resumeTime 100 ms ahead, so updateFrame holds off until then and
     * the paused time never enters deltaTime. Does nothing outside GAME_STATE_PAUSED.
     */
    final void resumeCountdown() {
        if (state == GAME_STATE_PAUSED) {
            synchronized (_surfaceHolder) {
                resumeTime = System.currentTimeMillis() + 100L;
            }
            setState(GAME_STATE_PLAYING);
        }
    }

    /**
     * Ground height at x, by linear interpolation between the two vertices around it. The segment
     * index is clamped to 0..length-2, so an x beyond either edge extends the end segment.
     * terrainStep must already be set. Example: step 11.61 and x = 20 give offset 1, between
     * vertices at x 11.61 and 23.22; with heights 30 and 40 the result is 30 + 8.39 × 10/11.61 ≈
     * 37.2.
     */
    double terrainHeight(double x) {
        int offset = (int) Math.floor(x / terrainStep);
        if (offset < 0) {
            offset = 0;
        }
        if (offset >= terrain.length - 1) {
            offset = terrain.length - 2;
        }
        double rise = terrain[offset + 1].y - terrain[offset].y;
        double base = terrain[offset].y;
        double slope = rise / terrainStep;
        // The slope uses terrainStep as the run, which matches the vertex spacing because
        // generateTerrain places vertex i at i × terrainStep.
        return (x - terrain[offset].x) * slope + base;
    }

    /**
     * Euclidean distance; the overloads below do the same for sprites and Vector2 points in
     * logical units.
     */
    private static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    private static double distance(Sprite entity, double x, double y) {
        return Math.sqrt((entity.x - x) * (entity.x - x) + (entity.y - y) * (entity.y - y));
    }

    private static double distance(Sprite first, Sprite second) {
        return Math.sqrt((first.x - second.x) * (first.x - second.x) + (first.y - second.y) * (first.y - second.y));
    }

    private static double distance(Sprite entity, Vector2 point) {
        return Math.sqrt((entity.x - point.x) * (entity.x - point.x) + (entity.y - point.y) * (entity.y - point.y));
    }

    private static double distance(Vector2 point, double x, double y) {
        return Math.sqrt((x - point.x) * (x - point.x) + (y - point.y) * (y - point.y));
    }

    /**
     * Fire on a destroyed object. offsetX is its life in seconds and offsetY the delay to the
     * first puff. width and height give a random size of 0.5 to 1.5 × the fire width by 0.5 to 1 ×
     * its height.
     */
    private int spawnSpark(Sprite entity, double lifetime) {
        int i = acquireSlot(sparks);
        // Random horizontal spot within the entity's sprite width.
        sparks[i].x = entity.x + (Math.random() - 0.5) * spriteWidth[entity.kind];
        // At the sprite's bottom edge: drawEntities centres a sprite at y + heightOffset, so
        // subtracting half the height reaches its base.
        sparks[i].y = entity.y + entity.heightOffset - spriteHeight[entity.kind] / 2;
        sparks[i].offsetY = 0.5;
        sparks[i].offsetX = lifetime;
        sparks[i].width = (int) ((Math.random() + 0.5) * spriteWidth[18]);
        sparks[i].height = (int) ((Math.random() * 0.5 + 0.5) * spriteHeight[18]);
        return i;
    }

    /**
     * acquireSlot plus a position. Other fields keep whatever the reused object held, so callers
     * set the rest.
     */
    private static int acquireAt(Sprite[] objs, double x, double y) {
        int i = acquireSlot(objs);
        objs[i].x = x;
        objs[i].y = y;
        return i;
    }

    /**
     * Last name entered for a high score, or "Pilot" when none was saved.
     */
    static String getLastName() {
        return bomber.getPreferences(0).getString("lastname", "Pilot");
    }

    /**
     * Customize screen buttons, serving as both label lookup and action. row counts down from the
     * top in TEXT_LINE_SPACING steps and column counts left to right in BUTTON_SPACING steps; only
     * column 1, rows 1 to 4, hold buttons. An empty label means no button there, which
     * handleCustomizeTouch reads as a tap on the controls. With doAction false it only names the
     * button, as drawCustomize uses it.
     */
    private String getButtonLabel(int row, int column, boolean doAction) {
        String lbl;
        if (column == 1) {
            switch (row) {
                case 0:
                    lbl = "";
                    break;
                case 1:
                    if (doAction) {
                        if (dragTarget == DRAGGING_BOMB) {
                            // Grows by 5% plus 1 and keeps the height at 60:50 to the width, so 50
                            // wide becomes 53 by 63. The +1 lets small sizes grow: 12 × 1.05 would
                            // truncate back to 12 without it.
                            BUTTON_BOMB_WIDTH = (int) (BUTTON_BOMB_WIDTH * 1.05 + 1.0);
                            BUTTON_BOMB_HEIGHT = (int) (BUTTON_BOMB_WIDTH * 60.0 / 50.0);
                        } else if (dragTarget == DRAGGING_NUKE) {
                            BUTTON_NUKE_WIDTH = (int) (BUTTON_NUKE_WIDTH * 1.05 + 1.0);
                            BUTTON_NUKE_HEIGHT = (int) (BUTTON_NUKE_WIDTH * 60.0 / 50.0);
                        } else if (dragTarget == DRAGGING_JOYSTICK) {
                            JOYSTICK_RADIUS = (int) (JOYSTICK_RADIUS * 1.05 + 1.0);
                        }
                    }
                    lbl = "size ++ ";
                    break;
                case 2:
                    if (doAction) {
                        if (dragTarget == DRAGGING_BOMB) {
                            // Shrinks by 5%, truncating, so 50 becomes 47 by 56. Anything under
                            // 12.5 becomes 12, the smallest width.
                            BUTTON_BOMB_WIDTH = (int) (BUTTON_BOMB_WIDTH / 1.05);
                            if (BUTTON_BOMB_WIDTH < 12.5) {
                                BUTTON_BOMB_WIDTH = 12;
                            }
                            BUTTON_BOMB_HEIGHT = (int) (BUTTON_BOMB_WIDTH * 60.0 / 50.0);
                        } else if (dragTarget == DRAGGING_NUKE) {
                            BUTTON_NUKE_WIDTH = (int) (BUTTON_NUKE_WIDTH / 1.05);
                            if (BUTTON_NUKE_WIDTH < 12.5) {
                                BUTTON_NUKE_WIDTH = 12;
                            }
                            BUTTON_NUKE_HEIGHT = (int) (BUTTON_NUKE_WIDTH * 60.0 / 50.0);
                        } else if (dragTarget == DRAGGING_JOYSTICK) {
                            // The smallest joystick radius is 7.
                            JOYSTICK_RADIUS = (int) (JOYSTICK_RADIUS / 1.05);
                            if (JOYSTICK_RADIUS < 7.5) {
                                JOYSTICK_RADIUS = 7;
                            }
                        }
                    }
                    lbl = "size --  ";
                    break;
                case 3:
                    if (doAction) {
                        // Same defaults as the field initializers and the initLayout fallbacks.
                        BUTTON_BOMB_WIDTH = 50;
                        BUTTON_BOMB_HEIGHT = 60;
                        BUTTON_NUKE_WIDTH = 50;
                        BUTTON_NUKE_HEIGHT = 60;
                        BUTTON_BOMB_LEFT = 7;
                        BUTTON_BOMB_TOP = 67;
                        BUTTON_NUKE_LEFT = 7;
                        BUTTON_NUKE_TOP = 207;
                        JOYSTICK_RADIUS = 75;
                        JOYSTICK_LEFT = defaultJoyX;
                        JOYSTICK_TOP = defaultJoyY;
                    }
                    lbl = "Reset All";
                    break;
                case 4:
                    if (doAction) {
                        // saveControlLayout also leaves the screen through setState(lastState).
                        saveControlLayout();
                    }
                    lbl = "Done";
                    break;
                default:
                    lbl = "";
                    break;
            }
        } else {
            lbl = "";
        }
        return lbl;
    }

    /**
     * Explosion at (x, y) in a given mode: -1 air burst, 0 small, 1 medium, 2 large, 3 nuke, 4
     * bullet hole. Modes 0 to 3 carve a crater and destroy units, houses, SAM sites and trees
     * within their radius; -1 and 4 are visual only, with blastRadius below 0. It always returns
     * the explosion, whose slot may have been reused, so handleAim can rotate and shift a bullet
     * hole.
     */
    private Explosion detonateAt(double x, double y, int mode) {
        Explosion ex = explosions[acquireSlot(explosions)];
        ex.angle = 0.0;
        double blastRadius = 0.0;

        if (mode == 0) {
            ex.kind = 3;
            ex.y = y - 5.0;
            ex.width = spriteWidth[3];
            ex.height = spriteHeight[3];
            ex.timeLeft = 0.3f;
            // Crater of radius 18.9, centred 4 units above the blast point.
            rejigTerrain(x, y + 4.0, 18.899999678134918);
            playSoundId(soundSmallBoom);
            blastRadius = 27.0;
        }

        if (mode == 1) {
            playSound(soundMediumBoom, 0.4f);
            blastRadius = 37.0;
        }

        if (mode == 2) {
            playSoundId(soundLargeBoom);
            blastRadius = 50.0;
        }

        if (mode == 3) {
            //nuke: mushroom cloud and flash
            int t = acquireAt(blasts, x, 50.0 + y);
            // The cloud cap starts 50 units above the blast, and the stem uses the same slot
            // index.
            blasts[t].age = 0.0;
            blasts[t].soundPlayed = false;
            blastFrames[t].alive = true;
            blastFrames[t].x = x;
            blastFrames[t].age = 0.0;
            // nukeFlash starts the white flash here and the slow motion in updateFrame.
            nukeFlash = true;
            flashTimer = 0.0;
            ex.y = y;
            ex.kind = 27;
            // Flash drawn at twice its intrinsic size for 0.5 s.
            ex.width = spriteWidth[27] * 2;
            ex.height = spriteHeight[27] * 2;
            ex.timeLeft = 0.5;
            // Deep crater of radius 115 centred 66 units up, so the ground within reach drops by
            // up to 0.7 × 115.
            rejigTerrain(x, y + 66.0, 115.0);
            blastRadius = 230.0;
        }

        if (mode == -1) {
            blastRadius = -1.0;
            ex.kind = 20;
            ex.width = spriteWidth[20];
            ex.height = spriteHeight[20];
            ex.timeLeft = 0.15f;
            ex.y = y;
            spawnTrail(x, y, 4);
        } else if (mode == 4) {
            blastRadius = -1.0;
            ex.kind = 3;
            ex.y = y;
            ex.width = spriteWidth[3];
            ex.height = spriteHeight[3];
            ex.timeLeft = 0.3f;
        }
        // Medium and large blasts use the big blast image sized to the radius, 37 or 50 units, and
        // a crater of 0.7 × radius (25.9 or 35) centred 15 units above.
        if ((mode == 2) | (mode == 1)) {
            ex.kind = 14;
            ex.width = (int) blastRadius;
            ex.height = (int) blastRadius;
            // Integer height / 4 lifts the image: for a height of 50 it sits at y + 12 - 4 = y +
            // 8.
            ex.y = ex.height / 4 + y - 4.0;
            ex.timeLeft = 0.3f;
            rejigTerrain(x, y + 15.0, blastRadius * 0.7f);
        }

        if (mode == 2) {
            // Large blasts leave a dark smoke puff 3 units up.
            spawnTrail(x, y + 3.0, 19);
        }

        ex.duration = ex.timeLeft;
        ex.x = x;
        // Kept on or above the bottom edge.
        if (ex.y < 0.0) {
            ex.y = 0.0;
        }
        ex.phase = 0;
        // Time of the first frame change: duration × 1000 / 3 + 2 ms, which is 102 ms for 0.3 s.
        // The divisor is the small blast's frame count whatever the kind, the same formula
        // drawFrame uses for explosion animation.
        ex.nextFrameTime = frameTime + (int) (ex.duration * 1000.0 / spriteFrames[3].length + 2.0);

        // Fires inside the radius drop to the new ground after the crater; with a negative radius
        // none qualify.
        for (Fire spark : sparks) {
            if (spark.alive && distance(spark, x, y) < blastRadius) {
                spark.y = terrainHeight(spark.x);
            }
        }

        // Damage applies only in modes 0 to 3. soundPlayed limits each detonation to one impact
        // sound across all target types.
        if (blastRadius > 0.0) {
            boolean soundPlayed = false;
            for (GroundUnit tank : groundUnits) {
                // Inside the radius, any active unit dies outright whatever its hits; wrecks
                // (wreckTime > 0) are skipped. A kill also takes one unit off the pending spawn
                // count.
                if (tank.alive && distance(tank, x, y) < blastRadius) {
                    // Every unit in range, wreck or not, is first set on the new ground.
                    tank.y = terrainHeight(tank.x);
                    if (tank.wreckTime <= 0.0) {
                        tank.reset();
                        spawnSpark(tank, 1.5);
                        spawnSpark(tank, 1.5);
                        groundUnitsToSpawn--;
                        kills++;
                        hits++;

                        if (mode == 3) {
                            // Nuke kills raise a column of six dark smoke puffs above the unit,
                            // spaced 0.75 smoke heights apart.
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 0.75f, 19);
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 2 * 0.75f, 19);
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 3 * 0.75f, 19);
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 4 * 0.75f, 19);
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 5 * 0.75f, 19);
                            spawnTrail(tank.x, tank.y + spriteHeight[19] * 6 * 0.75f, 19);
                        } else if (!soundPlayed) {
                            playSound(soundTankHit, 0.6f);
                            soundPlayed = true;
                        }
                    }
                }
            }

            for (House house : structures) {
                // Every house, dead or alive, is resettled on the new ground.
                house.y = terrainHeight(house.x);
                // Houses die within half a house width plus a quarter of the radius, which is 6.75
                // units extra for a small bomb; a nuke reaches 0.75 × 230 = 172.5 units.
                if (house.alive && (mode != 3 && distance(house, x, y) < spriteWidth[7] / 2 + blastRadius / 4.0
                        || mode == 3 && distance(house, x, y) < 0.75 * blastRadius)) {
                    house.alive = false;
                    kills++;
                    hits++;
                    // spawnBonus drops a power-up at the ruin.
                    spawnBonus(house);
                    spawnSpark(house, 3.0);
                    if (mode != 3 && !soundPlayed) {
                        playSound(soundHouseFall, 0.2f);
                        soundPlayed = true;
                    }
                }
            }

            //check SAM sites
            for (SamSite site : samSites) {
                site.y = terrainHeight(site.x);
                // A SAM still on its site (kind 12) follows the site's new height.
                if (site.target.kind == 12) {
                    site.target.y = site.y + 7.0;
                }
                if (site.alive && (mode != 3 && distance(site, x, y) < spriteWidth[13] / 2 + blastRadius / 4.0
                        || mode == 3 && distance(site, x, y) < 0.75 * blastRadius)) {
                    site.alive = false;
                    spawnSpark(site, 1.0);
                    kills++;
                    hits++;
                    // The unlaunched missile goes off as an air burst with its site, with a 10%
                    // chance of a bonus.
                    if (site.target.kind == 12) {
                        killEntity(site.target, -1);
                        spawnSpark(site, 1.0);
                        spawnSpark(site, 1.0);
                        if (mode != 3 && !soundPlayed) {
                            playSound(soundMissileHit, 0.5f);
                            soundPlayed = true;
                        }
                        if (Math.random() < 0.1) {
                            spawnBonus(site);
                        }
                    } else {
                        // A missile already in flight loses its site: flag stops updateFrame from
                        // wrapping or homing it, so it flies straight on.
                        site.target.flag = true;
                        if (mode != 3 && !soundPlayed) {
                            playSoundId(soundEmptySiteHit);
                            soundPlayed = true;
                        }
                    }
                }
            }

            for (Tree tree : scenery) {
                // Trees also fall when the crater leaves them above the ground.
                if (tree.alive && (distance(tree, x, y) < 0.75 * blastRadius || tree.y > terrainHeight(tree.x))) {
                    tree.alive = false;
                }
            }
        }

        // Resettles the survivors on the new terrain and re-aims live units to the new slope.
        updateGroundPositions();

        return ex;
    }

    //flatten the terrain between two x coordinates
    void carveTerrain(double x1, double x2) {
        // Flattens the terrain under [x1, x2] by setting every vertex from floor(x1/step) to
        // ceil(x2/step) to their mean height. Example: step 11.61, x1 = 100 and x2 = 130 select
        // vertices 8 to 12, and heights 20, 30, 40, 30, 20 all become 28. It also resets
        // terrainStep from LOGICAL_WIDTH.
        terrainStep = (double) LOGICAL_WIDTH / (terrain.length - 1);
        int i = (int) Math.floor(x1 / terrainStep);
        if (i < 0) {
            i = 0;
        }

        int j = (int) Math.ceil(x2 / terrainStep);
        if (j > terrain.length - 1) {
            j = terrain.length - 1;
        }

        // When both bounds clamp to the same vertex, nothing changes.
        if (i != j) {
            double total = 0.0;
            for (int k = i; k <= j; k++) {
                total += terrain[k].y;
            }
            double newHeight = total / (j - i + 1);
            for (; i <= j; i++) {
                terrain[i].y = newHeight;
            }
        }
    }

    /**
     * Blast crater. Vertices within blastRadius of (x, y) sink by 0.7 × (radius - distance), but
     * not below 0. A vertex outside the radius, within one step of x and standing above y sinks by
     * 0.3 × radius, so ground rising beside the blast point comes down too. smoothTerrain then
     * limits slope changes. Example: with radius 18.9, a vertex 5 away drops 9.73.
     */
    private void rejigTerrain(double x, double y, double blastRadius) {
        for (Vector2 vertex : terrain) {
            double dist = distance(vertex, x, y);
            if (dist < blastRadius) {
                vertex.y -= (blastRadius - dist) * 0.7;
                if (vertex.y < 0.0) {
                    vertex.y = 0.0;
                }
            } else if (Math.abs(vertex.x - x) <= terrainStep && vertex.y > y) {
                vertex.y -= 0.3 * blastRadius;
            }
        }

        smoothTerrain();
    }

    /**
     * Touch handler of the customize screen; it takes logical units and works in layout units. A
     * press first runs any grid button under it, since the action happens inside getButtonLabel.
     * Only on an empty cell does it select the bomb button, the nuke button or the shown joystick
     * under the finger, and an empty spot keeps the current selection. Later moves shift the
     * selected control.
     */
    private void handleCustomizeTouch(double touchX, double touchY, boolean onTouchDown) {
        double x = uniformScale * touchX;
        double y = uniformScale * touchY;
        if (onTouchDown) {
            dragging = true;
            lastTouchX = x;
            lastTouchY = y;
            dragResidualX = 0.0;
            dragResidualY = 0.0;
            if (getButtonLabel((int) Math.floor((WORLD_HEIGHT - y) / TEXT_LINE_SPACING), (int) Math.floor(x / BUTTON_SPACING), true).length() == 0) {
                if (isOverBombButton(x, y)) {
                    dragTarget = DRAGGING_BOMB;
                } else if (isOverNukeButton(x, y)) {
                    dragTarget = DRAGGING_NUKE;
                } else if (joystickOn && x > JOYSTICK_LEFT - JOYSTICK_RADIUS && x < JOYSTICK_LEFT + JOYSTICK_RADIUS
                        && y > JOYSTICK_TOP - JOYSTICK_RADIUS && y < JOYSTICK_TOP + JOYSTICK_RADIUS) {
                    dragTarget = DRAGGING_JOYSTICK;
                }
            }
        } else if (dragging) {
            // Controls move at 30% of finger motion. Positions are whole units, so the fraction
            // carries over: a 5-unit move adds 1.5, shifts by 1 and keeps 0.5.
            dragResidualX += 0.3f * (x - lastTouchX);
            dragResidualY += 0.3f * (y - lastTouchY);
            lastTouchX = x;
            lastTouchY = y;
            if (Math.abs(dragResidualX) > 1.0 || Math.abs(dragResidualY) > 1.0) {
                int dx = (int) dragResidualX;
                dragResidualX -= (double) dx;
                int dy = (int) dragResidualY;
                dragResidualY -= (double) dy;
                if (dragTarget == DRAGGING_BOMB) {
                    BUTTON_BOMB_LEFT = dx + BUTTON_BOMB_LEFT;
                    BUTTON_BOMB_TOP += dy;
                    // The clamps keep roughly 10 layout units of the control inside the layout
                    // box.
                    BUTTON_BOMB_LEFT = Math.min(Math.max(10 - BUTTON_BOMB_WIDTH, BUTTON_BOMB_LEFT), (int) WORLD_WIDTH - 10);
                    BUTTON_BOMB_TOP = Math.min(Math.max(10, BUTTON_BOMB_TOP), (int) WORLD_HEIGHT - 10 + BUTTON_BOMB_HEIGHT);
                } else if (dragTarget == DRAGGING_NUKE) {
                    BUTTON_NUKE_LEFT = dx + BUTTON_NUKE_LEFT;
                    BUTTON_NUKE_TOP += dy;
                    BUTTON_NUKE_LEFT = Math.min(Math.max(10 - BUTTON_NUKE_WIDTH, BUTTON_NUKE_LEFT), (int) WORLD_WIDTH - 10);
                    BUTTON_NUKE_TOP = Math.min(Math.max(10, BUTTON_NUKE_TOP), (int) WORLD_HEIGHT - 10 + BUTTON_NUKE_HEIGHT);
                } else if (dragTarget == DRAGGING_JOYSTICK) {
                    JOYSTICK_LEFT = dx + JOYSTICK_LEFT;
                    JOYSTICK_TOP += dy;
                    JOYSTICK_LEFT = Math.min(Math.max(10 - JOYSTICK_RADIUS, JOYSTICK_LEFT), (int) WORLD_WIDTH - 10 + JOYSTICK_RADIUS);
                    JOYSTICK_TOP = Math.min(Math.max(10 - JOYSTICK_RADIUS, JOYSTICK_TOP), (int) WORLD_HEIGHT - 10 + JOYSTICK_RADIUS);
                }
            }
        }
    }

    /**
     * Plays a loaded sample once, at normal rate, at the given volume on both channels, when sound
     * is on.
     */
    private void playSound(int soundID, float volume) {
        if (soundOn) {
            soundPool.play(soundID, volume, volume, 0, 0, 1.0f);
        }
    }

    /**
     * Customize screen. It draws the sky, terrain and grass as in play, then the instruction line,
     * a blinking box around the selected control, both weapon buttons with the current mode's
     * images, the joystick when enabled, and the framed grid buttons.
     */
    private void drawCustomize(Canvas canvas) {
        canvas.drawBitmap(sky, 0.0f, 0.0f, null);

        //terrain
        for (int i = 0; i < terrain.length - 1; i++) {
            float v1x = (float) terrain[i].x;
            canvas.drawLine(scale * v1x, (float) (screenHeight - terrain[i].y * scale), (float) (terrain[i + 1].x * scale),
                    (float) (screenHeight - terrain[i + 1].y * scale), terrainPaint);
        }

        //fill
        terrainPath.reset();
        // The fill closes the terrain line down to the bottom corners and paints through it as a
        // clip.
        terrainPath.moveTo((float) terrain[0].x * scale, (float) (screenHeight - terrain[0].y * scale));
        for (int i = 1; i < terrain.length; i++) {
            terrainPath.lineTo((float) terrain[i].x * scale, (float) (screenHeight - terrain[i].y * scale));
        }
        terrainPath.lineTo(screenWidth, screenHeight);
        terrainPath.lineTo(0.0f, screenHeight);

        canvas.save();
        canvas.clipPath(terrainPath);
        canvas.drawPaint(terrainPaint);
        canvas.restore();

        drawEntities(canvas, grassTufts);

        drawScaledText(canvas, "Select a button, then swipe anywhere to move it", (float) WORLD_WIDTH / 2.0f, (float) (WORLD_HEIGHT - 0.7f * TEXT_LINE_SPACING), blackTitlePaint);

        //blink the selected control
        if (System.currentTimeMillis() % 500L < 400L) {
            // The highlight shows for 400 ms of every 500, which makes it blink. The box uses the
            // same 15-unit margin as the touch hit test.
            if (dragTarget == DRAGGING_BOMB) {
                fillScaledRect(canvas, BUTTON_BOMB_LEFT - 15, BUTTON_BOMB_TOP - BUTTON_BOMB_HEIGHT - 15, BUTTON_BOMB_WIDTH + 30, BUTTON_BOMB_HEIGHT + 30, hudPaint);
            } else if (dragTarget == DRAGGING_NUKE) {
                fillScaledRect(canvas, BUTTON_NUKE_LEFT - 15, BUTTON_NUKE_TOP - BUTTON_NUKE_HEIGHT - 15, BUTTON_NUKE_WIDTH + 30, BUTTON_NUKE_HEIGHT + 30, hudPaint);
            } else if (dragTarget == DRAGGING_JOYSTICK) {
                fillScaledRect(canvas, JOYSTICK_LEFT - JOYSTICK_RADIUS, JOYSTICK_TOP - JOYSTICK_RADIUS, JOYSTICK_RADIUS * 2, JOYSTICK_RADIUS * 2, hudPaint);
            }
        }

        //nuke button
        if (mode == GAME_MODE_A10) {
            drawDrawableSized(canvas, rocketButtonImg, BUTTON_NUKE_LEFT, BUTTON_NUKE_TOP, BUTTON_NUKE_WIDTH, BUTTON_NUKE_HEIGHT);
        } else {
            drawDrawableSized(canvas, dropNukeButtonImg, BUTTON_NUKE_LEFT, BUTTON_NUKE_TOP, BUTTON_NUKE_WIDTH, BUTTON_NUKE_HEIGHT);
        }

        //gun/bomb button
        if (mode == GAME_MODE_A10) {
            drawDrawableSized(canvas, gau8ButtonImg, BUTTON_BOMB_LEFT, BUTTON_BOMB_TOP, BUTTON_BOMB_WIDTH, BUTTON_BOMB_HEIGHT);
        } else {
            drawDrawableSized(canvas, dropBombButtonImg, BUTTON_BOMB_LEFT, BUTTON_BOMB_TOP, BUTTON_BOMB_WIDTH, BUTTON_BOMB_HEIGHT);
        }

        // drawDrawableSized takes the top-left corner, so the top of the joystick image is the
        // centre plus the radius, with y up.
        if (joystickOn) {
            //joystick
            drawDrawableSized(canvas, joystickImg, JOYSTICK_LEFT - JOYSTICK_RADIUS, JOYSTICK_TOP + JOYSTICK_RADIUS, JOYSTICK_RADIUS * 2, JOYSTICK_RADIUS * 2);
            // drawScaledLine works in logical units, so layout values are divided by uniformScale;
            // the line points along targetHeading.
            drawScaledLine(canvas, JOYSTICK_LEFT / uniformScale, JOYSTICK_TOP / uniformScale, (float) (JOYSTICK_LEFT + JOYSTICK_RADIUS * Math.cos(targetHeading)) / uniformScale, (float) (JOYSTICK_TOP + JOYSTICK_RADIUS * Math.sin(targetHeading)) / uniformScale, terrainPaint);
        }

        //grid
        for (int i = 0; i < 10; i++) {
            // Scans the whole 10 by 4 grid; only cells with a label get a box.
            for (int j = 0; j < 4; j++) {
                String prompt = getButtonLabel(i, j, false);
                if (prompt.length() != 0) {
                    double x1 = BUTTON_SPACING * j;
                    double y1 = WORLD_HEIGHT - TEXT_LINE_SPACING * i;
                    double x2 = (j + 1) * BUTTON_SPACING - 2;
                    double y2 = WORLD_HEIGHT - ((i + 1) * TEXT_LINE_SPACING - 2);

                    //draw box around button
                    canvas.drawRect((float) (worldScale * x1), (float) (screenHeight - worldScale * y1), (float) (worldScale * x2), (float) (screenHeight - worldScale * y2), fadedPaint);
                    // Four gridPaint lines frame the cell over a faded fill. The far edges stop 2
                    // units short, which leaves a gap between neighbours.
                    canvas.drawLine(worldScale * (float) x1, screenHeight - (float) y2 * worldScale, worldScale * (float) x1, screenHeight - (float) y1 * worldScale, gridPaint);
                    canvas.drawLine(worldScale * (float) x2, screenHeight - (float) y2 * worldScale, worldScale * (float) x2, screenHeight - (float) y1 * worldScale, gridPaint);
                    canvas.drawLine(worldScale * (float) x1, screenHeight - (float) y1 * worldScale, worldScale * (float) x2, screenHeight - (float) y1 * worldScale, gridPaint);
                    canvas.drawLine(worldScale * (float) x1, screenHeight - (float) y2 * worldScale, worldScale * (float) x2, screenHeight - (float) y2 * worldScale, gridPaint);
                    drawScaledText(canvas, prompt, (j + 0.5f) * BUTTON_SPACING - 1.0f, (float) (WORLD_HEIGHT - (i + 0.7f) * TEXT_LINE_SPACING), labelPaint);
                }
            }
        }
    }

    /**
     * Line between logical points, with y flipped to screen coordinates.
     */
    private void drawScaledLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1 * scale, screenHeight - scale * y1, x2 * scale, screenHeight - scale * y2, paint);
    }

    /**
     * Bar 3 logical units tall, with its bottom at y1 and width w; used for health bars.
     */
    private void drawScaledRect(Canvas canvas, float x1, float y1, float w, Paint paint) {
        canvas.drawRect(x1 * scale, screenHeight - (3.0f + y1) * scale, scale * (x1 + w), screenHeight - scale * y1, paint);
    }

    /**
     * Draws at the drawable's intrinsic size times worldScale, with its top-left corner at layout
     * point (x, y), y up.
     */
    private void drawDrawable(Canvas canvas, Drawable d, double x, double y) {
        double y2 = screenHeight - worldScale * y;
        double x2 = worldScale * x;
        d.setBounds((int) Math.round(x2), (int) Math.round(y2),
                (int) Math.round(x2 + d.getIntrinsicWidth() * worldScale),
                (int) Math.round(y2 + d.getIntrinsicHeight() * worldScale));
        d.draw(canvas);
    }

    /**
     * Same as drawDrawable, but with a width and height in layout units.
     */
    private void drawDrawableSized(Canvas canvas, Drawable d, double x, double y, int w, int h) {
        double y2 = screenHeight - worldScale * y;
        double x2 = worldScale * x;
        d.setBounds((int) Math.round(x2), (int) Math.round(y2), (int) Math.round(x2 + w * worldScale),
                (int) Math.round(y2 + h * worldScale));
        d.draw(canvas);
    }

    /**
     * Text with its baseline at layout point (x, y); the paint's alignment decides how x anchors
     * it.
     */
    private void drawScaledText(Canvas canvas, String text, float x, float y, Paint font) {
        canvas.drawText(text, worldScale * x, screenHeight - worldScale * y, font);
    }

    /**
     * Draws every live sprite of a pool with its current phase frame, centred on (x, y +
     * heightOffset). The flags pick the transform. active rotates by angle, negated because screen
     * y points down; with visible also set, it mirrors vertically past ±90° so the image stays
     * upright. visible alone mirrors horizontally when moving left. Example: angle 2.5 rad with
     * both flags gives a vertical flip and a +143° rotation.
     */
    private void drawEntities(Canvas canvas, Sprite[] group) {
        for (Sprite sprite : group) {
            if (sprite.alive) {
                int drawW = spriteWidthPx[sprite.kind];
                int drawH = spriteHeightPx[sprite.kind];
                float y = (float) sprite.y * scale;
                float x = (float) sprite.x * scale;
                // Grounded sprites use their own width and height in logical
                // units instead of the sprite's intrinsic size. detonateAt, spawnSpark and
                // destroyMig fill these in.
                if (sprite.grounded) {
                    drawW = Math.round(sprite.width * scale);
                    drawH = Math.round(sprite.height * scale);
                }
                // The canvas is saved only when a transform follows, and restored to match.
                if (sprite.active || sprite.visible) {
                    canvas.save();
                }
                if (sprite.active) {
                    double degs = -1.0 * Math.toDegrees(sprite.angle);
                    if (sprite.visible && Math.abs(sprite.angle) > Math.PI / 2.0) {
                        canvas.scale(1.0f, -1.0f, x, screenHeight - y);
                        degs *= -1.0;
                    }
                    canvas.rotate((float) degs, x, screenHeight - y);
                } else if (sprite.visible && sprite.vx < 0.0) {
                    canvas.scale(-1.0f, 1.0f, x, screenHeight - y);
                }
                // heightOffset acts as an extra upward offset in logical units, applied before the image
                // is centred.
                int top = screenHeight - (int) (y + sprite.heightOffset * scale + drawH / 2);
                int left = (int) (x - drawW / 2);
                spriteFrames[sprite.kind][sprite.phase].setBounds(left, top, drawW + left, drawH + top);
                spriteFrames[sprite.kind][sprite.phase].draw(canvas);
                if (sprite.active || sprite.visible) {
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Shows two yellow lines for 4 s and clears the third.
     */
    private void showTwoLineMessage(String line1, String line2) {
        messageTop = line1;
        messageMiddle = line2;
        messageBottom = "";
        messageTimer = 4.0;
    }

    private void showThreeLineMessage(String line1, String line2, String line3) {
        messageTop = line1;
        messageMiddle = line2;
        messageBottom = line3;
        messageTimer = 4.0;
    }

    /**
     * Static, so it is shared by every instance; it must be set before the constructor runs.
     */
    public static void setBomber(Bomber b) {
        bomber = b;
    }

    /**
     * Points the entity at (destX, destY) and sets its velocity to speed along that angle.
     */
    private static void launchToward(Sprite entity, double destX, double destY, double speed) {
        entity.angle = Math.atan2(destY - entity.y, destX - entity.x);
        entity.vx = Math.cos(entity.angle) * speed;
        entity.vy = Math.sin(entity.angle) * speed;
    }

    /**
     * Enemy shot from the shooter's position toward a point. offset is the range budget, which
     * updateFrame drains at bulletSpeed per second whatever shotSpeed is.
     */
    private void fireShot(Sprite shooter, double destX, double destY, double shotSpeed, double range) {
        int i = acquireAt(bullets, shooter.x, shooter.y);
        bullets[i].offset = range;
        playSound(soundShot, 0.5f);
        launchToward(bullets[i], destX, destY, shotSpeed);
    }

    /**
     * Marks the sprite dead and explodes it at its position in the given detonateAt mode.
     */
    private void killEntity(Sprite en, int explosionSize) {
        en.alive = false;
        detonateAt(en.x, en.y, explosionSize);
    }

    //fires a shot that leads a moving target
    private void guideToward(Sprite shooter, Sprite target, double shotSpeed, double range) {
        double sx = shooter.x;
        double sy = shooter.y;
        double tx = target.x;
        double ty = target.y;
        double tvx = target.vx;
        double tvy = target.vy;
        // Lead aim. It solves |target + v·t - shooter| = shotSpeed·t, which is the quadratic (s² -
        // |v|²)t² - 2(D·v)t - |D|² = 0 with D = target - shooter. It takes the smaller root and
        // falls back to the larger when that is negative. Example: shooter at 0,0, target at 100,0
        // moving at 0,20, speed 80: the roots are ±1.291, so t = 1.291 and the aim point is 100,
        // 25.8.
        double t1 = (-2.0 * sx * tvx + 2.0 * tx * tvx - 2.0 * sy * tvy + 2.0 * ty * tvy - Math.sqrt((2.0 * sx * tvx
                - 2.0 * tx * tvx + 2.0 * sy * tvy - 2.0 * ty * tvy)
                * (2.0 * sx * tvx - 2.0 * tx * tvx + 2.0 * sy * tvy - 2.0 * ty * tvy)
                - 4.0 * (-sx * sx - sy * sy + 2.0 * sx * tx - tx * tx + 2.0 * sy * ty - ty * ty) * (shotSpeed * shotSpeed - tvx * tvx - tvy * tvy)))
                / (2.0 * (shotSpeed * shotSpeed - tvx * tvx - tvy * tvy));
        if (t1 < 0.0) {
            t1 = (-2.0 * sx * tvx + 2.0 * tx * tvx - 2.0 * sy * tvy + 2.0 * ty * tvy + Math.sqrt((2.0 * sx * tvx - 2.0 * tx * tvx
                    + 2.0 * sy * tvy - 2.0 * ty * tvy) * (2.0 * sx * tvx - 2.0 * tx * tvx + 2.0 * sy * tvy - 2.0 * ty * tvy) - (sx
                    * 2.0 * tx + (-sx * sx - sy * sy) - tx * tx + sy * 2.0 * ty - ty * ty) * 4.0
                    * (shotSpeed * shotSpeed - tvx * tvx - tvy * tvy))) / (2.0 * (shotSpeed * shotSpeed - tvx * tvx - tvy * tvy));
        }
        double x2 = target.x + target.vx * t1;
        double y2 = t1 * target.vy + target.y;
        // The aim point is jittered by up to ±7.5 horizontally and ±10 vertically.
        fireShot(shooter, x2 + (Math.random() - 0.5) * 15.0, (Math.random() - 0.5) * 20.0 + y2, shotSpeed, range);
    }

    /**
     * Points the unit at terrain vertex tank.targetVertex at tank.speed. Uphill slopes steeper than
     * 45° slow it to max(0.4, 1 - slope/90°); for example, 60° gives 0.4.
     */
    private void updateGroundUnit(GroundUnit tank, boolean smooth) {
        // Uses the absolute horizontal distance, so only climbing gives a positive angle; going
        // downhill never slows a unit.
        double slopeAngle = Math.atan2(terrain[tank.targetVertex].y - tank.y, Math.abs(terrain[tank.targetVertex].x - tank.x));
        double s = tank.speed;
        //slow down on steep slopes
        if (slopeAngle > Math.PI / 4.0) {
            s *= Math.max(0.4, 1.0 - slopeAngle / (Math.PI / 2.0));
        }

        if (smooth) {
            double nextX = terrain[tank.targetVertex].x;
            double heading = Math.atan2(terrain[tank.targetVertex].y - tank.y, nextX - tank.x);
            tank.vx = Math.cos(heading) * s;
            tank.vy = Math.sin(heading) * s;
            // Unwraps heading by 2π when the two angles straddle ±π, so the blend turns the short
            // way.
            if (Math.abs(heading - tank.angle) > Math.PI) {
                if (tank.angle < 0.0 && heading > 0.0) {
                    heading -= 2.0 * Math.PI;
                }
                if (tank.angle > 0.0 && heading < 0.0) {
                    heading += 2.0 * Math.PI;
                }
            }
            // The blend weight is the distance covered this frame over a third of terrainStep,
            // capped at 1. Speed 24, dt 0.02 and step 11.6 give 0.124, so the hull turns
            // gradually.
            double transition = Math.min(deltaTime * tank.speed / (terrainStep / 3.0), 1.0);
            tank.angle = heading * transition + tank.angle * (1.0 - transition);
            if (tank.angle < -Math.PI) {
                tank.angle += 2.0 * Math.PI;
            }
            if (tank.angle > Math.PI) {
                tank.angle -= 2.0 * Math.PI;
            }
        } else {
            // Without smoothing, the angle snaps to the new vertex; this is used when a unit
            // reverses at an edge.
            launchToward(tank, terrain[tank.targetVertex].x, terrain[tank.targetVertex].y, s);
        }
    }

    /**
     * Renders one frame for the current state. Menu screens draw fixed images. Play and pause draw
     * the world back to front, then the HUD, messages and overlays. Pause zeroes deltaTime and
     * frameTime, which freezes the animations advanced here: mushroom cloud growth, the icon blink
     * and the MiG warning timer all run in this method rather than in updateFrame.
     */
    static void drawFrame(theview view, Canvas canvas) {
        if (canvas != null) {
            if (view.state != GAME_STATE_PLAYING && view.state != GAME_STATE_PAUSED) {
                if (view.state != GAME_STATE_STATS) {
                    if (view.state == GAME_STATE_HIGHSCORES) {
                        view.drawHighScores(canvas);
                    } else if (view.state == GAME_STATE_MENU) {
                        view.drawMenu(canvas);
                    } else if (view.state == GAME_STATE_MODE) {
                        // Mode select: the darkened instructions image with the two mode buttons
                        // whose touch bands onTouch tests.
                        canvas.drawBitmap(view.instructions, 0.0f, 0.0f, null);
                        canvas.drawARGB(180, 0, 0, 0);
                        view.drawDrawable(canvas, view.modeSelectStandardImg, 150.0, 260.0);
                        view.drawDrawable(canvas, view.modeSelectA10Img, 150.0, 166.0);
                    } else if (view.state == GAME_STATE_SPLASH) {
                        canvas.drawBitmap(view.screenshot, 0.0f, 0.0f, null);
                        view.drawDrawable(canvas, view.splashMainButtonImg, 20.0, 65.0);
                        view.drawDrawable(canvas, view.splashFullButtonImg, 320.0, 65.0);
                    } else if (view.state == GAME_STATE_CUSTOMIZE) {
                        view.drawCustomize(canvas);
                    }
                }
            } else {
                if (view.state == GAME_STATE_PAUSED) {
                    // While paused, the per-frame counters in this method advance by 0.
                    view.deltaTime = 0.0;
                }
                canvas.drawBitmap(view.sky, 0.0f, 0.0f, null);
                if (view.state == GAME_STATE_PLAYING) {
                    // A frameTime of 0 while paused also stops updateFrame, whose resumeTime check
                    // fails, and stops animateFrames.
                    view.frameTime = System.currentTimeMillis();
                } else {
                    view.frameTime = 0L;
                }
                //gun traces
                for (GunTrace trace : view.gunTraces) {
                    if (trace.active) {
                        view.smokePath.reset();
                        view.smokePath.moveTo((float) trace.xs[0] * view.scale, view.screenHeight - (float) trace.ys[0] * view.scale);
                        for (int i = 1; i < trace.xs.length; i++) {
                            view.smokePath.lineTo((float) trace.xs[i] * view.scale,
                                    view.screenHeight - (float) trace.ys[i] * view.scale);
                        }
                        // Alpha follows remaining life: 0.6 s gives 76 of 255, fading to 0.
                        view.whitePaint.setAlpha((int) (trace.timeLeft / 2.0 * 255.0));
                        canvas.save();
                        canvas.clipPath(view.smokePath);
                        canvas.drawPaint(view.whitePaint);
                        canvas.restore();
                    }
                }
                //mushroom clouds
                for (int i = 0; i < view.blasts.length; i++) {
                    if (view.blasts[i].alive) {
                        // Clouds age here. Each is retired after 5 s and booms at 0.52 s; the cap
                        // rises 20 units/s and widens 20 units/s, and the stem spans from the
                        // ground to the cap. At age 2 the cap is 140 × 60 and the stem 50 wide.
                        view.blasts[i].age += view.deltaTime;
                        if (view.blasts[i].age > 5.0) {
                            view.blasts[i].alive = false;
                            view.blastFrames[i].alive = false;
                        }
                        if (view.blasts[i].age > 0.52 && !view.blasts[i].soundPlayed) {
                            view.playSoundId(view.soundAtomic);
                            view.blasts[i].soundPlayed = true;
                        }
                        view.blasts[i].y += 20.0 * view.deltaTime;
                        view.blasts[i].width = (int) (100.0 + 20.0 * view.blasts[i].age);
                        view.blasts[i].height = (int) (40.0 + 10.0 * view.blasts[i].age);
                        double ground = view.terrainHeight(view.blasts[i].x);
                        view.blastFrames[i].y = (view.blasts[i].y + ground) / 2.0 - 15.0;
                        view.blastFrames[i].height = (int) (view.blasts[i].y - ground);
                        view.blastFrames[i].width = (int) (40.0 + 5.0 * view.blasts[i].age);
                    }
                }
                // Trees and the nuke cloud are drawn before the terrain, so the ground fill covers
                // their lower parts.
                view.drawEntities(canvas, view.scenery);
                view.drawEntities(canvas, view.blastFrames);
                view.drawEntities(canvas, view.blasts);
                //terrain
                for (int i = 0; i < view.terrain.length - 1; i++) {
                    float v1x = (float) view.terrain[i].x;
                    float x1 = view.scale * v1x;
                    float y1 = view.screenHeight - (float) view.terrain[i].y * view.scale;
                    float v2x = (float) view.terrain[i + 1].x;
                    canvas.drawLine(x1, y1, view.scale * v2x, view.screenHeight - (float) view.terrain[i + 1].y * view.scale,
                            view.terrainPaint);
                }
                view.terrainPath.reset();
                view.terrainPath.moveTo((float) view.terrain[0].x * view.scale,
                        view.screenHeight - (float) view.terrain[0].y * view.scale);
                for (int i = 1; i < view.terrain.length; i++) {
                    view.terrainPath.lineTo((float) view.terrain[i].x * view.scale,
                            view.screenHeight - (float) view.terrain[i].y * view.scale);
                }
                view.terrainPath.lineTo(view.screenWidth, view.screenHeight);
                view.terrainPath.lineTo(0.0f, view.screenHeight);
                canvas.save();
                canvas.clipPath(view.terrainPath);
                canvas.drawPaint(view.terrainPaint);
                canvas.restore();
                //anti-aircraft range
                for (GroundUnit tank : view.groundUnits) {
                    // Only armored units have a range above 60, since their range is armorHp, so
                    // the dashed circles mark the units that shoot.
                    if (tank.alive && tank.range > 60.0 && tank.wreckTime <= 0.0) {
                        canvas.drawCircle((float) tank.x * view.scale, (float) (view.screenHeight - tank.y * view.scale),
                                (float) tank.range * view.scale, view.dashedPaint);
                    }
                }
                // MiG firing zone, centred enemyOffsetX ahead of each MiG.
                for (Mig mig : view.enemyPlanes) {
                    if (mig.alive && !mig.downed) {
                        canvas.drawCircle((float) (mig.x - view.enemyOffsetX) * view.scale,
                                (float) (view.screenHeight - mig.y * view.scale), (float) view.enemyRadius * view.scale,
                                view.dashedPaint);
                    }
                }
                // Frame intervals in milliseconds per pool; animateFrames only steps moving or
                // flipped sprites.
                view.animateFrames(view.playerPlane, 100);
                view.animateFrames(view.bullets, 100);
                view.animateFrames(view.groundUnits, 150);
                view.animateFrames(view.structures, 250);
                view.animateFrames(view.blasts, 150);
                for (Explosion ex : view.explosions) {
                    if (ex.alive) {
                        // Explosions step at the same interval their first frame used in
                        // detonateAt.
                        int interval = (int) (ex.duration * 1000.0 / view.spriteFrames[3].length + 2.0);
                        view.animateFrames(new Sprite[]{ex}, interval);
                    }
                }
                view.animateFrames(view.samMissiles, 100);
                view.animateFrames(view.missiles, 100);
                view.animateFrames(view.sparks, 200);
                view.animateFrames(view.planeSmokes, 160);
                view.drawEntities(canvas, view.structures);
                view.drawHealthBars(view.structures, canvas);
                view.drawEntities(canvas, view.powerUps);
                view.drawEntities(canvas, view.projectiles);
                view.drawEntities(canvas, view.debrisProjectiles);
                view.drawEntities(canvas, view.missiles);
                view.drawEntities(canvas, view.samSites);
                view.drawHealthBars(view.samSites, canvas);
                view.drawEntities(canvas, view.samMissiles);
                view.drawEntities(canvas, view.enemyPlanes);
                view.drawEntities(canvas, view.bullets);
                //blink the plane while invulnerable
                if (!view.player.invulnerable || view.frameTime % 200L < 100L) {
                    // While invulnerable, the plane shows for 100 ms of every 200.
                    view.drawEntities(canvas, view.playerPlane);
                }
                view.drawEntities(canvas, view.groundUnits);
                for (GroundUnit tank : view.groundUnits) {
                    // Unit health bars sit 6 units higher than the ones drawHealthBars draws, and
                    // wrecks get none.
                    if (tank.alive && tank.hits < tank.level && tank.wreckTime <= 0.0) {
                        float barLength = view.spriteWidth[tank.kind];
                        float hitLength = (float) ((double) barLength * tank.hits / tank.level);
                        float barTop = (float) (tank.y + view.spriteHeight[tank.kind] / 2 + tank.heightOffset + 6.0);
                        view.drawScaledRect(canvas, (float) tank.x - barLength / 2.0f, barTop, hitLength, view.healthPaint);
                        view.drawScaledRect(canvas, (float) tank.x - barLength / 2.0f + hitLength, barTop, barLength - hitLength, view.damagePaint);
                    }
                }
                view.drawEntities(canvas, view.grassTufts);
                view.drawEntities(canvas, view.explosions);
                view.drawEntities(canvas, view.smokePuffs);
                view.drawEntities(canvas, view.sparks);
                view.drawEntities(canvas, view.planeSmokes);
                for (SamSite site : view.samSites) {
                    if (site.alive) {
                        boolean targetAlive = site.target.alive;
                        // Lock line from a site to its launched missile; an unlaunched missile
                        // (kind 12) sits on the site.
                        if (site.target.kind != 12 & targetAlive) {
                            view.drawScaledLine(canvas, (float) site.x, (float) site.y, (float) site.target.x, (float) site.target.y,
                                    view.targetPaint);
                        }
                    }
                }
                // The special weapon button shows only with ammo and, in bomber mode, only once
                // armed.
                if (view.jetFuel > 0 && view.weaponReady) {
                    if (view.mode == GAME_MODE_A10) {
                        view.drawDrawableSized(canvas, view.rocketButtonImg, view.BUTTON_NUKE_LEFT, view.BUTTON_NUKE_TOP, view.BUTTON_NUKE_WIDTH, view.BUTTON_NUKE_HEIGHT);
                    } else {
                        view.drawDrawableSized(canvas, view.dropNukeButtonImg, view.BUTTON_NUKE_LEFT, view.BUTTON_NUKE_TOP, view.BUTTON_NUKE_WIDTH, view.BUTTON_NUKE_HEIGHT);
                    }
                }
                if (view.mode == GAME_MODE_A10) {
                    view.drawDrawableSized(canvas, view.gau8ButtonImg, view.BUTTON_BOMB_LEFT, view.BUTTON_BOMB_TOP, view.BUTTON_BOMB_WIDTH, view.BUTTON_BOMB_HEIGHT);
                } else {
                    view.drawDrawableSized(canvas, view.dropBombButtonImg, view.BUTTON_BOMB_LEFT, view.BUTTON_BOMB_TOP, view.BUTTON_BOMB_WIDTH, view.BUTTON_BOMB_HEIGHT);
                }
                // The weapon icon blinks off while bombIconCooldown, set on each shot, runs down.
                if (view.bombIconCooldown <= 0.0) {
                    if (view.mode == GAME_MODE_A10) {
                        view.drawDrawable(canvas, view.gau8IconImg, 7.0, view.WORLD_HEIGHT - 7.0);
                    } else {
                        view.drawDrawable(canvas, view.bombIconImg, 7.0, view.WORLD_HEIGHT - 7.0);
                    }
                } else {
                    view.bombIconCooldown -= view.deltaTime;
                }
                if (view.nukeIconCooldown <= 0.0) {
                    if (view.mode == GAME_MODE_A10) {
                        view.drawDrawable(canvas, view.rocketIconImg, 53.0, view.WORLD_HEIGHT - 7.0);
                    } else {
                        view.drawDrawable(canvas, view.nukeIconImg, 53.0, view.WORLD_HEIGHT - 7.0);
                    }
                } else {
                    view.nukeIconCooldown -= view.deltaTime;
                }
                view.drawDrawable(canvas, view.scoreIconImg, 127.0, view.WORLD_HEIGHT - 7.0);
                // The warning shows whenever the timer modulo 0.5 exceeds 0.1, giving 400 ms on
                // and 100 ms off. It is positioned in logical units but sized by worldScale.
                if (view.migWarningTimer >= 0.0) {
                    view.migWarningTimer -= view.deltaTime;
                    if (view.migWarningTimer % 0.5 > 0.1) {
                        Drawable warning = view.migWarningImg;
                        double left = view.LOGICAL_WIDTH / 2 - 20;
                        double top = view.logicalHeight - 20;
                        double y2 = view.screenHeight - top * view.scale;
                        double x2 = left * view.scale;
                        warning.setBounds((int) Math.round(x2), (int) Math.round(y2),
                                (int) Math.round(x2 + warning.getIntrinsicWidth() * view.worldScale),
                                (int) Math.round(y2 + warning.getIntrinsicHeight() * view.worldScale));
                        warning.draw(canvas);
                    }
                }
                // HUD counts: bombs left to drop, special ammo, kills and spare lives (never shown
                // below 0).
                view.drawScaledText(canvas, Integer.toString(view.burstLength - view.activeBombs), 43.0f, (float) view.WORLD_HEIGHT - 27.0f,
                        view.hudTextPaint);
                view.drawScaledText(canvas, Integer.toString(view.jetFuel), 100.0f, (float) view.WORLD_HEIGHT - 27.0f, view.hudTextPaint);
                view.drawScaledText(canvas, Integer.toString(view.kills), 153.0f, (float) view.WORLD_HEIGHT - 19.0f, view.smallTextPaint);
                view.drawScaledText(canvas, Integer.toString(Math.max(view.livesLeft, 0)), 153.0f, (float) view.WORLD_HEIGHT - 32.0f,
                        view.smallTextPaint);
                // On accuracy waves (multiples of 6), the title shows this wave's accuracy; 7 hits
                // in 8 shots give 87%.
                if (view.wave % 6 == 0) {
                    view.accuracyLabel = "Accuracy: "
                            + (view.shotsTotal == 0 ? 0 : (int) ((double) view.hits / view.shotsTotal * 100.0)) + "%";
                } else {
                    view.accuracyLabel = "";
                }
                if (view.showWaveTitle) {
                    view.drawTextCentered(canvas, view.waveLabel, view.LOGICAL_WIDTH / 2, view.logicalHeight - 20, view.hudTextPaint);
                    view.drawTextCentered(canvas, view.accuracyLabel, view.LOGICAL_WIDTH / 2, view.logicalHeight - 20 - view.hudTextPaint.getFontSpacing(),
                            view.hudTextPaint);
                }
                if (view.messageTimer > 0.0) {
                    view.drawTextCentered(canvas, view.messageTop, view.LOGICAL_WIDTH / 2, view.logicalHeight * 3 / 4, view.yellowTextPaint);
                    view.drawTextCentered(canvas, view.messageMiddle, view.LOGICAL_WIDTH / 2, view.logicalHeight * 3 / 4 - view.yellowTextPaint.getFontSpacing(),
                            view.yellowTextPaint);
                    view.drawTextCentered(canvas, view.messageBottom, view.LOGICAL_WIDTH / 2,
                            view.logicalHeight * 3 / 4 - 2.0f * view.yellowTextPaint.getFontSpacing(), view.yellowTextPaint);
                }
                //blast power indicators
                if (view.mode == GAME_MODE_A10) {
                    // One or two plus signs beside the weapon icon show blastPower.
                    if (view.blastPower == 1 || view.blastPower == 2) {
                        view.drawScaledText(canvas, "+", 55.0f, (float) view.WORLD_HEIGHT - 18.0f, view.smallTextPaint);
                    }
                    if (view.blastPower == 2) {
                        view.drawScaledText(canvas, "+", 55.0f, (float) view.WORLD_HEIGHT - 29.0f, view.smallTextPaint);
                    }
                } else {
                    if (view.blastPower == 1 || view.blastPower == 2) {
                        view.drawScaledText(canvas, "+", 1.0f, (float) view.WORLD_HEIGHT - 17.0f, view.smallTextPaint);
                    }
                    if (view.blastPower == 2) {
                        view.drawScaledText(canvas, "+", 1.0f, (float) view.WORLD_HEIGHT - 27.0f, view.smallTextPaint);
                    }
                }
                if (view.joystickOn) {
                    view.drawDrawableSized(canvas, view.joystickImg, view.JOYSTICK_LEFT - view.JOYSTICK_RADIUS, view.JOYSTICK_TOP + view.JOYSTICK_RADIUS, view.JOYSTICK_RADIUS * 2,
                            view.JOYSTICK_RADIUS * 2);
                    view.drawScaledLine(canvas, view.JOYSTICK_LEFT / view.uniformScale, view.JOYSTICK_TOP / view.uniformScale,
                            (float) (view.JOYSTICK_LEFT + view.JOYSTICK_RADIUS * Math.cos(view.targetHeading)) / view.uniformScale,
                            (float) (view.JOYSTICK_TOP + view.JOYSTICK_RADIUS * Math.sin(view.targetHeading)) / view.uniformScale, view.terrainPaint);
                }
                //nuke flash
                if (view.nukeFlash && view.flashTimer <= 3.0) {
                    // Alpha is 230 at the flash, 115 at 1 s and 0 at 2 s, which is when
                    // updateFrame ends nukeFlash.
                    int alpha = (int) (230.0 - 230.0 * view.flashTimer / 2.0);
                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }
                    canvas.drawARGB(alpha, 255, 255, 255);
                }
                // Pause overlay buttons, at positions that match the hit boxes in the isOver
                // methods.
                if (view.state == GAME_STATE_PAUSED) {
                    view.drawDrawable(canvas, view.resumeGameButtonImg, 130.0, 135.0);
                    view.drawDrawable(canvas, view.joystickButtonImg, 230.0, 135.0);
                    view.drawDrawable(canvas, view.endGameButtonImg, 359.0, 135.0);
                    view.drawDrawable(canvas, view.settingsButtonImg, 459.0, 135.0);
                    if (view.soundOn) {
                        view.drawDrawable(canvas, view.soundOnButtonImg, 471.0, 59.0);
                    } else {
                        view.drawDrawable(canvas, view.soundOffButtonImg, 471.0, 59.0);
                    }
                }
            }
        }
    }

    /**
     * Shoots down a MiG once. It counts a hit, lights the smoke helper at the tail (3 s life,
     * first puff at 0.2 s), scores 1 kill in A10 mode and 4 otherwise, and stops new MiGs until
     * the next wave. Later calls for a MiG already falling only replay the hit sound.
     */
    private void destroyMig(Mig mig) {
        playSound(soundPlaneHit, 0.6f);
        if (!mig.downed) {
            hits++;
            mig.downed = true;
            mig.helper.offsetY = 0.2f;
            mig.helper.offsetX = 3.0;
            mig.helper.width = (int) ((Math.random() + 0.5) * spriteWidth[18]);
            mig.helper.height = (int) ((Math.random() * 0.5 + 0.5) * spriteHeight[18]);
            // The smoke sits just inside the tail, half the MiG width minus 3 behind the centre
            // along its heading.
            mig.helper.x = mig.x - Math.cos(mig.angle) * (spriteWidth[10] / 2 - 3);
            mig.helper.y = mig.y - Math.sin(mig.angle) * (spriteWidth[10] / 2 - 3);
            mig.helper.alive = true;
            if (mode == GAME_MODE_A10) {
                kills++;
                showStatus("--- Splash one bandit ---");
            } else {
                kills += 4;
                showTwoLineMessage("--- Splash one bandit ---", "(MiG hit by SAM)");
            }
            nextMigTimer = 999999.0;
        }
    }

    /**
     * Starts a game under the surface lock. With newGame it rereads the zoom setting, advances the
     * new-game counter, draws a fresh salt, writes a wave-1 save and counts the game. Without it,
     * only the stored salt is reused, and the caller restores a save afterwards. Either way the
     * pools are cleared, wave 1 is built and the plane is placed at 130, 170 heading right at 80
     * units/s.
     */
    private void startGame(boolean newGame) {
        synchronized (_surfaceHolder) {
            if (newGame) {
                int oldZoom = zoomLevel;
                // The zoom setting is stored as a string.
                zoomLevel = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext())
                        .getString("zoomlevel", "0"));
                if (oldZoom != zoomLevel) {
                    initLayout();
                }
            }
            gameStarted = true;
            loadHighScores();
            weaponReady = false;
            safetyTimer = 0.0;
            statsCycleStart = 0L;
            clearEntities(groundUnits);
            clearEntities(projectiles);
            clearEntities(playerPlane);
            clearEntities(explosions);
            clearEntities(bullets);
            clearEntities(smokePuffs);
            clearEntities(structures);
            clearEntities(powerUps);
            clearEntities(enemyPlanes);
            clearEntities(samSites);
            clearEntities(samMissiles);
            clearEntities(missiles);
            gunSoundPlaying = false;
            migWarningTimer = -1.0;
            messageTimer = -1.0;
            // The game starts with two spare lives.
            livesLeft = 1;
            livesLeft++;
            kills = 0;
            shotsFired = 0;
            shotsTotal = 0;
            hits = 0;
            wave = 0;
            elapsedTime = 0.0;
            // wave is 0 here, so startWave runs its first-wave setup and leaves wave at 1.
            startWave(0);
            SharedPreferences settings = bomber.getPreferences(0);
            saveCounter = settings.getInt("ia", 0);
            if (newGame) {
                saveCounter++;
                // The counter wraps to 0 after 32767.
                if (saveCounter > 32767) {
                    saveCounter = 0;
                }
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("ia", saveCounter);
                saveSalt = (int) (32767.0 * Math.random());
                editor.putInt("ib", saveSalt);
                // saveStats saves wave + 1, so decrementing first makes the save record wave 1,
                // the wave about to be played.
                wave--;
                saveStats();
                wave++;
                gamesPlayed = settings.getInt("gamesplayed", 0);
                gamesPlayed++;
                editor.putInt("gamesplayed", gamesPlayed);
                editor.putInt("thisgamezoomlevel", zoomLevel);
                editor.commit();
            } else {
                saveSalt = settings.getInt("ib", 0);
            }
            joystickTargetX = JOYSTICK_LEFT + JOYSTICK_RADIUS;
            joystickTargetY = JOYSTICK_TOP;
            targetHeading = 0.0;
            player.phase = 0;
            // A10 mode uses level flight image 32, slower SAM turning, gun and rocket bonus
            // images, and no arming sequence.
            if (mode == GAME_MODE_A10) {
                player.kind = 32;
                turnRate = 1.1309733552923256;
                spriteFrames[8][0] = bonusGau8Img;
                spriteFrames[9][0] = bonusRocketImg;
                weaponReady = true;
            } else {
                mode = GAME_MODE_BOMBER;
                player.kind = 1;
                turnRate = 1.2566370614359172;
                spriteFrames[8][0] = bonusBombImg;
                spriteFrames[9][0] = bonusNukeImg;
            }
            player.x = 130.0;
            player.y = 170.0;
            player.alive = true;
            player.cruiseSpeed = 80.0;
            player.vx = 80.0;
            player.vy = 0.0;
            player.angle = 0.0;
            player.invulnerableTime = 0.0;
            // The first update waits 100 ms.
            resumeTime = System.currentTimeMillis() + 100L;
            setState(GAME_STATE_PLAYING);
        }
    }

    /**
     * Marks every object dead; their other fields stay until the slot is reused.
     */
    private static void clearEntities(Sprite[] entities) {
        for (Sprite e : entities) {
            e.alive = false;
        }
    }

    /**
     * Advances phase for each live sprite whose frame time has come and which moves or is flipped,
     * then schedules the next change interval ms later. phase wraps at its kind's frame count.
     * Standing sprites keep their frame.
     */
    private void animateFrames(Sprite[] entities, int interval) {
        for (Sprite e : entities) {
            if (e.alive && e.nextFrameTime <= frameTime && (e.vx != 0.0 || e.vy != 0.0 || e.flipped)) {
                e.phase++;
                e.nextFrameTime = frameTime + interval;
                if (e.phase >= spriteFrames[e.kind].length) {
                    e.phase = 0;
                }
            }
        }
    }

    /**
     * Bars above damaged units: green for hits left, red for hits lost. A 150-hit house with 100
     * left shows two thirds green.
     */
    private void drawHealthBars(Sprite[] group, Canvas canvas) {
        for (Sprite unit : group) {
            if (unit.alive && unit.hits < unit.level) {
                float barLength = spriteWidth[unit.kind];
                float hitLength = (float) ((double) barLength * unit.hits / unit.level);
                float barTop = (float) (unit.y + spriteHeight[unit.kind] / 2 + unit.heightOffset);
                drawScaledRect(canvas, (float) unit.x - barLength / 2.0f, barTop, hitLength, healthPaint);
                drawScaledRect(canvas, (float) unit.x - barLength / 2.0f + hitLength, barTop, barLength - hitLength, damagePaint);
            }
        }
    }

    /**
     * Intersection of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4). It solves both lines in
     * slope-intercept form, taking vertical lines as x = constant; parallel or both-vertical lines
     * give false. The point goes into buffer even when the result is false. The point counts as on
     * both segments when its distance to each endpoint is below that segment's length, so touching
     * an endpoint is a miss. Example: (0,0)-(10,10) and (0,10)-(10,0) meet at 5,5, 50 squared from
     * each end against 200, so true.
     */
    private static boolean intersectSegments(double x1, double y1, double x2, double y2, double x3, double y3,
            double x4, double y4, Vector2 buffer) {
        double deltaY1 = y2 - y1;
        double deltaX1 = x2 - x1;
        double deltaY2 = y4 - y3;
        double deltaX2 = x4 - x3;
        if (deltaX1 != 0.0 && deltaX2 != 0.0) {
            double mA = deltaY1 / deltaX1;
            double mB = deltaY2 / deltaX2;
            double cA = y1 - mA * x1;
            double cB = y3 - mB * x3;
            if (mA == mB) {
                return false;
            }
            buffer.x = (cB - cA) / (mA - mB);
            buffer.y = (cB * mA - cA * mB) / (mA - mB);
        } else if (deltaX2 != 0.0) {
            double mB = deltaY2 / deltaX2;
            buffer.x = x1;
            buffer.y = mB * x1 + (y3 - mB * x3);
        } else {
            if (deltaX1 == 0.0) {
                return false;
            }
            double mA = deltaY1 / deltaX1;
            buffer.x = x3;
            buffer.y = mA * x3 + (y1 - mA * x1);
        }
        double squaredMaxDeltaA = distanceSquared(x1, y1, x2, y2);
        double squaredMaxDeltaB = distanceSquared(x3, y3, x4, y4);
        return pointDistanceSquared(buffer, x1, y1) < squaredMaxDeltaA && pointDistanceSquared(buffer, x2, y2) < squaredMaxDeltaA
                && pointDistanceSquared(buffer, x3, y3) < squaredMaxDeltaB && pointDistanceSquared(buffer, x4, y4) < squaredMaxDeltaB;
    }

    /**
     * True when the diagonal, from pixel counts over dpi, is at least 6 inches; any failure is
     * logged and gives false.
     */
    private static boolean isTablet(Context context) {
        boolean tablet = false;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            double widthInches = metrics.widthPixels / metrics.xdpi;
            double heightInches = metrics.heightPixels / metrics.ydpi;
            if (Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0)) >= 6.0) {
                tablet = true;
            }
        } catch (Throwable t) {
            Log.w("Tablet detection", "Failed to compute screen size", t);
        }
        return tablet;
    }

    /**
     * Routes a touch by state. Outside play only presses act, apart from customize drags and
     * release. In play, presses fire or steer, and moves keep steering or fire by swiping over a
     * button. Y is flipped and pixels are divided by scale to give logical units, which are then
     * multiplied by uniformScale for the layout-unit button tests.
     */
    private boolean onTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if (state != GAME_STATE_PLAYING) {
            if (action == MotionEvent.ACTION_DOWN) {
                double touchViewY = (screenHeight - motionEvent.getY()) * inverseScale;
                double touchViewX = motionEvent.getX() * inverseScale;
                if (state != GAME_STATE_MENU && state != GAME_STATE_HIGHSCORES) {
                    if (state == GAME_STATE_PAUSED) {
                        double touchViewX2 = uniformScale * touchViewX;
                        double touchViewY2 = uniformScale * touchViewY;
                        // Pause screen buttons: resume, joystick toggle, end game, sound and
                        // settings.
                        if (isOverSwitchButton(touchViewX2, touchViewY2)) {
                            playButtonClick();
                            resumeCountdown();
                            touchLockTimer = 0.25;
                        } else if (isOverJoystickButton(touchViewX2, touchViewY2)) {
                            playButtonClick();
                            toggleJoystick();
                        } else if (isOverEndButton(touchViewX2, touchViewY2)) {
                            playButtonClick();
                            setState(GAME_STATE_MENU);
                            // savedGameState 0 makes the menu look for a save again.
                            savedGameState = 0;
                        } else if (isOverSoundButton(touchViewX2, touchViewY2)) {
                            toggleSound();
                            playButtonClick();
                        } else if (isOverSettingsButton(touchViewX2, touchViewY2)) {
                            playButtonClick();
                            Message message = uiHandler.obtainMessage();
                            message.arg1 = SHOW_SETTINGS;
                            uiHandler.sendMessage(message);
                        }
                    } else if (state == GAME_STATE_STATS) {
                        // Any tap on the stats screen moves to high scores.
                        setState(GAME_STATE_HIGHSCORES);
                    } else if (state == GAME_STATE_MODE) {
                        double touchViewX2 = uniformScale * touchViewX;
                        double touchViewY2 = uniformScale * touchViewY;
                        // Two bands over the mode buttons drawn at layout y 260 and 166; both
                        // start a new game.
                        if (touchViewX2 > 150.0 && touchViewX2 < 430.0 && touchViewY2 < 260.0 && touchViewY2 > 186.0) {
                            playButtonClick();
                            mode = GAME_MODE_BOMBER;
                            startGame(true);
                        } else if (touchViewX2 > 150.0 && touchViewX2 < 430.0 && touchViewY2 < 166.0 && touchViewY2 > 92.0) {
                            playButtonClick();
                            mode = GAME_MODE_A10;
                            startGame(true);
                        }
                    } else if (state == GAME_STATE_CUSTOMIZE) {
                        handleCustomizeTouch(touchViewX, touchViewY, true);
                    } else if (state == GAME_STATE_SPLASH) {
                        // Splash buttons are tested in logical units, unlike the other screens.
                        // The right button posts DOWNLOAD_FULL and the left one returns to the
                        // menu.
                        if (touchViewX > 320.0 && touchViewX < splashFullButtonImg.getIntrinsicWidth() + 320 && touchViewY < 65.0
                                && touchViewY > 65 - splashMainButtonImg.getIntrinsicHeight()) {
                            playButtonClick();
                            Message message = uiHandler.obtainMessage();
                            message.arg1 = DOWNLOAD_FULL;
                            uiHandler.sendMessage(message);
                        } else if (touchViewX > 20.0 && touchViewX < splashMainButtonImg.getIntrinsicWidth() + 20 && touchViewY < 65.0
                                && touchViewY > 65 - splashMainButtonImg.getIntrinsicHeight()) {
                            playButtonClick();
                            state = GAME_STATE_MENU;
                            touchLockTimer = 0.25;
                        }
                    }
                } else {
                    double touchViewX2 = touchViewX * uniformScale;
                    double touchViewY2 = touchViewY * uniformScale;
                    // On the menu and high score screens, the new game button leads to mode select
                    // and posts the A10 mode notice once, remembered in a10modemessage.
                    if (isOverSwitchButton(touchViewX2, touchViewY2)) {
                        playButtonClick();
                        state = GAME_STATE_MODE;
                        SharedPreferences settings = bomber.getPreferences(0);
                        SharedPreferences.Editor editor = settings.edit();
                        if (!settings.getBoolean("a10modemessage", false)) {
                            editor.putBoolean("a10modemessage", true);
                            editor.commit();
                            achievementTitle = "A-10 Mode Added";
                            achievementText = "The A-10 is armed with the GAU-8/A Avenger 30mm cannon, which fires depleted-uranium slugs at a velocity of 1000 m/s.  In other words, it's a machinegun which kills armored vehicles. You'll also be given rockets, for good measure.";
                            Message message = uiHandler.obtainMessage();
                            message.arg1 = SHOW_ACHIEVMENT;
                            uiHandler.sendMessage(message);
                        }
                        touchLockTimer = 0.25;
                    } else if (savedGameState == 1 && touchViewX2 > 130.0 && touchViewX2 < 252.0 && touchViewY2 < 216.0 && touchViewY2 > 142.0) {
                        //resume game
                        if (savedGameState == 1) {
                            // Continue: builds a fresh game first, then overwrites its state from
                            // the save.
                            SharedPreferences settings = bomber.getPreferences(0);
                            mode = settings.getInt("sg", GAME_MODE_BOMBER);
                            startGame(false);
                            wave = settings.getInt("sa", 1);
                            jetFuel = settings.getInt("sb", 0);
                            int oldZoom = zoomLevel;
                            // Restores the zoom the saved game was played at and rebuilds the
                            // layout if it differs.
                            zoomLevel = settings.getInt("thisgamezoomlevel", zoomLevel);
                            if (oldZoom != zoomLevel) {
                                initLayout();
                            }
                            if (mode != GAME_MODE_A10) {
                                // Bomber mode is armed only when saved ammo is left; otherwise the
                                // arming sequence runs once ammo arrives.
                                weaponReady = jetFuel > 0;
                            }
                            burstLength = settings.getInt("sc", 0);
                            blastPower = settings.getInt("sd", 0);
                            livesLeft = settings.getInt("se", -1);
                            shotsFired = settings.getInt("sf", 0);
                            kills = settings.getInt("ss", 0);
                            clusterEquipped = settings.getInt("sh", 0);
                            clusterWave = settings.getInt("si", 0);
                            //compare against the checksums written on save
                            boolean tampered = settings.getInt("sv", 0)
                                    != (int) (((long) wave * jetFuel * 39L + (long) wave * burstLength * blastPower * livesLeft * 74L) % 30854L);
                            // Checksums recomputed from the loaded values must equal sv, st and
                            // sw, using the same long arithmetic as saveGameState and saveStats.
                            tampered = settings.getInt("st", 0) != (int) ((long) kills * kills * 23L % 29475L) || tampered;
                            if (settings.getInt("sw", 0)
                                    != (int) (((long) saveCounter * wave * 3L * burstLength + saveSalt + (long) livesLeft * wave) % 31640L) || tampered) {
                                // A mismatch zeroes kills and spare lives and caps special ammo at
                                // 5, rather than refusing the save.
                                kills = 0;
                                livesLeft = 0;
                                jetFuel = Math.min(jetFuel, 5);
                            }
                            // startWave increments wave, so decrementing first resumes at the
                            // saved wave; su is the saved structure count.
                            wave--;
                            startWave(settings.getInt("su", 0));
                            // Grants 1.4 s of invulnerability on resume.
                            player.invulnerableTime = 1.4f;
                        }
                        touchLockTimer = 0.2f;
                    } else if (isOverJoystickButton(touchViewX2, touchViewY2)) {
                        // The joystick toggle works only on the menu, not on the high score
                        // screen.
                        if (state == GAME_STATE_MENU) {
                            playButtonClick();
                            toggleJoystick();
                        }
                    } else if (isOverEndButton(touchViewX2, touchViewY2)) {
                        // The end button leaves the app from the menu and high score screens.
                        playButtonClick();
                        Message message = uiHandler.obtainMessage();
                        message.arg1 = EXIT_APP;
                        uiHandler.sendMessage(message);
                    } else if (isOverSoundButton(touchViewX2, touchViewY2)) {
                        toggleSound();
                        playButtonClick();
                    } else if (isOverSettingsButton(touchViewX2, touchViewY2)) {
                        playButtonClick();
                        Message message = uiHandler.obtainMessage();
                        message.arg1 = SHOW_SETTINGS;
                        uiHandler.sendMessage(message);
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Outside play, moves matter only to a customize drag; handleCustomizeTouch
                // ignores them unless dragging.
                double touchViewY = (screenHeight - motionEvent.getY()) * inverseScale;
                handleCustomizeTouch(motionEvent.getX() * inverseScale, touchViewY, false);
            } else if (action == MotionEvent.ACTION_UP) {
                dragging = false;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            double touchViewY = (screenHeight - motionEvent.getY()) * inverseScale;
            onTouchDown(motionEvent.getX() * inverseScale, touchViewY);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger is read at pointer index 1.
            double touchViewY = (screenHeight - motionEvent.getY(1)) * inverseScale;
            onTouchDown(motionEvent.getX(1) * inverseScale, touchViewY);
        } else if (action == MotionEvent.ACTION_MOVE && !(touchLockTimer > 0.0)) {
            for (int m = 0; m < motionEvent.getPointerCount(); m++) {
                double touchViewX;
                double touchViewY;
                if (m == 0) {
                    touchViewX = motionEvent.getX() * inverseScale;
                    touchViewY = (screenHeight - motionEvent.getY()) * inverseScale;
                } else {
                    touchViewX = motionEvent.getX(m) * inverseScale;
                    touchViewY = (screenHeight - motionEvent.getY(m)) * inverseScale;
                }
                // Distance from the previous sample, which any pointer updates. A move of more
                // than 25 logical units across a button fires it, so a swipe can fire without
                // lifting.
                double dist = distance(touchViewX, touchViewY, lastDragX, lastDragY);
                lastDragX = touchViewX;
                lastDragY = touchViewY;
                if (isOverBombButton(uniformScale * touchViewX, uniformScale * touchViewY) && dist > 25.0) {
                    fireBomb();
                } else if (isOverNukeButton(uniformScale * touchViewX, uniformScale * touchViewY) && dist > 25.0) {
                    fireMissile();
                } else if (!isOverBombButton(uniformScale * touchViewX, uniformScale * touchViewY) && !isOverNukeButton(uniformScale * touchViewX, uniformScale * touchViewY)) {
                    // Moves anywhere else steer like a press.
                    joystickTargetX = touchViewX;
                    joystickTargetY = touchViewY;
                    if (joystickOn) {
                        steeringTouch = true;
                        targetHeading = Math.atan2(touchViewY * uniformScale - JOYSTICK_TOP, touchViewX * uniformScale - JOYSTICK_LEFT);
                    } else {
                        steeringTouch = true;
                        targetHeading = Math.atan2(touchViewY - player.y, touchViewX - player.x);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Plane hit test using three circles along the fuselage: centre, nose and tail at a third of
     * the plane width either way, each of radius width/6 + 3 with integer division. A width of 30
     * gives radius-8 circles at ±10. A cheaper check against width + 3 comes first.
     */
    private boolean collidesWithPlane(Sprite en) {
        boolean collided = true;
        if (distance(en, player) < spriteWidth[player.kind] + 3.0) {
            nosePoint.x = player.x + Math.cos(player.angle) * spriteWidth[player.kind] / 3.0;
            nosePoint.y = player.y + Math.sin(player.angle) * spriteWidth[player.kind] / 3.0;
            tailPoint.x = player.x - Math.cos(player.angle) * spriteWidth[player.kind] / 3.0;
            tailPoint.y = player.y - Math.sin(player.angle) * spriteWidth[player.kind] / 3.0;
            boolean tailHit = distance(en, tailPoint) < spriteWidth[player.kind] / 6 + 3.0;
            boolean bodyHit = distance(en, player) < spriteWidth[player.kind] / 6 + 3.0 | tailHit;
            if (distance(en, nosePoint) < spriteWidth[player.kind] / 6 + 3.0 | bodyHit) {
                return collided;
            }
        }
        return false;
    }

    //checks whether a gun trace from one sprite to a point hits a target, leaving a hit mark where it does
    private boolean handleAim(Sprite target, Sprite from, double endX, double endY, double heading) {
        // Gun trace test against one target. It returns true when the trace from `from` to (endX,
        // endY) crosses the target's box, and places a rotated bullet hole 5 units back from the
        // crossing nearest the gun. Otherwise it returns false and writes -99 to aimPoint. Example
        // of the half-diagonal: a 20 × 10 sprite with no offset gives a radius of √125 ≈ 11.2.
        double startX = from.x;
        double startY = from.y;
        Vector2 aim = aimPoint;
        double halfHeight = spriteHeight[target.kind] / 2 + target.heightOffset;
        double halfWidth = spriteWidth[target.kind] / 2;
        double radius = Math.sqrt(halfHeight * halfHeight + halfWidth * halfWidth);
        double tx = target.x;
        double ty = target.y;
        double length = distance(startX, startY, endX, endY);
        double dist;
        // Broad phase. When the target lies within the trace length of both ends, its distance to
        // the trace line is used; otherwise its distance to the nearer end. A target farther than
        // the half-diagonal of its box is a miss; the half-height here includes the height offset.
        if (!(distance(tx, ty, startX, startY) > length) && !(distance(tx, ty, endX, endY) > length)) {
            double sx = (endX - startX) / length;
            double sy = (endY - startY) / length;
            double dx = tx - startX;
            double dy = ty - startY;
            double along = dx * sx + dy * sy;
            double px = dx - sx * along;
            double py = dy - sy * along;
            dist = Math.sqrt(px * px + py * py);
        } else {
            dist = Math.min(distance(tx, ty, endX, endY), distance(tx, ty, startX, startY));
        }
        if (dist > radius) {
            aim.x = -99.0;
            aim.y = -99.0;
        } else {
            // Narrow phase uses the target's box rotated by its angle, and grounded targets use
            // width and height as their size. Corners run front-left, front-right, back-right,
            // back-left, so the edges are 0-1, 1-2 and 2-3 in the loop, then 3-0.
            double d1x = spriteWidth[target.kind] / 2;
            double d1y = spriteHeight[target.kind] / 2;
            if (target.grounded) {
                d1x = target.width / 2;
                d1y = target.height / 2;
            }
            double[] cornersX = new double[4];
            double[] cornersY = new double[4];
            cornersX[0] = target.x + Math.cos(target.angle) * d1x + Math.cos(target.angle + Math.PI / 2.0) * d1y;
            cornersY[0] = target.y + Math.sin(target.angle) * d1x + Math.sin(target.angle + Math.PI / 2.0) * d1y;
            cornersX[1] = target.x + Math.cos(target.angle) * d1x + Math.cos(target.angle - Math.PI / 2.0) * d1y;
            cornersY[1] = target.y + Math.sin(target.angle) * d1x + Math.sin(target.angle - Math.PI / 2.0) * d1y;
            cornersX[2] = target.x - Math.cos(target.angle) * d1x + Math.cos(target.angle - Math.PI / 2.0) * d1y;
            cornersY[2] = target.y - Math.sin(target.angle) * d1x + Math.sin(target.angle - Math.PI / 2.0) * d1y;
            cornersX[3] = target.x - Math.cos(target.angle) * d1x + Math.cos(target.angle + Math.PI / 2.0) * d1y;
            cornersY[3] = target.y - d1x * Math.sin(target.angle) + d1y * Math.sin(target.angle + Math.PI / 2.0);
            // 999999 marks no crossing; any real crossing is nearer than that squared distance.
            double minDist = 999999.0;
            //find the nearest crossed edge
            for (int i = 0; i < 3; i++) {
                if (intersectSegments(startX, startY, endX, endY, cornersX[i], cornersY[i], cornersX[i + 1], cornersY[i + 1], hitPoint)) {
                    double d = pointDistanceSquared(hitPoint, startX, startY);
                    if (d < minDist) {
                        aim.x = hitPoint.x;
                        aim.y = hitPoint.y;
                        minDist = d;
                    }
                }
            }
            //test last segment
            if (intersectSegments(startX, startY, endX, endY, cornersX[3], cornersY[3], cornersX[0], cornersY[0], hitPoint)) {
                double d = pointDistanceSquared(hitPoint, startX, startY);
                if (d < minDist) {
                    aim.x = hitPoint.x;
                    aim.y = hitPoint.y;
                    minDist = d;
                }
            }
            if (minDist >= 999998.0) {
                aim.x = -99.0;
                aim.y = -99.0;
            }
        }
        boolean hit;
        if (aim.x == -99.0) {
            hit = false;
        } else {
            // The hole is detonateAt mode 4, visual only, turned across the heading.
            Explosion hole = detonateAt(aim.x, aim.y, 4);
            hole.angle = Math.PI / 2.0 + heading;
            hole.x -= Math.cos(heading) * 5.0;
            hole.y -= Math.sin(heading) * 5.0;
            hit = true;
        }
        return hit;
    }

    /**
     * Squared distance, used where only comparisons are needed.
     */
    private static double distanceSquared(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    private static double pointDistanceSquared(Vector2 point, double x, double y) {
        return (x - point.x) * (x - point.x) + (y - point.y) * (y - point.y);
    }

    /**
     * Smoke puff at (x, y). Kind 4, the smoke image, lives 2 s and drifts right at 6 units/s. Any
     * other kind (19, the black smoke image, in use) lives 4 s and drifts at 4.
     */
    private int spawnTrail(double x, double y, int kind) {
        int i = acquireAt(smokePuffs, x, y);
        if (kind == 4) {
            smokePuffs[i].lifetime = 2.0;
            smokePuffs[i].vx = 6.0;
        } else {
            smokePuffs[i].lifetime = 4.0;
            smokePuffs[i].vx = 4.0;
        }
        smokePuffs[i].kind = kind;
        return i;
    }

    /**
     * Number of live objects in a pool.
     */
    private static int countActive(Sprite[] group) {
        int count = 0;
        for (Sprite p : group) {
            if (p.alive) {
                count++;
            }
        }
        return count;
    }

    /**
     * Percent-encodes for a URL query. If UTF-8 is reported unsupported it tries US-ASCII, and if
     * that also fails it returns an empty string.
     */
    static String urlEncode(String val) {
        String encoded;
        try {
            encoded = URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                encoded = URLEncoder.encode(val, "US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                encoded = "";
            }
        }
        return encoded;
    }

    /**
     * Cluster bomb bonus (kind 35) placed 27 units above (x, y) and rising at 16 units/s; bomber
     * mode only.
     */
    private void dropPowerUp(double x, double y) {
        if (mode == GAME_MODE_BOMBER) {
            int i = acquireSlot(powerUps);
            powerUps[i].x = x;
            powerUps[i].y = 27.0 + y;
            powerUps[i].vy = 16.0;
            powerUps[i].kind = 35;
        }
    }

    /**
     * Allocates every pool once with fixed sizes. These counts cap how many of each object can
     * exist; when a pool is full, acquireSlot reuses slot 0.
     */
    private void initArrays(Context context) {
        int i = 0;
        isTablet(context);
        scores = new int[SCORE_LIST_LENGTH];
        names = new String[SCORE_LIST_LENGTH];
        weekScores = new int[SCORE_LIST_LENGTH * 2];
        weekNames = new String[SCORE_LIST_LENGTH * 2];
        todayScores = new int[SCORE_LIST_LENGTH * 2];
        todayNames = new String[SCORE_LIST_LENGTH * 2];
        recentScores = new int[SCORE_LIST_LENGTH * 2];
        recentNames = new String[SCORE_LIST_LENGTH * 2];
        waveLabel = "";
        accuracyLabel = "";
        groundUnits = new GroundUnit[10];
        for (int j = 0; j < groundUnits.length; j++) {
            groundUnits[j] = new GroundUnit(this);
        }
        projectiles = new Bomb[40];
        for (int j = 0; j < projectiles.length; j++) {
            projectiles[j] = new Bomb(this);
        }
        debrisProjectiles = new Bomb[8];
        for (int j = 0; j < debrisProjectiles.length; j++) {
            debrisProjectiles[j] = new Bomb(this);
            // Cluster casing halves are active and not visible, so drawEntities rotates them
            // freely without mirroring.
            debrisProjectiles[j].active = true;
            debrisProjectiles[j].visible = false;
            debrisProjectiles[j].kind = 36;
        }
        playerPlane = new Plane[1];
        playerPlane[0] = new Plane(this);
        player = playerPlane[0];
        explosions = new Explosion[15];
        for (int j = 0; j < explosions.length; j++) {
            explosions[j] = new Explosion(this);
        }
        smokePuffs = new Smoke[30];
        for (int j = 0; j < smokePuffs.length; j++) {
            smokePuffs[j] = new Smoke(this);
        }
        bullets = new Bullet[15];
        for (int j = 0; j < bullets.length; j++) {
            bullets[j] = new Bullet(this);
        }
        structures = new House[3];
        for (int j = 0; j < structures.length; j++) {
            structures[j] = new House(this);
        }
        powerUps = new PowerUp[4];
        for (int j = 0; j < powerUps.length; j++) {
            powerUps[j] = new PowerUp(this);
        }
        enemyPlanes = new Mig[2];
        for (int j = 0; j < enemyPlanes.length; j++) {
            enemyPlanes[j] = new Mig(this);
        }
        // planeSmokes holds the MiGs' helper objects, so updateFrame can treat them as an ordinary
        // pool.
        planeSmokes = new Fire[enemyPlanes.length];
        for (int j = 0; j < enemyPlanes.length; j++) {
            planeSmokes[j] = enemyPlanes[j].helper;
        }
        samMissiles = new SamMissile[10];
        for (int j = 0; j < samMissiles.length; j++) {
            samMissiles[j] = new SamMissile(this);
        }
        // Each SAM site is linked to the missile at the same index, so samSites and samMissiles must
        // have the same length.
        samSites = new SamSite[samMissiles.length];
        for (int j = 0; j < samSites.length; j++) {
            samSites[j] = new SamSite(this);
            samSites[j].target = samMissiles[j];
        }
        missiles = new Rocket[10];
        for (int j = 0; j < missiles.length; j++) {
            missiles[j] = new Rocket(this);
        }
        sparks = new Fire[15];
        for (int j = 0; j < sparks.length; j++) {
            sparks[j] = new Fire(this);
        }
        grassTufts = new Grass[24];
        for (int j = 0; j < grassTufts.length; j++) {
            grassTufts[j] = new Grass(this);
        }
        blasts = new MushroomCap[5];
        for (int j = 0; j < blasts.length; j++) {
            blasts[j] = new MushroomCap(this);
        }
        blastFrames = new MushroomStem[5];
        for (int j = 0; j < blastFrames.length; j++) {
            blastFrames[j] = new MushroomStem(this);
        }
        scenery = new Tree[20];
        for (int j = 0; j < scenery.length; j++) {
            scenery[j] = new Tree(this);
        }
        gunTraces = new GunTrace[8];
        for (int j = 0; j < gunTraces.length; j++) {
            gunTraces[j] = new GunTrace(this);
        }
        // 50 terrain vertices; terrainStep and generateTerrain read this length through
        // terrain.length.
        terrain = new Vector2[50];
        for (; i < terrain.length; i++) {
            terrain[i] = new Vector2(this);
        }
        terrainPath = new Path();
        hitPoint = new Vector2(this);
        aimPoint = new Vector2(this);
        nosePoint = new Vector2(this);
        spareTerrainPoint = new Vector2(this);
        tailPoint = new Vector2(this);
        try {
            // versionCode falls back to 999 when the lookup fails.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            versionCode = 999;
        }
    }

    /**
     * High score screen: the game over background and the local table on the left. When online
     * tables exist, one of three shows at a time, switching every 5 s, in two columns of six. The
     * action buttons come last.
     */
    private void drawHighScores(Canvas cvs) {
        cvs.drawBitmap(gameOverBitmap, 0.0f, 0.0f, null);
        // Alignment is shared paint state, so it is set before every column: left for names, right
        // for scores, whose x is their right end.
        leftTextPaint.setTextAlign(Paint.Align.LEFT);
        float spacing = leftTextPaint.getFontSpacing();
        drawScaledText(cvs, "Local Best:", 10.0f, 260.0f, leftTextPaint);
        // Loads the local table the first time it is shown.
        if (names[0] == null) {
            loadHighScores();
        }
        float y = 260.0f;
        for (String name : names) {
            y -= spacing;
            drawScaledText(cvs, name, 10.0f, y, leftTextPaint);
        }
        leftTextPaint.setTextAlign(Paint.Align.RIGHT);
        y = 260.0f;
        for (int s : scores) {
            y -= spacing;
            drawScaledText(cvs, String.valueOf(s), 160.0f, y, leftTextPaint);
        }
        if (hasOnlineScores) {
            if (statsCycleStart <= 0L) {
                statsCycleStart = System.currentTimeMillis();
            }
            String suffix;
            int[] scoresToShow;
            String[] namesToShow;
            //cycle through the online tables every 5 seconds
            if ((System.currentTimeMillis() - statsCycleStart) % 15000L > 10000L) {
                // In each 15 s cycle: 0–5 s last 15 minutes, 5–10 s today, 10–15 s this week.
                suffix = scorePrefix + "This Week:";
                namesToShow = weekNames;
                scoresToShow = weekScores;
            } else if ((System.currentTimeMillis() - statsCycleStart) % 15000L > 5000L) {
                suffix = scorePrefix + "Today:";
                namesToShow = todayNames;
                scoresToShow = todayScores;
            } else {
                suffix = scorePrefix + "Last 15 Minutes:";
                namesToShow = recentNames;
                scoresToShow = recentScores;
            }
            leftTextPaint.setTextAlign(Paint.Align.LEFT);
            drawScaledText(cvs, suffix, 180.0f, 260.0f, leftTextPaint);
            y = 260.0f;
            for (int i = 0; i < namesToShow.length && i < SCORE_LIST_LENGTH; i++) {
                y -= spacing;
                drawScaledText(cvs, namesToShow[i], 180.0f, y, leftTextPaint);
            }
            leftTextPaint.setTextAlign(Paint.Align.RIGHT);
            y = 260.0f;
            for (int i = 0; i < scoresToShow.length && i < SCORE_LIST_LENGTH; i++) {
                y -= spacing;
                drawScaledText(cvs, "" + scoresToShow[i], 330.0f, y, leftTextPaint);
            }
            y = 260.0f;
            leftTextPaint.setTextAlign(Paint.Align.LEFT);
            // Entries 6 to 11 form the second column.
            for (int i = SCORE_LIST_LENGTH; i < namesToShow.length && i < SCORE_LIST_LENGTH * 2; i++) {
                y -= spacing;
                drawScaledText(cvs, namesToShow[i], 360.0f, y, leftTextPaint);
            }
            leftTextPaint.setTextAlign(Paint.Align.RIGHT);
            y = 260.0f;
            for (int i = SCORE_LIST_LENGTH; i < scoresToShow.length && i < SCORE_LIST_LENGTH * 2; i++) {
                y -= spacing;
                drawScaledText(cvs, "" + scoresToShow[i], 510.0f, y, leftTextPaint);
            }
        }
        drawDrawable(cvs, newGameButtonImg, 130.0, 135.0);
        drawDrawable(cvs, exitGameButtonImg, 359.0, 135.0);
        drawDrawable(cvs, settingsButtonImg, 459.0, 135.0);
        if (soundOn) {
            drawDrawable(cvs, soundOnButtonImg, 471.0, 59.0);
        } else {
            drawDrawable(cvs, soundOffButtonImg, 471.0, 59.0);
        }
    }

    /**
     * Filled rectangle in layout units, with its bottom-left at (x1, y1) and size w by h extending
     * upward.
     */
    private void fillScaledRect(Canvas canvas, float x1, float y1, float w, float h, Paint paint) {
        canvas.drawRect(x1 * worldScale, screenHeight - (y1 + h) * worldScale, worldScale * (x1 + w), screenHeight - worldScale * y1, paint);
    }

    /**
     * Text at a logical point, scaled by scale; centring comes from the paint's alignment.
     */
    final void drawTextCentered(Canvas canvas, String text, float x, float y, Paint font) {
        canvas.drawText(text, scale * x, screenHeight - scale * y, font);
    }

    /**
     * Random power-up rising from a destroyed structure. A roll below 0.33 gives a burst bonus
     * (kind 8), as does every roll on A10 wave 1, unless burstLength plus the floating burst
     * bonuses has reached 10. Otherwise a roll below 0.66 gives blast power (15) while blastPower
     * plus countBonusBombs() is under 2, and anything else gives special ammo (9). Example: a roll
     * of 0.5 with blastPower 2 gives kind 9.
     */
    private void spawnBonus(Sprite source) {
        int i = acquireSlot(powerUps);
        powerUps[i].x = source.x;
        powerUps[i].y = source.y + 27.0;
        powerUps[i].vy = 16.0;
        double random = Math.random();
        if (!(random < 0.33) && (mode != GAME_MODE_A10 || wave != 1) || burstLength + countBonusBombs() >= 10) {
            if (random < 0.66 && blastPower + countBonusBombs() < 2) {
                powerUps[i].kind = 15;
            } else {
                powerUps[i].kind = 9;
            }
        } else {
            powerUps[i].kind = 8;
        }
    }

    //returns the first free slot, or recycles the first one
    private static int acquireSlot(Sprite[] objs) {
        // Marks the chosen slot alive with phase 0; every other field keeps its old value. When
        // the pool is full, slot 0 is taken over even if it is still in use.
        for (int i = 0; i < objs.length; i++) {
            if (!objs[i].alive) {
                objs[i].alive = true;
                objs[i].phase = 0;
                return i;
            }
        }
        objs[0].alive = true;
        objs[0].phase = 0;
        return 0;
    }

    /**
     * Builds the next wave. On wave 0 it resets the game's base values. It then clears the ground
     * objects, raises wave, sets counts, speeds and spawn odds by tier, generates terrain, and
     * places structures, SAM sites, grass and trees. numObstacles fixes the structure count, and 0
     * draws it at random.
     */
    private void startWave(int numObstacles) {
        // A pending exit happens here, between waves.
        if (exitRequested) {
            System.exit(0);
        }
        if (wave == 0) {
            tankSpeed = 20.0;
            bulletSpeed = 80.0;
            groundUnitsToSpawn = 5;
            jetFuel = 0;
            burstLength = 1;
            activeBombs = 0;
            clusterEquipped = 0;
            clusterWave = 0;
            if (mode == GAME_MODE_A10) {
                burstLength = 2;
                jetFuel = 0;
            }
            blastPower = 0;
            enemyOffsetX = 160.0;
            enemyRadius = 133.0;
            migReloadTime = 0.7;
            samLaunchRate = 11.0;
        }
        clearEntities(groundUnits);
        clearEntities(samMissiles);
        clearEntities(structures);
        clearEntities(samSites);
        clearEntities(sparks);
        clearEntities(explosions);
        clearEntities(blastFrames);
        clearEntities(blasts);
        clearEntities(scenery);
        clearEntities(grassTufts);

        wave++;

        // Cluster bombs last only through the wave they were picked up in.
        if (clusterEquipped != 0 && wave > clusterWave) {
            clusterEquipped = 0;
            showTwoLineMessage("Wave complete.", "Normal bombs re-equipped");
        }

        // Example for wave 4: 6 units, tankSpeed 28, bulletSpeed 92. From wave 14 on, the count
        // stays at 16.
        groundUnitsToSpawn = Math.min(wave + 2, 16);
        tankSpeed = wave * 2 + 20;
        bulletSpeed = 80.0f + 3.0f * wave;
        waveLabel = "Wave " + wave;
        accuracyLabel = "";
        showWaveTitle = true;

        // The tiers below overwrite each other, so the highest tier reached wins. Below wave 3 the
        // 999999 interval keeps MiGs away.
        if (wave > 0) {
            migIntervalBase = 999999.0;
            tankSpawnChance = 0.5;
            armoredSpawnChance = 0.0;
            jeepSpawnChance = 0.0;
            truckSpawnChance = 0.5;
            armoredFraction = 0.0;
            armorHp = 100.0;
            if (mode == GAME_MODE_A10) {
                tankSpawnChance = 0.1f;
                armoredSpawnChance = 0.0;
                jeepSpawnChance = 0.4f;
                truckSpawnChance = 0.5;
                armoredFraction = 0.0;
            }
        }
        if (wave >= 3) {
            migIntervalBase = 40.0;
            tankSpawnChance = 0.25;
            armoredSpawnChance = 0.2f;
            jeepSpawnChance = 0.25;
            truckSpawnChance = 0.3f;
            armoredFraction = 0.0;
            armorHp = 120.0;
        }
        if (wave >= 6) {
            migIntervalBase = 30.0;
            tankSpawnChance = 0.25;
            armoredSpawnChance = 0.3f;
            jeepSpawnChance = 0.3f;
            truckSpawnChance = 0.15f;
            armoredFraction = 0.0;
            armorHp = 150.0;
        }
        if (wave >= 8) {
            migIntervalBase = 22.0;
            tankSpawnChance = 0.25;
            armoredSpawnChance = 0.4f;
            jeepSpawnChance = 0.25;
            truckSpawnChance = 0.1f;
            armoredFraction = 0.3f;
        }
        if (wave >= 12) {
            armoredFraction = 0.6f;
            migIntervalBase = 18.0;
            armorHp = 180.0;
        }
        if (wave >= 18) {
            armoredFraction = 0.8f;
            migIntervalBase = 18.0;
            armorHp = 210.0;
        }
        if (wave >= 24) {
            armoredFraction = 0.9f;
            migIntervalBase = 18.0;
            armorHp = 250.0;
        }
        nextMigTimer = migIntervalBase;
        generateTerrain();

        // Every fifth bomber wave drops a cluster bonus mid-screen and sends 7 extra units, but
        // builds no structures.
        if (wave % 5 == 0 && mode == GAME_MODE_BOMBER) {
            dropPowerUp(LOGICAL_WIDTH / 2, terrainHeight((double) (LOGICAL_WIDTH / 2)) + 80.0);
            groundUnitsToSpawn += 7;
        } else {
            if (numObstacles == 0) {
                // Math.ceil of random × 2 gives 1 or 2.
                numObstacles = (int) Math.ceil(Math.random() * 2.0);
            }
            for (int i = 0; i < numObstacles; i++) {
                int j = acquireSlot(structures);
                if (Math.random() < 0.5) {
                    structures[j].kind = 7;
                    // Kind 7 house with 150 hits, or kind 28 bunker with 400.
                    structures[j].hits = structures[j].level = 150;
                } else {
                    structures[j].kind = 28;
                    structures[j].hits = structures[j].level = 400;
                }
                placeOnTerrain(structures[j]);
            }
        }
        // SAM sites start at wave 3 and number wave / 2, at most the pool size, so wave 3 has 1
        // and wave 8 has 4.
        if (wave >= 3) {
            int siteCount = Math.min(wave / 2, samSites.length);
            for (int i = 0; i < siteCount; i++) {
                int k = acquireSlot(samSites);
                // Both pools were cleared above and are filled in step, so k equals m and the
                // site's fixed target is this missile.
                int m = acquireSlot(samMissiles);
                placeOnTerrain(samSites[k]);
                samSites[k].hits = samSites[k].level = 200;
                //missile sits on top of its launch site
                samMissiles[m].x = samSites[k].x + 6.0;
                samMissiles[m].y = samSites[k].y + 7.0;
                samMissiles[m].kind = SAM_LAUNCHER;
                samMissiles[m].vx = 0.0;
                samMissiles[m].vy = 0.0;
                // Kind 12 stands still and points straight up until launched.
                samMissiles[m].angle = Math.PI / 2.0;
            }
        }

        for (Grass grass : grassTufts) {
            grass.alive = true;
            grass.x = Math.random() * LOGICAL_WIDTH;
            // Grass sits at a random height below the ground line.
            grass.y = Math.random() * terrainHeight(grass.x);
        }

        // 6 plus up to 14 trees, rounded up, which is usually 7 to 20. Kinds 29, 30 and 31 each
        // get about a third.
        int trees = (int) Math.ceil(6.0 + Math.random() * (scenery.length - 6));
        for (int i = 0; i < scenery.length; i++) {
            if (i < trees) {
                scenery[i].alive = true;
                scenery[i].x = Math.random() * LOGICAL_WIDTH;
                scenery[i].y = terrainHeight(scenery[i].x);
                double candidate = Math.random();
                if (candidate < 0.33f) {
                    scenery[i].kind = 29;
                } else if (candidate < 0.67f) {
                    scenery[i].kind = 30;
                } else {
                    scenery[i].kind = 31;
                }
            } else {
                scenery[i].alive = false;
            }
        }

        // Later placeOnTerrain calls reshape the ground, so all sites and houses are set on the
        // final terrain here.
        for (SamSite site : samSites) {
            if (site.alive) {
                site.y = terrainHeight(site.x);
                site.target.y = site.y + 7.0;
            }
        }

        for (House house : structures) {
            if (house.alive) {
                house.y = terrainHeight(house.x);
            }
        }

        // A plane within 20 units of the new ground is lifted to 40 above it.
        if (player.y < terrainHeight(player.x) + 20.0) {
            player.y = terrainHeight(player.x) + 40.0;
        }
    }

    /**
     * Main menu over the instructions image: game buttons, the continue button when a save exists,
     * the joystick preview and the sound toggle. A save counts as resumable when key se, the saved
     * spare lives, is 0 or more. crashPlayer stores -1 there when the last life goes, which hides
     * continue.
     */
    private void drawMenu(Canvas canvas) {
        canvas.drawBitmap(instructions, 0.0f, 0.0f, null);
        for (int i = 0; i < 2; i++) {
            drawDrawable(canvas, joystickButtonImg, 230.0, 135.0);
            drawDrawable(canvas, exitGameButtonImg, 359.0, 135.0);
            drawDrawable(canvas, newGameButtonImg, 130.0, 135.0);
            drawDrawable(canvas, settingsButtonImg, 459.0, 135.0);
            if (savedGameState == 0) {
                if (bomber.getPreferences(0).getInt("se", -1) >= 0) {
                    savedGameState = 1;
                } else {
                    savedGameState = -1;
                }
            }
            if (savedGameState == 1) {
                drawDrawable(canvas, continueButtonImg, 130.0, 216.0);
            }
            if (joystickOn) {
                // The preview is drawn at the default joystick spot, not the customized one.
                drawDrawable(canvas, joystickImg, WORLD_WIDTH - 160.0, WORLD_HEIGHT - 10.0);
            }
            if (soundOn) {
                drawDrawable(canvas, soundOnButtonImg, 471.0, 59.0);
            } else {
                drawDrawable(canvas, soundOffButtonImg, 471.0, 59.0);
            }
        }
    }

    /**
     * Puts an object at a random x between 110 and LOGICAL_WIDTH - 30. It flattens and smooths the
     * ground under the object's width twice, because smoothing can move the flattened vertices,
     * then sets the object on the result.
     */
    private void placeOnTerrain(Sprite object) {
        object.x = Math.random() * (LOGICAL_WIDTH - 30 - 110) + 110.0;
        carveTerrain(object.x - spriteWidth[object.kind] / 2, object.x + spriteWidth[object.kind] / 2);
        smoothTerrain();
        carveTerrain(object.x - spriteWidth[object.kind] / 2, object.x + spriteWidth[object.kind] / 2);
        smoothTerrain();
        object.y = terrainHeight(object.x);
    }

    /**
     * Bomb button hit box in layout units, with 15 units of slack on each side; the button spans
     * from TOP down to TOP - HEIGHT.
     */
    private boolean isOverBombButton(double touchX, double touchY) {
        return touchX > BUTTON_BOMB_LEFT - 15
                && touchX < BUTTON_BOMB_LEFT + BUTTON_BOMB_WIDTH + 15
                && touchY < BUTTON_BOMB_TOP + 15
                && touchY > BUTTON_BOMB_TOP - BUTTON_BOMB_HEIGHT - 15;
    }

    /**
     * Plays at full volume on both channels.
     */
    private void playSoundId(int soundID) {
        if (soundOn) {
            soundPool.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * One-line message for 4 s.
     */
    private void showStatus(String text) {
        messageTop = text;
        messageMiddle = "";
        messageBottom = "";
        messageTimer = 4.0;
    }

    /**
     * Removes sprites more than 50 logical units outside the world.
     */
    private void removeOffscreen(Sprite[] entities) {
        for (Sprite e : entities) {
            if (e.alive && (e.x < -50.0 || e.x > LOGICAL_WIDTH + 50 || e.y < -50.0 || e.y > logicalHeight + 50)) {
                e.alive = false;
            }
        }
    }

    /**
     * Special weapon hit box. It is live only with ammo, while its icon cooldown runs, or while
     * customizing, so without ammo that area steers instead.
     */
    private boolean isOverNukeButton(double touchX, double touchY) {
        return (jetFuel > 0 || !(nukeIconCooldown <= 0.0) || state == GAME_STATE_CUSTOMIZE)
                && touchX > BUTTON_NUKE_LEFT - 15
                && touchX < BUTTON_NUKE_LEFT + BUTTON_NUKE_WIDTH + 15
                && touchY < BUTTON_NUKE_TOP + 15
                && touchY > BUTTON_NUKE_TOP - BUTTON_NUKE_HEIGHT - 15;
    }

    /**
     * Advances the game by one step, measured from resumeTime to frameTime. Order: timers and slow
     * motion, unit spawning and wave end, arming, game over, invulnerability, ground units, MiGs,
     * SAM launches, fires, MiG arrival, plane wrap and steering, gun bursts, SAM homing, expiry of
     * explosions, smoke and traces, bonus pickup, bombs or rockets by mode, enemy bullets,
     * gravity, movement and off-screen removal. Movement comes last, so collisions in a step use
     * the previous step's positions.
     */
    static void updateFrame(theview view) {
        // Skips the step until frameTime reaches resumeTime. That covers the 100 ms after start or
        // resume, and the paused state, in which drawFrame sets frameTime to 0.
        if (view.resumeTime <= view.frameTime) {
            view.deltaTime = (view.frameTime - view.resumeTime) / 1000.0f;
            // A 250 ms stall counts as 0.1 s, so objects do not jump far.
            if (view.deltaTime > 0.1f) {
                view.deltaTime = 0.1f;
            }
            view.elapsedTime += view.deltaTime;
            if (view.hintTimer > 0.0) {
                view.hintTimer -= view.deltaTime;
                if (view.hintTimer <= 0.0) {
                    if (view.state == GAME_STATE_PAUSED) {
                        view.resumeCountdown();
                    } else if (view.state == GAME_STATE_PLAYING) {
                        view.pauseIfPlaying();
                    }
                }
            }
            //slow motion during the nuke flash
            if (view.nukeFlash) {
                view.flashTimer += view.deltaTime;
                // flashTimer counts real time, and the first 1.3 s run at half speed.
                if (view.flashTimer < 1.3f) {
                    view.deltaTime /= 2.0;
                }
                if (view.flashTimer > 2.0) {
                    view.nukeFlash = false;
                    view.flashTimer = 0.0;
                }
            }
            view.spawnTimer -= view.deltaTime;
            view.messageTimer -= view.deltaTime;
            if (view.bombCooldown >= 0.0) {
                view.bombCooldown -= view.deltaTime;
            }
            if (view.nukeCooldown >= 0.0) {
                view.nukeCooldown -= view.deltaTime;
            }
            if (view.touchLockTimer >= 0.0) {
                view.touchLockTimer -= view.deltaTime;
            }
            view.groundUnitsAlive = countActive(view.groundUnits);
            if (view.groundUnitsToSpawn > 0 && view.spawnTimer <= 0.0) {
                // Spawns every max(6 - wave, 3) seconds: 5 s on wave 1 and 3 s from wave 3 on.
                view.spawnTimer = Math.max(6 - view.wave, 3);
                // Spawning keeps at most 9 units alive at once.
                if (view.groundUnitsAlive < view.groundUnits.length - 1) {
                    GroundUnit tank = view.groundUnits[acquireSlot(view.groundUnits)];
                    if (Math.random() < 0.5) {
                        // Units enter just off either edge and head for the end vertex. tank.targetVertex
                        // holds the index of the terrain vertex being driven toward, and
                        // tank.speed holds the base speed (tankSpeed ± 10).
                        tank.x = view.LOGICAL_WIDTH + 10;
                        tank.y = view.terrain[view.terrain.length - 1].y;
                        tank.targetVertex = view.terrain.length - 1;
                    } else {
                        tank.x = -10.0;
                        tank.y = view.terrain[0].y;
                        tank.targetVertex = 0;
                    }
                    tank.wreckTime = -1.0;
                    // Base speed varies by ±10 around tankSpeed.
                    tank.speed = view.tankSpeed + (Math.random() - 0.5) * 20.0;
                    double roll = Math.random();
                    // Cumulative bands: with wave 3 odds (armored 0.2, tank 0.25, jeep 0.25, truck
                    // 0.3), a roll of 0.5 lands in 0.45–0.7, which is a jeep.
                    if (roll < view.armoredSpawnChance) {
                        if (Math.random() < view.armoredFraction) {
                            tank.kind = 23;
                        } else {
                            tank.kind = 6;
                        }
                        // range is the unit's firing range. Only armoured units get a nonzero
                        // range (armorHp), so the other kinds never shoot, because
                        // updateGroundUnitsFrame needs distance <= range.
                        tank.range = view.armorHp;
                        // Armored units get 100 hits, tanks 200, jeeps and trucks 50. Jeeps run at
                        // twice and trucks at 1.5 times the base speed.
                        tank.hits = tank.level = 100;
                    } else if (roll < view.armoredSpawnChance + view.tankSpawnChance) {
                        tank.kind = 0;
                        tank.range = 0.0;
                        tank.hits = tank.level = 200;
                    } else if (roll < view.armoredSpawnChance + view.tankSpawnChance + view.jeepSpawnChance) {
                        tank.kind = 22;
                        tank.range = 0.0;
                        tank.speed *= 2.0;
                        tank.hits = tank.level = 50;
                    } else if (roll < view.armoredSpawnChance + view.tankSpawnChance + view.jeepSpawnChance + view.truckSpawnChance) {
                        tank.kind = 21;
                        tank.range = 0.0;
                        tank.speed *= 1.5;
                        tank.hits = tank.level = 50;
                    }
                    // Aims the new unit at its first vertex at its speed.
                    launchToward(tank, view.terrain[tank.targetVertex].x, view.terrain[tank.targetVertex].y, tank.speed);
                    view.groundUnitsToSpawn--;
                    view.groundUnitsAlive++;
                }
            }
            //wave cleared
            if (view.groundUnitsToSpawn <= 0 && view.groundUnitsAlive <= 0 && countActive(view.structures) <= 0 && countActive(view.samMissiles) <= 0) {
                // Besides ground units and structures, this also waits for every SAM missile
                // to be gone, so a missile in flight holds the wave open. The first
                // frame of the pause posts the message and saves; startWave follows after 2.8 s.
                if (view.waveEndTimer == 0.0) {
                    // Accuracy over this wave: 7 hits in 8 shots gives 87; no shots counts as 100.
                    int accuracy = 100;
                    if (view.shotsTotal > 0) {
                        accuracy = (int) ((double) view.hits / view.shotsTotal * 100.0);
                    }
                    // Clearing an accuracy wave (multiple of 6) at 100% earns a life, and the wave
                    // before one announces it.
                    if (view.wave % 6 == 0 && view.player.alive) {
                        if (accuracy >= 100) {
                            view.showThreeLineMessage("Accuracy: " + accuracy + "%", "Extra Life!", "Wave " + (view.wave + 1));
                            view.livesLeft++;
                        } else if (view.mode == GAME_MODE_A10) {
                            view.showThreeLineMessage("Accuracy: " + accuracy + "%", "Life not awarded - ammo isn't free!",
                                    "Wave " + (view.wave + 1));
                        } else {
                            view.showThreeLineMessage("Accuracy: " + accuracy + "%", "Life not awarded - bombs aren't free!",
                                    "Wave " + (view.wave + 1));
                        }
                    } else if ((view.wave + 1) % 6 == 0) {
                        view.showThreeLineMessage("Accuracy: " + accuracy + "%", "Wave " + (view.wave + 1) + " - Accuracy Wave",
                                "Get 100% accuracy this wave to earn extra life");
                    } else if ((view.wave + 1) % 5 == 0 && view.mode == GAME_MODE_BOMBER) {
                        view.showTwoLineMessage("Accuracy: " + accuracy + "%", "Wave " + (view.wave + 1) + " - Cluster Bomb Wave!");
                    } else {
                        view.showTwoLineMessage("Accuracy: " + accuracy + "%", "Wave " + (view.wave + 1));
                    }
                    // The per-wave counters reset, and the save moves on to the next wave before
                    // the 2.8 s pause ends.
                    view.hits = 0;
                    view.shotsTotal = 0;
                    view.saveStats();
                }
                view.waveEndTimer += view.deltaTime;
                if (view.waveEndTimer > 2.8f) {
                    view.startWave(0);
                    view.waveEndTimer = 0.0;
                }
            }
            //arming sequence for the nuke
            if (view.jetFuel > 0 && !view.weaponReady) {
                // Safety messages change every 0.8 s and the weapon arms at 3.2 s. The message
                // timer is refreshed each frame, so the messages stay up.
                view.safetyTimer += view.deltaTime;
                if (view.safetyTimer < 0.8) {
                    view.showTwoLineMessage("-1st safety released-", "");
                } else if (view.safetyTimer < 1.6) {
                    view.showTwoLineMessage("-1st safety released-", "-2nd safety released-");
                } else if (view.safetyTimer < 2.4) {
                    view.showTwoLineMessage("-3rd safety released-", "");
                } else if (view.safetyTimer < 3.2) {
                    view.showTwoLineMessage("-3rd safety released-", "-4th safety released-");
                } else {
                    view.showStatus("--- WEAPON READY! ---");
                    view.weaponReady = true;
                }
            }
            // Three seconds after the last life is lost, the stats screen follows.
            if (view.livesLeft < 0) {
                view.noPlaneTimer += view.deltaTime;
                if (view.noPlaneTimer > 3.0) {
                    view.setState(GAME_STATE_STATS);
                    view.noPlaneTimer = 0.0;
                }
            }
            // invulnerableTime counts down. player.invulnerable mirrors it for crashPlayer and for
            // the blink in drawFrame.
            if (view.player.invulnerableTime > 0.0) {
                view.player.invulnerable = true;
                view.player.invulnerableTime -= view.deltaTime;
            } else {
                view.player.invulnerable = false;
            }
            view.updateGroundUnitsFrame();
            for (Mig mig : view.enemyPlanes) {
                if (mig.alive) {
                    mig.reloadTimer -= view.deltaTime;
                    boolean reloaded = mig.reloadTimer <= 0.0;
                    boolean canFire = !mig.downed & reloaded;
                    // A MiG fires when the plane is inside its zone and it has reloaded, aiming
                    // with lead at 1.8 times the bullet speed.
                    if (distance(view.player, mig.x - view.enemyOffsetX, mig.y) <= view.enemyRadius & canFire & view.player.alive) {
                        mig.reloadTimer = view.migReloadTime;
                        view.guideToward(mig, view.player, 1.8 * view.bulletSpeed, 9999.0);
                    }
                    // MiGs more than 50 units past the left edge are removed.
                    if (mig.x < -50.0) {
                        mig.alive = false;
                    }
                    if (mig.downed) {
                        // A downed MiG falls under gravity 90, with its nose following its
                        // velocity and the smoke at its tail. On hitting the ground it explodes
                        // large, and the fire moves to the ground ahead of it.
                        mig.vy -= 90.0 * view.deltaTime;
                        mig.angle = Math.atan2(mig.vy, mig.vx);
                        mig.helper.x = mig.x - Math.cos(mig.angle) * (view.spriteWidth[10] / 2 - 3);
                        mig.helper.y = mig.y - Math.sin(mig.angle) * (view.spriteWidth[10] / 2 - 3);
                        if (mig.y < view.terrainHeight(mig.x)) {
                            view.killEntity(mig, 2);
                            mig.helper.x = mig.x + Math.cos(mig.angle) * (view.spriteWidth[10] / 2);
                            mig.helper.y = view.terrainHeight(mig.helper.x);
                        }
                    }
                }
            }
            //SAM launches
            for (SamSite site : view.samSites) {
                if (site.alive && Math.random() * view.samLaunchRate < view.deltaTime && site.target.alive && site.target.kind == 12) {
                    site.target.kind = 11;
                    site.target.flag = false;
                    site.target.vy = site.target.thrust;
                    view.playSound(view.soundMissileLaunch, 0.7f);
                }
            }
            for (Fire fire : view.sparks) {
                if (fire.alive) {
                    fire.offsetY -= view.deltaTime;
                    fire.offsetX -= view.deltaTime;
                }
                if (fire.offsetX < 0.0) {
                    fire.alive = false;
                }
                if (fire.offsetY < 0.0) {
                    fire.offsetY = 1.0;
                    view.spawnTrail(fire.x, fire.y + 10.0, 19);
                }
            }
            for (Fire fire : view.planeSmokes) {
                if (fire.alive) {
                    fire.offsetY -= view.deltaTime;
                    fire.offsetX -= view.deltaTime;
                }
                if (fire.offsetX < 0.0) {
                    fire.alive = false;
                }
                if (fire.offsetY < 0.0) {
                    fire.offsetY = 1.0;
                    view.spawnTrail(fire.x, fire.y + 10.0, 19);
                }
            }
            view.nextMigTimer -= view.deltaTime;
            if (view.nextMigTimer < 0.0) {
                view.nextMigTimer = view.migIntervalBase * (0.5 + Math.random());
                int i = acquireAt(view.enemyPlanes, view.LOGICAL_WIDTH + 500, view.logicalHeight - 50);
                if (view.zoomLevel == -1) {
                    view.enemyPlanes[i].y -= 15.0;
                }
                Mig mig = view.enemyPlanes[i];
                mig.hits = mig.level = 150;
                mig.vx = -1.0 * mig.cruiseSpeed;
                mig.vy = 0.0;
                mig.angle = Math.atan2(mig.vy, mig.vx);
                mig.downed = false;
                mig.helper.alive = false;
                view.migWarningTimer = 2.0;
                view.showTwoLineMessage("MiG detected", "Get low!");
                view.playSound(view.soundBeep, 0.75f);
            }
            //wrap around the screen edges
            if (view.player.x > view.LOGICAL_WIDTH + 8) {
                view.player.x = -5.0;
                if (view.gamesPlayed < 2 && view.touchCount < 2 && view.elapsedTime > 12.0) {
                    view.showStatus("tap the screen to steer the plane");
                }
            }
            if (view.player.x < -8.0) {
                view.player.x = view.LOGICAL_WIDTH + 5;
            }
            if (view.player.y >= view.logicalHeight) {
                view.player.y = view.logicalHeight;
                view.player.vy = -1.0 * Math.abs(view.player.vy);
                view.player.angle = Math.atan2(view.player.vy, view.player.vx);
                view.turning = false;
            }
            if (view.player.y <= view.terrainHeight(view.player.x)) {
                view.crashPlayer();
                view.player.vy = Math.abs(view.player.vy);
                view.player.angle = Math.atan2(view.player.vy, view.player.vx);
            }
            if (!view.steeringTouch && !view.turning) {
                if (view.mode == GAME_MODE_A10) {
                    view.player.kind = 32;
                }
            } else {
                if (view.steeringTouch) {
                    view.touchCount++;
                    view.steeringTouch = false;
                }
                double diff = view.targetHeading - view.player.angle;
                if (Math.abs(diff) > 0.002) {
                    if (Math.abs(diff) <= 2.0 * Math.PI * view.deltaTime) {
                        view.player.angle = view.targetHeading;
                        view.turning = false;
                    } else {
                        view.turning = true;
                        if (diff < Math.PI && diff > 0.0 || diff < -Math.PI) {
                            view.player.angle += 2.0 * Math.PI * view.deltaTime;
                        } else {
                            view.player.angle -= 2.0 * Math.PI * view.deltaTime;
                            if (view.mode == GAME_MODE_A10) {
                                view.player.kind = 34;
                            }
                        }
                        if (view.player.angle < -Math.PI) {
                            view.player.angle += 2.0 * Math.PI;
                        }
                        if (view.player.angle > Math.PI) {
                            view.player.angle -= 2.0 * Math.PI;
                        }
                    }
                }
                view.player.vx = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                view.player.vy = Math.sin(view.player.angle) * view.player.cruiseSpeed;
            }
            if (view.mode == GAME_MODE_A10) {
                //the gun slows the plane down while firing
                if (view.gunBurstTimer > 0.0) {
                    view.player.cruiseSpeed = 56.0;
                    view.player.vx = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                    view.player.vy = Math.sin(view.player.angle) * view.player.cruiseSpeed;
                    view.gunBurstTimer -= view.deltaTime;
                } else {
                    view.player.cruiseSpeed = 80.0;
                    view.player.vx = Math.cos(view.player.angle) * view.player.cruiseSpeed;
                    view.player.vy = Math.sin(view.player.angle) * view.player.cruiseSpeed;
                }
                if (view.burstRemaining > 0) {
                    view.burstTimer -= view.deltaTime;
                    if (view.burstTimer < 0.0) {
                        view.fireGunRound();
                        view.burstRemaining--;
                        view.burstTimer = 0.08f;
                        view.gunBurstTimer = 0.6;
                        if (view.burstRemaining == 0) {
                            if (view.soundOn) {
                                view.soundPool.stop(view.gunStreamId);
                                view.gunSoundPlaying = false;
                            }
                            view.burstTimer = -1.0;
                        }
                    }
                }
            }
            //guided SAMs
            for (SamMissile sam : view.samMissiles) {
                if (sam.alive && sam.kind == 11) {
                    if (sam.x > view.LOGICAL_WIDTH + 8 & !sam.flag) {
                        sam.x = -5.0;
                    }
                    if (sam.x < -8.0 & !sam.flag) {
                        sam.x = view.LOGICAL_WIDTH + 5;
                    }
                    if (sam.y <= view.terrainHeight(sam.x)) {
                        view.killEntity(sam, 0);
                    }
                    if (view.collidesWithPlane(sam)) {
                        view.playSound(view.soundMissileHit, 0.75f);
                        view.crashPlayer();
                        sam.alive = false;
                        view.spawnTrail(view.player.x, view.player.y, 4);
                    }
                    for (Mig mig : view.enemyPlanes) {
                        if (mig.alive && distance(sam, mig) < view.spriteWidth[10] / 2) {
                            view.playSound(view.soundMissileHit, 0.75f);
                            view.destroyMig(mig);
                            view.killEntity(sam, -1);
                        }
                    }
                    if (view.player.alive) {
                        double bearing = Math.atan2(view.player.y - sam.y, view.player.x - sam.x);
                        double diff = bearing - sam.angle;
                        if (Math.abs(diff) > 0.002f && !sam.flag) {
                            if (Math.abs(diff) <= view.turnRate * view.deltaTime) {
                                sam.angle = bearing;
                            } else {
                                if (diff < 3.14 && diff > 0.0 || diff < -3.14) {
                                    sam.angle += view.turnRate * view.deltaTime;
                                } else {
                                    sam.angle -= view.turnRate * view.deltaTime;
                                }
                                if (sam.angle < -Math.PI) {
                                    sam.angle += 2.0 * Math.PI;
                                }
                                if (sam.angle > Math.PI) {
                                    sam.angle -= 2.0 * Math.PI;
                                }
                            }
                        }
                    }
                    sam.vx = Math.cos(sam.angle) * sam.thrust;
                    sam.vy = Math.sin(sam.angle) * sam.thrust;
                }
            }
            for (Explosion ex : view.explosions) {
                if (ex.alive) {
                    ex.timeLeft -= view.deltaTime;
                    if (ex.timeLeft <= 0.0) {
                        ex.alive = false;
                        if (view.mode == GAME_MODE_A10 && ex.kind == 3) {
                            if (Math.random() < 0.15f) {
                                view.spawnTrail(ex.x, ex.y, 19);
                            }
                        } else {
                            view.spawnTrail(ex.x, ex.y + 20.0, 19);
                        }
                    }
                }
            }
            for (Smoke piece : view.smokePuffs) {
                if (piece.alive) {
                    piece.lifetime -= view.deltaTime;
                    if (piece.lifetime <= 0.0) {
                        piece.alive = false;
                    }
                }
            }
            //bonus pickups
            for (PowerUp bonus : view.powerUps) {
                if (bonus.alive) {
                    bonus.vx = 25.0 * Math.cos(bonus.y / 8.0);
                    if (distance(bonus, view.player) < (view.spriteWidth[8] + view.spriteWidth[view.player.kind]) / 2) {
                        bonus.alive = false;
                        if (bonus.kind == 8) {
                            view.burstLength++;
                            if (view.mode == GAME_MODE_A10 && view.burstLength == 3) {
                                view.showStatus("Burst length increased");
                            }
                            if (view.burstLength > 10) {
                                view.burstLength = 10;
                            }
                        } else if (bonus.kind == 9) {
                            if (view.mode == GAME_MODE_A10) {
                                view.jetFuel += 4;
                            } else {
                                view.jetFuel++;
                            }
                        } else if (bonus.kind == 15) {
                            if (view.blastPower == 0) {
                                view.showStatus("Blast power increased");
                            }
                            view.blastPower++;
                            if (view.blastPower > 2) {
                                view.blastPower = 2;
                            }
                        } else if (bonus.kind == 35) {
                            view.clusterEquipped = 1;
                            view.clusterWave = view.wave;
                            view.showStatus("Cluster bombs equipped!");
                        }
                    }
                }
            }
            //widen the gun traces as they fade
            for (GunTrace trace : view.gunTraces) {
                if (trace.active) {
                    double step = view.deltaTime * 3.0;
                    double left = trace.heading + Math.PI / 2.0;
                    double right = trace.heading - Math.PI / 2.0;
                    trace.xs[0] += Math.cos(left) * step;
                    trace.xs[3] += Math.cos(left) * step;
                    trace.ys[0] += Math.sin(left) * step;
                    trace.ys[3] += Math.sin(left) * step;
                    trace.xs[1] += Math.cos(right) * step;
                    trace.xs[2] += Math.cos(right) * step;
                    trace.ys[1] += Math.sin(right) * step;
                    trace.ys[2] += step * Math.sin(right);
                    trace.update(view.deltaTime);
                    trace.timeLeft -= view.deltaTime;
                    if (trace.timeLeft <= 0.0) {
                        trace.active = false;
                    }
                }
            }
            if (view.mode != GAME_MODE_A10) {
                // bombType: 0 normal, 1 cluster, 2 bomblet, 10 nuke.
                // fireBomb stores clusterEquipped (0 or 1) into it, so those values must stay
                // aligned.
                for (Bomb bomb : view.projectiles) {
                    if (bomb.alive) {
                        double ground = view.terrainHeight(bomb.x);
                        // A landed bomblet waits out countdown (0 to 0.4 s), then bursts small.
                        if (bomb.bombType == 2 && bomb.landed) {
                            bomb.countdown -= view.deltaTime;
                            if (bomb.countdown <= 0.0) {
                                view.killEntity(bomb, 0);
                            }
                        }
                        if (bomb.y <= ground) {
                            if (bomb.bombType == 10) {
                                view.killEntity(bomb, 3);
                            } else if (bomb.bombType == 2) {
                                bomb.vy = 0.0;
                                bomb.vx = 0.0;
                                bomb.landed = true;
                            } else {
                                view.activeBombs--;
                                view.killEntity(bomb, view.blastPower);
                            }
                        } else if (bomb.bombType == 1) {
                            //cluster bomb splits into bomblets
                            bomb.countdown -= view.deltaTime;
                            if (bomb.y <= ground + 140.0 && bomb.countdown <= 0.0) {
                                for (int i = 0; i < 8; i++) {
                                    Bomb bomblet = view.projectiles[acquireSlot(view.projectiles)];
                                    bomblet.x = bomb.x + (Math.random() - 0.5) * 3.0;
                                    bomblet.y = bomb.y + (Math.random() - 0.5) * 3.0;
                                    bomblet.angle = bomb.angle;
                                    bomblet.vx = bomb.vx + (Math.random() - 0.5) * 20.0;
                                    bomblet.vy = bomb.vy + (Math.random() - 0.5) * 20.0;
                                    double spread = (Math.random() - 0.5) * 120.0;
                                    bomblet.vx += Math.cos(bomb.angle + Math.PI / 2.0) * spread;
                                    bomblet.vy += spread * Math.sin(bomb.angle + Math.PI / 2.0);
                                    bomblet.kind = 39;
                                    bomblet.bombType = 2;
                                    bomblet.countdown = Math.random() * 0.4;
                                    bomblet.landed = false;
                                }
                                Bomb upper = view.debrisProjectiles[acquireSlot(view.debrisProjectiles)];
                                Bomb lower = view.debrisProjectiles[acquireSlot(view.debrisProjectiles)];
                                upper.kind = 36;
                                lower.kind = 37;
                                upper.copyFrom(bomb);
                                lower.copyFrom(bomb);
                                upper.vx = bomb.vx * 0.2f;
                                upper.vy = bomb.vy * 0.2f;
                                lower.vx = bomb.vx * 0.2f;
                                lower.vy = bomb.vy * 0.2f;
                                upper.vx += 40.0 * Math.cos(bomb.angle + Math.PI / 2.0);
                                upper.vy += 40.0 * Math.sin(bomb.angle + Math.PI / 2.0);
                                lower.vx += 40.0 * Math.cos(bomb.angle - Math.PI / 2.0);
                                lower.vy += 40.0 * Math.sin(bomb.angle - Math.PI / 2.0);
                                upper.spinRate = Math.toRadians(180.0);
                                lower.spinRate = Math.toRadians(-180.0);
                                lower.countdown = 1.0;
                                upper.countdown = 1.0;
                                view.playSound(view.soundClusterBurst, 0.5f);
                                bomb.alive = false;
                                view.activeBombs--;
                                view.spawnTrail(bomb.x, bomb.y, 4);
                            }
                        }
                        for (GroundUnit tank : view.groundUnits) {
                            if (bomb.alive && tank.alive && tank.wreckTime <= 0.0 && distance(tank, bomb) < view.spriteHeight[ENEMY_TANK]) {
                                if (bomb.bombType == 10) {
                                    view.killEntity(bomb, 3);
                                } else if (bomb.bombType == 2) {
                                    view.killEntity(bomb, 0);
                                } else {
                                    view.activeBombs--;
                                    view.killEntity(bomb, view.blastPower);
                                }
                            }
                        }
                    }
                }
                for (Bomb piece : view.debrisProjectiles) {
                    if (piece.alive) {
                        piece.countdown -= view.deltaTime;
                        if (piece.countdown <= 0.0) {
                            piece.alive = false;
                        }
                        piece.spinRate -= piece.spinRate * 1.5 * view.deltaTime;
                        piece.angle += piece.spinRate * view.deltaTime;
                    }
                }
            } else {
                //rockets
                for (Rocket rocket : view.missiles) {
                    if (rocket.alive) {
                        rocket.vy -= 90.0 * view.deltaTime;
                        rocket.angle = Math.atan2(rocket.vy, rocket.vx);
                        rocket.vx += Math.cos(rocket.angle) * 200.0 * view.deltaTime;
                        rocket.vy += Math.sin(rocket.angle) * 200.0 * view.deltaTime;
                        rocket.smokeTimer -= view.deltaTime;
                        if (rocket.smokeTimer <= 0.0) {
                            view.spawnTrail(rocket.x, rocket.y, 4);
                            rocket.smokeTimer = 0.1f;
                        }
                        double noseX = Math.cos(rocket.angle) * (view.spriteWidth[33] / 2 - 3) + rocket.x;
                        double noseY = Math.sin(rocket.angle) * (view.spriteWidth[33] / 2 - 3) + rocket.y;
                        if (noseY <= view.terrainHeight(noseX)) {
                            view.detonateAt(noseX, noseY, view.blastPower);
                            rocket.alive = false;
                        }
                        if (rocket.alive) {
                            for (GroundUnit tank : view.groundUnits) {
                                if (tank.alive && distance(tank, noseX, noseY) < view.spriteHeight[ENEMY_TANK]) {
                                    view.detonateAt(noseX, noseY, view.blastPower);
                                    rocket.alive = false;
                                    break;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (Mig mig : view.enemyPlanes) {
                                if (mig.alive && distance(mig, noseX, noseY) < view.spriteWidth[10] / 2) {
                                    view.playSound(view.soundMissileHit, 0.75f);
                                    view.destroyMig(mig);
                                    view.detonateAt(noseX, noseY, -1);
                                    rocket.alive = false;
                                    break;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (SamSite site : view.samSites) {
                                if (site.alive && distance(site, noseX, noseY) < view.spriteHeight[13]) {
                                    view.detonateAt(noseX, noseY, view.blastPower);
                                    rocket.alive = false;
                                    break;
                                }
                            }
                        }
                        if (rocket.alive) {
                            for (House house : view.structures) {
                                if (house.alive && distance(house, noseX, noseY) < view.spriteHeight[7] / 2) {
                                    view.detonateAt(noseX, noseY, view.blastPower);
                                    rocket.alive = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            //enemy bullets
            for (Bullet bullet : view.bullets) {
                if (bullet.alive) {
                    if (distance(bullet, view.player) < view.spriteWidth[view.player.kind]) {
                        view.nosePoint.x = view.player.x + Math.cos(view.player.angle) * view.spriteWidth[view.player.kind] / 3.0;
                        view.nosePoint.y = view.player.y + Math.sin(view.player.angle) * view.spriteWidth[view.player.kind] / 3.0;
                        view.tailPoint.x = view.player.x - Math.cos(view.player.angle) * view.spriteWidth[view.player.kind] / 3.0;
                        view.tailPoint.y = view.player.y - Math.sin(view.player.angle) * view.spriteWidth[view.player.kind] / 3.0;
                        boolean tailHit = distance(bullet, view.tailPoint) < view.spriteWidth[view.player.kind] / 6 + 2;
                        boolean bodyHit = distance(bullet, view.player) < view.spriteWidth[view.player.kind] / 6 + 2 | tailHit;
                        if (distance(bullet, view.nosePoint) < view.spriteWidth[view.player.kind] / 6 + 2 | bodyHit) {
                            view.playSound(view.soundPlaneHit, 0.9f);
                            view.crashPlayer();
                            bullet.alive = false;
                            view.spawnTrail(bullet.x, bullet.y, 4);
                        }
                    }
                    bullet.offset -= view.deltaTime * view.bulletSpeed;
                    if (bullet.offset < 0.0) {
                        bullet.alive = false;
                        view.spawnTrail(bullet.x, bullet.y, 4);
                    }
                    if (bullet.y < view.terrainHeight(bullet.x)) {
                        bullet.alive = false;
                        view.spawnTrail(bullet.x, bullet.y, 4);
                    }
                }
            }
            //gravity on bombs; landed bomblets stay put
            for (Bomb bomb : view.projectiles) {
                if (bomb.alive) {
                    if (bomb.bombType != 2) {
                        bomb.vy -= 90.0 * view.deltaTime;
                        bomb.angle = Math.atan2(bomb.vy, bomb.vx);
                    } else if (bomb.y > view.terrainHeight(bomb.x)) {
                        bomb.vy -= 90.0 * view.deltaTime;
                        bomb.angle = Math.atan2(bomb.vy, bomb.vx);
                    }
                }
            }
            view.applyGravity(view.debrisProjectiles);
            view.move(view.groundUnits);
            view.move(view.playerPlane);
            view.move(view.projectiles);
            view.move(view.missiles);
            view.move(view.bullets);
            view.move(view.smokePuffs);
            view.move(view.powerUps);
            view.move(view.samMissiles);
            view.move(view.enemyPlanes);
            view.move(view.debrisProjectiles);
            for (Bomb bomb : view.projectiles) {
                if (bomb.alive && (bomb.x < -50.0 || bomb.x > view.LOGICAL_WIDTH + 50 || bomb.y < -50.0 || bomb.y > view.logicalHeight + 50)) {
                    bomb.alive = false;
                    view.activeBombs--;
                }
            }
            view.removeOffscreen(view.bullets);
            view.removeOffscreen(view.powerUps);
            view.removeOffscreen(view.samMissiles);
            view.resumeTime = view.frameTime;
        }
    }

    final void move(Sprite[] entities) {
        for (Sprite e : entities) {
            if (e.alive) {
                e.x += e.vx * deltaTime;
                e.y += e.vy * deltaTime;
            }
        }
    }

    private static boolean isOverSwitchButton(double touchViewX, double touchViewY) {
        return touchViewX > 130.0 && touchViewX < 223.0 && touchViewY < 135.0 && touchViewY > 61.0;
    }

    final void applyGravity(Sprite[] entities) {
        for (Sprite e : entities) {
            if (e.alive) {
                e.vy -= 90.0 * deltaTime;
            }
        }
    }

    private static boolean isOverEndButton(double touchViewX, double touchViewY) {
        return touchViewX > 359.0 && touchViewX < 452.0 && touchViewY < 135.0 && touchViewY > 61.0;
    }

    private boolean isOverJoystickButton(double touchViewX, double touchViewY) {
        return touchViewX > 230.0 && touchViewX < buyGameButtonImg.getIntrinsicWidth() + 230 && touchViewY < 135.0 && touchViewY > 61.0;
    }

    private boolean isOverSoundButton(double touchViewX, double touchViewY) {
        return touchViewX > 471.0 && touchViewX < soundOnButtonImg.getIntrinsicWidth() + 471 && touchViewY < 59.0
                && touchViewY > 59 - soundOnButtonImg.getIntrinsicHeight();
    }

    private static boolean isOverSettingsButton(double touchViewX, double touchViewY) {
        return touchViewX > 459.0 && touchViewX < 552.0 && touchViewY < 135.0 && touchViewY > 61.0;
    }

    private void computeSpriteSizes() {
        for (int i = 0; i < 40; i++) {
            spriteWidthPx[i] = Math.round(spriteFrames[i][0].getIntrinsicWidth() * scale);
            spriteHeightPx[i] = Math.round(spriteFrames[i][0].getIntrinsicHeight() * scale);
            spriteWidth[i] = spriteFrames[i][0].getIntrinsicWidth();
            spriteHeight[i] = spriteFrames[i][0].getIntrinsicHeight();
        }
    }

    private void onTouchDown(double touchX, double touchY) {
        lastDragX = touchX;
        lastDragY = touchY;
        if (isOverBombButton(uniformScale * touchX, uniformScale * touchY)) {
            fireBomb();
        } else if (isOverNukeButton(uniformScale * touchX, uniformScale * touchY)) {
            fireMissile();
        } else {
            joystickTargetX = touchX;
            joystickTargetY = touchY;
            if (joystickOn) {
                steeringTouch = true;
                targetHeading = Math.atan2(uniformScale * touchY - JOYSTICK_TOP, uniformScale * touchX - JOYSTICK_LEFT);
            } else {
                steeringTouch = true;
                targetHeading = Math.atan2(touchY - player.y, touchX - player.x);
            }
        }
    }

    /**
     * Ground units: wreckTime above 0 counts down a wreck until its removal.
     */
    final void updateGroundUnitsFrame() {
        for (GroundUnit tank : groundUnits) {
            if (tank.alive) {
                if (tank.wreckTime > 0.0) {
                    tank.wreckTime -= deltaTime;
                    if (tank.wreckTime <= 0.0) {
                        tank.alive = false;
                    }
                } else {
                    //try shooting at player
                    if (Math.random() * 0.8 < deltaTime && distance(tank, player) <= tank.range && tank.wreckTime <= 0.0 && player.alive) {
                        tank.y += 10.0;
                        if (tank.kind == IMAGE_ZSU2) {
                            guideToward(tank, player, bulletSpeed, tank.range);
                        } else {
                            fireShot(tank, player.x, player.y, bulletSpeed, tank.range);
                        }
                        tank.y -= 10.0;
                    }
                    if (tank.vx <= 0.0 & tank.x < terrain[tank.targetVertex].x) {
                        if (tank.targetVertex - 1 >= 0) {
                            tank.targetVertex--;
                            updateGroundUnit(tank, true);
                        } else {
                            tank.targetVertex++;
                            updateGroundUnit(tank, false);
                        }
                    }
                    if (tank.vx > 0.0 & tank.x > terrain[tank.targetVertex].x) {
                        if (tank.targetVertex + 1 < terrain.length) {
                            tank.targetVertex++;
                            updateGroundUnit(tank, true);
                        } else {
                            tank.targetVertex--;
                            updateGroundUnit(tank, false);
                        }
                    }
                    updateGroundUnit(tank, true);
                }
            }
        }
    }

    private int countBonusBombs() {
        int count = 0;
        for (PowerUp bonus : powerUps) {
            if (bonus.alive && bonus.kind == 8) {
                count++;
            }
        }
        return count;
    }

    private void smoothTerrain() {
        for (int i = 1; i < terrain.length - 1; i++) {
            double previousRise = terrain[i].y - terrain[i - 1].y;
            double terrainChange = terrain[i + 1].y - terrain[i].y - previousRise;
            if (terrainChange > 17.0) {
                terrain[i + 1].y = previousRise + terrain[i].y + 17.0;
                if (terrain[i + 1].y < 0.0) {
                    terrain[i + 1].y = 0.0;
                }
            }
            if (terrainChange < -17.0) {
                terrain[i].y += (terrainChange + 17.0) / 2.0;
                if (terrain[i + 1].y < 0.0) {
                    terrain[i + 1].y = 0.0;
                }
            }
        }
    }

    private void generateTerrain() {
        terrainStep = (double) LOGICAL_WIDTH / (terrain.length - 1);
        terrain[0].y = Math.random() * 70.0;
        terrain[0].x = 0.0;
        double growth = 60.0 * (Math.random() - 0.5);
        for (int i = 1; i < terrain.length; i++) {
            growth += (Math.random() - 0.5) * 17.0; //spikiness
            terrain[i].y = terrain[i - 1].y + growth;
            if (terrain[i].y > 70.0) {
                terrain[i].y = terrain[i - 1].y;
                growth = 0.0;
            }
            if (terrain[i].y < 0.0) {
                terrain[i].y = terrain[i - 1].y;
                growth = 0.0;
            }
            terrain[i].x = (double) i / (terrain.length - 1) * LOGICAL_WIDTH;
        }
    }

    final void crashPlayer() {
        if (!player.invulnerable) {
            livesLeft--;
            if (player.y > terrainHeight(player.x)) {
                detonateAt(player.x, player.y, -1);
            } else {
                detonateAt(player.x, player.y, 1);
            }
            player.x = 200.0;
            player.y = 200.0;
            player.vy = 0.0;
            player.vx = 80.0;
            player.angle = 0.0;
            player.invulnerableTime = 4.0;
            turning = false;
            if (livesLeft < 0) {
                player.alive = false;
            }
            saveGameState();
            savedGameState = 0;
        }
    }

    private void fireBomb() {
        if (player.alive && !(bombCooldown > 0.0)) {
            bombCooldown = 0.25;
            bombIconCooldown = 0.1f;
            if (mode == GAME_MODE_A10) {
                if (gunBurstTimer <= 0.0) {
                    burstTimer = 0.0;
                    gunBurstTimer = 0.6;
                    burstRemaining = burstLength;
                    shotsTotal++;
                    shotsFired++;
                    if (soundOn && !gunSoundPlaying) {
                        gunStreamId = soundPool.play(soundGau8, 1.0f, 1.0f, 10, 0, 1.0f);
                        gunSoundPlaying = true;
                    }
                }
            } else {
                activeBombs = 0;
                for (Bomb bomb : projectiles) {
                    if (bomb.alive && bomb.bombType != 10 && bomb.bombType != 2) {
                        activeBombs++;
                    }
                }
                if (activeBombs < burstLength) {
                    int i = acquireSlot(projectiles);
                    shotsTotal++;
                    shotsFired++;
                    activeBombs++;
                    projectiles[i].x = player.x;
                    projectiles[i].y = player.y;
                    projectiles[i].angle = player.angle;
                    projectiles[i].vy = player.vy;
                    projectiles[i].vx = player.vx;
                    projectiles[i].bombType = clusterEquipped;
                    if (clusterEquipped == 0) {
                        projectiles[i].kind = 2;
                    } else {
                        projectiles[i].kind = 38;
                        projectiles[i].countdown = 0.7;
                    }
                }
            }
        }
    }

    //fires one round of the A-10 cannon along a straight trace to the ground
    final void fireGunRound() {
        GunTrace[] traces = gunTraces;
        int i = 0;
        while (true) {
            if (i >= traces.length) {
                traces[0].active = true;
                i = 0;
                break;
            }
            if (!traces[i].active) {
                traces[i].active = true;
                break;
            }
            i++;
        }
        GunTrace trace = traces[i];
        trace.timeLeft = 0.6f;
        double heading = player.angle + (Math.random() - 0.5) * 0.08f;
        trace.heading = heading;
        double startX = player.x;
        double startY = player.y;
        int step;
        int index;
        if (Math.cos(heading) > 0.0) {
            index = (int) Math.floor(startX / terrainStep);
            step = 1;
        } else {
            index = (int) Math.floor(startX / terrainStep);
            step = -1;
        }
        while (true) {
            if (index <= 0 || index >= terrain.length - 1) {
                hitPoint.x = startX + Math.cos(heading) * LOGICAL_WIDTH;
                hitPoint.y = startY + Math.sin(heading) * LOGICAL_WIDTH;
                break;
            }
            if (intersectSegments(startX, startY, Math.cos(heading) * LOGICAL_WIDTH + startX, Math.sin(heading) * LOGICAL_WIDTH + startY, terrain[index].x, terrain[index].y, terrain[index + 1].x, terrain[index + 1].y,
                    hitPoint)) {
                break;
            }
            index += step;
        }
        double impactX = hitPoint.x;
        double impactY = hitPoint.y;
        for (Vector2 vertex : terrain) {
            boolean nearTarget = false;
            for (House house : structures) {
                if (house.alive && distance(house, impactX, impactY) < 20.0) {
                    nearTarget = true;
                }
            }
            for (SamSite site : samSites) {
                if (site.alive && distance(site, impactX, impactY) < 20.0) {
                    nearTarget = true;
                }
            }
            double dist = distance(vertex, impactX, impactY);
            if (dist < 20.0) {
                if (nearTarget) {
                    vertex.y -= (20.0 - dist) * 0.7 * 0.2;
                } else {
                    vertex.y -= (20.0 - dist) * 0.7;
                }
                if (vertex.y < 0.0) {
                    vertex.y = 0.0;
                }
            } else if (Math.abs(vertex.x - impactX) <= terrainStep && vertex.y > impactY) {
                vertex.y -= 6.0;
            }
        }
        smoothTerrain();
        trace.xs[0] = player.x + Math.cos(heading) * spriteWidth[player.kind] * 0.5 + 1.0 * Math.cos(Math.PI / 2.0 + heading);
        trace.ys[0] = player.y + Math.sin(heading) * spriteWidth[player.kind] * 0.5 + 1.0 * Math.sin(Math.PI / 2.0 + heading);
        trace.xs[1] = player.x + Math.cos(heading) * spriteWidth[player.kind] * 0.5 + 1.0 * Math.cos(heading - Math.PI / 2.0);
        trace.ys[1] = player.y + Math.sin(heading) * spriteWidth[player.kind] * 0.5 + 1.0 * Math.sin(heading - Math.PI / 2.0);
        trace.xs[2] = 1.0 * Math.cos(heading - Math.PI / 2.0) + impactX;
        trace.ys[2] = 1.0 * Math.sin(heading - Math.PI / 2.0) + impactY;
        trace.xs[3] = 1.0 * Math.cos(Math.PI / 2.0 + heading) + impactX;
        trace.ys[3] = 1.0 * Math.sin(Math.PI / 2.0 + heading) + impactY;
        double muzzleX = trace.xs[0] - 2.0;
        double puffX = Math.random() * 4.0 + muzzleX;
        double muzzleY = trace.ys[0] - 2.0;
        spawnTrail(puffX, Math.random() * 4.0 + muzzleY, 4);
        for (GroundUnit tank : groundUnits) {
            if (tank.alive && handleAim(tank, player, impactX, impactY, heading) && tank.wreckTime <= 0.0) {
                tank.hits -= bulletDamage;
                if (tank.hits <= 0) {
                    tank.reset();
                    spawnSpark(tank, 1.5);
                    spawnSpark(tank, 1.5);
                    groundUnitsToSpawn--;
                    kills++;
                    hits++;
                    playSound(soundTankHit, 0.6f);
                }
            }
        }
        for (Mig mig : enemyPlanes) {
            if (mig.alive && handleAim(mig, player, impactX, impactY, heading)) {
                mig.hits -= bulletDamage;
                if (mig.hits <= 0) {
                    destroyMig(mig);
                }
            }
        }
        for (House house : structures) {
            if (house.alive && handleAim(house, player, impactX, impactY, heading)) {
                house.hits -= bulletDamage;
                if (house.hits <= 0) {
                    house.alive = false;
                    kills++;
                    hits++;
                    spawnBonus(house);
                    spawnSpark(house, 3.0);
                    playSound(soundHouseFall, 0.2f);
                }
            }
        }
        for (SamSite site : samSites) {
            if (site.alive && handleAim(site, player, impactX, impactY, heading)) {
                site.hits -= bulletDamage;
                if (site.hits <= 0) {
                    site.alive = false;
                    spawnSpark(site, 1.0);
                    kills++;
                    hits++;
                    if (site.target.kind == 12) {
                        killEntity(site.target, -1);
                        spawnSpark(site, 1.0);
                        spawnSpark(site, 1.0);
                        playSound(soundMissileHit, 0.5f);
                        if (Math.random() < 0.1) {
                            spawnBonus(site);
                        }
                    } else {
                        site.target.flag = true;
                        playSoundId(soundEmptySiteHit);
                    }
                }
            }
        }
        for (Tree tree : scenery) {
            if (tree.alive) {
                tree.y = terrainHeight(tree.x);
                if (handleAim(tree, player, impactX, impactY, heading)) {
                    playSound(soundWoodCrack, 1.0f);
                    spawnTrail(tree.x, tree.y + 5.0 + Math.random() * 10.0, 4);
                    spawnTrail(tree.x, tree.y + 17.0 + Math.random() * 10.0, 4);
                    tree.alive = false;
                }
            }
        }
        updateGroundPositions();
    }

    private void updateGroundPositions() {
        for (GroundUnit tank : groundUnits) {
            if (tank.alive) {
                tank.y = terrainHeight(tank.x);
                if (tank.wreckTime <= 0.0) {
                    updateGroundUnit(tank, true);
                }
            }
        }
        for (House house : structures) {
            if (house.alive) {
                house.y = terrainHeight(house.x);
            }
        }
        for (SamSite site : samSites) {
            if (site.alive) {
                site.y = terrainHeight(site.x);
                if (site.target.kind == 12) {
                    site.target.y = site.y + 7.0;
                }
            }
        }
        for (Grass grass : grassTufts) {
            if (grass.alive && grass.y > terrainHeight(grass.x)) {
                grass.alive = false;
            }
        }
        for (Tree tree : scenery) {
            if (tree.alive) {
                tree.y = terrainHeight(tree.x);
            }
        }
    }

    private void fireMissile() {
        if (player.alive && !(bombCooldown > 0.0) && !(nukeCooldown > 0.0) && jetFuel > 0) {
            nukeIconCooldown = 0.2f;
            if (mode == GAME_MODE_A10) {
                nukeCooldown = 0.25;
                playSoundId(soundRocket);
                jetFuel--;
                Rocket rocket = missiles[acquireSlot(missiles)];
                shotsFired++;
                shotsTotal++;
                rocket.x = player.x;
                rocket.y = player.y;
                rocket.angle = player.angle;
                rocket.vx = Math.cos(rocket.angle) * rocket.launchSpeed;
                rocket.vy = Math.sin(rocket.angle) * rocket.launchSpeed;
                rocket.fuse = 0.8f;
            } else if (weaponReady) {
                nukeCooldown = 0.4f;
                jetFuel--;
                int i = acquireSlot(projectiles);
                shotsFired++;
                shotsTotal++;
                projectiles[i].x = player.x;
                projectiles[i].y = player.y;
                projectiles[i].angle = player.angle;
                projectiles[i].vy = player.vy;
                projectiles[i].vx = player.vx;
                projectiles[i].bombType = 10;
                projectiles[i].kind = 17;
            }
        }
    }

    private void saveGameState() {
        if (state != GAME_STATE_MENU) {
            SharedPreferences.Editor editor = bomber.getPreferences(0).edit();
            editor.putInt("sa", wave);
            editor.putInt("sb", jetFuel);
            editor.putInt("sc", burstLength);
            editor.putInt("sd", blastPower);
            editor.putInt("se", livesLeft);
            editor.putInt("sf", shotsFired);
            editor.putInt("sg", mode); //standard or a10 mode
            //checksums to detect edited saves
            editor.putInt("sv", (int) (((long) wave * jetFuel * 39L + (long) wave * burstLength * blastPower * livesLeft * 74L) % 30854L));
            editor.putInt("sw", (int) (((long) saveCounter * wave * 3L * burstLength + saveSalt + (long) livesLeft * wave) % 31640L));
            editor.commit();
        }
    }

    final void saveStats() {
        SharedPreferences.Editor editor = bomber.getPreferences(0).edit();
        editor.putInt("ss", kills);
        editor.putInt("st", (int) ((long) kills * kills * 23L % 29475L));
        editor.putInt("su", 0);
        editor.putInt("sh", clusterEquipped);
        editor.putInt("si", clusterWave);
        editor.commit();
        wave++;
        saveGameState();
        wave--;
    }

    private void loadHighScores() {
        SharedPreferences settings = bomber.getPreferences(0);
        scores = new int[SCORE_LIST_LENGTH];
        names = new String[SCORE_LIST_LENGTH];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = settings.getInt("score" + i, 0);
            names[i] = settings.getString("name" + i, "-");
        }
    }

    private void toggleJoystick() {
        joystickOn = !joystickOn;
        joystickTargetX = JOYSTICK_LEFT + JOYSTICK_RADIUS;
        joystickTargetY = JOYSTICK_TOP;
        //save
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext())
                .edit();
        editor.putBoolean("joystickon", joystickOn);
        editor.commit();
    }

    private void toggleSound() {
        soundOn = !soundOn;
        //save
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext())
                .edit();
        editor.putBoolean("soundon", soundOn);
        editor.commit();
    }

    private void playButtonClick() {
        playSoundId(soundButton);
    }

    private void saveControlLayout() {
        //save control layout
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext())
                .edit();
        editor.putInt("customBOMBBUTTONHEIGHT", BUTTON_BOMB_HEIGHT);
        editor.putInt("customNUKEBUTTONHEIGHT", BUTTON_NUKE_HEIGHT);
        editor.putInt("customBOMBBUTTONWIDTH", BUTTON_BOMB_WIDTH);
        editor.putInt("customNUKEBUTTONWIDTH", BUTTON_NUKE_WIDTH);
        editor.putInt("customBOMBBUTTONX", BUTTON_BOMB_LEFT);
        editor.putInt("customBOMBBUTTONY", BUTTON_BOMB_TOP);
        editor.putInt("customNUKEBUTTONX", BUTTON_NUKE_LEFT);
        editor.putInt("customNUKEBUTTONY", BUTTON_NUKE_TOP);
        editor.putInt("customJOYSTICKHALFWIDTH", JOYSTICK_RADIUS);
        editor.putInt("customjoystickx", JOYSTICK_LEFT);
        editor.putInt("customjoysticky", JOYSTICK_TOP);
        editor.commit();
        setState(lastState);
    }

    final void addHighScore(String pilotname) {
        int newScore = score;
        playerName = pilotname;
        SharedPreferences settings = bomber.getPreferences(0);

        //load
        loadHighScores();

        for (int i = scores.length - 1; i >= 0; i--) {
            if (scores[i] < newScore) {
                if (i < scores.length - 1) {
                    scores[i + 1] = scores[i];
                    names[i + 1] = names[i];
                }
                scores[i] = newScore;
                names[i] = pilotname;
            }
        }

        //save
        SharedPreferences.Editor editor = settings.edit();
        for (int i = 0; i < scores.length; i++) {
            editor.putInt("score" + i, scores[i]);
            editor.putString("name" + i, names[i]);
        }
        editor.putString("lastname", pilotname);
        editor.commit();

        //reset online scores
        weekScores = new int[SCORE_LIST_LENGTH * 2];
        weekNames = new String[SCORE_LIST_LENGTH * 2];
        for (int i = 0; i < weekScores.length; i++) {
            weekScores[i] = 0;
            weekNames[i] = "-";
        }
        todayScores = new int[SCORE_LIST_LENGTH * 2];
        todayNames = new String[SCORE_LIST_LENGTH * 2];
        for (int i = 0; i < todayScores.length; i++) {
            todayScores[i] = 0;
            todayNames[i] = "-";
        }
        recentScores = new int[SCORE_LIST_LENGTH * 2];
        recentNames = new String[SCORE_LIST_LENGTH * 2];
        for (int i = 0; i < recentScores.length; i++) {
            recentScores[i] = 0;
            recentNames[i] = "-";
        }
        hasOnlineScores = false;

        //submit score online
        onlineLoaded = false;
        new Thread(new ScoreSubmitter(this)).start();

        setState(GAME_STATE_HIGHSCORES);
    }

    final boolean handleKey(int key) {
        boolean consumed = true;
        if (key == KeyEvent.KEYCODE_BACK) {
            if (state == GAME_STATE_MENU) {
                Message message = uiHandler.obtainMessage();
                message.arg1 = EXIT_APP;
                uiHandler.sendMessage(message);
            } else {
                handleBack();
            }
        } else if (key == KeyEvent.KEYCODE_MENU) {
            handleBack();
        } else if (key != KeyEvent.KEYCODE_SEARCH) {
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_SPACE) {
                fireBomb();
            }
            if (key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_Z || key == KeyEvent.KEYCODE_B
                    || key == KeyEvent.KEYCODE_V || key == KeyEvent.KEYCODE_N || key == KeyEvent.KEYCODE_DPAD_LEFT) {
                fireMissile();
            }
            consumed = false;
        }
        return consumed;
    }

    final void setState(int newState) {
        synchronized (_surfaceHolder) {
            if (newState == GAME_STATE_CUSTOMIZE) {
                lastState = state;
                dragTarget = DRAGGING_BOMB;
            }
            state = newState;
            Message message = uiHandler.obtainMessage();
            message.arg1 = SET_BUTTON_VIEW_STATE;
            uiHandler.sendMessage(message);
            if (state == GAME_STATE_MENU) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext());
                joystickOn = settings.getBoolean("joystickon", false);
                soundOn = settings.getBoolean("soundon", true);
            }
            if (state == GAME_STATE_STATS) {
                if (shotsFired > 0) {
                    accuracyPercent = (int) Math.round(100.0 * kills / shotsFired);
                } else {
                    accuracyPercent = 100;
                }
                score = kills + kills / 4 * accuracyPercent / 100;
                Message scoreMessage = uiHandler.obtainMessage();
                scoreMessage.arg1 = SHOW_SCORE;
                scoreMessage.arg2 = score;
                uiHandler.sendMessage(scoreMessage);
            }
        }
    }

    final String[] getOnlineMessage() {
        return new String[]{messageTitle, messageLine1, messageLine2, messageLine3, messageId};
    }

    final void pauseIfPlaying() {
        synchronized (_surfaceHolder) {
            if (state == GAME_STATE_PLAYING) {
                setState(GAME_STATE_PAUSED);
            }
        }
    }

    final void submitScore(String name) {
        this.submitName = name;
        new Thread(new CounterIncrementer(this)).start();
    }

    public final synchronized void pauseGame() {
        synchronized (_surfaceHolder) {
            if (state == GAME_STATE_PLAYING) {
                setState(GAME_STATE_PAUSED);
            }
            if (state == GAME_STATE_STATS) {
                setState(GAME_STATE_MENU);
            }
            if (state == GAME_STATE_MENU) {
                setState(GAME_STATE_MENU);
            }
        }
    }

    final void resetZoom() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(bomber.getApplicationContext())
                .edit();
        editor.putString("zoomlevel", "0");
        editor.commit();
    }

    public final void startGameThread() {
        if (gameThread.getState() == Thread.State.NEW) {
            threadFlag = true;
            gameThread.start();
        } else if (gameThread.getState() == Thread.State.TERMINATED) {
            //a finished thread cannot be restarted, create a new one
            gameThread = new RenderThread(this);
            threadFlag = true;
            gameThread.start();
        } else {
            threadFlag = true;
        }
    }

    public final void stopGameThread() {
        boolean retry = true;
        threadFlag = false;
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fire keys and buttons fill the pools that updateFrame walks, so keys and touches are
        // handled under its lock.
        synchronized (_surfaceHolder) {
            return handleKey(keyCode);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (_surfaceHolder) {
            return onTouch(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            pauseIfPlaying();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (_surfaceHolder) {
            this.screenWidth = width;
            this.screenHeight = height;
            initLayout();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startGameThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return
        stopGameThread();
    }
}
