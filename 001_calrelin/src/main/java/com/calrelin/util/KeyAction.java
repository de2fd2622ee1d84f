package com.calrelin.util;

import javax.microedition.lcdui.Canvas;

/**
 * Tells what a key press means on the screens. The soft keys do what BaseScreen.drawSoftKeys labels
 * them: with Utils.hasColor() the left soft key is the action and the right one Options, without it
 * the left is Options, the right is back and select is the action. The back key is back on both.
 */
public class KeyAction {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int BACK = -11;

    private int keyCode;
    private int gameAction = 0;
    private boolean leftIsAction;

    public KeyAction(Canvas canvas, int keyCode) {
        this.keyCode = keyCode;
        this.leftIsAction = Utils.hasColor();
        if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT && keyCode != BACK) {
            try {
                this.gameAction = canvas.getGameAction(keyCode);
            } catch (Exception e) {
                // not a game key
            }
        }
    }

    public boolean isFire() {
        return this.gameAction == Canvas.FIRE || (this.leftIsAction && this.keyCode == SOFT_LEFT);
    }

    public boolean isBack() {
        return this.keyCode == BACK || (!this.leftIsAction && this.keyCode == SOFT_RIGHT);
    }

    public boolean isMenu() {
        return this.keyCode == (this.leftIsAction ? SOFT_RIGHT : SOFT_LEFT);
    }

    public boolean isUp() {
        return this.gameAction == Canvas.UP;
    }

    public boolean isDown() {
        return this.gameAction == Canvas.DOWN;
    }

    public boolean isLeft() {
        return this.gameAction == Canvas.LEFT;
    }

    public boolean isRight() {
        return this.gameAction == Canvas.RIGHT;
    }
}
