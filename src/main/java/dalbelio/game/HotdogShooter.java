/*
 * A three-lane pop-up shooting minigame in which targets rise from a baseline at y=108, hold, then
 * sink, while the player moves a gun between lanes and fires. update() advances each target
 * through rising, holding and sinking, charges a penalty for targets that sink unshot, and
 * randomly pops new ones. handleKey moves the gun, fires and scores hits. paint draws everything
 * and also counts down the hit and fire timers, so those animations advance only when paint runs.
 * The round ends by setting GameCanvas mapId and nextState.
 */
package dalbelio.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HotdogShooter {
    private Image targetImage;
    private static int hitScore = 7;
    private static int missPenalty = -4;
    private Image gunImage;
    /**
     * The range is the middle two-thirds of the screen, split into three lanes. For example,
     * screenWidth 240 gives rangeWidth 160, a 40-pixel margin and lanes about 53 pixels wide.
     */
    private static final int rangeWidth = GameCanvas.screenWidth - GameCanvas.screenWidth / 3;
    private int moveSpeed;
    private int[] holdTimer;
    private int[] targetY;
    private static int gunY;
    private Random random;
    private int[] hitTimer;
    private int lane;
    private int fireTimer;
    private int targetFrameWidth;
    private boolean[] targetActive;
    /**
     * Per-lane phase: 1 rising, 0 holding at the top, -1 sinking.
     */
    private int[] targetState;
    private Image burstImage;
    private int holdTime;
    public int score;
    public boolean scoreReached;
    public static final int gunAreaHeight = GameCanvas.screenHeight - 14 - 16 - Assets.textBoxHeight;
    public short successId1 = 255;
    public short successId2 = 255;
    public short failureId = 255;
    public int targetsLeft = 35;

    public HotdogShooter() {
        this.random = new Random();
        this.moveSpeed = 6;
        this.holdTime = 20;
        this.targetActive = new boolean[3];
        this.targetY = new int[3];
        this.holdTimer = new int[3];
        this.targetState = new int[3];
        this.hitTimer = new int[3];
        this.lane = 1;
        this.score = 0;
        this.scoreReached = false;
        this.fireTimer = 0;
        
        gunImage = Assets.loadImage("/hotdogGun.png");
        burstImage = Assets.loadImage("/hotdogBurst.png");
        targetImage = Assets.loadImage("/hotdogTarget.png");
        // The target image is a strip of three equal frames, indexed by hitTimer/4 when drawn.
        this.targetFrameWidth = this.targetImage.getWidth() / 3;
        gunY = gunAreaHeight - gunImage.getHeight() + 16;
        
        for (int i = 0; i < 3; ++i) {
            this.targetState[i] = 0;
            this.hitTimer[i] = 0;
            this.targetY[i] = 108;
            this.targetActive[i] = false;
        }
        
        GameCanvas.instance.resetScene();
    }
    
    public final void popUp(int lane) {
        if (this.targetActive[lane]) {
            return;
        }
        if (this.hitTimer[lane] > 0) {
            return;
        }
        this.targetState[lane] = 1;
        this.holdTimer[lane] = this.holdTime;
        this.targetY[lane] = 108;
        this.targetActive[lane] = true;
        // Each pop uses up one of the 35 targets. When the last one pops, the round ends with
        // scoreReached false.
        --this.targetsLeft;
        if (this.targetsLeft <= 0) {
            this.scoreReached = false;
            GameCanvas.instance.mapId = 3;
            GameCanvas.instance.nextState = 5;
        }
    }
    
    public final void paint(final Graphics g) {
        GameCanvas.instance.cameraX = 0;
        GameCanvas.instance.drawWorld(g);
        GameCanvas.instance.drawOverlay(g);
        g.setClip(0, 16, GameCanvas.screenWidth, HotdogShooter.gunAreaHeight);
        // Lane centre (margin + lane*third + sixth) minus half the gun width centres the gun on
        // its lane.
        int i = (GameCanvas.screenWidth - HotdogShooter.rangeWidth) / 2 + this.lane * HotdogShooter.rangeWidth / 3 - this.gunImage.getWidth() / 2 + HotdogShooter.rangeWidth / 6;
        g.drawImage(this.gunImage, i, HotdogShooter.gunY + this.fireTimer, Graphics.LEFT | Graphics.TOP);
        if (this.fireTimer >= 1) {
            i = (GameCanvas.screenWidth - HotdogShooter.rangeWidth) / 2 + this.lane * HotdogShooter.rangeWidth / 3 - this.burstImage.getWidth() / 2 + HotdogShooter.rangeWidth / 6;
            g.drawImage(this.burstImage, i, HotdogShooter.gunY - this.fireTimer - 2, Graphics.LEFT | Graphics.TOP);
        }
        for (int j = 0; j < 3; ++j) {
            if (this.targetActive[j] || this.hitTimer[j] > 4) {
                // The clip height of 108 - targetY shows only the part above the baseline, so the
                // target appears to rise out of it.
                g.setClip(i = (GameCanvas.screenWidth - HotdogShooter.rangeWidth) / 2 + j * HotdogShooter.rangeWidth / 3 - this.targetFrameWidth / 2 + HotdogShooter.rangeWidth / 6, this.targetY[j], this.targetFrameWidth, 108 - this.targetY[j]);
                // Shifting the strip left selects a frame. Active targets have hitTimer 0 and show
                // frame 0. After a hit, hitTimer values 11 to 8 show frame 2 and 7 to 5 show frame
                // 1.
                g.drawImage(this.targetImage, i - this.hitTimer[j] / 4 * this.targetFrameWidth, this.targetY[j], Graphics.LEFT | Graphics.TOP);
            }
            if (this.hitTimer[j] != 0) {
                --this.hitTimer[j];
            }
        }
        if (this.fireTimer != 0) {
            --this.fireTimer;
        }
        // Miss penalties can drive the score negative, so it is clamped to zero before display.
        if (this.score < 0) {
            this.score = 0;
        }
        Assets.drawText(g, 10, Assets.textBoxY + 8, 265);
        Assets.drawNumber(g, 15 + Assets.measureText(265), Assets.textBoxY + 8, this.score);
    }
    
    public final void update() {
        for (int i = 0; i < 3; ++i) {
            if (this.targetActive[i]) {
                // Once the target has risen its full height above the baseline, it switches to
                // holding.
                if (this.targetY[i] <= 108 - this.targetImage.getHeight()) {
                    this.targetState[i] = 0;
                }
                if (this.targetState[i] == 0) {
                    --this.holdTimer[i];
                }
                // holdTimer only counts down while holding, so a target stays up for holdTime
                // updates before it sinks.
                if (this.holdTimer[i] <= 0) {
                    this.targetState[i] = -1;
                }
                if (this.targetState[i] == 1) {
                    this.targetY[i] -= this.moveSpeed;
                }
                if (this.targetState[i] == -1) {
                    this.targetY[i] += this.moveSpeed;
                }
            }
            // A target still active when it passes the baseline was never hit, so it costs
            // missPenalty.
            if (this.targetY[i] > 108) {
                if (this.targetActive[i]) {
                    this.score += HotdogShooter.missPenalty;
                }
                this.targetState[i] = 0;
                this.targetActive[i] = false;
            }
        }
        // Each update has a one-in-two chance to try a random lane. popUp ignores lanes that are
        // busy or still showing a hit.
        if (this.randomInt(2) == 0) {
            this.popUp(this.randomInt(3));
        }
    }
    
    // Returns a non-negative random value in [0, n)
    final int randomInt(final int n) {
        int nextInt;
        // Java's remainder keeps the sign of the dividend, so negative results are shifted up by
        // n.
        if ((nextInt = this.random.nextInt() % n) < 0) {
            nextInt += n;
        }
        return nextInt;
    }
    
    public final void handleKey(final int key) {
        // Key 4 moves toward lane 0 and key 2 toward lane 2, and the gun stops at the edges.
        if (key == 4 && this.lane != 0) {
            --this.lane;
        }
        else if (key == 2 && this.lane != 2) {
            ++this.lane;
        }
        else if (key == 9 && this.fireTimer == 0) {
            // A hit only counts if the target has risen more than three quarters of its height.
            // With a 40-pixel image, that means targetY must be below 78.
            if (this.targetActive[this.lane] && this.targetY[this.lane] < 108 - this.targetImage.getHeight() / 4 * 3) {
                this.score += HotdogShooter.hitScore;
                if (this.score >= 100) {
                    this.scoreReached = true;
                    GameCanvas.instance.mapId = 3;
                    GameCanvas.instance.nextState = 5;
                }
                // The hit animation also blocks popUp on this lane until hitTimer reaches zero.
                this.hitTimer[this.lane] = 11;
                this.targetActive[this.lane] = false;
            }
            this.fireTimer = 3;
        }
        else if (key == 6) {
            // Key 6 quits the round as a failure.
            this.scoreReached = false;
            GameCanvas.instance.mapId = 3;
            GameCanvas.instance.nextState = 5;
        }
    }
}
