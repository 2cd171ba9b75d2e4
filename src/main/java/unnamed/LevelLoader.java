/*
 * Reads one map record from a level resource into public fields and private strings, which the
 * static getters then expose. load fills a caller-supplied LevelLoader in a fixed order: it clears
 * the strings, seeks past earlier records, reads a fixed run of shorts, then a 5-by-4 layout
 * table, four text fields and up to five names, each string through readString. Any failure is
 * silently dropped. The loader can then hold numeric values from an earlier load while its strings
 * are null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelLoader {
    /**
     * Shared by every instance; load reassigns it on each call and closes it only after a complete
     * read.
     */
    public static DataInputStream levelStream;
    public int playerX, playerY, targetAX, targetAY;
    private String title;
    private String description;
    private String hint;
    private String author;
    /**
     * Fixed at five slots; load reads names only for indices below nameCount and nulls the rest.
     */
    private String[] names = new String[5];
    public int nameCount;
    public int layout[][] = new int[5][4];
    public int playerType;
    public int targetBType;
    public int mode;
    public int stage;
    public int targetAType;
    public int targetBX;
    public int targetBY;
    public int timeLimit;
    public int maxDamage;
    public int backdropId;
    public int weather;
    public int enemyCount;
    public int minSpeed;
    public int maxSpeed;
    public int minDistance;
    public int maxDistance;
    public int carSwitch;
    public int unitLimit;

    public static int getNameCount(LevelLoader levelLoader) {
        return levelLoader.nameCount;
    }

    public static String getTitle(LevelLoader levelLoader) {
        return levelLoader.title;
    }

    public static String getDescription(LevelLoader levelLoader) {
        return levelLoader.description;
    }

    public static String getAuthor(LevelLoader levelLoader) {
        return levelLoader.author;
    }

    public static String getHint(LevelLoader levelLoader) {
        return levelLoader.hint;
    }

    /**
     * Returns the row array itself, so a caller's writes change the loader's table; an index
     * outside 0 to 4 throws.
     */
    public static int[] getLayoutRow(LevelLoader levelLoader, short i) {
        return levelLoader.layout[i];
    }

    /**
     * An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static String getName(LevelLoader levelLoader, int i) {
        return levelLoader.names[i];
    }

    public static void load(int levelNum, int mapIndex, LevelLoader levelLoader) {
        int i = 0;
        // Only the strings are cleared up front. Numeric fields and layout keep their old values
        // until overwritten, so a failed read leaves a mix.
        levelLoader.title = null;
        levelLoader.description = null;
        levelLoader.author = null;
        levelLoader.hint = null;
        for (i = 0; i < 5; i++) {
            levelLoader.names[i] = null;
        }
        try {
            // Opens "/<levelNum>.dat" from the resources; if that file is absent or a read fails,
            // the exception is swallowed, so fields can be left partly filled.
            levelStream = new DataInputStream(MissionController.resourceOwner.getResourceAsStream(new StringBuffer().append("/").append(levelNum).append(".dat").toString()));
            // Each map record is prefixed by its length; skip to the requested one
            short length = levelStream.readShort();
            // For example, mapIndex 2 reads length L0 and skips L0 bytes, then reads L1 and skips
            // L1 bytes, then reads L2. That leaves the stream at record 2's body, and L2 itself is
            // never used.
            for (i = 0; i < mapIndex; i++) {
                levelStream.readFully(new byte[length]);
                length = levelStream.readShort();
            }
            // Twenty-three shorts follow in this fixed order; each is sign-extended into an int,
            // so every value lies in -32768 to 32767.
            levelLoader.stage = levelStream.readShort();
            levelLoader.mode = levelStream.readShort();
            levelLoader.nameCount = levelStream.readShort();
            levelLoader.playerX = levelStream.readShort();
            levelLoader.playerY = levelStream.readShort();
            levelLoader.targetAX = levelStream.readShort();
            levelLoader.targetAY = levelStream.readShort();
            levelLoader.playerType = levelStream.readShort();
            levelLoader.targetAType = levelStream.readShort();
            levelLoader.targetBType = levelStream.readShort();
            levelLoader.targetBX = levelStream.readShort();
            levelLoader.targetBY = levelStream.readShort();
            levelLoader.timeLimit = levelStream.readShort();
            levelLoader.maxDamage = levelStream.readShort();
            levelLoader.backdropId = levelStream.readShort();
            levelLoader.weather = levelStream.readShort();
            levelLoader.enemyCount = levelStream.readShort();
            levelLoader.minSpeed = levelStream.readShort();
            levelLoader.maxSpeed = levelStream.readShort();
            levelLoader.minDistance = levelStream.readShort();
            levelLoader.maxDistance = levelStream.readShort();
            levelLoader.carSwitch = levelStream.readShort();
            levelLoader.unitLimit = levelStream.readShort();
            // Always reads exactly five rows of four shorts, whatever nameCount says, because
            // layout is fixed at 5 by 4.
            for (i = 0; i < 5; i++) {
                levelLoader.layout[i][0] = levelStream.readShort();
                levelLoader.layout[i][1] = levelStream.readShort();
                levelLoader.layout[i][2] = levelStream.readShort();
                levelLoader.layout[i][3] = levelStream.readShort();
            }
            levelLoader.title = readString(levelStream);
            levelLoader.description = readString(levelStream);
            levelLoader.author = readString(levelStream);
            levelLoader.hint = readString(levelStream);
            // A nameCount above 5 still reads only five names, and one of zero or below reads
            // none.
            for (i = 0; i < 5; i++) {
                if (i < levelLoader.nameCount) {
                    levelLoader.names[i] = readString(levelStream);
                } else {
                    levelLoader.names[i] = null;
                }
            }
            // Reached only when every read succeeds; an exception jumps past it and leaves the
            // stream open.
            levelStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Each string is a short length followed by that many ISO-8859-1 bytes, one char per byte. A
     * length of zero, or an I/O error, gives null rather than "".
     */
    public static String readString(DataInputStream dataStream) {
        String value = null;
        try {
            short length = dataStream.readShort();
            // A negative length makes new byte[length] throw NegativeArraySizeException, which is
            // not an IOException and so propagates to the caller.
            if (length != 0) {
                byte[] bytes = new byte[length];
                // If fewer bytes remain, readFully throws EOFException, which is caught below, so
                // the result is null.
                dataStream.readFully(bytes, 0, length);
                value = new String(bytes, "ISO-8859-1");
            }
        } catch (IOException e) {
        }
        return value;
    }
}
