/*
 * Checks that MapLoader turns the map server's tile answers into LruCache links whose names,
 * labels, road class, length, direction and shape match the server's own data. plan lists the
 * tiles a box needs that are not yet loaded; load reads one fetched tile into the cache; planAll,
 * given a registry holding that cache, plans the tiles at the far ends of loaded links. A second
 * test loads a 4 by 4 block of tiles and checks that links met by several tiles are stored once
 * and that a junction node gathers all its links.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mapserver.MapServer;

import org.junit.Test;

/**
 * The map server's tiles read into the road network cache, and the tile plans.
 */
public class TileDownloadTest {

    /**
     * One server for the whole class; its links and nodes are the expected values.
     */
    private static final MapServer server = Emulator.mapServer();

    private static byte[] get(String box) throws Exception {
        return Emulator.get("/tiles?box=" + box);
    }

    @Test
    public void tileOfABoxHoldsTheLinksOfThatBox() throws Exception {
        LruCache cache = new LruCache();
        MapLoader loader = new MapLoader(cache);
        // A 50-unit box lying inside a single tile needs only that tile.
        TileBuffer plan = loader.plan(new TileBuffer(), new GeoPoint(143900, 4359900), new GeoPoint(143950, 4359950));
        assertEquals(1, plan.size());
        loader.load(plan, 0, get(loader.getBox(plan, 0)));
        // The bounds of that tile, the same four numbers its box string holds at the end of the
        // test.
        int[] box = {143600, 4359600, 143999, 4359999};
        int expected = 0;
        for (MapServer.Link link : server.links) {
            int[] a = server.node(link.from);
            int[] b = server.node(link.to);
            // A link belongs to the tile when the rectangle of its two end nodes overlaps the
            // tile's box; points between the ends are not considered.
            boolean meets = Math.max(a[0], b[0]) >= box[0] && Math.min(a[0], b[0]) <= box[2]
                    && Math.max(a[1], b[1]) >= box[1] && Math.min(a[1], b[1]) <= box[3];
            assertEquals("link " + link.id, meets, cache.contains(link.id));
            if (meets) {
                expected++;
                assertEquals(link.street, cache.getName(link.id));
                assertEquals(link.number, cache.getAlternativeName(link.id));
                assertEquals(link.label, cache.getLabel(link.id));
                assertEquals(link.roadClass, cache.roadClass(link.id));
                assertEquals(link.length, cache.length(link.id));
                // A one-way link has no backward edge, shown by index -1.
                assertEquals(link.oneway, cache.backwardIndex(link.id) == -1);
                assertEquals(2 * link.id, cache.forwardIndex(link.id));
                GeoPoint[] shape = cache.getShape(link.id);
                // The shape runs from the from-node to the to-node.
                assertEquals(a[0], shape[0].longitude);
                assertEquals(b[1], shape[shape.length - 1].latitude);
            }
        }
        // Equality with the links counted above means no link was stored twice.
        assertEquals(expected, cache.linkCount);
        assertTrue(expected > 5);
        // After the load, plan.count equals the byte length of the tile's answer.
        assertEquals(plan.count, get(loader.getBox(plan, 0)).length);
        // The loaded tile is not planned again; the tiles at the far ends of its links are.
        assertEquals(0, loader.plan(plan, new GeoPoint(143700, 4359700), new GeoPoint(143800, 4359800)).size());
        CacheRegistry registry = new CacheRegistry();
        registry.tileCache = cache;
        loader.planAll(registry, plan);
        assertTrue(plan.size() > 0);
        for (int i = 0; i < plan.size(); i++) {
            // planAll never plans the tile already loaded again.
            assertFalse(loader.getBox(plan, i).equals("143600,4359600,143999,4359999"));
        }
    }

    @Test
    public void junctionsJoinTheLinksOfNeighbouringTiles() throws Exception {
        LruCache cache = new LruCache();
        MapLoader loader = new MapLoader(cache);
        // With 400-unit tiles on the bounds seen above, 143500 falls in the tile starting at
        // 143200 and 144500 in the one starting at 144400: four tiles across, and likewise four
        // down, 16 in all.
        TileBuffer plan = loader.plan(new TileBuffer(), new GeoPoint(143500, 4359500), new GeoPoint(144500, 4360500));
        assertEquals(16, plan.size());
        for (int i = 0; i < plan.size(); i++) {
            loader.load(plan, i, get(loader.getBox(plan, i)));
        }
        // Node 44, the town centre, has four streets and two avenues: six links, each loaded once.
        Encoder edges = new Encoder(8);
        // Collects into the encoder the edges the cache holds at node 44.
        cache.edgesFrom(44, edges);
        assertEquals(server.linksAt.get(44).size(), edges.count);
        assertEquals(6, edges.count);
        // countOutside counts the links missing from the cache, so this equality holds only when
        // every contained link was counted once, even where several loaded tiles meet it.
        assertEquals(server.links.size(), cache.linkCount + countOutside(cache));
    }

    /**
     * Counts the server's links that are not in the cache.
     */
    private static int countOutside(LruCache cache) {
        int n = 0;
        for (MapServer.Link link : server.links) {
            if (!cache.contains(link.id)) {
                n++;
            }
        }
        return n;
    }
}
