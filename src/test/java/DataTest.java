/*
 * Loads game data through a canvas that is not shown and checks it as the game's own loaders read
 * it. It covers the opponent table, each frame set having at least as many actions as its callers
 * index, the court rectangle, and the recoloured 3.png, whose rewritten chunk CRC and pixel
 * colours must match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// res.png 与图片按代码的读法读出：对手表、各图集的动作、换色后的精灵图
public class DataTest {

    private final GameCanvas canvas = Phone.newGame().canvas;

    @Test
    public void twentyOpponentsWithNamesAndFiveStats() {
        Vector pool = new Vector();
        canvas.loadTxt(0, pool);
        // Two entries per opponent row for 20 rows, plus 2 more.
        assertEquals(2 + 20 * 2, pool.size());
        String[] name = new String[1];
        for (int row = 0; row < 20; row++) {
            canvas.accessPackedSlot(pool, row, 0, 0, name, false);
            assertTrue(name[0].length() > 0);
            int sum = 0;
            for (int i = 1; i <= 5; i++) {
                int stat = canvas.accessPackedSlot(pool, row, i, 0, null, false);
                assertTrue(stat >= 1 && stat <= 10);
                sum += stat;
            }
            // Each opponent's five stats lie between 1 and 10 and add up to 12 to 32.
            assertTrue("row " + row, sum >= 12 && sum <= 32);
        }
    }

    @Test
    public void everyLoadedFrameSetHasTheActionsItsCallersIndex() {
        // {图集, 调用处用到的动作数}
        int[][] sets = {{0, 1}, {1, 6}, {2, 13}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 1}, {29, 1}, {30, 1},
            {31, 4}, {32, 4}, {33, 4}, {34, 9}, {35, 7}, {36, 6}, {39, 8}, {40, 12}, {41, 3}, {42, 13},
            {43, 5}, {44, 7}, {45, 3}, {46, 6}, {47, 4}, {48, 4}, {49, 4}, {51, 1}, {52, 2}};
        for (int i = 0; i < sets.length; i++) {
            checkSet(sets[i][0], sets[i][1]);
        }
        // Sets 9 to 28 need only one action each.
        for (int id = 9; id <= 28; id++) {
            checkSet(id, 1);
        }
        checkSet(38, 1);
        short[] court = new short[4];
        Vector v = new Vector();
        canvas.loadFrm(4, v, true);
        // getActRectm writes the rectangle of set 4 drawn at 120,160 into court, and it must fit
        // inside 240 by 320.
        canvas.getActRectm(120, 160, v, 0, court, 4);
        assertTrue(court[0] > 0 && court[2] < 240 && court[1] > 0 && court[3] < 320);
    }

    private void checkSet(int id, int actions) {
        Vector v = new Vector();
        canvas.loadFrm(id, v, true);
        assertTrue("set " + id, GameCanvas.getCount(v) >= actions);
        assertNotNull("image of set " + id, canvas.images[((short[]) v.elementAt(0))[0]]);
        // Each set's images are released before the next set is loaded.
        canvas.relImg(v);
    }

    @Test
    public void recolorSpriteWritesThePaletteAndItsCrc() throws Exception {
        byte[] png = new byte[6483];
        InputStream in = getClass().getResourceAsStream("/3.png");
        // The sum is the array length only if the first read filled the buffer and the extra read
        // hit the end, returning -1; that is, the file is exactly 6483 bytes.
        assertEquals(png.length, in.read(png) + in.read(new byte[1]) + 1);
        int[] target = canvas.palettes[6];
        byte[] out = canvas.recolorSprite(png, target, canvas.sourcePalette3);
        CRC32 crc = new CRC32();
        // In PNG layout this chunk's type starts at byte 37, followed by 12 data bytes (four RGB
        // colours); the CRC covers type and data and is stored big-endian at bytes 53 to 56.
        crc.update(out, 37, 4 + 12);
        assertEquals((int) crc.getValue(), (out[53] << 24) | (out[54] & 255) << 16 | (out[55] & 255) << 8 | (out[56] & 255));
        Image image = Image.createImage(out, 0, out.length);
        int[] rgb = new int[1];
        for (int band = 0; band < 4; band++) {
            // One pixel is sampled from each of the four colour bands, which lie 54 rows apart.
            image.getRGB(rgb, 0, 1, 0, band * (28 + 26), 1, 1);
            assertEquals(target[band], rgb[0] & 0xffffff);
        }
    }
}
