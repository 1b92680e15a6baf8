package unnamed;

public abstract class StatusOrdinalMap {
    public static final int[] ordinals;

    static {
        // Switch lookup table: entry i holds a 1-based case number, and 0 means no case. Index 6
        // takes 3, which moves indices 2 to 5 onto 4 to 7.
        int[] newStatusArray = ErrorReporter.newStatusArray(9);
        int[] mapping = new int[newStatusArray.length];
        ordinals = mapping;
        try {
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            mapping[6] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            mapping[2] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            mapping[3] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            mapping[4] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            mapping[5] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            mapping[7] = 8;
        } catch (NoSuchFieldError e8) {
        }
        try {
            mapping[8] = 9;
        } catch (NoSuchFieldError e9) {
        }
    }
}
