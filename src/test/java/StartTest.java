/*
 * Boots the game, waits for 99, sends key -5, waits for 100, and expects store "s" to hold exactly
 * one record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// 启动：加载、开场动画、按键进入主菜单，首次启动写入配置记录
public class StartTest {

    @Test
    public void bootsToTheMenuAndWritesTheProfile() throws Exception {
        Phone.boot();
        Phone.waitSta(99);
        Phone.key(-5);
        Phone.waitSta(100);
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
