// 联网任务：请求手机打开游戏网站，然后退出游戏
public class NetworkTask implements Runnable {

    private GameCanvas canvas;

    /** 构造函数，记录画布引用 */
    public NetworkTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** 打开游戏网站并结束游戏 */
    public void run() {
        // A failed platform request is ignored, so the game is still finished, released and quit.
        try {
            CatMID.instance.platformRequest("http://games.example");
        } catch (Exception e) {
        }
        GameCanvas.setFinished(canvas, true);
        canvas.releaseGame();
        CatMID.quitApp();
    }
}
