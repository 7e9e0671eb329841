/*
 * Runs a timed splash screen that decrypts a bundled payload and shows its logo, then hands
 * control to the MIDlet. It also holds the static battle state and the per-frame routines for
 * firing, camera turning and unit physics. The constructor decrypts the payload and fills labels
 * and the logo; the payload is RC4-encrypted with a key derived by SHA-1 from a salt and a
 * built-in key, and carries a SHA-1 check. run repaints about every 64 ms until decodeMask reaches
 * decodeSeed, while paint decodes one label per frame. markStarted then bumps hashSeed, which
 * gates currentTime, openResource and currentDisplayable. The battle routines share static arrays
 * such as units, checkpoints and angles as both state and scratch.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Battle extends Canvas implements Runnable
{
	/**
	 * Called from run once the splash has finished. The cast requires the MIDlet to be the game's
	 * own MIDlet class, and run swallows any exception thrown here.
	 */
	public void shutdownGame()	throws Exception
	{
		((NET_Lizard)midlet).finishSplash();
		((NET_Lizard)midlet).startGame();
	}

	private void updateFrame()
	{

	}

	/**
	 * Resources are loaded before the canvas becomes current, so a failed load has already called
	 * notifyDestroyed. decodeMask is static and is reset so each new splash runs its full length.
	 * The loop itself starts only when startThread is called.
	 */
	public Battle( MIDlet midlet )	
	{
		decodeMask = 0L;
		Battle.midlet = midlet;

		this.loadResources();
		this.setFullScreenMode( true );

		Display.getDisplay( Battle.midlet ).setCurrent( this );
	}

	public void run( )
	{
		// Each pass adds decodeKey (64) to decodeMask, so with decodeSeed 0x800 the loop runs 2048
		// / 64 = 32 frames, about two seconds when each frame is padded to 64 ms.
		while( decodeMask < decodeSeed )
		{
			// While the canvas is hidden the loop spins without advancing decodeMask, so hidden
			// time does not count toward the splash.
			if( !isShown() )
			{
				continue;
			}

			long l2 = System.currentTimeMillis();

			updateFrame();

			this.repaint();
			this.serviceRepaints();

			// Only the remainder of the 64 ms slot is slept; a slow frame still advances
			// decodeMask by a full step.
			int i2 = (int)( System.currentTimeMillis() - l2 );
			if( i2 < decodeKey )
			{
				try
				{
					Thread.sleep( decodeKey - i2 );
				}
				catch( Exception ignored )
				{
				}

				decodeMask += decodeKey;
			}
			else
			{
				decodeMask += decodeKey;
			}
		}

		// hashSeed must rise before shutdownGame so the gated helpers stop returning their
		// defaults once the game starts, and paint stops drawing the splash.
		markStarted();

		try
		{
			shutdownGame( );
		}
		catch( Exception ignored )
		{
		}
	}

	/**
	 * Runs the splash loop on a new thread; call it once after construction.
	 */
	public void startThread()
	{
		new Thread( this ).start();
	}

	static byte stage;
	static byte bonusFlags;
	private static int grid[][];
	private static byte[][] charData;
	private static int cellTable[][];
	static Entity actors[];
	static Actor2 bodies[];
	static Actor units[];
	private static int scratch[];
	/**
	 * Reserve count per weapon mode, moved into byteBuffer on reload in stepUnitAi.
	 */
	static byte counters[];
	/**
	 * Count loaded per weapon mode; stepUnitAi fires on foot only while the entry is nonzero.
	 */
	static byte byteBuffer[];
	private static short[] cellPaths;
	/**
	 * Countdown for a pending mode change; tickDelayedMode switches activeMode to frameCounter
	 * when it reaches 4.
	 */
	private static byte animFrame;
	private static int frameCounter;
	static byte cooldownTable[];
	static int bounds[];
	static boolean paused;
	/**
	 * Six-int parameter block packed for Renderer.spawnShot and overwritten by every shot.
	 */
	private static int[] checkpoints;
	static int heights[];
	private static Vertex dialogs2[];
	private static int renderOut[];
	static int indexB[];
	static byte effectTypes[];
	static byte bias;
	static short baseSpeeds[];
    
	/**
	 * Largest count one reload moves from counters into byteBuffer, per weapon mode.
	 */
	private static byte[] defaultLimits;

	static int heights2[];
	private static Random rng;
	private static byte alertTimer;
	static short spriteCount;
	/**
	 * Reload delay; while nonzero, stepUnitAi does not fire and tickDelayedMode holds the mode
	 * change.
	 */
	private static byte busyTimer;
	private static int cameraAngle2;
	/**
	 * Turn drift built up by rotateLeft and rotateRight, clamped to plus or minus 5 << level.
	 */
	private static int fuel;
	static int camAngleY;
	private static int nitro;
	static int camAngleX;
	static int bossPos[];
	private static int[] cellValues;
	/**
	 * Shot cooldown taken from cooldownTable on each shot; while nonzero, stepUnitAi does nothing.
	 */
	private static byte hudFrame;
	private static byte[] brakeTable;
	private static byte[] colorIndices;
	private static short[] fadeTable;
	private static byte[] cycleTable;
	/**
	 * flashPhase and offsetY are random kicks applied per shot in stepUnitAi, within ±70 and ±40,
	 * and walked back to zero by decayShake.
	 */
	private static byte flashPhase;
	private static byte offsetY;
	private static boolean cameraMoved;
	private static boolean soundEnabled;
	static short unitCount;
	static int angles[];
	static int activeMode;
	private static int cameraX;
	private static int cameraY;
	/**
	 * Filled by loadResources with decimal strings of payload ints, then rewritten in place by
	 * paint one entry per frame; entries 6, 9 and 18 feed the verify methods.
	 */
	private static String[] labels;
	private static byte[] data;
	/**
	 * Next label index paint will decode; it stops at 20.
	 */
	private int decodeOffset = 0;
	/**
	 * Frame period in ms, and also the step added to decodeMask per frame.
	 */
	private int decodeKey = 0x40;
	/**
	 * decodeMask total at which the splash ends.
	 */
	private long decodeSeed = 0x800L;
	/**
	 * Accumulated splash time; after the splash it stays at decodeSeed and is subtracted in the
	 * verify methods.
	 */
	private static long decodeMask = 0L;
	private static MIDlet midlet = null;
    private Image logo;
	/**
	 * Required value of the payload's first byte.
	 */
	private byte headerTag = 2;
	/**
	 * RC4 permutation state, with pixelX and pixelY as its two running indices.
	 */
	private final byte keyBuffer[] = new byte[256];
	private int pixelX;
	private int pixelY;
	/**
	 * frameTicks through hashE hold the five SHA-1 chaining words.
	 */
	private int frameTicks;
	private int frameIndex;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Bits hashed so far in whole blocks, 512 per block.
	 */
	private long byteCount;
	/**
	 * Bytes waiting in blockBuffer until a full 64-byte block is available.
	 */
	private int bufferLength;
	private byte blockBuffer[];
	private int inputSlots[];
	/**
	 * Zero until the splash ends, then incremented by markStarted; a value of 1 or more unlocks
	 * the gated helpers.
	 */
	private static int hashSeed;
	/**
	 * Constants compared against label hashes in the verify methods.
	 */
	private static int cfgSeed6 = 0x4c46;
	private static long cfgSeed9 = 425162596L;
	private static int cfgSeed18 = 1060761828;

	/**
	 * Spawns shots for an actor using its own angles and render mode, following the same layout as
	 * stepUnitAi. It works on the static checkpoints and renderOut arrays through locals, so every
	 * call overwrites their contents.
	 */
	static final void drawUnit( Actor actor )
	{
		int[] checkpointsBackup = checkpoints;
		int[] renderOutBackup = renderOut;

		Renderer.toVector( angles, Renderer.spreadAngle( actor.angle, actor.phase ), Renderer.spreadAngle( actor.direction, actor.phase ) );
		rechargeHero( actor );

		// Units of type 3 are set to facing -1 and priority 2 or 3, chosen by the low bit of
		// group, whenever they fire.
		if( actor.typeId == 3 )
		{
			actor.facing = -1;
			actor.priority = (byte) ( 2 + (actor.group & 1) );
		}

		// Shot origin is the actor position plus the direction vector, with z raised by 0x230000,
		// which is 35 whole units in the 16.16 fixed point used for positions.
		renderOutBackup[ 0 ] = actor.x + angles[ 0 ];
		renderOutBackup[ 1 ] = actor.y + angles[ 1 ];
		renderOutBackup[ 2 ] = actor.z + 0x230000 + angles[ 2 ];

        fireWeapon( actor );

		// Layout: [0] flag for render mode 4, [1] kind, [2] layer above the colour index, [3] fade
		// entry, [4] brake entry << 8 with 4 when activeMode is 5 and 3 otherwise, [5] angle << 16
		// | direction.
		checkpointsBackup[ 0 ] = actor.renderMode == 4 ? 1 : 0;
		checkpointsBackup[ 1 ] = actor.kind;
		checkpointsBackup[ 2 ] = actor.layer << 8 | colorIndices[ actor.renderMode ];
		checkpointsBackup[ 3 ] = fadeTable[ actor.renderMode ];
		checkpointsBackup[ 4 ] = ( brakeTable[ actor.renderMode ] << 8 ) | (activeMode == 5 ? 4 : 3);
		checkpointsBackup[ 5 ] = (actor.angle << 16) | actor.direction;

		Renderer.spawnShot( renderOutBackup, angles, checkpointsBackup );

		// Render mode 2 adds two more shots whose directions use phase + 3, three shots in all.
		if( actor.renderMode == 2 )
		{
			Renderer.toVector( angles, Renderer.spreadAngle( actor.angle, actor.phase + 3 ), Renderer.spreadAngle( actor.direction, actor.phase + 3 ) );
			Renderer.spawnShot( renderOutBackup, angles, checkpointsBackup );

			Renderer.toVector( angles, Renderer.spreadAngle( actor.angle, actor.phase + 3 ), Renderer.spreadAngle( actor.direction, actor.phase + 3 ) );
			Renderer.spawnShot( renderOutBackup, angles, checkpointsBackup );
		}
	}

	/**
	 * Fires the weapon of units[0], or of the unit it controls, handling load and reload, random
	 * kick and camera follow.
	 */
	public static final void stepUnitAi()
	{
		Actor hero;

		// Nothing fires in mode 0 without a linked unit, during cooldown, during a pending mode
		// change, or while reloading.
		if( ( activeMode == 0 && units[ 0 ].owner == -1 ) || hudFrame != 0 || animFrame != 0 || busyTimer != 0 )
		{
			return;
		}

		// On foot an empty load reloads instead of firing. With a limit of 10, a reserve of 4
		// moves all 4, while a reserve of 25 moves 10 and leaves 15. Either way busyTimer = 20
		// delays the next shot; an empty load with no reserve simply returns.
		if( ( hero = units[ 0 ] ).owner == -1 )
		{
			if( activeMode != 0 )
			{
				boolean multi = false;

				if( byteBuffer[ activeMode ] == 0 )
				{
					if( counters[ activeMode ] == 0 )
					{
						multi = false;
					}
					else
					{
						if( defaultLimits[ activeMode ] > counters[ activeMode ] )
						{
							byteBuffer[ activeMode ] = counters[ activeMode ];
							counters[ activeMode ] = 0;
						}
						else
						{
							counters[ activeMode ] -= defaultLimits[ activeMode ];
							byteBuffer[ activeMode ] = defaultLimits[ activeMode ];
						}

						busyTimer = 20;
					}
				}
				else
				{
					--byteBuffer[ activeMode ];
					multi = true;
				}

				if( !multi )
				{
					return;
				}
			}
		}
		else
		{
			// When units[0].owner is set, the linked unit fires instead and, since its owner is
			// set too, always uses weapon mode 3 with no load check.
			hero = units[ units[ 0 ].owner ];
		}

		int weaponMode = activeMode;
		if( hero.owner != -1 )
		{
			weaponMode = 3;
		}

		GameScreen.saveIfNonZero( weaponMode );

		hudFrame = cooldownTable[ weaponMode ];

		Renderer.toVector( angles, Renderer.spreadAngle( camAngleY, units[ 0 ].phase ), Renderer.spreadAngle( camAngleX, units[ 0 ].phase ) );

		rechargeHero( units[ 0 ] );

		// offsetY drops by 16 to 31 per shot and is floored at -40.
		if( ( offsetY += -Math.abs( rng.nextInt() & 0xf ) - 16 ) < -40 )
		{
			offsetY = -40;
		}

		if( offsetY > 40 )
		{
			offsetY = 40;
		}

		// Mode 4 always kicks flashPhase upward; other modes pick a random sign. The step is 16 to
		// 31, clamped to ±70.
		int sign = 1;
		if( activeMode != 4 && ( rng.nextInt() & 1 ) == 0 )
		{
			sign = -1;
		}

		if( ( flashPhase += sign * ( ( rng.nextInt() & 0xf ) + 16 ) ) < -70 )
		{
			flashPhase = -70;
		}

		if( flashPhase > 70 )
		{
			flashPhase = 70;
		}

		checkpoints[ 0 ] = weaponMode == 4 ? 1 : 0;
		checkpoints[ 1 ] = units[ 0 ].kind;
		checkpoints[ 2 ] = ( hero.layer ) << 8 | colorIndices[ weaponMode ];
		checkpoints[ 3 ] = fadeTable[ weaponMode ];
		checkpoints[ 4 ] = brakeTable[ weaponMode ] << 8 | (weaponMode == 5 ? 4 : 3);
		// Direction here comes from the camera angles, not from the firing unit's own angles.
		checkpoints[ 5 ] = (camAngleY << 16) | camAngleX;

		Renderer.spawnShot( bossPos, angles, checkpoints );

		if( weaponMode == 2 )
		{
			Renderer.toVector( angles, Renderer.spreadAngle( camAngleY, units[ 0 ].phase + 3 ), Renderer.spreadAngle( camAngleX, units[ 0 ].phase + 3 ) );

			Renderer.spawnShot( bossPos, angles, checkpoints );

			Renderer.toVector( angles, Renderer.spreadAngle( camAngleY, units[ 0 ].phase + 3 ), Renderer.spreadAngle( camAngleX, units[ 0 ].phase + 3 ) );

			Renderer.spawnShot( bossPos, angles, checkpoints );
		}

		// The camera is moved to the firing unit, and paused is raised after every shot.
		cameraX = hero.x;
		cameraY = hero.y;

		paused = true;
	}

	/**
	 * Moves flashPhase and offsetY 5 toward zero per call without overshooting; for example, 3
	 * would become -2 and is set to 0 instead.
	 */
	public static final void decayShake()
	{
		if( flashPhase > 0 && ( flashPhase -= 5 ) < 0 )
		{
			flashPhase = 0;
		}

		if( flashPhase < 0 && ( flashPhase += 5 ) > 0 )
		{
			flashPhase = 0;
		}

		if( offsetY > 0 && ( offsetY -= 5 ) < 0 )
		{
			offsetY = 0;
		}

		if( offsetY < 0 && ( offsetY += 5 ) > 0 )
		{
			offsetY = 0;
		}
	}

	/**
	 * phase never drops below zero; it is the value the fire routines pass to
	 * Renderer.spreadAngle.
	 */
	public static final void decrementCooldown( Actor actor )
	{
		if( actor.phase > 0 )
		{
			actor.phase--;
		}
	}
    
	/**
	 * The mode change waits while busyTimer runs. activeMode switches on the call that takes
	 * animFrame from 5 to 4, and the countdown then continues to 0, still blocking fire.
	 */
	static final void tickDelayedMode()
	{
		if( animFrame > 0 && busyTimer == 0 )
		{
			if( --animFrame == 4 )
			{
				activeMode = frameCounter;
			}
		}
	}

	/**
	 * Spins type-29 entities by bonusFlags degrees per call, and pulls live units toward a fixed
	 * point, killing those that reach it.
	 */
	public static final void updateWorld()
	{
		Entity renderables[] = actors;
		Actor actors[] = units;

		for( int i = 0; i < spriteCount; ++i )
		{
			Entity renderable;
			
			if( ( renderable = renderables[ i ] ).type == 29 )
			{
				renderable.angle += bonusFlags;
				if( renderable.angle > 359 )
				{
					renderable.angle -= 360;
				}
			}
		}

		// Positions are 16.16 fixed point; only units with z from 1700 to 2000 and x from -2100 to
		// 4200 whole units are affected.
		for( int i = 0; i < unitCount; ++i )
		{
			Actor actor;
			if( ( actor = actors[ i ] ).dead || actor.z <= 111411200 || actor.z >= 131072000 || actor.x <= -137625600 || actor.x >= 275251200 )
			{
				continue;
			}

			// Offsets from the point (1800, -3300); only units within radius 3900 are pulled,
			// since 3900² = 15210000.
			int k2 = ( actor.x >> 0x10 ) - 1800;
			int i2 = ( actor.y >> 0x10 ) + 3300;

			int k = k2 * k2 + i2 * i2;
			if( k < 15210000 )
			{
				// integer square root of k
				int root = 0;

				// k1 walks the even powers of two down from 2^30, and root ends as floor(sqrt(k));
				// for example, k = 1000000 gives 1000.
				for( int k1 = 1 << 30; k1 != 0; k1 >>= 2 )
				{
					int j1 = root | k1;
					root >>= 1;
					if( k >= j1 )
					{
						k -= j1;
						root |= k1;
					}
				}

				// Units within 30 of the centre, or past x = 1800 (117964800 in fixed point), die
				// with health -100 and death effects.
				if( root < 30 || actor.x > 117964800 )
				{
					actor.dead = true;
					actor.priority = 7;
					actor.facing = 0;
					actor.health = -100;

					spawnDeathEffects(actor, true);
				}
				else
				{
					// root is at least 30 here, so the division is defined. The pull is the unit
					// direction (offset << 16) / root times (3900 - root) >> 7, growing toward the
					// centre: root 1000 and k2 600 give 39321 * 22 = 865062, about 13.2 units off
					// pendingMove[0].
					actor.pendingMove[ 0 ] -= ( k2 << 0x10 ) / root * ( ( 3900 - root ) >> 7 );
					actor.pendingMove[ 1 ] -= ( i2 << 0x10 ) / root * ( ( 3900 - root ) >> 7 );
				}
			}
		}
	}

	/**
	 * Only in save slots 6 and 7, links units[0] to the first unowned type-3 unit within Manhattan
	 * distance 400 whole units. Each records the other in owner, both are hidden and alertTimer is
	 * set to 15; stepUnitAi then fires through the linked unit.
	 */
	static final void linkNearbyUnit( int index )
	{
		Actor actor,hero=units[ 0 ];
		Actor actors[] = units;
		if( GameScreen.saveSlot == 7 || GameScreen.saveSlot == 6 )
		{
			for( int i = 0; i < unitCount; ++i )
			{
				if( actors[ i ].typeId == 3 && ( actor = actors[ i ] ).owner == -1 )
				{
					if( ( Math.abs( (actor.x - hero.x ) >> 0x10 ) + Math.abs( ( actor.y - hero.y ) >> 0x10 ) + Math.abs( ( actor.z - hero.z  ) >> 0x10 ) ) < 400 )
					{
						hero.owner = (byte) i;
						actor.owner = 0;

						actor.visible = false;
						hero.visible = false;
						alertTimer = 15;
						return;
					}
				}
			}
		}
	}
    
	/**
	 * nitro moves in steps of 2 and is kept within 180 to 359 by this method and
	 * increaseViewAngle.
	 */
	static final void decreaseViewAngle()
	{
		if( ( nitro -= 2 ) < 180 )
		{
			nitro = 180;
		}
	}

	static final void increaseViewAngle()
	{
		if( ( nitro += 2 ) > 359 )
		{
			nitro = 359;
		}
	}
    
	/**
	 * cameraAngle2 grows by level + 2 up to 5 << level; level 2 steps by 4 to a cap of 20.
	 * decreasePitch mirrors this down to -(5 << level).
	 */
	static final void increasePitch( int level )
	{
		soundEnabled = true;

		if( ( cameraAngle2 += level + 2 ) > ( 5 << level ) )
		{
			cameraAngle2 = 5 << level;
		}
	}

	/**
	 * While GameScreen.activeMode is set, fuel drifts by level + 1 per call; once it passes -5 <<
	 * level it is clamped and that call does not rotate. Otherwise camAngleX turns by level and
	 * wraps into 0 to 359, so 1 minus 3 gives 358.
	 */
	static final void rotateLeft( int level )
	{
		cameraMoved = true;

		if( GameScreen.activeMode )
		{
			fuel -= level + 1;
		}

		if( fuel < -5 << level )
		{
			fuel = -5 << level;
		}
		else if( ( camAngleX -= level ) < 0 )
		{
			camAngleX += 360;
		}
	}

	/**
	 * Mirrors rotateLeft: fuel is capped at 5 << level and camAngleX wraps when it passes 359.
	 */
	static final void rotateRight( int level )
	{
		cameraMoved = true;

		if( GameScreen.activeMode )
		{
			fuel += level + 1;
		}

		if( fuel > 5 << level )
		{
			fuel = 5 << level;
		}
		else if( ( camAngleX += level ) > 359 )
		{
			camAngleX -= 360;
		}
	}

	static final void decreasePitch(int level)
	{
		soundEnabled = true;

		if( ( cameraAngle2 -= level + 2 ) < -5 << level )
		{
			cameraAngle2 = -5 << level;
		}
	}
    
	/**
	 * Restores a unit for reuse; health comes from baseSpeeds for its type, and targetId -1 means
	 * no target.
	 */
	static void resetUnit( Actor actor )
	{
		actor.lastX = 0;
		actor.lastY = 0;

		actor.dead = false;
		actor.visible = true;
		actor.moving = true;
		actor.selected = false;

		actor.health = baseSpeeds[ actor.typeId ];
		actor.state = 0;
		actor.priority = 0;
		actor.facing = 0;
		actor.frame = 0;
		actor.targetId = -1;
	}
    
	/**
	 * Clears the load, reserve and cycleTable entries for modes 1 to 6; slot 0 is left unchanged.
	 */
	static void resetTurnState()
	{
		for( int i = 1; i < 7; ++i )
		{
			cycleTable[ i ] = 0;
			byteBuffer[ i ] = 0;
			counters[ i ] = 0;
		}

		activeMode = 0;
	}

	/**
	 * RC4 key schedule over keyBuffer; the & 0xff applied after summing signed bytes keeps k
	 * within 0 to 255. Resetting pixelX and pixelY starts the rc4Crypt keystream from its
	 * beginning.
	 */
	private void initRc4Key( byte key[] )
	{
		for( int i = 0; i < 256; i++ )
		{
			keyBuffer[ i ] = ((byte) (i));
		}
        
		for( int j = 0, k = 0; j < 256; j++ )
		{
			k = k + keyBuffer[j] + key[j % key.length] & 0xff;
			byte tmp = keyBuffer[j];
			keyBuffer[ j ] = keyBuffer[ k ];
			keyBuffer[ k ] = tmp;
		}

		pixelX = 0;
		pixelY = 0;
	}
	/**
	 * Starts at 147 and folds the bytes from last to first: multiply by 147, then XOR the byte.
	 * For "ab", 21609 ^ 98 = 21515, then 3162705 ^ 97 = 3162672; overflow wraps silently.
	 */
	private static final int hashString( String s )
	{
		int i = 147;
		byte[] bytes = s.getBytes();
		try
		{
			for( int i1 = bytes.length; i1 > 0; )
			{
				i *= 147;
				i ^= bytes[ --i1 ];
			}
		}
		catch( Exception ignored )
		{
		}
		return i;
	}
    
	/**
	 * Returns 0 until markStarted has run.
	 */
	public static long currentTime()
	{
		return hashSeed >= 1 ? System.currentTimeMillis( ) : 0L;
	}
    
	/**
	 * Returns null until the splash ends. With a class, the name resolves relative to that class;
	 * without one, a leading slash makes the name absolute and String's class loads it.
	 */
	public static InputStream openResource( Class type, String s )
	{
		if( hashSeed >= 1 )
		{
			if( type != null )
			{
				return type.getResourceAsStream( s );
			}
			if( !s.startsWith( "/" ) )
			{
				s = "/".concat( String.valueOf( s ) );
			}
			return "".getClass().getResourceAsStream( s );
		}
		else
		{
			return null;
		}
	}
    
	/**
	 * Each char becomes (c - 1) XOR its index; for example, code 0x35 at index 2 gives 0x34 ^ 2 =
	 * 0x36.
	 */
	private String decodeString( String s )
	{
		char chars[] = new char[ s.length() ];
		s.getChars( 0, s.length(), chars, 0 );
		int i = ( char ) 0;
		for( int j = 0; j < chars.length; j++ )
		{
			chars[ j ] = ( char ) ( chars[ j ] - 1 ^ i++ );
		}
		return new String( chars );
	}
    
	/**
	 * XORs k bytes from input[i..] into output[j..] with the RC4 keystream, continuing from pixelX
	 * and pixelY, so successive calls form one stream.
	 */
	private void rc4Crypt( byte input[], int i, byte output[], int j, int k )
	{
		int x = pixelX;
		int y = pixelY;
		for( int l = 0; l < k; l++ )
		{
			x = x + 1 & 0xff;
			y = y + keyBuffer[x] & 0xff;
			byte tmp = keyBuffer[x];
			keyBuffer[x] = keyBuffer[y];
			keyBuffer[y] = tmp;
			output[ j + l ] = ( byte ) ( input[ i + l ] ^ keyBuffer[ ( keyBuffer[ x ] + keyBuffer[ y ] ) & 0xff ] );
		}
		pixelX = x;
		pixelY = y;
	}
	/**
	 * Loads the SHA-1 initial words and fresh buffers; it must run before updateSha1, because
	 * finishSha1 frees the buffers.
	 */
	private final void initSha1()
	{
		frameTicks = 0x67452301;
		frameIndex = 0xefcdab89;
		hashC = 0x98badcfe;
		hashD = 0x10325476;
		hashE = 0;
		byteCount = 0L;
		bufferLength = 0;
		hashE = -1009589776; // 0xc3d2e1f0
		blockBuffer = new byte[ 64 ];
		inputSlots = new int[ 80 ];
	}
	/**
	 * Stores i big-endian at off to off+3; readInt is its inverse.
	 */
	private static void writeInt( byte buf[], int off, int i )
	{
		buf[ off++ ] = (byte) ( i >>> 24 );
		buf[ off++ ] = (byte) ( i >>> 16 );
		buf[ off++ ] = (byte) ( i >>> 8 );
		buf[ off++ ] = (byte) i;
	}

	/**
	 * Compresses one 64-byte block at off: big-endian words, a schedule expanded to 80 by XOR and
	 * rotate-left-1, then four 20-step rounds with the SHA-1 functions and constants.
	 */
	private void processSha1Block( byte[] buf, int off )
	{
		int[] w = this.inputSlots;

		int t = 0;
		while( t < 16 ){
			w[ t ] = ( buf[ off ] << 24 ) | ( (buf[ off + 1 ] & 0xff) << 16 ) | ( (buf[ off + 2 ] & 0xff) << 8 ) | (buf[ off + 3 ] & 0xff);
			t++;
			off += 4;
		}

		for( int i = 16; i < 80; i++ )
		{
			int x = w[ i - 3 ] ^ w[ i - 8 ] ^ w[ i - 14 ] ^ w[ i - 16 ];
			w[ i ] = ( x << 1 ) | (x >>> 31);
		}

		int va = frameTicks;
		int vb = frameIndex;
		int vc = hashC;
		int vd = hashD;
		int ve = hashE;
		int tmp;
		for( tmp = 0; tmp < 20; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( ( vb & vc ) | ( ~vb & vd ) ) + ve + w[ tmp ] + 1518500249;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | (vb >>> 2);
			vb = va;
			va = temp;
		}
		for( ; tmp < 40; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( vb ^ vc ^ vd ) + ve + w[ tmp ] + 1859775393;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}

		for( ; tmp < 60; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( ( vb & vc ) | ( vb & vd ) | ( vc & vd ) ) + ve + w[ tmp ] - 1894007588;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}

		for( ; tmp < 80; tmp++ )
		{
			int temp = ( ( va << 5 ) | ( va >>> 27 ) ) + ( vb ^ vc ^ vd ) + ve + w[ tmp ] - 899497514;
			ve = vd;
			vd = vc;
			vc = ( vb << 30 ) | ( vb >>> 2 );
			vb = va;
			va = temp;
		}
		// The round result is added into the chaining words; byteCount counts bits, so it rises by
		// 512 per block.
		frameTicks += va;
		frameIndex += vb;
		hashC += vc;
		hashD += vd;
		hashE += ve;
		byteCount += 0x200L;
	}
	/**
	 * Pads with 0x80, zeros to byte 56, then the bit length big-endian. If the 0x80 lands past 56,
	 * say with 60 bytes buffered, zeros fill that block and the length goes in one more. Buffers
	 * are then freed, so a second call skips padding and rewrites the same digest.
	 */
	private final void finishSha1( byte[] digest, int digestOff )
	{
		byte[] padBuf = this.blockBuffer;

		if( padBuf != null )
		{
			int bufLen = this.bufferLength;
			// bufLen counts bytes, so shifting it by 3 adds the buffered bits.
			long bitCount = this.byteCount + (bufLen << 3);

			padBuf[ bufLen++ ] = ( byte ) -128;
			if( bufLen > 56 )
			{
				for( ; bufLen < 64; bufLen++ )
				{
					padBuf[ bufLen ] = 0;
				}
				processSha1Block( padBuf, 0 );
				bufLen = 0;
			}
			for( ; bufLen < 56; bufLen++ )
			{
				padBuf[ bufLen ] = 0;
			}
			writeInt( padBuf, 56, (int) ( bitCount >> 32 ) );
			writeInt( padBuf, 60, (int) bitCount );
			processSha1Block( padBuf, 0 );
			blockBuffer = null;
			inputSlots = null;
		}

		writeInt( digest, digestOff, frameTicks );
		writeInt( digest, digestOff + 4, frameIndex );
		writeInt( digest, digestOff + 8, hashC );
		writeInt( digest, digestOff + 12, hashD );
		writeInt( digest, digestOff + 16, hashE );
	}
	private final byte[] digestSha1()
	{
		byte[] digestBuf = new byte[ 20 ];
		finishSha1( digestBuf, 0 );
		return digestBuf;
	}
    
	/**
	 * Tops up a partial block first, hashes whole blocks straight from data, then buffers the
	 * rest; with 50 buffered and 30 new, 14 complete the block and 16 are kept.
	 */
	private final void updateSha1( byte[] data, int off, int len )
	{
		if( bufferLength > 0 )
		{
			int fillLen = 64 - bufferLength;
			if( len >= fillLen )
			{
				System.arraycopy( data, off, blockBuffer, bufferLength, fillLen );
				processSha1Block( blockBuffer, 0 );
				bufferLength = 0;
				off += fillLen;
				len -= fillLen;
			}
		}
		while( len >= 64 )
		{
			processSha1Block( data, off );
			off += 64;
			len -= 64;
		}
		System.arraycopy( data, off, blockBuffer, bufferLength, len );
		bufferLength += len;
	}

	/**
	 * Null until the splash ends, or while nothing is current.
	 */
	public static Displayable currentDisplayable()
	{
		return Display.getDisplay( midlet ).getCurrent( ) == null ? null : ( hashSeed < 1 ? null : Display.getDisplay( midlet ).getCurrent( ) );
	}

	private void markStarted()
	{
		hashSeed++;
	}

	private static int readInt( byte[] buf, int off )
	{
		return ( ( buf[ off ] & 0xff ) << 24 ) | ( ( buf[ off + 1 ] & 0xff ) << 16 ) | ( ( buf[ off + 2 ] & 0xff ) << 8 ) | ( buf[ off + 3 ] & 0xff );
	}

	// Layout: header byte, 7 salt bytes, RC4 body (length, marker, content), trailing 20-byte SHA-1 check
	private byte[] decryptPayload( byte[] key, byte[] data )
	{
		// The SHA-1 of the 7 salt bytes followed by the key becomes the RC4 key for everything
		// from byte 8 on.
		int totalLen = data.length;
		// 36 is the smallest valid size: 8 header bytes, 8 for length and marker, and 20 for the
		// hash.
		if( totalLen < 36 || data[ 0 ] != headerTag )
		{
			throw new IllegalArgumentException();
		}

		initSha1();
		updateSha1( data, 1, 7 );
		updateSha1( key, 0, key.length );
		initRc4Key( digestSha1() );

		byte[] plain = new byte[ totalLen - 8 ];
		rc4Crypt( data, 8, plain, 0, totalLen - 8 );

		// The check hashes the 8 plain header bytes plus the decrypted body ahead of the hash and
		// compares the result with the last 20 decrypted bytes. With 100 input bytes, plain is 92
		// long, 72 are hashed and plain[72..92) is compared.
		initSha1();
		updateSha1( data, 0, 8 );
		updateSha1( plain, 0, totalLen - 28 );

		byte[] expectedHash = digestSha1();
		for( int i = 0; i < 20; i++ )
		{
			if( expectedHash[ i ] != plain[ totalLen - 28 + i ] )
			{
				throw new IllegalArgumentException();
			}
		}

		// declaredLen sizes the result, but the copy is always totalLen - 36 bytes, 64 for 100
		// input bytes; if declaredLen is smaller, arraycopy throws and loadPayload returns null.
		int declaredLen = readInt( plain, 0 );
		int marker = readInt( plain, 4 );
		byte[] result = new byte[ declaredLen ];

		if( marker == 0xffffffff )
		{
			System.arraycopy( plain, 8, result, 0, totalLen - 36 );
		}
		else
		{
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Builds the 16-byte key from two decoded 8-char literals and returns null on any failure,
	 * including a bad tag, size or hash.
	 */
	private byte[] loadPayload()
	{
		try
		{
			byte[] keyPart1 = new byte[ 16 ];
			byte[] prefix1 = decodeString( "57<2chee" ).getBytes();
			System.arraycopy( prefix1, 0, keyPart1, 0, 8 );

			byte[] keyPart2 = decodeString( "17g;h>a@" ).getBytes();
			System.arraycopy( keyPart2, 0, keyPart1, 8, 8 );

			return decryptPayload( keyPart1, data );
		}
		catch( Exception ignored )
		{
			return null;
		}
	}
	/**
	 * labels gets one decimal string per big-endian int from the start of the payload, and the
	 * logo is decoded from byte 0x50 on. A null payload fails at the first read, and any exception
	 * clears data and destroys the MIDlet.
	 */
	private void loadResources()
	{
		try
		{
			data = loadPayload( );
			int p = 0;
			for( int i = 0; i < labels.length; i++ )
			{
				labels[ i ] = "".concat( String.valueOf( ( ((data[p] & 0xff) << 24 )| ((data[p+1] & 0xff) << 16) | ((data[p+2] & 0xff) << 8) | (data[p+3] & 0xff)) ) );
				p += 4;
			}

            this.logo = Image.createImage(data, 0x50, data.length - 0x50);

			data = null;

            if( this.logo == null )
			{
				midlet.notifyDestroyed( );
			}
		}
		catch( Exception ignored )
		{
			data = null;
			midlet.notifyDestroyed( );
		}
	}
	/**
	 * Draws s in white with a one-pixel black outline by first stamping it black at the four
	 * neighbouring offsets; anchor 20 is TOP | LEFT.
	 */
	private static final void DrawEffect( Graphics graphics, String s, int x, int y )
	{
		graphics.setColor( 0 );

		graphics.drawString( s, x, y - 1, 20 );
		graphics.drawString( s, x - 1, y, 20 );
		graphics.drawString( s, x + 1, y, 20 );
		graphics.drawString( s, x, y + 1, 20 );

		graphics.setColor( 0xffffff );
		graphics.drawString( s, x, y, 20 );
	}

	/**
	 * Draws only during the splash. Each call decodes the next of the first 20 labels, clears to
	 * black and centres the logo with anchor 3, HCENTER | VCENTER.
	 */
	public void paint( Graphics g )
	{
		if( hashSeed < 1 )
		{
			if( this.decodeOffset < 20 )
			{
				labels[ this.decodeOffset ] = this.decodeString( labels[ this.decodeOffset ] );
				this.decodeOffset += 1;
			}

			g.setColor( 0 );
			g.fillRect( 0, 0, this.getWidth(), this.getHeight() );

			g.setColor( 0xffffff );
			if( this.logo != null )
			{
				g.drawImage( this.logo, this.getWidth() / 2, this.getHeight() / 2, 3 );
			}
		}
	}

	/**
	 * True when the stored constant differs from the hash of labels[9] minus decodeMask; the
	 * result depends on decodeMask having reached its final value and on paint having decoded the
	 * label.
	 */
	public static boolean verifyCheck9()
	{
		return cfgSeed9 != hashString( labels[ 9 ] ) - decodeMask;
	}

	/**
	 * Same test as verifyCheck9, applied to labels[18] and cfgSeed18.
	 */
	public static boolean verifyCheck18()
	{
		return cfgSeed18 != hashString(labels[18]) - decodeMask;
	}

	/**
	 * Same test as verifyCheck9, applied to labels[6] and cfgSeed6.
	 */
	public static boolean verifyCheck6()
	{
		return cfgSeed6 != hashString(labels[6]) - decodeMask;
	}
	
}
