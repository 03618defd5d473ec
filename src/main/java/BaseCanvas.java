import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that tracks pending flags in a bitmask.
 */
abstract class BaseCanvas extends GameCanvas implements GameTables {
    int flags;
    /** 最近一次被清除的标志位 */
    int lastCleared;
    /** Held-key bits; fire/action = 0x1020. */
    int keysHeld;
    /** Key bits newly pressed this frame. */
    int keysPressed;

    BaseCanvas() {
        super(false);
        this.setFullScreenMode(true);
    }

    /**
     * Clears a flag and records it only if it was set, so a repeated call leaves lastCleared alone.
     */
    final void consumeFlag(int flag) {
        if ((this.flags & flag) != 0) {
            this.flags &= ~flag;
            this.lastCleared = flag;
        }
    }
}
