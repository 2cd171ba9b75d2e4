package unnamed;

/**
 * Static helpers for int[2] vectors in 22.10 fixed point; the output array comes first. Angles are
 * whole degrees, 0 pointing up (0, -1024) and growing clockwise, so 90 points right.
 */
public class Vec2 {

    public static void set(int[] out, int x, int y) {
        out[0] = x;
        out[1] = y;
    }

    public static void copy(int[] out, int[] v) {
        out[0] = v[0];
        out[1] = v[1];
    }

    public static void add(int[] out, int[] a, int[] b) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static void subtract(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    // s is in 1/1024 units, so a unit vector scaled by 2048 has length 2048.
    public static void scale(int[] out, int[] v, int s) {
        // The long product matters: a position of 1000 pixels (1024000) times 2048 overflows an
        // int.
        out[0] = (int) ((long) v[0] * s >> 10);
        out[1] = (int) ((long) v[1] * s >> 10);
    }

    public static int dot(int[] a, int[] b) {
        // The result is in 1024ths: two equal unit vectors give 1024, perpendicular ones give 0.
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 10);
    }

    public static int length(int[] v) {
        // The length is in the vector's own units, truncated: (3072, 4096) gives 5120.
        return (int) Math.sqrt((double) ((long) v[0] * v[0] + (long) v[1] * v[1]));
    }

    // Gives a vector of length 1024 when len is the length of v.
    public static void normalize(int[] out, int[] v, int len) {
        // A len of 0 throws ArithmeticException.
        out[0] = (int) ((long) v[0] * 1024 / len);
        out[1] = (int) ((long) v[1] * 1024 / len);
    }

    public static void clear(int[] v) {
        v[0] = 0;
        v[1] = 0;
    }

    // Screen y grows downward, so a positive angle turns clockwise on screen.
    public static void rotate(int[] out, int[] v, int deg) {
        double r = Math.toRadians(deg);
        double c = Math.cos(r);
        double s = Math.sin(r);
        int x = v[0];
        int y = v[1];
        // Results truncate toward zero: rotating (0, -1024) by 90 gives (1024, 0).
        out[0] = (int) (x * c - y * s);
        out[1] = (int) (x * s + y * c);
    }

    public static void setFromAngle(int[] out, int deg) {
        double r = Math.toRadians(deg);
        // The result is truncated, so 90 gives (1024, 0), not a tiny negative y.
        out[0] = (int) (Math.sin(r) * 1024);
        out[1] = (int) (-Math.cos(r) * 1024);
    }

    /**
     * CLDC has no atan2, so the first octant uses atan(t) ~ 45t + 15.64t(1 - t) degrees, within a
     * quarter of a degree. A zero vector gives 0.
     */
    public static int angleDegrees(int[] v) {
        double x = v[0];
        // y is negated so up counts as positive: (0, -1024) gives 0, (1024, 0) 90, (0, 1024) 180
        // and (-1024, 0) 270.
        double y = -v[1];
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        double a;
        if (ax <= ay) {
            double t = ax / ay;
            a = 45 * t + 15.64 * t * (1 - t);
        } else {
            double t = ay / ax;
            a = 90 - (45 * t + 15.64 * t * (1 - t));
        }
        if (x >= 0 && y < 0) {
            a = 180 - a;
        } else if (x < 0 && y < 0) {
            a = 180 + a;
        } else if (x < 0) {
            a = 360 - a;
        }
        // Rounding can reach 360, which % 360 turns into 0.
        return ((int) (a + 0.5)) % 360;
    }

    // Signed turn from a to b in -180..180; b clockwise of a is positive.
    public static int angleBetween(int[] a, int[] b) {
        int d = angleDegrees(b) - angleDegrees(a);
        if (d > 180) {
            // For example, a at 350 and b at 10 give -340, taken as +20.
            d -= 360;
        } else if (d < -180) {
            d += 360;
        }
        return d;
    }
}
