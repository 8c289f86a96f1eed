package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The road network downloaded so far: links by the server's link id, each with its shape, length
 * in metres, road class (1 major to 5 minor, 0 when the link is not loaded), the directions it
 * may be travelled in, its street, name, road number (alternative name) and label, and its end
 * nodes. A directed edge is 2 * link + direction, even going from the start node to the end node.
 */
public final class LruCache {

    /** Street names; a link's name id indexes it. */
    public Vector names = new Vector();
    private int[] roadClasses = new int[0];
    private int[] flags;
    private int[] lengths;
    private int[] streets;
    private int[] nameIds;
    private int[] alternativeIds;
    private int[] labelIds;
    private int[] startNodes;
    private int[] endNodes;
    private GeoPoint[][] shapes;
    /** Node id to the IntList of links meeting there. */
    private Hashtable nodeLinks = new Hashtable();
    public int linkCount;

    /** One past the highest link id slot. */
    public final int capacity() {
        return roadClasses.length;
    }

    public final boolean contains(int link) {
        return link >= 0 && link < roadClasses.length && roadClasses[link] > 0;
    }

    /**
     * Stores a link unless it is there already. flags bit 0 opens the forward direction, bit 1
     * the backward one.
     */
    public final void addLink(int link, int street, int nameId, int alternativeId, int labelId, int roadClass, int flag,
            int length, int startNode, int endNode, GeoPoint[] shape) {
        if (link >= roadClasses.length) {
            grow(link + 16);
        }
        if (roadClasses[link] > 0) {
            return;
        }
        roadClasses[link] = roadClass;
        flags[link] = flag;
        lengths[link] = length;
        streets[link] = street;
        nameIds[link] = nameId;
        alternativeIds[link] = alternativeId;
        labelIds[link] = labelId;
        startNodes[link] = startNode;
        endNodes[link] = endNode;
        shapes[link] = shape;
        linksAt(startNode).add(link);
        linksAt(endNode).add(link);
        linkCount++;
    }

    private IntList linksAt(int node) {
        Integer key = new Integer(node);
        IntList list = (IntList) nodeLinks.get(key);
        if (list == null) {
            list = new IntList();
            nodeLinks.put(key, list);
        }
        return list;
    }

    private void grow(int size) {
        int n = roadClasses.length;
        int[][] arrays = {roadClasses, flags, lengths, streets, nameIds, startNodes, endNodes, alternativeIds,
            labelIds};
        int[][] grown = new int[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            grown[i] = new int[size];
            if (n > 0) {
                System.arraycopy(arrays[i], 0, grown[i], 0, n);
            }
        }
        roadClasses = grown[0];
        flags = grown[1];
        lengths = grown[2];
        streets = grown[3];
        nameIds = grown[4];
        startNodes = grown[5];
        endNodes = grown[6];
        alternativeIds = grown[7];
        labelIds = grown[8];
        GeoPoint[][] shapesGrown = new GeoPoint[size][];
        if (n > 0) {
            System.arraycopy(shapes, 0, shapesGrown, 0, n);
        }
        shapes = shapesGrown;
    }

    /** 1 (major) to 5 (minor); 0 for a link that is not loaded. */
    public final int roadClass(int link) {
        return contains(link) ? roadClasses[link] : 0;
    }

    /** The forward edge number, or -1 when the link may not be travelled forward. */
    public final int forwardIndex(int link) {
        return contains(link) && (flags[link] & 1) != 0 ? 2 * link : -1;
    }

    /** The backward edge number, or -1 when the link may not be travelled backward. */
    public final int backwardIndex(int link) {
        return contains(link) && (flags[link] & 2) != 0 ? 2 * link + 1 : -1;
    }

    /** Length in whole metres. */
    public final int length(int link) {
        return contains(link) ? lengths[link] : 0;
    }

    /** The index of the street the link belongs to, -1 when it is not loaded. */
    public final int getStreet(int link) {
        return contains(link) ? streets[link] : -1;
    }

    public final int getNameId(int link) {
        return contains(link) ? nameIds[link] : -1;
    }

    public final String getName(int link) {
        return nameAt(getNameId(link));
    }

    public final String getAlternativeName(int link) {
        return nameAt(contains(link) ? alternativeIds[link] : -1);
    }

    public final String getLabel(int link) {
        return nameAt(contains(link) ? labelIds[link] : -1);
    }

    private String nameAt(int id) {
        return id < 0 ? "" : (String) names.elementAt(id);
    }

    /** The shape in stored order, from the start node to the end node. */
    public final void fillRoute(int link, Route route) {
        route.clear();
        if (contains(link)) {
            GeoPoint[] shape = shapes[link];
            for (int i = 0; i < shape.length; i++) {
                route.addPoint(new GeoPoint(shape[i]));
            }
        }
    }

    public final GeoPoint[] getShape(int link) {
        return contains(link) ? shapes[link] : null;
    }

    /** The node an edge starts from in its direction of travel. */
    public final int startNode(int edge) {
        int link = edge >> 1;
        return (edge & 1) == 0 ? startNodes[link] : endNodes[link];
    }

    /** The node an edge leads to. */
    public final int endNode(int edge) {
        return startNode(edge ^ 1);
    }

    /** Appends every edge that leaves the node, on each link that meets there. */
    public final void edgesFrom(int node, Encoder out) {
        IntList list = (IntList) nodeLinks.get(new Integer(node));
        for (int i = 0; list != null && i < list.size; i++) {
            int link = list.get(i);
            if (startNodes[link] == node) {
                out.add(2 * link);
            }
            if (endNodes[link] == node) {
                out.add(2 * link + 1);
            }
        }
    }

    /** Puts the position of the node the edge starts from into out. */
    public final void getNodePosition(int edge, GeoPoint out, Route scratch) {
        fillRoute(edge >> 1, scratch);
        if (scratch.size == 0) {
            out.invalidate();
            return;
        }
        out.set(scratch.getPoint((edge & 1) == 0 ? 0 : scratch.size - 1));
    }

    /** The street that linkB continues onto from linkA, null when the links do not meet. */
    public final StreetInfo findStreet(int linkA, int linkB) {
        if (!contains(linkA) || !contains(linkB)) {
            return null;
        }
        if (startNodes[linkB] != startNodes[linkA] && startNodes[linkB] != endNodes[linkA]
                && endNodes[linkB] != startNodes[linkA] && endNodes[linkB] != endNodes[linkA]) {
            return null;
        }
        return new StreetInfo(new String[] {getName(linkB)}, getLabel(linkB));
    }

    /**
     * Appends the position on every link within radius metres of target: projected onto the
     * link, with the side the heading points along.
     */
    public final void neighbours(GeoPoint target, int radius, Heading heading, EdgeList out) {
        // Metres to coordinate units: 1e-5 degree of latitude is about 1.11 m.
        int dLat = radius * 100000 / 111195 + 1;
        int cos = target.cosLatitude();
        int dLon = cos > 0 ? (int) ((long) dLat * 4096 / cos) + 1 : dLat;
        GeodesicBoundingBox box = new GeodesicBoundingBox();
        RouteRef ref = new RouteRef();
        ref.cache = this;
        GeoPoint point = new GeoPoint();
        Route route = new Route();
        for (int link = 0; link < roadClasses.length; link++) {
            if (roadClasses[link] <= 0) {
                continue;
            }
            box.setFromPoints(shapes[link], shapes[link].length);
            if (target.longitude < box.minCorner.longitude - dLon
                    || target.longitude > box.maxCorner.longitude + dLon
                    || target.latitude < box.minCorner.latitude - dLat
                    || target.latitude > box.maxCorner.latitude + dLat) {
                continue;
            }
            ref.position = link;
            EdgeOffset edge = new EdgeOffset(ref, target, heading);
            edge.advance(point, route);
            if (point.isValid() && target.fastDistance(point) <= radius) {
                out.add().copyFrom(edge);
            }
        }
    }
}
