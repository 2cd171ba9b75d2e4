package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip of frames side by side. The frame's point refX, refY is drawn at the position,
 * and the frame is turned clockwise by angle, a multiple of 90.
 */
public class Sprite {
    public int angle;
    public int refX;
    public int refY;
    public SpawnPoint owner;
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int frame;
    public boolean visible;
    public int x;
    public int y;

    // A frameHeight of 0 takes the image's whole height.
    public void setImage(Image img, int frameWidth, int frameHeight) {
        this.image = img;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight != 0 ? frameHeight : img.getHeight();
    }

    public void setImageFrames(Image img, int frames) {
        // frames must not be 0. A 96 pixel strip of 4 frames gives frames 24 wide.
        setImage(img, img.getWidth() / frames, 0);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getHeight() {
        return this.frameHeight;
    }

    /**
     * The frame is turned about its centre, so a reference point at the centre stays where it
     * was put.
     */
    public void paint(Graphics g) {
        // An invisible sprite, or one with no image yet, draws nothing.
        if (!this.visible || this.image == null) {
            return;
        }
        int transform;
        // & 3 also folds negative and large angles: 270 and -90 both give 3, 450 gives 1. A
        // non-multiple rounds toward zero, so 100 acts as 90.
        switch ((angle / 90) & 3) {
            case 1:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                break;
            case 2:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
            case 3:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                break;
            default:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                break;
        }
        // The frame's centre is placed at x - refX + frameWidth / 2. A 16x16 frame with ref 8,8
        // set at 100,100 is centred on 100,100 whatever the turn.
        g.drawRegion(this.image, this.frame * this.frameWidth, 0, this.frameWidth, this.frameHeight, transform,
                this.x - this.refX + (this.frameWidth >> 1), this.y - this.refY + (this.frameHeight >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
