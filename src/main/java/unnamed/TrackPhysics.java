package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's tile map, drawn into a rectangle of the screen. Each map value indexes boxes, 12
 * shorts per tile kind: [4] the kind put in its place when a car hits it, [5] its material row,
 * [6] a speed cap, [10] flags (0x03 both set is a solid wall, 0x40 a road node). A point in
 * worldToCell form is {x, y, col, row, layer}, x and y in pixels.
 */
public class TrackPhysics {
    public Canvas view;
    public int screenX;
    public int screenY;
    public int originX;
    public int originY;
    public int viewWidth;
    public int viewHeight;
    public Image[] gfx;
    public int cell;
    public int zoneCount;
    public short[][] map;
    public short[][] boxes;
    public int[] layerInfo = new int[6];
    public int[] probe = new int[5];

    public TrackPhysics(Canvas view, int x, int y, int w, int h) {
        setup(view, x, y, w, h);
    }

    public void setup(Canvas view, int x, int y, int w, int h) {
        this.view = view;
        this.screenX = x;
        this.screenY = y;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void render(int layer, Image[] gfx, int cellSize, int zoneCount, short[][] map, short[][] boxes, short[][] markers, short[] extras) {
        this.gfx = gfx;
        this.cell = cellSize;
        this.zoneCount = zoneCount;
        this.map = map;
        this.boxes = boxes;
        // For example, 60 rows of 16 pixel cells make layerInfo[0] 960. The layer argument is
        // ignored.
        layerInfo[0] = map.length * cellSize;
        layerInfo[1] = map[0].length * cellSize;
        layerInfo[2] = cellSize;
        layerInfo[3] = cellSize;
        layerInfo[4] = cellSize / 2;
        layerInfo[5] = cellSize / 2;
    }

    // The origin is the world pixel at the view's top-left, kept inside the map.
    public void setFocus(int x, int y) {
        // A map smaller than the view gives a negative min, and the max turns it into 0.
        originX = Math.max(0, Math.min(x, layerInfo[1] - viewWidth));
        originY = Math.max(0, Math.min(y, layerInfo[0] - viewHeight));
    }

    public void advance(int ms) {
    }

    public void worldToCell(int layer, int x, int y, int[] out) {
        out[0] = x;
        out[1] = y;
        // This rounds down for negatives: x = -1 with 16 pixel cells gives (-1 - 15) / 16 = -1
        // where -1 / 16 would give 0.
        out[2] = x >= 0 ? x / cell : (x - cell + 1) / cell;
        out[3] = y >= 0 ? y / cell : (y - cell + 1) / cell;
        out[4] = layer;
    }

    // The point given is the cell's far (right, bottom) edge.
    public void cellToWorld(int layer, int col, int row, int[] out) {
        out[0] = (col + 1) * cell;
        out[1] = (row + 1) * cell;
        out[2] = col;
        out[3] = row;
        out[4] = layer;
    }

    // {height, width} in pixels, the cell size twice, then half of it twice
    public int[] getLayerInfo(int layer) {
        // The same array serves every layer. Callers must not change it.
        return layerInfo;
    }

    // null outside the map or for a value with no tile kind
    public short[] getTileData(int[] point, short[] out) {
        int col = point[2];
        int row = point[3];
        if (map == null || row < 0 || row >= map.length || col < 0 || col >= map[row].length) {
            return null;
        }
        int v = map[row][col];
        if (v < 0 || v >= boxes.length) {
            return null;
        }
        return boxes[v];
    }

    public void setOffset(int[] point, int value) {
        // Only cells inside the map whose current value has a tile kind are written.
        if (getTileData(point, null) != null) {
            map[point[3]][point[2]] = (short) value;
        }
    }

    public boolean isSolid(int[] point) {
        short[] data = getTileData(point, null);
        return data != null && (data[10] & 0x03) == 0x03;
    }

    /**
     * Probes each cell under the car's box (pos plus or minus radius) moved by vel, at most limit[0]
     * cells, and reports the solid one nearest the car. limit[0] is left holding the probes unused.
     */
    public boolean trace(SpawnPoint car, int layer, int[] vel, boolean inRange, int[][] paths, int[] limit, MissionController.Collision hit) {
        int x = car.pos[0] + vel[0];
        int y = car.pos[1] + vel[1];
        int r = car.radius;
        // probe is scratch space. The near corner's cell is saved in col0 and row0 before the far
        // corner overwrites it.
        int[] first = probe;
        int[] last;
        // Positions are 22.10, so >> 10 gives pixels. The far corner uses r - 1, so a box ending
        // on a cell edge does not reach the next cell. For example, x 859, r 10 covers pixels
        // 849..868, cells 53..54 at 16 pixels.
        worldToCell(layer, (x - r) >> 10, (y - r) >> 10, first);
        int col0 = first[2];
        int row0 = first[3];
        worldToCell(layer, (x + r - 1) >> 10, (y + r - 1) >> 10, first);
        int count = 0;
        int best = Integer.MAX_VALUE;
        hit.hit = false;
        for (int row = row0; row <= first[3]; row++) {
            // paths must hold at least limit[0] arrays of 5. The budget stops the inner loop, and
            // the outer loop then runs empty.
            for (int col = col0; col <= first[2] && count < limit[0]; col++) {
                last = paths[count++];
                // Each probe is the cell's centre, so last[0] and last[1] are the wall's centre
                // pixel.
                worldToCell(layer, col * cell + (cell >> 1), row * cell + (cell >> 1), last);
                if (!isSolid(last)) {
                    continue;
                }
                // Distance is from the car's current position, not the moved one. It is Manhattan,
                // and the nearest solid cell wins.
                int dx = car.pos[0] - (last[0] << 10);
                int dy = car.pos[1] - (last[1] << 10);
                int d = Math.abs(dx) + Math.abs(dy);
                if (d < best) {
                    best = d;
                    hit.hit = true;
                    hit.kind = 0;
                    hit.other = null;
                    // The normal points from the wall toward the car along the axis of greater
                    // distance. Ties go to the vertical.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        Vec2.set(hit.normal, dx > 0 ? 1024 : -1024, 0);
                    } else {
                        Vec2.set(hit.normal, 0, dy > 0 ? 1024 : -1024);
                    }
                    // r >> 10 is the radius in pixels and the normal is in 1024ths. With r 10
                    // pixels and normal -1024, the contact is 10 pixels right of the car.
                    hit.contactPoint[0] = car.pos[0] - hit.normal[0] * (r >> 10);
                    hit.contactPoint[1] = car.pos[1] - hit.normal[1] * (r >> 10);
                    hit.wallX = last[0];
                    hit.wallY = last[1];
                }
            }
        }
        // The budget shrinks by the probes used, so one limit can be shared across several traces.
        limit[0] -= count;
        return hit.hit;
    }

    /**
     * Would other, moved by delta relative to car, overlap it? Kind 1 is the checkpoint marker
     * (slot 1). The normal points from other toward car along the axis they are furthest apart on.
     */
    public static boolean contact(SpawnPoint car, SpawnPoint other, int[] delta, boolean inRange, MissionController.Collision hit) {
        int dx = other.pos[0] + delta[0] - car.pos[0];
        int dy = other.pos[1] + delta[1] - car.pos[1];
        int reach = car.radius + other.radius;
        // The test is strict: with reach 20, a 20 pixel gap on either axis is no hit.
        hit.hit = Math.abs(dx) < reach && Math.abs(dy) < reach;
        if (hit.hit) {
            hit.kind = (car.step == 1 || other.step == 1) ? 1 : 0;
            hit.other = other;
            // Out of range, only hit, kind and other are set. normal and contactPoint keep what
            // they held.
            if (inRange) {
                // On equal distances the horizontal axis is used.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    Vec2.set(hit.normal, dx > 0 ? -1024 : 1024, 0);
                } else {
                    Vec2.set(hit.normal, 0, dy > 0 ? -1024 : 1024);
                }
                // The contact lies on the line between centres at car.radius / reach of the way,
                // the midpoint for equal radii. The long keeps dx * radius from overflowing.
                hit.contactPoint[0] = car.pos[0] + (int) ((long) dx * car.radius / reach);
                hit.contactPoint[1] = car.pos[1] + (int) ((long) dy * car.radius / reach);
            }
        }
        return hit.hit;
    }

    public void paint(Graphics g) {
        if (map == null) {
            return;
        }
        g.setClip(screenX, screenY, viewWidth, viewHeight);
        // Only cells overlapping the view are drawn, with both ends inclusive and clamped to the
        // map.
        int rowEnd = Math.min(map.length - 1, (originY + viewHeight) / cell);
        int colEnd = Math.min(map[0].length - 1, (originX + viewWidth) / cell);
        for (int row = originY / cell; row <= rowEnd; row++) {
            for (int col = originX / cell; col <= colEnd; col++) {
                int v = map[row][col];
                // A negative map value draws nothing.
                if (v >= 0) {
                    // Kind v is column v % zoneCount of strip v / zoneCount. With zoneCount 8, v
                    // 19 is column 3 of strip 2.
                    g.drawRegion(gfx[v / zoneCount], (v % zoneCount) * cell, 0, cell, cell, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                            screenX + col * cell - originX, screenY + row * cell - originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The clip goes back to the whole canvas, so sprites and the speed bar drawn next are not
        // cut to the map rectangle.
        g.setClip(0, 0, view.getWidth(), view.getHeight());
    }
}
