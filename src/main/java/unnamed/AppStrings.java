package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

/**
 * Constant strings, the map projection and image helpers. The map at zoom level z is a square of
 * 256 << (z - 1) pixels (spherical Mercator), so zoom 1 is one tile and each level doubles it.
 */
public final class AppStrings {

    public static final String DEFAULT_LABEL = "";
    /** Bundled packed map (the same resource as Utils.resourcePath). */
    public static final String DEMO_MAP = "/demo.map";
    // Texts of the on-screen buttons 4, 5, 7 and 8: map type, full screen, menu, rotation.
    public static final String mapTypeIconText = "T";
    public static final String fullScreenIconText = "F";
    public static final String menuIconText = "M";
    public static final String rotationIconText = "R";
    public static final String localSource = "local";
    public static final String gpsPointName = "GPS";
    public static final String sampleText = "0000000000";
    // Status names of the online map sources, by category.
    public static final String sourceLabel0 = "Web0 ";
    public static final String sourceLabel4 = "Web4 ";
    public static final String sourceLabel12 = "Web12 ";
    public static final String sourceLabel16 = "Web16 ";
    public static final String sourceLabel20 = "Web20 ";
    public static final String sourceLabel24 = "Web24 ";
    public static final String sourceLabel28 = "Web28 ";

    /** Width and height of the whole map in pixels at this zoom level. */
    public static int scaleLimit(int zoom) {
        // Zoom 1 gives 256 and zoom 3 gives 1024. Zoom must be 1..23, because at 24 the int
        // overflows.
        return 256 << (zoom - 1);
    }

    public static double pixelsPerDegree(int zoom) {
        // At zoom 1 this is 256 / 360, about 0.711 pixels per degree.
        return scaleLimit(zoom) / 360.0;
    }

    public static double pixelsPerRadian(int zoom) {
        return scaleLimit(zoom) / (2 * Math.PI);
    }

    public static int lonToX(double lon, int zoom) {
        // Longitude -180 maps to x 0 and longitude 0 at zoom 1 to 128. Longitude +180 gives
        // scaleLimit, one past the last pixel.
        return (int) ((lon + 180.0) * pixelsPerDegree(zoom));
    }

    public static int latToY(double lat, int zoom) {
        // The square map ends at 85.0511 degrees; at the poles tan + sec is no longer positive.
        double rad = Math.toRadians(Math.max(-85.0511287798066, Math.min(85.0511287798066, lat)));
        // Latitude 0 gives pi times pixelsPerRadian, the centre row: 128 at zoom 1.
        return (int) ((Math.PI - log(Math.tan(rad) + 1 / Math.cos(rad))) * pixelsPerRadian(zoom));
    }

    public static double pixelToLon(int x, int zoom) {
        // Inverse of lonToX up to the truncation to whole pixels.
        return x / pixelsPerDegree(zoom) - 180.0;
    }

    public static double pixelToLat(int y, int zoom) {
        // Inverse Mercator: lat = 2 atan(e^n) - pi/2 with n the distance from the equator in radians.
        double n = Math.PI - y / pixelsPerRadian(zoom);
        return Math.toDegrees(2 * atan(exp(n)) - Math.PI / 2);
    }

    /** Natural logarithm (CLDC has none): halves or doubles into 0.5..2, then a series. */
    private static double log(double x) {
        // k counts the halvings, so ln x = ln m + k ln 2. x must be positive: for 0 or below the
        // second loop never ends.
        int k = 0;
        while (x > 2) {
            x /= 2;
            k++;
        }
        while (x < 0.5) {
            x *= 2;
            k--;
        }
        // ln m = 2 atanh((m-1)/(m+1)). For m in 0.5..2, |s| is at most 1/3, so 30 odd terms are
        // ample.
        double s = (x - 1) / (x + 1);
        double s2 = s * s;
        double term = s;
        double sum = 0;
        for (int i = 1; i < 60; i += 2) {
            sum += term / i;
            term *= s2;
        }
        return 2 * sum + k * 0.6931471805599453;
    }

    private static double exp(double x) {
        // x = k ln 2 + r with r in 0..ln 2. The series covers e^r, and the loops below multiply by
        // 2^k. For example, exp(pi) gives k 4 and r about 0.369.
        int k = (int) Math.floor(x / 0.6931471805599453);
        double r = x - k * 0.6931471805599453;
        double term = 1;
        double sum = 1;
        for (int i = 1; i < 25; i++) {
            term *= r / i;
            sum += term;
        }
        for (; k > 0; k--) {
            sum *= 2;
        }
        for (; k < 0; k++) {
            sum /= 2;
        }
        return sum;
    }

    private static double atan(double x) {
        // Each step halves the angle: atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))).
        int doublings = 0;
        // For x = 1 the steps give 0.414, 0.199, 0.0985 and 0.0491, so the series result is
        // multiplied by 16.
        while (Math.abs(x) > 0.05) {
            x = x / (1 + Math.sqrt(1 + x * x));
            doublings++;
        }
        double x2 = x * x;
        double term = x;
        double sum = 0;
        // With |x| at most 0.05, ten terms of x - x^3/3 + x^5/5 ... reach double precision.
        for (int i = 1; i < 20; i += 2) {
            sum += term / i;
            term *= -x2;
        }
        return sum * (1 << doublings);
    }

    /** Angle of the point (x, y) from the x axis, -pi..pi (CLDC has no Math.atan2). */
    public static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        }
        if (x < 0) {
            // For x < 0, atan(y/x) lies in the wrong half-plane, so pi is added or subtracted by
            // the sign of y.
            return y < 0 ? atan(y / x) - Math.PI : atan(y / x) + Math.PI;
        }
        // The origin itself gives 0.
        return y > 0 ? Math.PI / 2 : y < 0 ? -Math.PI / 2 : 0;
    }

    /** A half-transparent black band, laid under text. */
    public static Image createShadeImage(int width, int height) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Alpha 0x80 with black colour. The image keeps the alpha because processAlpha is
            // true.
            rgb[i] = 0x80000000;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /** Date and time as yyyy-mm-dd hh:mm, the default name of a new point. */
    public static String currentStamp() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        return new StringBuffer().append(c.get(Calendar.YEAR)).append('-').append(twoDigits(c.get(Calendar.MONTH) + 1))
                .append('-').append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append(' ')
                .append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':').append(twoDigits(c.get(Calendar.MINUTE))).toString();
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /** Seconds as m:ss. */
    public static String formatTime(int seconds) {
        // 125 gives "2:05". Minutes are not wrapped, so 3725 gives "62:05".
        return seconds / 60 + ":" + twoDigits(seconds % 60);
    }

    /** Night filter: each pixel becomes red at its brightness. */
    public static void applyNightFilter(int[] pixels) {
        for (int i = pixels.length - 1; i >= 0; i--) {
            int p = pixels[i];
            // Weights 3:6:1 of red, green and blue over 10 keep the result in 0..255; white stays
            // 255.
            int light = (((p >> 16) & 0xFF) * 3 + ((p >> 8) & 0xFF) * 6 + (p & 0xFF)) / 10;
            // The result is opaque, with only the red channel set.
            pixels[i] = 0xFF000000 | (light << 16);
        }
    }

    /** Two-fold magnifier: the centre half of source fills target. */
    public static void applyMagnifier(int[] source, int[] target, int width, int height) {
        for (int y = 0; y < height; y++) {
            // Target row y reads source row y/2 + height/4 from column width/4. With height 320,
            // target rows 0..319 read source rows 80..239. Both arrays hold width * height pixels.
            int row = (y / 2 + height / 4) * width + width / 4;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x / 2];
            }
        }
    }
}
