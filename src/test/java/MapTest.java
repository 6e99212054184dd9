import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tile map /map.png, read through loadLevel. */
public class MapTest
{
    @Test
    public void newGameStartsOnFloorInsideTheSolidOuterRing() throws Exception
    {
        GameCanvas canvas = Phone.title(null);
        Phone.press(canvas, -5);
        while(canvas.screenState != 10)
        {
            Phone.paint(canvas);
            Phone.press(canvas, -5);
        }
        assertEquals(0, canvas.areaIndex);
        assertEquals(36, canvas.screenIndex);
        // Screen 36 is the bottom-left one: the hero stands on floor at row 6, column 3; the
        // left column and the bottom row are the map's outer ring.
        assertEquals(0, canvas.getCell(canvas.actors[0].y >> 4, canvas.actors[0].x >> 4));
        for(int row = 0; row < 8; row++)
        {
            assertEquals(1, canvas.getCell(row, 0));
        }
        for(int column = 0; column < 7; column++)
        {
            assertEquals(1, canvas.getCell(7, column));
        }
    }

    /** Each passage keeps the screen and the hero's cell: it must be floor on the map it leads to. */
    @Test
    public void everyPassageLandsOnFloorBesideItsWayBack() throws Exception
    {
        GameCanvas canvas = Phone.game();
        canvas.storySteps[0] = 7;
        // {map, screen, landing row, landing column, row and column of the way back, its cell code}
        int[][] passages = {{1, 21, 4, 3, 3, 3, 4}, {2, 41, 6, 2, 5, 2, 4}, {3, 5, 4, 4, 3, 4, 4},
                {4, 5, 4, 2, 5, 2, 7}};
        for(int i = 0; i < passages.length; i++)
        {
            int[] passage = passages[i];
            canvas.areaIndex = passage[0];
            canvas.screenIndex = passage[1];
            canvas.loadLevel();
            assertEquals("map " + passage[0], 0, canvas.getCell(passage[2], passage[3]));
            assertEquals("map " + passage[0], passage[6], canvas.getCell(passage[4], passage[5]));
        }
    }
}
