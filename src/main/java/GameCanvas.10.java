/*
 * Slices seven bundled PNG sheets into many SpriteImage tables, and provides small drawing, range,
 * random and storage helpers for a full-screen game canvas. loadSprites must run before any sprite
 * table is read, because every table is built there and unfilled slots stay null. The two Random
 * objects are separate streams: chance draws from rng and randomRange from rngAlt. loadScores and
 * saveScores both use the store field, opening the "s" record store and closing it within one
 * call. A matching load needs an array of the same length as the one saved.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the canvas covers the whole screen rather than leaving room for
 * the standard softkey area.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	byte state = 0;
	int[] flags = new int[4];
	/**
	 * With the MIDP font constants, 0, 0, 8 select the system face, plain style and small size.
	 */
	Font font = Font.getFont(0, 0, 8);
	int counter;
	int[] data = new int[12];
	int index = 0;
	Image background;
	Image heroImage;
	Image cursorImage;
	Image bannerImage;
	Image background2;
	Image barImage;
	Image backImage;
	SpriteImage[] bgSprites;
	SpriteImage[] effectSprites;
	SpriteImage[] bulletSprites;
	SpriteImage[] extraSprites;
	SpriteImage[] itemSprites;
	SpriteImage[] effectSprites2;
	SpriteImage[] hudSprites;
	SpriteImage[] itemSprites2;
	SpriteImage[] arrowFrames;
	SpriteImage[] ammoSprites;
	SpriteImage[] bonusSprites;
	SpriteImage[] bossSprites;
	SpriteImage[] heroSprites;
	SpriteImage[] enemyFrames;
	SpriteImage[] doorSprites;
	SpriteImage[] gemFrames;
	/**
	 * Separate from rngAlt so that calls to chance and to randomRange do not consume values from
	 * each other's sequence.
	 */
	private Random rng = new Random();
	private Random rngAlt = new Random();
	/**
	 * Holds an open record store only while loadScores or saveScores runs, and is set back to null
	 * after a successful close.
	 */
	private RecordStore store;
	/**
	 * Loads the sheets, then cuts each table from one sheet by calling SpriteImage.create with the
	 * source image and six ints. Any table index not assigned here keeps Java's default null, so
	 * drawing code must only use the indices filled below.
	 */
	private void loadSprites() {
		try {
			// If any createImage throws, the catch leaves that image field and every later one in
			// this list unassigned. The slicing below still runs with whatever images were set.
			background = Image.createImage("/1_1.png");
			heroImage = Image.createImage("/1_2.png");
			cursorImage = Image.createImage("/i.png");
			bannerImage = Image.createImage("/2.png");
			background2 = Image.createImage("/4.png");
			barImage = Image.createImage("/5.png");
			backImage = Image.createImage("/6.png");
		} catch (Exception ex) {
		}
		// There are 52 slots, but indices 30, 31 and 37 to 39 are never assigned and stay null.
		ammoSprites = new SpriteImage[52];
		ammoSprites[0] = SpriteImage.create(bannerImage, 32, 48, 16, 16, 0, 0);
		ammoSprites[1] = SpriteImage.create(bannerImage, 64, 48, 16, 16, 0, 0);
		ammoSprites[2] = SpriteImage.create(bannerImage, 64, 16, 16, 16, 0, 0);
		ammoSprites[3] = SpriteImage.create(bannerImage, 112, 32, 16, 16, 0, 0);
		ammoSprites[4] = SpriteImage.create(bannerImage, 105, 75, 6, 5, 0, 0);
		ammoSprites[5] = SpriteImage.create(bannerImage, 0, 32, 16, 16, 0, 0);
		ammoSprites[6] = SpriteImage.create(bannerImage, 48, 32, 16, 16, 0, 0);
		ammoSprites[7] = SpriteImage.create(bannerImage, 80, 32, 16, 16, 0, 0);
		ammoSprites[8] = SpriteImage.create(bannerImage, 96, 32, 16, 16, 0, 0);
		ammoSprites[9] = SpriteImage.create(bannerImage, 112, 16, 16, 16, 0, 0);
		ammoSprites[10] = SpriteImage.create(bannerImage, 96, 65, 16, 6, 0, 0);
		ammoSprites[11] = SpriteImage.create(bannerImage, 64, 32, 16, 16, 0, 0);
		ammoSprites[12] = SpriteImage.create(bannerImage, 121, 72, 5, 5, 0, 0);
		ammoSprites[13] = SpriteImage.create(bannerImage, 80, 0, 16, 16, 0, 0);
		ammoSprites[14] = SpriteImage.create(bannerImage, 96, 72, 8, 10, 0, -6);
		ammoSprites[15] = SpriteImage.create(bannerImage, 112, 48, 8, 16, 0, 0);
		ammoSprites[16] = SpriteImage.create(bannerImage, 112, 0, 16, 16, 0, 0);
		ammoSprites[17] = SpriteImage.create(bannerImage, 96, 54, 16, 8, 0, 0);
		ammoSprites[18] = SpriteImage.create(bannerImage, 96, 49, 16, 3, 0, -13);
		ammoSprites[19] = SpriteImage.create(bannerImage, 0, 48, 16, 16, 0, 0);
		ammoSprites[20] = SpriteImage.create(bannerImage, 113, 65, 7, 10, 0, 0);
		ammoSprites[21] = SpriteImage.create(bannerImage, 64, 0, 16, 16, 0, 0);
		ammoSprites[22] = SpriteImage.create(bannerImage, 121, 67, 5, 3, 0, -13);
		ammoSprites[23] = SpriteImage.create(bannerImage, 120, 48, 8, 16, 0, 0);
		ammoSprites[24] = SpriteImage.create(bannerImage, 48, 0, 16, 16, 0, 0);
		ammoSprites[25] = SpriteImage.create(bannerImage, 48, 48, 16, 16, 0, 0);
		ammoSprites[26] = SpriteImage.create(bannerImage, 96, 0, 16, 16, 0, 0);
		ammoSprites[27] = SpriteImage.create(bannerImage, 32, 32, 16, 16, 0, 0);
		ammoSprites[28] = SpriteImage.create(bannerImage, 96, 16, 16, 16, 0, 0);
		ammoSprites[29] = SpriteImage.create(bannerImage, 80, 48, 16, 16, 0, 0);
		// The index jumps from 29 to 32, so slots 30 and 31 remain null.
		ammoSprites[32] = SpriteImage.create(bannerImage, 80, 16, 16, 16, 0, 0);
		ammoSprites[33] = SpriteImage.create(bannerImage, 16, 32, 16, 16, 0, 0);
		ammoSprites[34] = SpriteImage.create(bannerImage, 48, 16, 16, 16, 0, 0);
		ammoSprites[35] = SpriteImage.create(bannerImage, 113, 78, 2, 2, 0, 0);
		ammoSprites[36] = SpriteImage.create(bannerImage, 117, 78, 2, 2, 0, 0);
		// The index jumps from 36 to 40, so slots 37 to 39 remain null.
		ammoSprites[40] = SpriteImage.create(bannerImage, 16, 16, 16, 16, 0, 0);
		ammoSprites[41] = SpriteImage.create(bannerImage, 0, 64, 16, 19, 0, 0);
		ammoSprites[42] = SpriteImage.create(bannerImage, 38, 64, 16, 19, 0, 3);
		ammoSprites[43] = SpriteImage.create(bannerImage, 18, 65, 18, 16, 0, 0);
		ammoSprites[44] = SpriteImage.create(bannerImage, 76, 64, 19, 19, 0, 0);
		ammoSprites[45] = SpriteImage.create(bannerImage, 56, 64, 19, 19, 0, 3);
		ammoSprites[46] = SpriteImage.create(bannerImage, 32, 16, 16, 16, 0, 0);
		ammoSprites[47] = SpriteImage.create(bannerImage, 0, 16, 16, 16, 0, 0);
		ammoSprites[48] = SpriteImage.create(bannerImage, 16, 0, 16, 16, 0, 0);
		ammoSprites[49] = SpriteImage.create(bannerImage, 32, 0, 16, 16, 0, 0);
		ammoSprites[50] = SpriteImage.create(bannerImage, 0, 0, 16, 16, 0, 0);
		ammoSprites[51] = SpriteImage.create(bannerImage, 16, 48, 16, 16, 0, 0);
		// Only indices 1, 2, 4 and 5 are filled, so effectSprites[0] and effectSprites[3] are
		// null.
		effectSprites = new SpriteImage[6];
		effectSprites[1] = SpriteImage.create(background2, 0, 0, 12, 16, 12, 19);
		effectSprites[2] = SpriteImage.create(background2, 12, 0, 13, 12, 13, 3);
		effectSprites[4] = SpriteImage.create(background2, 25, 0, 7, 19, 6, 9);
		effectSprites[5] = SpriteImage.create(background2, 32, 0, 7, 14, 6, 6);
		// Indices 5 and 13 of the 25 are skipped and stay null. All the other entries are cut from
		// barImage.
		enemyFrames = new SpriteImage[25];
		enemyFrames[0] = SpriteImage.create(barImage, 8, 0, 23, 11, 0, 3);
		enemyFrames[1] = SpriteImage.create(barImage, 52, 0, 19, 12, 0, 3);
		enemyFrames[2] = SpriteImage.create(barImage, 31, 0, 21, 12, 0, 3);
		enemyFrames[3] = SpriteImage.create(barImage, 71, 0, 19, 12, 0, 3);
		enemyFrames[4] = SpriteImage.create(barImage, 90, 0, 12, 12, 0, 0);
		enemyFrames[6] = SpriteImage.create(barImage, 0, 46, 9, 5, 2, 0);
		enemyFrames[7] = SpriteImage.create(barImage, 30, 45, 9, 5, 0, 0);
		enemyFrames[8] = SpriteImage.create(barImage, 104, 2, 2, 2, 0, 0);
		enemyFrames[9] = SpriteImage.create(barImage, 102, 2, 2, 2, 0, 0);
		enemyFrames[10] = SpriteImage.create(barImage, 104, 0, 2, 2, 0, 0);
		enemyFrames[11] = SpriteImage.create(barImage, 102, 0, 2, 2, 0, 0);
		enemyFrames[12] = SpriteImage.create(barImage, 3, 0, 5, 10, 0, 0);
		enemyFrames[14] = SpriteImage.create(barImage, 99, 12, 16, 8, 0, 1);
		enemyFrames[15] = SpriteImage.create(barImage, 126, 14, 5, 5, 0, 0);
		enemyFrames[16] = SpriteImage.create(barImage, 70, 45, 5, 5, 0, 0);
		enemyFrames[17] = SpriteImage.create(barImage, 19, 12, 16, 7, 0, 0);
		enemyFrames[18] = SpriteImage.create(barImage, 67, 12, 16, 8, 0, 1);
		enemyFrames[19] = SpriteImage.create(barImage, 51, 12, 16, 8, 0, 1);
		enemyFrames[20] = SpriteImage.create(barImage, 83, 12, 16, 8, 0, 1);
		enemyFrames[21] = SpriteImage.create(barImage, 9, 46, 5, 5, 0, 0);
		enemyFrames[22] = SpriteImage.create(barImage, 35, 12, 16, 8, 0, 1);
		enemyFrames[23] = SpriteImage.create(barImage, 3, 11, 16, 8, 0, 1);
		enemyFrames[24] = SpriteImage.create(barImage, 111, 41, 3, 7, 0, 0);
		// Indices 3, 4, 16 and 20 of the 26 are never assigned. Some entries here pass negative
		// values in the last two arguments.
		doorSprites = new SpriteImage[26];
		doorSprites[0] = SpriteImage.create(barImage, 16, 19, 8, 16, 0, 0);
		doorSprites[1] = SpriteImage.create(barImage, 60, 20, 15, 15, -1, -1);
		doorSprites[2] = SpriteImage.create(barImage, 16, 35, 14, 16, -2, 0);
		doorSprites[5] = SpriteImage.create(barImage, 115, 11, 11, 8, -2, -8);
		doorSprites[6] = SpriteImage.create(barImage, 75, 36, 16, 15, 0, -1);
		doorSprites[7] = SpriteImage.create(barImage, 99, 20, 8, 15, 0, -1);
		doorSprites[8] = SpriteImage.create(barImage, 91, 35, 8, 16, 0, 0);
		doorSprites[9] = SpriteImage.create(barImage, 116, 0, 11, 11, 0, 0);
		doorSprites[10] = SpriteImage.create(barImage, 107, 41, 4, 10, -4, -2);
		doorSprites[11] = SpriteImage.create(barImage, 91, 20, 8, 16, 0, 0);
		doorSprites[12] = SpriteImage.create(barImage, 75, 20, 16, 16, 0, 0);
		doorSprites[13] = SpriteImage.create(barImage, 0, 19, 16, 24, 16, 8);
		doorSprites[14] = SpriteImage.create(barImage, 99, 35, 8, 14, 0, -2);
		doorSprites[15] = SpriteImage.create(barImage, 43, 36, 16, 12, 0, -3);
		doorSprites[17] = SpriteImage.create(barImage, 115, 19, 16, 32, 16, 16);
		doorSprites[18] = SpriteImage.create(barImage, 106, 0, 10, 9, -3, -4);
		doorSprites[19] = SpriteImage.create(barImage, 59, 36, 16, 9, 0, -5);
		doorSprites[21] = SpriteImage.create(barImage, 44, 20, 16, 16, 0, 0);
		doorSprites[22] = SpriteImage.create(barImage, 32, 20, 12, 11, -2, -5);
		doorSprites[23] = SpriteImage.create(barImage, 107, 20, 8, 21, 0, 5);
		doorSprites[24] = SpriteImage.create(barImage, 24, 19, 8, 16, 0, 0);
		doorSprites[25] = SpriteImage.create(barImage, 32, 31, 7, 13, -1, -2);
		// All four slots are filled from barImage. Unlike the sparse tables, any index 0 to 3 is
		// usable.
		bgSprites = new SpriteImage[4];
		bgSprites[0] = SpriteImage.create(barImage, 39, 48, 15, 3, 3, 1);
		bgSprites[1] = SpriteImage.create(barImage, 55, 48, 15, 3, 11, 1);
		bgSprites[2] = SpriteImage.create(barImage, 0, 0, 3, 15, 1, 4);
		bgSprites[3] = SpriteImage.create(barImage, 39, 31, 3, 15, 1, 11);
		// Only 5 of the 20 slots are filled (5, 7, 9, 15 and 19), so any other index yields null.
		gemFrames = new SpriteImage[20];
		gemFrames[5] = SpriteImage.create(heroImage, 46, 0, 7, 7, 0, 0);
		gemFrames[7] = SpriteImage.create(heroImage, 58, 0, 7, 7, 1, 1);
		gemFrames[9] = SpriteImage.create(heroImage, 71, 0, 8, 8, 0, 0);
		gemFrames[15] = SpriteImage.create(heroImage, 64, 0, 7, 7, -1, 0);
		gemFrames[19] = SpriteImage.create(heroImage, 52, 0, 7, 7, 1, 1);
		// Slots 4 and 8 are left null. The rest are cut from background.
		itemSprites2 = new SpriteImage[12];
		itemSprites2[0] = SpriteImage.create(background, 42, 0, 8, 16, 0, 0);
		itemSprites2[1] = SpriteImage.create(background, 12, 0, 8, 16, 0, 0);
		itemSprites2[2] = SpriteImage.create(background, 48, 16, 6, 8, -2, -4);
		itemSprites2[3] = SpriteImage.create(background, 28, 16, 7, 6, -1, -10);
		itemSprites2[5] = SpriteImage.create(background, 12, 16, 16, 10, 0, -6);
		itemSprites2[6] = SpriteImage.create(background, 28, 0, 7, 16, -1, 0);
		itemSprites2[7] = SpriteImage.create(background, 20, 0, 8, 16, 0, 0);
		itemSprites2[9] = SpriteImage.create(background, 35, 0, 7, 13, -1, 2);
		itemSprites2[10] = SpriteImage.create(background, 42, 17, 6, 6, -5, -2);
		itemSprites2[11] = SpriteImage.create(background, 50, 0, 8, 16, 0, 0);
		// Eleven cuts along the top row of heroImage. Each x advances by 4 while the width
		// argument is 5, so neighbouring regions share one column. The step from 36 to 41 is the
		// only step of 5.
		bossSprites = new SpriteImage[11];
		bossSprites[0] = SpriteImage.create(heroImage, 0, 0, 5, 7, 0, 0);
		bossSprites[1] = SpriteImage.create(heroImage, 4, 0, 5, 7, 0, 0);
		bossSprites[2] = SpriteImage.create(heroImage, 8, 0, 5, 7, 0, 0);
		bossSprites[3] = SpriteImage.create(heroImage, 12, 0, 5, 7, 0, 0);
		bossSprites[4] = SpriteImage.create(heroImage, 16, 0, 5, 7, 0, 0);
		bossSprites[5] = SpriteImage.create(heroImage, 20, 0, 5, 7, 0, 0);
		bossSprites[6] = SpriteImage.create(heroImage, 24, 0, 5, 7, 0, 0);
		bossSprites[7] = SpriteImage.create(heroImage, 28, 0, 5, 7, 0, 0);
		bossSprites[8] = SpriteImage.create(heroImage, 32, 0, 5, 7, 0, 0);
		bossSprites[9] = SpriteImage.create(heroImage, 36, 0, 5, 7, 0, 0);
		bossSprites[10] = SpriteImage.create(heroImage, 41, 0, 5, 7, 0, 0);
		// Only even indices 0, 2 and 4 are filled. Slots 1 and 3 are null.
		arrowFrames = new SpriteImage[5];
		arrowFrames[0] = SpriteImage.create(background, 1, 13, 5, 11, -3, 2);
		arrowFrames[2] = SpriteImage.create(background, 54, 17, 8, 9, -4, 2);
		arrowFrames[4] = SpriteImage.create(background, 58, 0, 5, 17, -6, 3);
		// The 21 regions run side by side along cursorImage with no gaps: each x equals the
		// previous x plus the previous width. For example, 72 + 9 = 81, then 81 + 4 = 85, and so
		// on up to 127.
		bonusSprites = new SpriteImage[21];
		bonusSprites[0] = SpriteImage.create(cursorImage, 0, 0, 9, 10, 0, 0);
		bonusSprites[1] = SpriteImage.create(cursorImage, 9, 0, 9, 10, 0, 0);
		bonusSprites[2] = SpriteImage.create(cursorImage, 18, 0, 9, 10, 0, 0);
		bonusSprites[3] = SpriteImage.create(cursorImage, 27, 0, 9, 10, 0, 0);
		bonusSprites[4] = SpriteImage.create(cursorImage, 36, 0, 9, 10, 0, 0);
		bonusSprites[5] = SpriteImage.create(cursorImage, 45, 0, 9, 10, 0, 0);
		bonusSprites[6] = SpriteImage.create(cursorImage, 54, 0, 9, 10, 0, 0);
		bonusSprites[7] = SpriteImage.create(cursorImage, 63, 0, 9, 10, 0, 0);
		bonusSprites[8] = SpriteImage.create(cursorImage, 72, 0, 9, 10, 0, 0);
		bonusSprites[9] = SpriteImage.create(cursorImage, 81, 0, 4, 10, 0, 0);
		bonusSprites[10] = SpriteImage.create(cursorImage, 85, 0, 5, 10, 0, 0);
		bonusSprites[11] = SpriteImage.create(cursorImage, 90, 0, 5, 10, 0, 0);
		bonusSprites[12] = SpriteImage.create(cursorImage, 95, 0, 5, 10, 0, 0);
		bonusSprites[13] = SpriteImage.create(cursorImage, 100, 0, 3, 10, -2, 0);
		bonusSprites[14] = SpriteImage.create(cursorImage, 103, 0, 4, 10, -1, 0);
		bonusSprites[15] = SpriteImage.create(cursorImage, 107, 0, 4, 10, -1, 0);
		bonusSprites[16] = SpriteImage.create(cursorImage, 111, 0, 3, 10, -2, 0);
		bonusSprites[17] = SpriteImage.create(cursorImage, 114, 0, 3, 10, -2, 0);
		bonusSprites[18] = SpriteImage.create(cursorImage, 117, 0, 5, 10, 0, 0);
		bonusSprites[19] = SpriteImage.create(cursorImage, 122, 0, 5, 10, 0, 0);
		bonusSprites[20] = SpriteImage.create(cursorImage, 127, 0, 5, 10, 0, 0);
		// All four slots are filled from background, each with non-zero values in the last two
		// arguments.
		heroSprites = new SpriteImage[4];
		heroSprites[0] = SpriteImage.create(background, 6, 0, 6, 13, 7, 7);
		heroSprites[1] = SpriteImage.create(background, 6, 13, 6, 11, 6, 7);
		heroSprites[2] = SpriteImage.create(background, 0, 0, 6, 13, 6, 7);
		heroSprites[3] = SpriteImage.create(background, 35, 13, 7, 12, 3, 7);
		// Entries 12 to 14 reuse the same region (0, 76, 25, 27) and differ only in the last two
		// arguments. Entries 15 to 17 do the same with region (0, 50, 23, 26).
		itemSprites = new SpriteImage[18];
		itemSprites[0] = SpriteImage.create(backImage, 47, 24, 17, 16, 8, 8);
		itemSprites[1] = SpriteImage.create(backImage, 44, 81, 17, 16, 8, 8);
		itemSprites[2] = SpriteImage.create(backImage, 26, 82, 18, 16, 9, 8);
		itemSprites[3] = SpriteImage.create(backImage, 91, 24, 17, 16, 9, 8);
		itemSprites[4] = SpriteImage.create(backImage, 29, 26, 18, 16, 9, 8);
		itemSprites[5] = SpriteImage.create(backImage, 90, 40, 17, 16, 9, 8);
		itemSprites[6] = SpriteImage.create(backImage, 0, 0, 21, 28, 7, 20);
		itemSprites[7] = SpriteImage.create(backImage, 46, 0, 23, 24, 21, 16);
		itemSprites[8] = SpriteImage.create(backImage, 21, 0, 25, 26, 12, 17);
		itemSprites[9] = SpriteImage.create(backImage, 90, 0, 31, 24, 17, 21);
		itemSprites[10] = SpriteImage.create(backImage, 69, 0, 21, 31, 7, 26);
		itemSprites[11] = SpriteImage.create(backImage, 0, 28, 29, 22, 14, 6);
		itemSprites[12] = SpriteImage.create(backImage, 0, 76, 25, 27, 37, 17);
		itemSprites[13] = SpriteImage.create(backImage, 0, 76, 25, 27, 16, 32);
		itemSprites[14] = SpriteImage.create(backImage, 0, 76, 25, 27, 12, -3);
		itemSprites[15] = SpriteImage.create(backImage, 0, 50, 23, 26, 33, 18);
		itemSprites[16] = SpriteImage.create(backImage, 0, 50, 23, 26, 12, 30);
		itemSprites[17] = SpriteImage.create(backImage, 0, 50, 23, 26, 13, -3);
		// All eight slots are filled from backImage.
		effectSprites2 = new SpriteImage[8];
		effectSprites2[0] = SpriteImage.create(backImage, 100, 56, 16, 25, 0, 10);
		effectSprites2[1] = SpriteImage.create(backImage, 65, 57, 17, 24, 1, 9);
		effectSprites2[2] = SpriteImage.create(backImage, 83, 57, 16, 24, 0, 8);
		effectSprites2[3] = SpriteImage.create(backImage, 74, 31, 16, 24, 0, 9);
		effectSprites2[4] = SpriteImage.create(backImage, 47, 57, 18, 24, 0, 7);
		effectSprites2[5] = SpriteImage.create(backImage, 27, 57, 20, 25, 0, 10);
		effectSprites2[6] = SpriteImage.create(backImage, 29, 42, 22, 15, 3, 1);
		effectSprites2[7] = SpriteImage.create(backImage, 51, 41, 23, 16, 11, 11);
		bulletSprites = new SpriteImage[3];
		bulletSprites[0] = SpriteImage.create(backImage, 61, 81, 14, 13, 8, 18);
		bulletSprites[1] = SpriteImage.create(backImage, 88, 81, 13, 15, 6, 18);
		bulletSprites[2] = SpriteImage.create(backImage, 75, 81, 13, 12, 8, 18);
		// Slots 3, 5 and 6 of the 9 are never assigned and stay null.
		hudSprites = new SpriteImage[9];
		hudSprites[0] = SpriteImage.create(backImage, 102, 90, 16, 8, 8, 4);
		hudSprites[1] = SpriteImage.create(backImage, 26, 98, 16, 11, 8, 8);
		hudSprites[2] = SpriteImage.create(backImage, 60, 94, 17, 15, 8, 8);
		hudSprites[4] = SpriteImage.create(backImage, 76, 96, 19, 13, 9, 4);
		hudSprites[7] = SpriteImage.create(backImage, 102, 81, 19, 9, 9, 5);
		hudSprites[8] = SpriteImage.create(backImage, 95, 98, 15, 8, 14, 3);
		// All four slots are filled from backImage.
		extraSprites = new SpriteImage[4];
		extraSprites[0] = SpriteImage.create(backImage, 107, 42, 8, 12, 3, 8);
		extraSprites[1] = SpriteImage.create(backImage, 108, 28, 8, 14, 4, 9);
		extraSprites[2] = SpriteImage.create(backImage, 42, 97, 13, 13, 6, 6);
		extraSprites[3] = SpriteImage.create(backImage, 64, 32, 8, 8, 3, 4);
	}
	// Fills the rectangle spanned by the corners (x1, y1) and (x2, y2).
	private void fillRectCorners(Graphics g, int x1, int y1, int x2, int y2) {
		// The width and height come from the corner differences, so (x2, y2) lies just outside the
		// fill. For example, corners (10, 5) and (30, 20) fill a 20 by 15 area. If x2 ≤ x1 or y2 ≤
		// y1, the width or height is zero or negative, and MIDP's fillRect draws nothing.
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}
	final void drawColoredText(Graphics g, int x, int y, String text, int color, int anchor) {
		// The colour is left set on g after the call, so later drawing with the same Graphics uses
		// this colour unless the caller changes it.
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	// True when value lies strictly within range of center.
	private boolean isWithin(int center, int value, int range) {
		// Both bounds are exclusive. With center 10 and range 3, the values 8 to 12 pass, while 7
		// and 13 fail. A range of 0 or less never passes.
		if (center - range < value && value < center + range) {
			return true;
		}
		return false;
	}
	private boolean chance(int percent) {
		// The remainder of nextInt() by 100 lies from -99 to 99, and abs maps it to 0 to 99.
		// Percent 0 therefore never succeeds and percent 100 always does. With percent 30, the
		// result is true when the abs value is 0 to 29.
		if (Math.abs(rng.nextInt() % 100) < percent) {
			return true;
		}
		return false;
	}
	// Returns a value from min (inclusive) to max (exclusive).
	private int randomRange(int min, int max) {
		// The span is max - min, so max must exceed min: an equal pair divides by zero and throws
		// ArithmeticException. For example, min 5 and max 8 give a span of 3 and a result of 5, 6
		// or 7.
		return (Math.abs(rngAlt.nextInt())) % (max - min) + min;
	}
	// Reads the ints back from the last record of the "s" record store.
	public final void loadScores(int[] values) {
		try {
			// Passing false means the store is not created. If it does not exist, the exception is
			// swallowed and values stays unchanged.
			store = RecordStore.openRecordStore("s", false);
			// Record IDs start at 1, so the count doubles as the ID of the last record while no
			// records have been deleted. With zero records, getRecord(0) throws and values is left
			// as passed.
			int i = store.getNumRecords();
			byte[] bytes = store.getRecord(i);
			ByteArrayInputStream stream1 = new ByteArrayInputStream(bytes);
			DataInputStream stream2 = new DataInputStream(stream1);
			stream1.close();
			// Reads exactly values.length big-endian ints. If the record is shorter, readInt
			// throws partway, so the earlier entries are overwritten and the later ones keep their
			// old contents.
			for (int j = 0; j < values.length; j++) {
				values[j] = stream2.readInt();
			}
			stream2.close();
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	// Writes the ints to the "s" record store, adding the first record or overwriting the last one.
	public final void saveScores(int[] values) {
		try {
			// Passing true creates the store on first use, so saving works even before any load
			// has succeeded.
			store = RecordStore.openRecordStore("s", true);
			int i = store.getNumRecords();
			ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
			DataOutputStream stream2 = new DataOutputStream(stream1);
			// DataOutputStream writes each int as 4 bytes. An array of 12 ints therefore becomes a
			// 48-byte record.
			for (int j = 0; j < values.length; j++) {
				stream2.writeInt(values[j]);
			}
			// The flush makes sure every written byte reaches stream1 before toByteArray copies
			// its buffer.
			stream2.flush();
			byte[] bytes = stream1.toByteArray();
			stream1.close();
			stream2.close();
			// An empty store gets its first record, which receives ID 1. Otherwise the record
			// whose ID equals the current count is overwritten in place, so repeated saves keep a
			// single record and do not grow the store.
			if (i == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(i, bytes, 0, bytes.length);
			}
			// Closing on success releases the store. Any exception before this point skips the
			// close and the reset of store to null, and is swallowed silently.
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
}
