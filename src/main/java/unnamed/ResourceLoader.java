/*
 * Loads the game's resources on a background thread and keeps them in per-type arrays, showing a
 * splash form with a progress gauge while it runs. run calls loadResources, which walks each
 * type's flag bytes, queues records missing from the RMS store for saving, and preloads flagged
 * ones through loadResource. loadResource and loadFromStore read either a classpath file named by
 * index and extension or an RMS record, then set a loaded bit so later calls return at once. The
 * flag bytes and resource arrays stay shared with getImage, loadImage and unloadResource after
 * loading ends.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceLoader implements Runnable {
    /**
     * Indexed by type; slots 0 and 4 have no extension. For example, type 1 with index 7 gives the
     * path "/7.png".
     */
    public static final String[] FILE_EXTENSIONS = {null, ".png", ".mid", ".str", null, ".dat", ".plt"};

    public final int[] resourceCounts = GameConstants.typeCounts;
    /**
     * Refers to the GameConstants array rather than a copy. Its bits as the code uses them are: 1
     * kept in the RMS store, 2 readable from the classpath, 4 preloaded at start, 8 currently
     * loaded, 16 record present in the store, and 32 kept as raw bytes even for images.
     */
    public final byte[] resourceFlags = GameConstants.resourceFlagsInit;
    public GameMIDletDRV midlet;
    /**
     * resourceOffsets[t] is where type t's flags begin. Slot 0 holds the total resource count,
     * which is used as the gauge maximum.
     */
    public int[] resourceOffsets;
    public Object[][] resources;
    public RecordStore[] recordStores;
    /**
     * Counts resources passed during loading and supplies the gauge value.
     */
    public int loadedCount;
    /**
     * Set to 0 when loading starts; the save loop runs only while it is below 3.
     */
    public int loadPhase;
    public Gauge progressGauge;
    public String statusText;
    public String errorText;
    /**
     * This one-byte record is written over a store record that failed to read or decode.
     * markStoredRecords treats records of size 1 or less as absent, so the resource is queued
     * again.
     */
    public static final byte[] FAILURE_MARKER = {0};
    private byte[] buffer;
    public String lastResource;
    /**
     * Static so that readResourceBytes can call getResourceAsStream. It is set by the constructor,
     * so a ResourceLoader must exist before readResourceBytes is called.
     */
    private static Class loaderClass;

    public ResourceLoader(GameMIDletDRV midlet) {
        this.loadedCount = 0;
        this.loadPhase = 0;
        this.progressGauge = null;
        this.statusText = null;
        this.errorText = null;
        this.buffer = null;
        this.lastResource = null;
        this.midlet = midlet;
        loaderClass = getClass();
        // Each type's flags start at the running sum of the counts of the types before it.
        int numTypes = resourceCounts.length;
        int flagBase = 0;
        this.resources = new Object[numTypes][];
        this.recordStores = new RecordStore[numTypes];
        this.resourceOffsets = new int[numTypes];
        for (int typeId = 1; typeId < numTypes; typeId++) {
            int count = resourceCounts[typeId];
            if (count > 0) {
                this.resources[typeId] = new Object[count];
            }
            this.resourceOffsets[typeId] = flagBase;
            this.recordStores[typeId] = null;
            flagBase += count;
        }
        // With typeCounts {0,30,0,0,0,0,0}, this gives offsets[1]=0, offsets[2..6]=30 and
        // offsets[0]=30. Only resources[1] is allocated.
        this.resourceOffsets[0] = flagBase;
    }

    /**
     * Returns at once; run does the work on a new thread and reports the outcome through
     * midlet.onInitResult.
     */
    public void startLoading() {
        new Thread(this).start();
    }

    private void loadResources() throws IOException, RecordStoreException {
        // This must come first because it creates progressGauge, which the loop below updates.
        showLoadingScreen("Initializing...");
        ByteArrayOutputStream recordsBuffer = new ByteArrayOutputStream(64);
        try {
            // Tracks the same start as resourceOffsets, since types with no resources add nothing
            // to either.
            int flagIndex = 0;
            this.loadPhase = 0;
            int numTypes = resourceCounts.length;
            for (int typeIndex = 1; typeIndex < numTypes; typeIndex++) {
                int typeCount = resourceCounts[typeIndex];
                if (typeCount >= 1) {
                    // Opens the type's store and sets bit 16 for records that are already saved.
                    markStoredRecords(typeIndex);
                    // Repeats until every record still missing from the store has been saved.
                    while (this.loadPhase < 3) {
                        int batchCount = 0;
                        for (int resIdx = 0; resIdx < typeCount; resIdx++) {
                            byte resFlag = this.resourceFlags[flagIndex + resIdx];
                            if ((resFlag & 1) != 0) {
                                // Resource kept in the record store:
                                if ((resFlag & 16) == 0) {
                                    // Queues a four-byte entry: a zero, the type, and then the
                                    // index twice.
                                    recordsBuffer.write(0);
                                    recordsBuffer.write(typeIndex);
                                    recordsBuffer.write(resIdx);
                                    recordsBuffer.write(resIdx);
                                    batchCount++;
                                } else if ((resFlag & 4) != 0 && (resFlag & 8) == 0) {
                                    loadResource(typeIndex, resIdx);
                                    this.progressGauge.setValue(++this.loadedCount);
                                    Thread.yield();
                                }
                            } else {
                                // A resource that is not store-backed is read from the classpath
                                // only if it is a file (bit 2), preloaded (bit 4) and not yet
                                // loaded. The gauge advances for it either way.
                                if ((resFlag & 2) != 0 && (resFlag & 4) != 0 && (resFlag & 8) == 0) {
                                    loadResource(typeIndex, resIdx);
                                }
                                this.progressGauge.setValue(++this.loadedCount);
                                Thread.yield();
                            }
                        }
                        int savedCount = 0;
                        if (recordsBuffer.size() > 0) {
                            savedCount = saveRecords(typeIndex, recordsBuffer.toByteArray());
                        }
                        // Clears the queued entries so that the next pass or type starts empty.
                        recordsBuffer.reset();
                        System.gc();
                        // Another pass runs only when saveRecords reports fewer records than were
                        // queued. With none queued, batchCount is 0 and the loop ends.
                        if (savedCount < batchCount) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    flagIndex += typeCount;
                }
            }
            this.progressGauge = null;
        } finally {
            // Runs even on failure. Every open store is closed and the array is dropped, so
            // markStoredRecords cannot be used after loading ends.
            if (this.recordStores != null) {
                int numStores = this.recordStores.length;
                for (int i = 1; i < numStores; i++) {
                    closeStore(this.recordStores[i]);
                }
            }
            this.recordStores = null;
        }
    }

    /**
     * Receives the four-byte entries queued by loadResources and returns how many were saved; here
     * it returns 0.
     */
    public int saveRecords(int typeIndex, byte[] batchData) throws IOException {
        return 0;
    }

    public Image getImage(int packedIndex) {
        // The low 16 bits select the image and the rest is passed on, so 0x00020005 gives index 5
        // and 2. loadImage does not use the second value.
        return loadImage(packedIndex & 0xFFFF, packedIndex >> 16);
    }

    /**
     * Loads the image on first use. If loadResource fails, the slot stays null and null is
     * returned.
     */
    public Image loadImage(int imageIndex, int reserved) {
        Image image = null;
        if (this.resources[1][imageIndex] == null) {
            loadResource(1, imageIndex);
        }
        image = (Image) this.resources[1][imageIndex];
        return image;
    }

    public void loadResource(int typeIndex, int resourceIndex) {
        // Does nothing when bit 8 shows the resource is loaded. Any exception is swallowed and
        // leaves bit 8 clear, so a later call tries again. This includes the exception for a
        // resource with neither bit 1 nor bit 2.
        try {
            int flagsBase = this.resourceOffsets[typeIndex];
            byte flag = this.resourceFlags[flagsBase + resourceIndex];
            if ((flag & 8) == 0) {
                if ((flag & 1) != 0) {
                    loadFromStore(typeIndex, resourceIndex);
                } else if ((flag & 2) == 0) {
                    throw new IOException("err res:" + typeIndex + "," + resourceIndex);
                } else {
                    StringBuffer path = new StringBuffer(8);
                    path.append('/');
                    path.append(resourceIndex);
                    path.append(FILE_EXTENSIONS[typeIndex]);
                    int originalType = typeIndex;
                    // Bit 32 sends the resource to the default branch, so even an image is kept as
                    // raw bytes under its own type.
                    if ((flag & 32) != 0) {
                        typeIndex = 0;
                    }
                    switch (typeIndex) {
                        case 1:
                            this.resources[1][resourceIndex] = Image.createImage(path.toString());
                            break;
                        // Type 3 reads nothing but is still marked loaded below.
                        case 3:
                            break;
                        default:
                            // Reads at most 8192 bytes, so a longer file is cut at that size. The
                            // copy trims the array to the bytes actually read.
                            byte[] buf = this.buffer != null ? this.buffer : new byte[8192];
                            int size = readResourceBytes(path.toString(), buf);
                            byte[] copy = new byte[size];
                            System.arraycopy(buf, 0, copy, 0, size);
                            this.resources[originalType][resourceIndex] = copy;
                            break;
                    }
                }
                // Reached only when no exception was thrown.
                this.resourceFlags[flagsBase + resourceIndex] = (byte) (this.resourceFlags[flagsBase + resourceIndex] | 8);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills target from offset 0 until the stream ends or target is full, then returns the count.
     * Once the buffer is full, the next read asks for zero bytes, gets 0 back, and the loop ends.
     */
    public static int readResourceBytes(String path, byte[] target) throws IOException {
        InputStream stream = loaderClass.getResourceAsStream(path);
        DataInputStream reader = new DataInputStream(stream);
        int length = target.length;
        int totalRead = 0;
        while (true) {
            int read = reader.read(target, totalRead, length - totalRead);
            if (read < 1) {
                break;
            }
            totalRead += read;
        }
        stream.close();
        return totalRead;
    }

    private void showLoadingScreen(String message) {
        // The gauge runs from loadedCount up to the total held in resourceOffsets[0].
        Gauge gauge = new Gauge(null, false, this.resourceOffsets[0], this.loadedCount);
        // Image 1 is the splash. It is loaded here only if bit 2 is set; otherwise the form shows
        // text alone.
        Image splash = (Image) this.resources[1][1];
        if (splash == null && (this.resourceFlags[this.resourceOffsets[1] + 1] & 2) != 0) {
            splash = getImage(1);
        }
        showForm(message, splash, gauge);
        this.progressGauge = gauge;
    }

    /**
     * Clearing bit 8 makes the next loadResource or getImage call read the resource again.
     */
    public void unloadResource(int typeIndex, int resourceIndex) {
        int flagsBase = this.resourceOffsets[typeIndex];
        this.resources[typeIndex][resourceIndex] = null;
        this.resourceFlags[flagsBase + resourceIndex] = (byte) (this.resourceFlags[flagsBase + resourceIndex] & ~8);
    }

    /**
     * Creates the store if it is absent and leaves it open in recordStores until loadResources
     * closes it.
     */
    public void markStoredRecords(int typeIndex) throws RecordStoreException {
        RecordStore store = null;
        String storeName = storeName(typeIndex);
        if (this.recordStores[typeIndex] == null) {
            this.recordStores[typeIndex] = RecordStore.openRecordStore(storeName, true);
        }
        store = this.recordStores[typeIndex];
        int numRecords = store.getNumRecords();
        int flagsBase = this.resourceOffsets[typeIndex];
        for (int i = 0; i < numRecords; i++) {
            // Record IDs are the resource index plus one. Records of one byte or less, such as
            // FAILURE_MARKER, do not count as stored.
            if (store.getRecordSize(i + 1) > 1) {
                this.resourceFlags[flagsBase + i] = (byte) (this.resourceFlags[flagsBase + i] | 16);
            }
        }
    }

    /**
     * Opens its own handle without creating the store and closes that handle when done, separate
     * from the one held in recordStores.
     */
    public void loadFromStore(int typeIndex, int resourceIndex) throws IOException, Exception, RecordStoreException {
        RecordStore store = null;
        try {
            String storeName = storeName(typeIndex);
            store = RecordStore.openRecordStore(storeName, false);
            byte[] record = store.getRecord(resourceIndex + 1);
            int originalType = typeIndex;
            if ((this.resourceFlags[this.resourceOffsets[typeIndex] + resourceIndex] & 32) != 0) {
                typeIndex = 0;
            }
            switch (typeIndex) {
                case 1:
                    this.resources[typeIndex][resourceIndex] = Image.createImage(record, 0, record.length);
                    break;
                case 3:
                    break;
                default:
                    this.resources[originalType][resourceIndex] = record;
                    break;
            }
        } catch (Exception e) {
            // On a failed read or decode, the record is replaced by FAILURE_MARKER and the error
            // is rethrown to loadResource, which swallows it.
            if (store != null) {
                store.setRecord(resourceIndex + 1, FAILURE_MARKER, 0, 1);
            }
            throw e;
        } finally {
            closeStore(store);
        }
    }

    public String storeName(int typeIndex) {
        // For example, type 1 uses the store named res1.
        return new StringBuffer().append("res").append(typeIndex).toString();
    }

    /**
     * Close errors are ignored, so one failing store does not stop the loop in loadResources from
     * closing the rest.
     */
    public void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
        try {
            // resultCode is always 0 here, so loading always runs and success is reported as 0.
            int resultCode = 0;
            switch (resultCode) {
                case 0:
                case 5:
                    loadResources();
                    break;
                default:
                    break;
            }
            this.midlet.onInitResult(resultCode, null);
        } catch (Exception e) {
            // Any exception from loading, including record store errors, is reported as code 2.
            this.midlet.onInitResult(2, null);
        }
    }

    /**
     * Builds a new form with the centred image, the text and the gauge in that order, and makes it
     * current on the midlet's display.
     */
    public void showForm(String text, Image image, Gauge gauge) {
        Form form = new Form(null);
        if (image != null) {
            form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
        form.append(text);
        if (gauge != null) {
            form.append(gauge);
        }
        Display.getDisplay(this.midlet).setCurrent(form);
    }
}
