/*
 * Holds one particle's random start values and the counters GameObject.paintParticles advances on
 * each paint.
 */
package unnamed;

public class Particle {

    int dx;

    int dy;
    int velX;
    int velY;
    int distance;
    int angle;
    int speed;
    int life;
    int age;
    int frame;
    int imageIndex;

    public Particle() {
        this.reset();
    }

    /**
     * Age restarts at zero, but frame is left as it was; life sets how many paints each frame
     * lasts.
     */
    public void reset() {
        this.age = 0;
        this.velX = MathUtil.randomRange(1, 3);
        this.velY = MathUtil.randomRange(1, 3);
        this.angle = MathUtil.randomRange(1, 359);
        this.dx = MathUtil.randomRange(1, 3) * BattleScreen.sinValue(this.angle);
        this.dy = MathUtil.randomRange(1, 3) * BattleScreen.cosValue(this.angle);
        this.distance = MathUtil.randomRange(1, 5);
        this.speed = MathUtil.randomRange(1, 5);
        this.life = MathUtil.randomRange(3, 7);
        this.imageIndex = MathUtil.randomRange(0, 1);
    }
}
