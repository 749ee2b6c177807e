package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
	public static final int screenWidth;
	public static Font font;
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static Main game;
	public static Actor currentLevel;

	public static boolean paused;
	public static boolean suspended;
	public boolean dirty;
	public boolean needsRedraw;

	public static int currentMenu;
	public static int menuIndex;

	public boolean dirty2;

	public static Actor focusActor;
	public static PlayerData player;
	public static ItemBag deckList;
	public static ItemBag bulletList;
	public static ItemBag cardDeck;
	public static ItemBag cardStack;
	public static int battleFrom;
	public static int battleTo;
	public int cursorX2;
	public static int lastTouchX;

	public static boolean isTouchDown;
	public static ItemBag activeBag;
	public static Actor cameraTarget;
	public static int shakeTimer;
	public static int shakeAmount;

	public static int selectedTabIndex;

	public static int selectedIndex;

	public static int gold;

	public static byte loadStage;
	public static byte data[];
	public static int totalAnimations;
	public static byte animationNames[];
	public static int numAttributeEntries;
	public static short attrIds[];
	public static int numFrames;
	public static int frameOffsets[];
	public static short graphRightClipLen[];
	public static short graphLeftClipLen[];
	public static int effectCount;
	public static short effectIds[];
	public static short effectLengths[];
	public static short effectFrameIds[][];
	public static byte effectData[][][];

	// Parses the animation header held in data and returns the offset behind it.
	private static int loadAnimHeader() {
		int pos = 0;

		totalAnimations = data[pos];
		pos++;
		animationNames = new byte[totalAnimations];

		for (int i = 0; i < totalAnimations; i++) {

			animationNames[i] = data[pos];
			pos++;
		}

		numAttributeEntries = readUnsigned(data, pos, 2);
		pos += 2;
		attrIds = new short[numAttributeEntries];

		for (int i = 0; i < numAttributeEntries; i++) {
			attrIds[i] = (short) readUnsigned(data, pos, 2);
			pos += 2;
		}

		numFrames = readUnsigned(data, pos, 2);
		pos += 2;
		frameOffsets = new int[numFrames];
		graphRightClipLen = new short[numFrames * 4];
		graphLeftClipLen = new short[numFrames * 4];

		for (int i = 0; i < numFrames; i++) {
			frameOffsets[i] = pos;

			// The right clip values are four unsigned shorts 16, 18, 20 and 22 bytes into the
			// frame record. The left clip values follow at 24 to 30.
			graphRightClipLen[i * 4] = (short) readUnsigned(data, pos + 12 + 3
					+ 1, 2);
			graphRightClipLen[i * 4 + 1] = (short) readUnsigned(data, pos + 14
					+ 3 + 1, 2);
			graphRightClipLen[i * 4 + 2] = (short) readUnsigned(data, pos + 16
					+ 3 + 1, 2);
			graphRightClipLen[i * 4 + 3] = (short) readUnsigned(data, pos + 18
					+ 3 + 1, 2);

			graphLeftClipLen[i * 4] = (short) readUnsigned(data, pos + 20 + 3
					+ 1, 2);
			graphLeftClipLen[i * 4 + 1] = (short) readUnsigned(data, pos + 22
					+ 3 + 1, 2);
			graphLeftClipLen[i * 4 + 2] = (short) readUnsigned(data, pos + 24
					+ 3 + 1, 2);
			graphLeftClipLen[i * 4 + 3] = (short) readUnsigned(data, pos + 26
					+ 3 + 1, 2);

			// Each frame record is its 2-byte length field plus 16 more bytes, so the next frame
			// starts 16 + length bytes on. For length 20 at pos 100, the next frame starts at 136.
			pos += 16 + readUnsigned(data, pos, 2);
		}

		// The object pool walks activeCountA entries, so it is set to the frame count read here.
		activeCountA = numFrames;

		return pos;
	}

	private static void clearLoadedData() {

		if (loadStage == 10) {
			currentLevel = null;
		}

		totalAnimations = 0;
		animationNames = null;
		numFrames = 0;
		numAttributeEntries = 0;
		attrIds = null;
		frameOffsets = null;
		graphRightClipLen = null;
	}

	private static void clearEffectData() {
		effectCount = 0;
		effectIds = null;
		effectLengths = null;
		effectFrameIds = null;
		effectData = null;
	}

	private static int loadEffects(int pos) {
		effectCount = readByte(data, pos);

		if (effectCount == 0)
			return pos + 1;
		pos++;
		effectIds = new short[effectCount];
		effectLengths = new short[effectCount];
		effectFrameIds = new short[effectCount][];
		effectData = new byte[effectCount][][];

		for (int i = 0; i < effectCount; i++) {
			effectIds[i] = readShort2(data, pos);
			pos += 2;

			byte n = readByte(data, pos);
			pos += 1;

			effectLengths[i] = n;
			effectFrameIds[i] = new short[n];
			effectData[i] = new byte[n][];

			for (int j = 0; j < n; j++) {
				effectFrameIds[i][j] = readShort2(data, pos);
				pos += 2;

				int k = readByte(data, pos);
				pos += 1;

				effectData[i][j] = new byte[k * 10];
				copyBytes(data, pos, effectData[i][j]);
				pos += effectData[i][j].length;
			}
		}
		return pos;
	}

	public static Frame animFrames[];
	public static Image animImages[];
	public static int animFrameTotal;
	public static int animFrameDurations[];

	public static void clearAnimCache() {
		animImages = null;
		animFrames = null;

		animFrameTotal = 0;
		animFrameDurations = null;
	}

	private static Frame loadAnimFrame(int id) {
		DataInputStream in = null;

		if (animFrames == null) {

			try {
				in = openResourceStream(ResourcePaths.resourcePaths[0]);
				animFrameTotal = in.readShort();
				animFrames = new Frame[animFrameTotal];
				animFrameDurations = new int[animFrameTotal];

			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
						// Every stream opened through openAnimStream refills indexTable, so it is
						// dropped on close to free memory.
						indexTable = null;
						System.gc();
						in = null;
					} catch (IOException e2) {
					}
				}
			}
		}

		try {
			// animFrames stays null if the header read above failed, and this line then throws.
			// The catch only logs it and the return line throws again.
			if (animFrames[id] == null) {
				in = openAnimStream(ResourcePaths.resourcePaths[0], id);
				in.readUnsignedShort();

				Frame aniFrame = new Frame();
				aniFrame.load(in);

				animFrames[id] = aniFrame;

				animFrameDurations[id] = aniFrame.flags;
			}

		} catch (Exception e) {
			logMessage("anim");

		} finally {
			if (in != null) {
				try {
					in.close();
					indexTable = null;
					System.gc();
				} catch (IOException e2) {
				}
			}

		}
		return animFrames[id];
	}

	// Sorts the ids, then reads the wanted frames in file order and skips the
	// entries between them.
	private static Frame[] loadAnimFrames(short[] ids) {
		DataInputStream in = null;

		int last = ids.length - 1;

		for (int i = 0; i < ids.length - 1; i++) {
			for (int j = 0; j < last - i; j++) {
				if (ids[j] > ids[j + 1]) {
					int temp = ids[j];
					ids[j] = ids[j + 1];
					ids[j + 1] = (short) temp;
				}
			}
		}

		// rows[0] is the number of entries before the first id. Each later row is the gap between
		// two sorted ids: ids 2, 3 and 7 give rows 2, 0 and 3. A duplicate id gives -1, and that
		// entry is never read.
		int[] rows = new int[ids.length];
		// An empty ids array throws here.
		rows[0] = ids[0];

		for (int i = 0; i < rows.length - 1; i++) {
			rows[i + 1] = ids[i + 1] - ids[i] - 1;
		}

		try {
			in = openResourceStream(ResourcePaths.resourcePaths[0]);

			if (animFrames == null) {
				animFrameTotal = in.readShort();
				animFrames = new Frame[animFrameTotal];
				animFrameDurations = new int[animFrameTotal];

				// The frame file begins with a count and a 6-byte-per-entry index. The index must
				// be consumed so the stream lands on the first entry.
				soundCount = animFrameTotal;
				indexTable = new byte[soundCount * 6];

				in.readFully(indexTable, 0, soundCount * 6);
			}

			for (int i = 0; i < rows.length; i++) {
				// A zero gap means the stream already sits at this entry. It is read only if it is
				// not cached, and if it is cached it is not skipped either. After a cached entry
				// the stream falls out of step with the later gaps.
				if (rows[i] == 0) {
					if (animFrames[ids[i]] == null) {
						in.readUnsignedShort();

						Frame aniFrame = new Frame();
						aniFrame.load(in);

						animFrames[ids[i]] = aniFrame;
						animFrameDurations[ids[i]] = aniFrame.flags;
					}

				} else if (rows[i] > 0) {
					for (int k = 0; k < rows[i]; k++) {
						// Each skipped entry starts with its own length, which is the number of
						// bytes to skip.
						int jump = in.readUnsignedShort();
						in.skip(jump);
					}
					in.readUnsignedShort();

					Frame aniFrame = new Frame();
					aniFrame.load(in);

					animFrames[ids[i]] = aniFrame;

					animFrameDurations[ids[i]] = aniFrame.flags;
				}
			}

		} catch (Exception e) {
			logMessage(e.toString() + "anim");

		} finally {
			if (in != null) {
				try {
					in.close();
					indexTable = null;
					System.gc();
				} catch (IOException e2) {
				}
			}
		}
		return animFrames;
	}

	public static void prepareAnimImages(int idx, boolean secondImage) {

		if (animImages == null) {
			animImages = new Image[ImagePaths.imagePaths.length];
		}

		Frame currentAnimation = animFrames[idx];

		// Animations with bit 0 set carry no images, so nothing is loaded or bound for them.
		if ((currentAnimation.flags & 0x1) != 0)
			return;

		for (int i = 0; i < currentAnimation.imageIds.length; i++) {
			int imgIdx = currentAnimation.imageIds[i];

			if (animImages[imgIdx] == null) {
				if (secondImage) {
					DataInputStream in = null;

					try {
						in = openAnimStream("/ai.bin", imgIdx);

						int size = in.readUnsignedShort();
						byte[] data = new byte[size];
						in.read(data);

						animImages[imgIdx] = Image.createImage(data, 0,
								data.length);
					} catch (Exception e) {
					} finally {
						if (in != null) {
							try {
								in.close();
								indexTable = null;
								System.gc();
							} catch (IOException e2) {
							}
						}
					}
				} else {

					try {
						String fullPath = splitAndJoin("/" + ImagePaths.imagePaths[imgIdx],
								".png", ".dat");
						animImages[imgIdx] = loadImageResource(fullPath);
					} catch (Exception e) {
						logMessage("   error animation image");
					}
				}
			}
		}

		// After the images load, every pooled or listed actor playing this animation gets its
		// image array rebound.
		for (int i = 0; i < activeCountA; i++) {
			if (objects[i] != null) {
				if (objects[i].frame != null) {
					if (objects[i].animIndex == idx) {

						objects[i].images = new Image[currentAnimation.imageIds.length];

						for (int j = 0; j < currentAnimation.imageIds.length; j++) {
							objects[i].images[j] = animImages[currentAnimation.imageIds[j]];
						}
					}
				}
			}
		}

		for (int i = 0; i < activeCountB; i++) {
			if (bullets[i] != null) {
				if (bullets[i].frame != null) {
					if (bullets[i].animIndex == idx) {
						bullets[i].images = new Image[currentAnimation.imageIds.length];

						for (int j = 0; j < currentAnimation.imageIds.length; j++) {
							bullets[i].images[j] = animImages[currentAnimation.imageIds[j]];
						}
					}
				}
			}
		}
	}

	private static String splitAndJoin(String str, String sp1, String sp2) {
		ItemBag temp = splitString(str, sp1);
		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < temp.size; i++) {
			ret.append(temp.get(i));

			if (i != temp.size - 1) {
				ret.append(sp2);
			}
		}

		logMessage(ret.toString());

		return ret.toString();
	}

	private static ItemBag splitString(String str, String sp) {
		ItemBag tempString = new ItemBag();
		String rest = str;
		String part = null;

		while (rest.indexOf(sp) != -1) {
			part = rest.substring(0, rest.indexOf(sp));
			rest = rest.substring(rest.indexOf(sp) + sp.length());

			tempString.add(part);
		}
		tempString.add(rest);
		return tempString;
	}

	// The resource files hold the image without its PNG signature.
	private static Image loadImageResource(String fullPath) {
		byte[] data = null;

		try {
			InputStream is = "".getClass().getResourceAsStream(fullPath);
			DataInputStream in = new DataInputStream(is);
			int size = in.readInt();

			// The stored data lacks the PNG signature, so it is put back in front: signature bytes
			// first, then size bytes from the file.
			data = new byte[size + GameConstants.pngSignature.length];

			for (int i = 0; i < GameConstants.pngSignature.length; i++) {
				data[i] = GameConstants.pngSignature[i];
			}

			for (int i = 0; i < size; i++) {
				data[i + GameConstants.pngSignature.length] = in.readByte();
			}
			in.close();

		} catch (Exception e) {
			logMessage(e.toString() + "图片加载错误" + fullPath);
		}
		// If the read failed, data is null and this line throws to the caller.
		return Image.createImage(data, 0, data.length);
	}

	public static void unloadAnimImages(int idx) {
		if (animFrames == null)
			return;
		Frame frame = animFrames[idx];

		for (int i = 0; i < frame.imageIds.length; i++) {
			int imgIdx = frame.imageIds[i];
			animImages[imgIdx] = null;

			for (int j = 0; j < activeCountA; j++) {
				// This loop assumes every slot below activeCountA holds an actor.
				if (objects[j].animIndex == idx) {
					objects[j].setFlag(16, true);

					objects[j].images = null;
				}
			}
		}
		System.gc();
	}

	public static final Object images[];

	public static Image getCachedImage(int id) {

		if (images[id] == null) {
			try {

				images[id] = loadImageResource(splitAndJoin(ResourcePaths.resourcePaths[id], ".png",
						".dat"));
			} catch (Exception e) {
				logMessage("!!! " + ResourcePaths.resourcePaths[id]);
			}
		}

		return (Image) images[id];
	}

	private static void releaseImage(Image ai) {
		if (ai != null) {
			for (int i = 0; i < images.length; i++) {
				if (ai.equals(images[i])) {
					images[i] = null;
					return;
				}
			}
		}
	}

	public static void clearCachedImage(int id) {
		images[id] = null;
	}

	public static Actor objects[];
	public static int activeCountA;

	public static Actor bullets[];
	public static int activeCountB;

	public static int attrCapacity;
	public static int freeIndex;
	public static int spareCount;

	private static void resetObjectCounters() {

		activeCountB = 0;
		activeCountA = 0;

		for (int i = 0; i < attrCapacity; i++) {

			objects[i].reset();
			objects[i].images = null;

			objects[i].activeIndex = -1;
		}
	}

	private static void allocateObjects() {
		activeCountB = 0;
		activeCountA = 0;

		objects = new Actor[attrCapacity];
		bullets = new Actor[attrCapacity];

		for (int i = 0; i < attrCapacity; i++) {

			objects[i] = new Actor();
			objects[i].activeIndex = -1;
		}
		freeIndex = attrCapacity;
		spareCount = 0;
	}

	public static Actor createObject(int type, int id, boolean isPool) {
		Actor actor;
		loadAnimFrame(type);
		prepareAnimImages(type, false);

		if (isPool) {
			// Pooled actors are taken from the end of objects downward, so freeIndex counts the
			// slots still free. It reaches -1 after attrCapacity creations.
			freeIndex -= 1;
			actor = objects[freeIndex].init(freeIndex, type, id);

			objects[freeIndex].activate();
			spareCount++;
		} else {
			actor = new Actor();
			// Actors outside the pool take the current freeIndex as their slot number without
			// claiming it.
			actor.init(freeIndex, type, id);
		}
		return actor;
	}

	private static void swapObjects(Actor[] arr, int p1, int p2) {
		Actor temp = arr[p2];
		arr[p2] = arr[p1];
		arr[p1] = temp;
	}

	public static Actor findObjectById(int id) {
		for (int i = 0; i < objects.length; i++) {
			if (id == objects[i].id)
				return objects[i];
		}

		return null;
	}

	private static void removeObject(int type) {

		int i;
		if (type < numFrames) {
			i = type;

			objects[type].reset();

			objects[type].activeIndex = i;

			objects[type].setFlag(28, true);
		} else {
			i = type;

			// The loop swaps the cleared actor toward the end of the active range, moving each
			// later actor down one place.
			for (; i < activeCountA && type < activeCountA; i++) {
				if (objects[i].activeIndex > -1) {
					objects[i + 1].activeIndex--;
					objects[i].activeIndex = -1;
					objects[i].reset();

					Actor temp = objects[i + 1];
					objects[i + 1] = objects[i];
					objects[i] = temp;
				}
			}
			activeCountA--;
		}
		collectActiveObjects();

	}

	private static void collectActiveObject(int id) {
		Actor obj = objects[id];

		// Inactive, flagged, frameless and image-less actors are left out of the bullets list.
		if (obj.activeIndex <= -1 || obj.hasFlag(80)
				|| obj.frame == null || (obj.frame.flags & 1) != 0) {
			return;
		}
		bullets[activeCountB] = obj;
		activeCountB++;
	}

	public static void collectActiveObjects() {

		activeCountB = 0;

		for (int i = 0; i < activeCountA; i++)
			collectActiveObject(i);

	}

	public static boolean isQuestDone;
	public static boolean isSoundInit;
	public static int currentSound;
	public static int currentLoops;
	public static long lastSoundTime;

	private static void logMessage(String s) {
		System.out.println(s);
	}

	private static DataInputStream openResourceStream(String path) {
		InputStream is = path.getClass().getResourceAsStream(path);
		DataInputStream in = new DataInputStream(is);
		return in;
	}

	// Reads the offset table of a packed resource and positions the stream at
	// the entry id.
	private static DataInputStream openAnimStream(String path, int id)
			throws Exception {
		InputStream is = path.getClass().getResourceAsStream(path);
		DataInputStream in = new DataInputStream(is);
		soundCount = in.readUnsignedShort();
		indexTable = new byte[soundCount * 6];
		in.readFully(indexTable, 0, soundCount * 6);

		int offset = 0;
		// Each index entry is 6 bytes: a 4-byte end offset, then a 2-byte unit id. A unit id of -1
		// (0xFFFF read into a short) means the entry has its own data. Any other value means the
		// entry reuses the data of that unit.
		short unitId = (short) readUnsigned(indexTable, id * 6 + 4, 2);

		if (unitId == -1) {
			// An entry's data starts at the previous entry's end offset; entry 0 starts at 0.
			// While the offset read is -1, the loop steps back one entry at a time. The loop reads
			// index -1 if no earlier entry holds a real offset.
			offset = (id > 0) ? readUnsigned(indexTable, (id - 1) * 6, 4) : 0;

			for (int i = id - 1; offset == -1; offset = readUnsigned(indexTable,
					i-- * 6, 4))
				;

		} else {
			offset = (unitId > 0) ? readUnsigned(indexTable, (unitId - 1) * 6, 4) : 0;

			for (int i = unitId - 1; offset == -1; offset = readUnsigned(indexTable,
					i-- * 6, 4)) {
			}
		}
		// The offset is counted from the end of the index table, since the stream is already
		// positioned there.
		in.skip(offset);
		return in;
	}

	private static int getSoundSize(int id) {
		int startOffs = 0;
		if (id > 0) {
			startOffs = readUnsigned(indexTable, (id - 1) * 6, 4);
		}

		// The size is this entry's end offset minus the previous one's. If entry 3 ends at 900 and
		// entry 2 at 700, the size is 200.
		int endOffs = readUnsigned(indexTable, id * 6, 4);
		return endOffs - startOffs;
	}

	public static byte indexTable[];
	public static int soundCount;

	public static final int readUnsigned(byte buffer[], int offset, int nrOfBytes) {
		int value = 0;
		for (int i = 0; i < nrOfBytes; i++) {
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}

	public static short readShort2(byte buffer[], int offset) {
		return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xFF));
	}

	public static byte readByte(byte buffer[], int offset) {
		return buffer[offset];
	}

	private static byte[] copyBytes(byte b[], int offset, byte dst[]) {
		System.arraycopy(b, offset, dst, 0, dst.length);
		return dst;
	}

	public static Player musicPlayers[];

	private static void loadSound(int idx) {
		if (musicPlayers[idx] == null) {
			DataInputStream in = null;

			try {
				in = openAnimStream(ResourcePaths.resourcePaths[96], idx);

				int size = getSoundSize(idx);
				byte[] data = new byte[size];
				in.readFully(data);

				InputStream is = new ByteArrayInputStream(data);

				musicPlayers[idx] = Manager.createPlayer(is,
						"audio/midi");
				musicPlayers[idx].realize();

				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
						indexTable = null;
						System.gc();
					} catch (IOException e2) {
					}
				}
			}

			lastSoundTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int idx, int loops) {

		if (idx < 0) {
			return;
		}
		currentLoops = loops;

		currentSound = idx;

		// The requested sound is still recorded while sound is off or isQuestDone is set, so it
		// can be started later.
		if (!isSoundInit || isQuestDone) {
			return;
		}

		if (musicPlayers == null) {
			try {
				DataInputStream in = openAnimStream(ResourcePaths.resourcePaths[96], 0);
				byte data[] = null;

				in.close();

				musicPlayers = new Player[soundCount];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		loadSound(idx);

		// State 400 is Player.STARTED. A playing or missing player causes the sound recorded as
		// current to be stopped before this one starts.
		if (musicPlayers[idx] == null || musicPlayers[idx].getState() == 400) {
			stopCurrentSound();
		}

		try {
			long elapsed = System.currentTimeMillis() - lastSoundTime;

			// Restarts within 100 ms of the last load or stop wait first.
			if (elapsed < 100) {
				Thread.sleep(100);
			}

			currentLoops = loops;
			currentSound = idx;

			musicPlayers[idx].setLoopCount(loops);
			musicPlayers[idx].start();
		} catch (Exception e) {
			logMessage("pSd");
		}
	}

	private static void stopSound(int idx, boolean release) {

		if (idx < 0)
			return;
		if (musicPlayers == null || musicPlayers[idx] == null) {
			return;
		}
		try {
			musicPlayers[idx].stop();

			if (release) {
				musicPlayers[idx].close();
				musicPlayers[idx] = null;

				currentSound = -1;
				currentLoops = -1;
				System.gc();
			}
			lastSoundTime = System.currentTimeMillis();

		} catch (Exception e) {
			logMessage("sSd");
		}
	}

	private static void stopCurrentSound() {

		stopSound(currentSound, false);

	}

	public static boolean isDataLoaded;
	public Hero cursorHero;

	public static int inputPressed;
	public static int critCount;
	public static int dodgeCount;
	public static int healCount;

	public static int pressTicks;

	public static int hitCount;
	public static int keyMask;

	public static int keyBits[];

	public static void resetInput() {

		// Keys held at reset are counted as released on the next read.
		critCount = critCount | inputPressed;
		dodgeCount = 0;
		healCount = 0;
		inputPressed = 0;
		hitCount = 0;
		pressTicks = 0;

		keyMask = 0;
		for (int i = 0; i < 32; i++) {
			keyBits[i] = 0;
		}
	}

	private static int readInputState() {
		return keyMask;
	}

	private static void updateInput() {
		int currentInput = readInputState();

		// Pressed means down now but not last tick. Released means down last tick but not now.
		inputPressed = ~hitCount & currentInput;

		critCount = hitCount & ~currentInput;

		hitCount = currentInput;

		pressTicks++;

		if (inputPressed != 0) {

			// the same key pressed again within 4 ticks counts as a double press
			if (healCount != 0 && pressTicks < 4 && healCount == inputPressed) {
				dodgeCount = inputPressed;
				healCount = 0;
			} else {
				pressTicks = 0;
				dodgeCount = 0;
				healCount = inputPressed;
			}

		} else if (dodgeCount != 0) {
			dodgeCount = 0;
		}

	}

	public static boolean isKeyHeld(int key) {
		if ((hitCount & key) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int key) {
		if ((inputPressed & key) != 0)
			return true;
		return false;
	}

	public final void keyPressed(int keyCode) {
		// debug keys that change the player's stats and gold
		if (keyCode == Canvas.KEY_NUM9) {
			player.hp += 200;
			player.maxHp += 200;
			player.mp += 200;
			player.maxMp += 200;
			player.attack += 100;
			player.defense += 100;
			gold = 10000000;
		}
		if (keyCode == Canvas.KEY_POUND) {
			player.hp = 100;
			player.maxHp = 100;
			player.mp = 100;
			player.maxMp = 100;
			player.attack = 1;
			player.defense = 1;
			gold = 10000000;
		}
		if (keyCode == Canvas.KEY_STAR) {
			player.hp = 10000;
			player.maxHp = 10000;
			player.mp = 10000;
			player.maxMp = 10000;
			player.attack = 10000;
			player.defense = 10000;
			gold = 10000000;
		}

		int key = keyToMask(keyCode);

		pressKeyMask(key);
	}

	public final void keyReleased(int keyCode) {

		int key = keyToMask(keyCode);

		releaseKeyMask(key);
	}

	private static void pressKeyMask(int key) {

		keyMask |= key;
	}

	private static void releaseKeyMask(int key) {

		keyMask &= ~key;
	}

	// Maps a key code to its bit in keyMask; 0 for unknown keys.
	private int keyToMask(int keyCode) {
		int bit = 0;

		switch (keyCode) {

		case Canvas.KEY_POUND:
			bit = 1048576;
			break;

		case Canvas.KEY_STAR:
			bit = 524288;
			break;

		case Canvas.KEY_NUM0:
			bit = 65536;
			break;

		case Canvas.KEY_NUM1:
			bit = 4096;
			break;

		case Canvas.KEY_NUM2:
			bit = 256;
			break;

		case Canvas.KEY_NUM3:
			bit = 8192;
			break;

		case Canvas.KEY_NUM4:
			bit = 512;
			break;

		case Canvas.KEY_NUM5:
			bit = 128;
			break;

		case Canvas.KEY_NUM6:
			bit = 1024;
			break;

		case Canvas.KEY_NUM7:
			bit = 16384;
			break;

		case Canvas.KEY_NUM8:
			bit = 2048;
			break;

		case Canvas.KEY_NUM9:
			bit = 32768;
			break;

		default:
			try {

				// Keys not on the number pad map through their game action to the direction bits
				// 1, 2, 4 and 8.
				switch (getGameAction(keyCode)) {
				case Canvas.UP:
					return 4;
				case Canvas.LEFT:
					return 1;
				case Canvas.RIGHT:
					return 2;
				case Canvas.DOWN:
					return 8;
				}
			} catch (Exception e) {
			}

			// soft keys
			switch (Math.abs(keyCode)) {

			case 5:
			case 20:
				bit = 16;
				break;
			case 6:
			case 21:
				bit = 32;
				break;

			case 7:
			case 22:
				bit = 64;
				break;

			}
		}

		return bit;
	}
}
