/*
 * Groups graph nodes into candidates and finds, for one candidate, a point or segment within given
 * screen bounds. setGraph resets all chains, refreshNode adds a node to up to two candidates keyed
 * by resolved attribute id, link id and link kind, and findRoute then works on one candidate by
 * index. findRoute turns every chained element into a screen box, picks the element whose centre
 * lies closest to the centre of the clipped union, and if the point found is outside the bounds
 * tries the corridors through tryConnect. The scratch objects are made once and reused by every
 * call.
 */
package unnamed;

/**
 * Each candidate's head index in chainHeads starts a chain through nodeIds/parentIds ending at -1.
 */
public final class RoutePlanner {


  public RoutePlanner(MapLoader maploader) {
    nodeIds = new IntList();
    parentIds = new IntList();
    candidates     = new ObjectList();
    chainHeads     = new IntList();
    centers = new ObjectList();
    centers.ensureCapacity(20);
    indexes = new IntList();
    indexes.ensureCapacity(20);
    corridor = new RouteSegments();
    tmpPoints = new RouteBuilder[2];
    tmpPoints[0] = new RouteBuilder();
    tmpPoints[1] = new RouteBuilder();
    pointSet = new RouteBounds();
    tmpNode    = new GeodesicBoundingBox();
    result     = new Cursor();
    tmpProps   = new Holder();
    mapData    = maploader;
  }
  
  public final void setGraph(TileGraph tilegraph) {
    graph  = tilegraph;
    nodeIds.clear();
    parentIds.clear();
    candidates.clear();
    chainHeads.clear();
  }
  
  /**
   * Skipped when both attribute codes are 0 or when neither link exists. The primary link wins
   * over the secondary. Equal attributes give one candidate; otherwise the end and then the start
   * attribute each give one when its code is non-zero, so a start code of 0 with a non-zero end
   * code gives only the end.
   */
  public final void refreshNode(int i) {
	    Candidate inputEdge = new Candidate();
	    
    short startAttr,endAttr;
    
    endAttr = graph.getEndAttribute(i);
    startAttr = graph.getStartAttribute(i);
    
    if ( 0 != AttributeCodec.code(startAttr) || 0 != AttributeCodec.code(endAttr) ) {
      int primary,secondary;
      primary = graph.getPrimaryLink(i);
      if ( -1 == primary ) {
        secondary = graph.getSecondaryLink(i);
        if ( -1 == secondary )
          return;
        inputEdge.primaryLink = false;
        inputEdge.linkId = secondary;
      } else {
        inputEdge.primaryLink = true;
        inputEdge.linkId = primary;
      }
      
      if (startAttr == endAttr) {
        inputEdge.id = mapData.resolveId(endAttr);
        addCandidate(i, inputEdge);
        return;
      }
      
      if ( 0 != AttributeCodec.code(endAttr) ) {
        inputEdge.id = mapData.resolveId(endAttr);
        addCandidate(i, inputEdge);
      }

      if (0 == AttributeCodec.code(startAttr))
        return;
      
      // addCandidate copies the key, so inputEdge can be reused for the start attribute.
      inputEdge.id = mapData.resolveId(startAttr);
      addCandidate(i, inputEdge);
    }
    
  } // refreshNode
  
  /**
   * One chain head per candidate.
   */
  public final int candidateCount() {
    return chainHeads.size;
  }
  
  /**
   * Returns false with no graph, when no chained element yields a valid box, or when the union of
   * the boxes misses transform; the chosen point or segment is left in result.
   */
  public final boolean findRoute(RouteCursor cursor, RouteBuilder result, int candidateIndex, MapTransform viewport, RouteBounds transform) {

	    if ( null == graph )
	      return false;
	    
	    int pointId=0;
	    
	    pointSet.reset();
	    centers.clear();
	    indexes.clear();

	    corridor.clear();
	    
	    // start from the given candidate
	    cursor.candidateId = ((Candidate) candidates.get(candidateIndex)).id;
	    pointId = chainHeads.get(candidateIndex);
	    
	    // calculate the bounding box and the centre of each linked element
	    while (-1 != pointId) {
	      int id = nodeIds.get(pointId);
	      // The element read is the node index shifted right by one bit, so nodes 6 and 7 both
	      // read element 3.
	      graph.readElement(id >> 1, tmpNode);
	      RouteBounds bounds = viewport.toScreenBox(tmpNode);
	      if (pointSet.valid)
	        pointSet.extend(bounds);
	      else
	        pointSet = bounds;
	      centers.add( bounds.center() );
	      indexes.add(id);
	      pointId = parentIds.get(pointId);
	    }

    if (!pointSet.valid)
      return false;
    if (!pointSet.intersects(transform) )
      return false;

    // The union is clipped to transform first, so the target is the centre of the visible part.
    pointSet.clip(transform);
    RouteBuilder tmpPoint = pointSet.center();
    
    // select the element closest to the centre of the clipped bounds
    
    int minDistance;
    // Ties keep the earlier entry: distances 9, 4, 4 choose index 1.
    int n0 = centers.size;
    int minIndex = 0;
    
    minDistance = ((RouteBuilder)centers.get(minIndex)).distanceTo(tmpPoint);
    
    int distance;
    for (int currRoute = 1; currRoute < n0; currRoute++)
    {
      distance = ((RouteBuilder)centers.get(currRoute)).distanceTo(tmpPoint);
      if (distance < minDistance) {
        minDistance = distance;
        minIndex = currRoute;
      }
    }

    // the corridor for the selected element
    int i5 = indexes.get(minIndex);
    graph.readSegments(i5 >> 1, viewport, corridor);

    // The result parameter shadows the Cursor field this.result, which findNearest gets together
    // with tmpProps.
    result.copyFrom( (RouteBuilder) centers.get(minIndex) );
    corridor.findNearest(result, this.result, tmpProps, false);
    
    // the located point already lies within the bounds
    if (transform.contains(result)) {
      return true;
    }
    
    // the selected element meets the bounds, try and connect its corridor
    graph.readElement(i5 >> 1, tmpNode);
    RouteBounds elementBounds = viewport.toScreenBox(tmpNode);
    // The chosen element's own corridor is tried only when its box meets the bounds.
    if (  transform.intersects(elementBounds) && tryConnect(result, transform, corridor) ) {
      return true;
    }
    
    // try the corridors of all linked elements
    for (int l1 = 0; l1 < n0; l1++) {
      int l5 = indexes.get(l1);
      graph.readSegments(l5 >> 1, viewport, corridor);
      
      if ( tryConnect(result, transform, corridor) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Walks consecutive corridor points and returns the first pair that yields a segment inside
   * bounds: both ends inside; two crossings, giving the clipped piece; or one crossing with one
   * end inside, giving the crossing to that end. Fewer than two points give false.
   */
  private boolean tryConnect(RouteBuilder t0, RouteBounds bounds, RouteSegments segments) {
    int i = segments.size;
    if (i < 2)
      return false;
    tmpPoints[0].clear();
    tmpPoints[1].clear();
    for (int k = 1; k < i; k++) {
      RouteBuilder t1 = segments.get(k - 1);
      RouteBuilder t2 = segments.get(k);
      boolean firstInside = bounds.contains(t1);
      boolean secondInside = bounds.contains(t2);
      
      if (firstInside && secondInside)
      {
        t0.setSegment(t1, t2);
        t0.setCount(2);
        return true;
      }

      int l = bounds.intersectSegment(t1, t2, tmpPoints);
      
      if (l == 2)
      {
        t0.setSegment(tmpPoints[0], tmpPoints[1]);
        t0.setCount(2);
        return true;
      }
      
      if (l == 1) {
        if (firstInside) {
          t0.setSegment(tmpPoints[0], t1);
          t0.setCount(2);
          return true;
        }
        if (secondInside) {
          t0.setSegment(tmpPoints[0], t2);
          t0.setCount(2);
          return true;
        }
      }
    }
    return false;
  }
  
 /**
  * Searches the candidates linearly; a new key starts a chain whose parent is -1, and a known key
  * pushes the node onto the front of its chain. Example with empty lists: nodes 4 then 9 under one
  * key give entries 0 and 1, with parent of 1 set to 0 and head 1, so the walk visits 9 then 4.
  */
 private void addCandidate(int nodeIndex, Candidate key) {    
    int oldPointId = -1;
    for (int n = 0; n < candidates.size; n++) {
        if (  ((Candidate) candidates.get(n)).matches(key)  ) {
            oldPointId = n;
            break;
        }
    }
    
    if (oldPointId == -1) { // first time added - create new candidate
        Candidate copy = new Candidate();
        copy.id = key.id;
        copy.linkId = key.linkId;
        copy.primaryLink = key.primaryLink;
        candidates.add(copy);
        chainHeads.add(nodeIds.size);
        nodeIds.add(nodeIndex);
        parentIds.add(-1);
    } else {
        
        nodeIds.add(nodeIndex);        
        parentIds.add(chainHeads.get(oldPointId));
        chainHeads.set(oldPointId, nodeIds.size - 1);
        
    }
    
  }

  /**
   * nodeIds and parentIds are parallel, one entry per added node.
   */
  public IntList nodeIds;
  public IntList parentIds;
  public IntList chainHeads;
  /**
   * indexes holds the node ids from the last findRoute walk, parallel to centers.
   */
  public IntList indexes;
  private MapLoader mapData;
  public RouteBuilder[] tmpPoints;
  public GeodesicBoundingBox tmpNode;
  public RouteBounds pointSet;
  public RouteSegments corridor;
  public ObjectList candidates;
  public ObjectList centers;
  public TileGraph graph;
  public Cursor result;
  public Holder tmpProps;

  /**
   * Key of a candidate; two nodes share a chain only when all three fields match.
   */
  private static final class Candidate {
    public int id;
    public int linkId;
    public boolean primaryLink;

    public final boolean matches(Candidate other) {
      return  id == other.id && linkId == other.linkId && primaryLink == other.primaryLink;
    }
  }
}
