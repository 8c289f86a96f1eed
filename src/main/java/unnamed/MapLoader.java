package unnamed;

import java.util.Hashtable;

/**
 * Plans which tiles of the map server to fetch and reads the fetched tiles into the road network
 * cache. Tiles are squares of TILE_SIZE units (1e-5 degree) on a grid from 0, 0.
 */
public final class MapLoader {
    public static final int TILE_SIZE = 400;

    private LruCache cache;
    private Hashtable loaded = new Hashtable();

    public MapLoader(LruCache cache) {
        this.cache = cache;
    }

    private static int tileOf(int coordinate) {
        return coordinate >= 0 ? coordinate / TILE_SIZE : -((-coordinate - 1) / TILE_SIZE) - 1;
    }

    private static String key(int column, int row) {
        return column + "," + row;
    }

    /** Plans the tiles that cover the box from min to max and are not loaded yet. */
    public final TileBuffer plan(TileBuffer buffer, GeoPoint min, GeoPoint max) {
        buffer.clear();
        for (int row = tileOf(min.latitude); row <= tileOf(max.latitude); row++) {
            for (int column = tileOf(min.longitude); column <= tileOf(max.longitude); column++) {
                add(buffer, column, row);
            }
        }
        return buffer;
    }

    /** Plans the tiles, not loaded yet, where the links in the cache end, so every junction is whole. */
    public final TileBuffer planAll(CacheRegistry registry, TileBuffer buffer) {
        buffer.clear();
        LruCache links = registry.tileCache;
        for (int link = 0; link < links.capacity(); link++) {
            GeoPoint[] shape = links.getShape(link);
            if (shape != null) {
                add(buffer, tileOf(shape[0].longitude), tileOf(shape[0].latitude));
                GeoPoint end = shape[shape.length - 1];
                add(buffer, tileOf(end.longitude), tileOf(end.latitude));
            }
        }
        return buffer;
    }

    private void add(TileBuffer buffer, int column, int row) {
        if (loaded.containsKey(key(column, row))) {
            return;
        }
        for (int i = 0; i < buffer.tiles.size; i += 2) {
            if (buffer.tiles.get(i) == column && buffer.tiles.get(i + 1) == row) {
                return;
            }
        }
        buffer.tiles.add(column);
        buffer.tiles.add(row);
    }

    /** The server's box parameter for planned tile i: minLon,minLat,maxLon,maxLat. */
    public final String getBox(TileBuffer buffer, int i) {
        int column = buffer.tiles.get(2 * i);
        int row = buffer.tiles.get(2 * i + 1);
        return (column * TILE_SIZE) + "," + (row * TILE_SIZE) + "," + ((column + 1) * TILE_SIZE - 1) + ","
                + ((row + 1) * TILE_SIZE - 1);
    }

    /** Reads the data of planned tile i into the cache and marks the tile loaded. */
    public final void load(TileBuffer buffer, int i, byte[] data) {
        parse(data);
        loaded.put(key(buffer.tiles.get(2 * i), buffer.tiles.get(2 * i + 1)), Boolean.TRUE);
        buffer.count += data.length;
    }

    /** Adds the links of the server's tile data to the cache; see the server's TileHandler for the layout. */
    public final void parse(byte[] data) {
        CompressedIntVector in = new CompressedIntVector(data);
        Cursor cursor = new Cursor();
        int nameCount = in.readUnsigned(cursor);
        int[] nameIds = new int[nameCount];
        for (int i = 0; i < nameCount; i++) {
            char[] chars = new char[in.readUnsigned(cursor)];
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) in.readUnsigned(cursor);
            }
            String name = new String(chars);
            nameIds[i] = cache.names.indexOf(name);
            if (nameIds[i] < 0) {
                nameIds[i] = cache.names.size();
                cache.names.addElement(name);
            }
        }
        int linkCount = in.readUnsigned(cursor);
        for (int i = 0; i < linkCount; i++) {
            int link = in.readUnsigned(cursor);
            int street = in.readUnsigned(cursor);
            int nameId = nameIds[in.readUnsigned(cursor)];
            int alternativeId = nameIds[in.readUnsigned(cursor)];
            int labelId = nameIds[in.readUnsigned(cursor)];
            int roadClass = in.readUnsigned(cursor);
            int flags = in.readUnsigned(cursor);
            int length = in.readUnsigned(cursor);
            int startNode = in.readUnsigned(cursor);
            int endNode = in.readUnsigned(cursor);
            GeoPoint[] shape = new GeoPoint[in.readUnsigned(cursor)];
            int longitude = 0;
            int latitude = 0;
            for (int k = 0; k < shape.length; k++) {
                longitude += in.readSigned(cursor);
                latitude += in.readSigned(cursor);
                shape[k] = new GeoPoint(longitude, latitude);
            }
            cache.addLink(link, street, nameId, alternativeId, labelId, roadClass, flags, length, startNode, endNode,
                    shape);
        }
    }

    /** The name id an element attribute stands for. */
    public final int resolveId(short attribute) {
        return AttributeCodec.code(attribute) - 1;
    }
}
