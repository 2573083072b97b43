// 游戏设置
public class Config {

    /** 启动时是否播放音乐 */
    static boolean soundEnabled = true;
}
