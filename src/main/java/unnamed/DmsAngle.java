package unnamed;

/**
 * One coordinate as sign, degrees, minutes and seconds, with its plain value in 1e-5 degree.
 */
public final class DmsAngle {
    public int value;
    public int sign;
    public int degrees;
    public int minutes;
    public int seconds;

    public DmsAngle(int value, int sign, int degrees, int minutes, int seconds) {
        this.value = value;
        this.sign = sign;
        this.degrees = degrees;
        this.minutes = minutes;
        this.seconds = seconds;
    }
}
