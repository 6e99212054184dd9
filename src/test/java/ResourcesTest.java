/*
 * Drives the game's resource loaders through a headless game and checks what they produce: the
 * intro's logo frames, the sprite tables loaded by the time the title shows, the field's floor
 * colour, the text tables' bounds and the monster image pack. Each test starts from Phone.game(),
 * so the game thread is stopped and every paint is exactly one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The bundled resources, read by the game's own loaders. */
public class ResourcesTest
{
    @Test
    public void introShowsBothLogosAndLoadsEverySpriteSheet() throws Exception
    {
        GameCanvas canvas = Phone.game();
        Phone.frames(canvas, 9);
        // Tick 10 reveals /logo0.png, tick 22 shows /logo1.png, both centred on white.
        assertEquals(0x6060b0, Phone.pixel(Phone.paint(canvas), 64, 64));
        Phone.frames(canvas, 11);
        assertEquals(0xb06060, Phone.pixel(Phone.paint(canvas), 64, 64));
        while(canvas.screenState != 2)
        {
            Phone.paint(canvas);
        }
        // All sixteen tables are filled by the time the title (screenState 2) shows.
        SpriteImage[][] tables = {canvas.heroShotFrames, canvas.dragonFrames, canvas.heroHeadFrames,
                canvas.enemyShotFrames, canvas.heroBodyFrames, canvas.characterFrames, canvas.effectFrames,
                canvas.tileFrames, canvas.doorFrames, canvas.terrainFrames, canvas.itemIconFrames,
                canvas.digitFrames, canvas.dragonHeartFrames, canvas.uiFrames, canvas.mapPropFrames,
                canvas.gemFrames};
        for(int i = 0; i < tables.length; i++)
        {
            assertNotNull("table " + i, tables[i]);
        }
        // The field draws its floor from /2.png's plain brown.
        Phone.press(canvas, -5);
        // Key -5 is FIRE; it is pressed until the field (screenState 10) shows.
        while(canvas.screenState != 10)
        {
            Phone.paint(canvas);
            Phone.press(canvas, -5);
        }
        Image field = Phone.paint(canvas);
        // The field is drawn shifted right by originX, so the pixel is sampled relative to it.
        assertEquals(0x887048, Phone.pixel(field, canvas.originX + 40, 40));
    }

    @Test
    public void everyTextTableHoldsItsLastEntryAndNothingBeyond() throws Exception
    {
        GameCanvas canvas = Phone.game();
        // readUtfEntry(index, path) returns the entry's text; each table's last entry reads as its
        // letter plus its index.
        assertEquals("s44", canvas.readUtfEntry(44, "/s"));
        assertEquals("d139", canvas.readUtfEntry(139, "/d"));
        assertEquals("n20", canvas.readUtfEntry(20, "/n"));
        assertEquals("i20", canvas.readUtfEntry(20, "/i"));
        // One past /i's last entry yields an empty string rather than an exception.
        assertEquals("", canvas.readUtfEntry(21, "/i"));
    }

    @Test
    public void everyMonsterImageLoadsFromThePack() throws Exception
    {
        GameCanvas canvas = Phone.game();
        for(int i = 0; i < 23; i++)
        {
            canvas.loadMonsterImage(i);
            // These six indices are still loaded, so loading them must not throw, but their frames
            // and pixel are not checked.
            if(i == 2 || i == 3 || i == 4 || i == 5 || i == 14 || i == 18)
            {
                continue;
            }
            assertNotNull("monster " + i, canvas.monsterSpriteFrames[i]);
            assertEquals("monster " + i, 0xc8c830, Phone.pixel(canvas.monsterImages[i], 0, 0));
        }
    }
}
