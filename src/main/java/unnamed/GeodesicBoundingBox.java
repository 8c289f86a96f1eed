package unnamed;

/**
 * Represents a geodesic 2-dimensional bounding box.
 * 
 * Coordinates of a point inside a bounding box are always >= then coordinates of its min corner and
 * <= coordinates of its max corner.
 */
public class GeodesicBoundingBox {

	public GeoPoint minCorner;
	public GeoPoint maxCorner;
	
	/** 
	 * If valid is false, the location and size of this GeodesicBoundingBox are undefined.
	 */
	public boolean valid;
	
	public GeodesicBoundingBox(){
		minCorner = new GeoPoint();
		maxCorner = new GeoPoint();	
		valid = false;
	}
	
	public GeodesicBoundingBox(GeodesicBoundingBox r){
		minCorner = new GeoPoint(r.minCorner);
		maxCorner = new GeoPoint(r.maxCorner);
		valid = r.valid;
	}

    /**
     * Constructs a bounding box from two corners given in any order. Note
     * that a single-point bounding box constitutes a valid bounding box. To get a bounding
     * box in invalid state, use empty constructor.
     */
    public GeodesicBoundingBox(final GeoPoint ll, final GeoPoint ur) {
    	int x0 = ll.longitude;
    	int y0 = ll.latitude;
    	int x1 = ur.longitude;
    	int y1 = ur.latitude;
        int minx, maxx, miny, maxy;
        if (x0 < x1) {
            minx = x0;
            maxx = x1;
        } else {
            minx = x1;
            maxx = x0;
        }
        if (y0 < y1) {
            miny = y0;
            maxy = y1;
        } else {
            miny = y1;
            maxy = y0;
        }
        minCorner = new GeoPoint(minx, miny);
        maxCorner = new GeoPoint(maxx, maxy);
        valid = true;
    }

    /**
     * Creates a box with minCorner (x0, y0) and maxCorner (x1, y1). The coordinates are not reordered.
     * @param x0 - x coordinate of the min corner.
     * @param y0 - y coordinate of the min corner.
     * @param x1 - x coordinate of the max corner.
     * @param y1 - y coordinate of the max corner.
     */
    public GeodesicBoundingBox(final int x0, final int y0, final int x1, final int y1) {
        minCorner = new GeoPoint(x0, y0);
        maxCorner = new GeoPoint(x1, y1);
        valid = true;
    }

    /**
     * Creates a box centered in p with dimensions dx, dy.
     * @param p - Center of supplied box.
     * @param dx - Width of supplied box.
     * @param dy - Height of suplied box.
     */
    public GeodesicBoundingBox(final GeoPoint p, int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        minCorner = new GeoPoint(p.longitude - dx / 2, p.latitude - dy / 2);
        maxCorner = new GeoPoint(p.longitude + dx / 2, p.latitude + dy / 2);
        valid = true;
    }

    public final void setCenterAndSize(final GeoPoint p, int dx, int dy){
    	if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if(minCorner!=null) {
        	((GeoPoint)minCorner).longitude = p.longitude - dx / 2;
        	((GeoPoint)minCorner).latitude = p.latitude - dy / 2;
        } else
        	minCorner = new GeoPoint(p.longitude - dx / 2, p.latitude - dy / 2);
        if(maxCorner != null) {
	        ((GeoPoint)maxCorner).longitude = p.longitude + dx / 2;
	        ((GeoPoint)maxCorner).latitude = p.latitude + dy / 2;
        } else
	    	maxCorner = new GeoPoint(p.longitude + dx / 2, p.latitude + dy / 2);
        valid = true;
	}
    /**
     * Creates a box centered in a point p0 with dimensions given by dist.
     */
    public GeodesicBoundingBox(final GeoPoint p0, final Distance dist) {
        minCorner = p0.offsetLatitude(dist.value, false).moveLongitude(dist.value, false);
        maxCorner = p0.offsetLatitude(dist.value, true).moveLongitude(dist.value, true);
        valid = true;
    }

    /**
     * Creates a box centered in a point p0 with a width and hight dx.
     */
    public GeodesicBoundingBox(final GeoPoint p0, final int dx) {
        minCorner = p0.offsetLatitude(dx, false).moveLongitude(dx, false);
        maxCorner = p0.offsetLatitude(dx, true).moveLongitude(dx, true);
        valid = true;
    }

    /**
     * Returns a point located in center of mass of this bounding box.
     */
    public final GeoPoint getCenter() {
    	int x, y;
        {
            int t = ((GeoPoint)minCorner).longitude + ((GeoPoint)maxCorner).longitude;
            x = t / 2;
        }
        {
            int t = ((GeoPoint)minCorner).latitude + ((GeoPoint)maxCorner).latitude;
            y = t / 2;
        }
        return new GeoPoint(x, y);
    }

    /**
     * Copies coordinates of point at center of
     * this bounding box to supplied point "result"
     */
    public final void copyCenterTo(GeoPoint result) {
    	int x, y;
        {
            int t = ((GeoPoint)minCorner).longitude + ((GeoPoint)maxCorner).longitude;
            x = t / 2;
        }
        {
            int t = ((GeoPoint)minCorner).latitude + ((GeoPoint)maxCorner).latitude;
            y = t / 2;
        }
        result.longitude = x;
        result.latitude = y;
    }
    
    public static final int LEFT_SIDE = 4;
    public static final int TOP_SIDE = 5;
    public static final int RIGHT_SIDE = 6;
    public static final int BOTTOM_SIDE = 7;
    
    /**
     * Determines whether argument box reaches beyond this box on its side specified by
     * "side" argument.
     * Note: "side" parameter must be one of the four GeodesicBoundingBox's static members: LEFT_SIDE,
     * TOP_SIDE, RIGHT_SIDE, BOTTOM_SIDE. If not, method throws IllegalArgumentException.
     * @param side - Side to be checked (of type int). Must be one of GeodesicBoundingBox's static 
     * members: LEFT_SIDE, TOP_SIDE, RIGHT_SIDE, BOTTOM_SIDE 
     * @return true if box argument extends beyond the side specified
     * by parameter "side" of this bounding box; false otherwise.
     */
	public final boolean isOnSide(GeodesicBoundingBox box, int side) throws IllegalArgumentException{
		if(side != LEFT_SIDE && side != TOP_SIDE && side != RIGHT_SIDE && side != BOTTOM_SIDE)
			throw new IllegalArgumentException("Side should be one of GeodesicBoundingBox static members " +
				"LEFT_SIDE, TOP_SIDE, RIGHT_SIDE, BOTTOM_SIDE");
		
		if(side == LEFT_SIDE ){ 
			return ((GeoPoint)box.minCorner).longitude < ((GeoPoint)minCorner).longitude ? true : false;
									    // box reaches left of minCorner of this
		}
		if(side == TOP_SIDE) {
			return ((GeoPoint)box.maxCorner).latitude > ((GeoPoint)maxCorner).latitude  ? true : false;
										// box reaches above maxCorner of this
		}
		if(side == RIGHT_SIDE) {
			return ((GeoPoint)box.maxCorner).longitude > ((GeoPoint)maxCorner).longitude ? true : false;
										// box reaches right of maxCorner of this 
		}
		else{ 
			return ((GeoPoint)box.minCorner).latitude < ((GeoPoint)minCorner).latitude ? true : false;
										// box reaches below minCorner of this 
		}
	}
	
    /**
     * Sets bounds from two corner points given in any order.
     * Equal points create a bounding box with zero measures 
     * in all dimensions, however, it is a legitimate box (not an invalid one). 
     * 
     * @param a first corner
     * @param b second corner
     */
    public final void setBoundsFromPoints(GeoPoint a, GeoPoint b) {
    	int x0 = a.longitude;
    	int y0 = a.latitude;
    	int x1 = b.longitude;
    	int y1 = b.latitude;
        int minx, maxx, miny, maxy;
        if (x0 < x1) {
            minx = x0;
            maxx = x1;
        } else {
            minx = x1;
            maxx = x0;
        }
        if (y0 < y1) {
            miny = y0;
            maxy = y1;
        } else {
            miny = y1;
            maxy = y0;
        }
        ((GeoPoint)minCorner).longitude = minx;	// smaller coordinates become the lowest box corner
        ((GeoPoint)minCorner).latitude = miny;
        ((GeoPoint)maxCorner).longitude = maxx;	// larger coordinates become upper corner of the box
        ((GeoPoint)maxCorner).latitude = maxy;
        valid = true;
    }
	
   
    public final int distanceToPoint(final GeoPoint a, int scale){
    	
    	int dist = 0;
    	if(valid && a.isValid() && !containsPoint(a))
    		{
    		if( a.longitude <= minCorner.longitude){
    			if( a.latitude <= minCorner.latitude) {					
					dist = a.fastDistanceTo(minCorner.longitude, minCorner.latitude, scale);
    			} else if ( a.latitude <= maxCorner.latitude) {
    				dist = a.fastDistanceTo( minCorner.longitude, a.latitude, scale);
				} else {
					dist = a.fastDistanceTo( minCorner.longitude, maxCorner.latitude, scale);
				} 
    		} else if ( a.longitude >= maxCorner.longitude) {
    			if( a.latitude <= minCorner.latitude) {
    				dist = a.fastDistanceTo( maxCorner.longitude, minCorner.latitude, scale);
    			} else if ( a.latitude <= maxCorner.latitude) {
    				dist = a.fastDistanceTo( maxCorner.longitude, a.latitude, scale);
				} else {
					dist = a.fastDistanceTo( maxCorner.longitude, maxCorner.latitude, scale);
				}
    		} else {
    			if (a.latitude <= minCorner.latitude){
    				dist = a.fastDistanceTo(a.longitude, minCorner.latitude, scale);		
    			} else {
    				dist = a.fastDistanceTo(a.longitude, maxCorner.latitude, scale);
    			}
    		}
    	}
    	return dist;
    }


    /**
     * Sets bounds: (x0, y0) becomes the min corner and (x1, y1) the max corner.
     * The coordinates are not reordered.
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     */
    public final void setBounds(int x0, int y0, int x1, int y1) {
        ((GeoPoint)minCorner).longitude = x0;
        ((GeoPoint)minCorner).latitude = y0;
        ((GeoPoint)maxCorner).longitude = x1;
        ((GeoPoint)maxCorner).latitude = y1;
        valid = true;
    }

    /**
     * Expands to include the point specified.
     *
     * @param p new point to be included into this box.
     */
    public final void expandToInclude(GeoPoint p) {
    	
        if (!valid) {
            setBounds(p.longitude, p.latitude, p.longitude, p.latitude);
            return;
        }
        if (p.longitude < ((GeoPoint)minCorner).longitude) {
            ((GeoPoint)minCorner).longitude = p.longitude;
        }
        if (p.latitude < ((GeoPoint)minCorner).latitude) {
            ((GeoPoint)minCorner).latitude = p.latitude;
        }
        if (p.longitude > ((GeoPoint)maxCorner).longitude) {
            ((GeoPoint)maxCorner).longitude = p.longitude;
        }
        if (p.latitude > ((GeoPoint)maxCorner).latitude) {
            ((GeoPoint)maxCorner).latitude = p.latitude;
        }
    }
    
    public final GeodesicBoundingBox intersect(GeodesicBoundingBox b2){
    	GeodesicBoundingBox result;
    	if(valid && b2.valid){
			GeoPoint sub = new GeoPoint();
			GeoPoint.maxOf(minCorner, b2.minCorner, sub);
			GeoPoint sup = new GeoPoint();
			GeoPoint.minOf(maxCorner, b2.maxCorner, sup);
			GeoPoint p = new GeoPoint();
			GeoPoint.minOf(sub, sup, p);
			if(p.isCloseTo(sub))
				result = new GeodesicBoundingBox(sub, sup);
			else
				result = new GeodesicBoundingBox();
		} else
			result = new GeodesicBoundingBox();
        return result;
    }
    /**
     * Sets bounds. Coordinates can be switched; the smaller ones become
     * the min corner and the larger ones the max corner.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    private void normalizeAndSet(int x1, int y1, int x2, int y2) {
    	int x0;
    	int y0;
    	int x, y;
    	
        if (x1 < x2) {
            x0 = x1;
            x = x2;
        } else {
            x0 = x2;
            x = x1;
        }
        if (y1 < y2) {
            y0 = y1;
            y = y2;
        } else {
            y0 = y2;
            y = y1;
        }
        ((GeoPoint)minCorner).longitude = x0;
        ((GeoPoint)minCorner).latitude = y0;
        ((GeoPoint)maxCorner).longitude = x;
        ((GeoPoint)maxCorner).latitude = y;
        valid = true;
    }

    /**
     *  Returns the height of this bounding box.
     */
    public final int getHeight() {
        return ((GeoPoint)maxCorner).latitude - ((GeoPoint)minCorner).latitude;
    }

    public static final int TOP_LEFT = 0;
    public static final int TOP_RIGHT = 1;
    public static final int BOTTOM_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;
    
    
    /**
     * Stores in dst the specified quarter of this GeodesicBoundingBox and returns dst.
     * @param quarter - Constant defining which quarter of this GeodesicBoundingBox
     * should be taken
     * 
     * Note: "quarter" parameter must be one of the four GeodesicBoundingBox's static members:
     * TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT. If not, method throws IllegalArgumentException.
     */
    public final GeodesicBoundingBox getQuarter(int quarter, GeodesicBoundingBox dst) {
    	
    	if(quarter != TOP_LEFT && quarter != TOP_RIGHT &&
    			quarter != BOTTOM_LEFT && quarter != BOTTOM_RIGHT) {
    		throw new IllegalArgumentException("Quarter should be one of GeodesicBoundingBox static members " +
				"TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT");
    	}
    	int x1, y1, x2, y2;
    	if (quarter == BOTTOM_LEFT) {
            x1 = ((GeoPoint)maxCorner).longitude + ((GeoPoint)minCorner).longitude;
            x1 /= 2;
            y1 = ((GeoPoint)minCorner).latitude;
            x2 = ((GeoPoint)minCorner).longitude;
            y2 = (((GeoPoint)maxCorner).latitude + ((GeoPoint)minCorner).latitude) / 2;
        } else if (quarter == BOTTOM_RIGHT) {
            x1 = ((GeoPoint)maxCorner).longitude + ((GeoPoint)minCorner).longitude;
            x1 /= 2;
            y1 = ((GeoPoint)minCorner).latitude;
            x2 = ((GeoPoint)maxCorner).longitude;
            y2 = (((GeoPoint)maxCorner).latitude + ((GeoPoint)minCorner).latitude) / 2;
        } else if (quarter == TOP_LEFT) {
            x1 = ((GeoPoint)maxCorner).longitude + ((GeoPoint)minCorner).longitude;
            x1 /= 2;
            y1 = ((GeoPoint)maxCorner).latitude;
            x2 = ((GeoPoint)minCorner).longitude;
            y2 = (((GeoPoint)maxCorner).latitude + ((GeoPoint)minCorner).latitude) / 2;
        } else { // quarter == TOP_RIGHT
            x1 = ((GeoPoint)maxCorner).longitude + ((GeoPoint)minCorner).longitude;
            x1 /= 2;
            y1 = ((GeoPoint)maxCorner).latitude;
            x2 = ((GeoPoint)maxCorner).longitude;
            y2 = (((GeoPoint)maxCorner).latitude + ((GeoPoint)minCorner).latitude) / 2;
        }

        dst.normalizeAndSet(x1, y1, x2, y2);
        return dst;
    }

    /**
     * Gets width of this bounding box.
     */
    public final int getWidth() {
        return ((GeoPoint)maxCorner).longitude - ((GeoPoint)minCorner).longitude;
    }
    
    public final boolean containsPoint(GeoPoint p) {
    	
    	if ( p.longitude >= ((GeoPoint)minCorner).longitude && p.longitude <= ((GeoPoint)maxCorner).longitude) {
    		if ( p.latitude >= ((GeoPoint)minCorner).latitude && p.latitude <= ((GeoPoint)maxCorner).latitude) {
    			return true;
    		} 
    		else return false;
    	}
    	else return false;
    }
    
    public final boolean containsBox(GeodesicBoundingBox a) {
    	
    	if ( ((GeoPoint)maxCorner).latitude >= ((GeoPoint)a.maxCorner).latitude
    			&& ((GeoPoint)minCorner).latitude <= ((GeoPoint)a.minCorner).latitude
    			&& ((GeoPoint)maxCorner).longitude >= ((GeoPoint)a.maxCorner).longitude
    			&& ((GeoPoint)minCorner).longitude <= ((GeoPoint)a.minCorner).longitude) {
    			return true;
    	}
    	else return false;
    }
    
    public final boolean intersects(GeodesicBoundingBox a) {
    	
    	if ( ((GeoPoint)maxCorner).latitude >= ((GeoPoint)a.minCorner).latitude
    			&& ((GeoPoint)minCorner).latitude <= ((GeoPoint)a.maxCorner).latitude
    			&& ((GeoPoint)maxCorner).longitude >= ((GeoPoint)a.minCorner).longitude
    			&& ((GeoPoint)minCorner).longitude <= ((GeoPoint)a.maxCorner).longitude) {
    			return true;
    	}
    	else return false;
    }

    /**
     * Sets GeodesicBoundingBox a to be a union of GeodesicBoundingBox a and b.
     */
    static public void union(GeodesicBoundingBox a, GeodesicBoundingBox b) {

		if(a.valid && b.valid) {
	        a.setBounds(Math.min(((GeoPoint)a.minCorner).longitude, ((GeoPoint)b.minCorner).longitude),
	                    Math.min(((GeoPoint)a.minCorner).latitude, ((GeoPoint)b.minCorner).latitude),
	                    Math.max(((GeoPoint)a.maxCorner).longitude, ((GeoPoint)b.maxCorner).longitude),
	                    Math.max(((GeoPoint)a.maxCorner).latitude, ((GeoPoint)b.maxCorner).latitude));
    	} else if (b.valid) {
	        a.setBounds(b.minCorner.longitude, b.minCorner.latitude, b.maxCorner.longitude, b.maxCorner.latitude);
    	}
    }
    
    public GeodesicBoundingBox( GeoPoint[] points ) {

    	boolean errorFound = points == null;
    	
    	int index = 0;
    	while(!errorFound && index < points.length) {
    		if(points[index] != null) {
    			break;
    		}
    		++index;
    	}
    	if(!errorFound && index == points.length) {
    		errorFound = true;
    	}
    	
    	if(errorFound){
    		valid = false;
    		minCorner = new GeoPoint();
    		maxCorner = new GeoPoint();
    	}
    	else {
    		valid = true;
    		minCorner = new GeoPoint( points[index]);
    		maxCorner = new GeoPoint( points[index]);
    		++index;

    		while(index < points.length) {
        		GeoPoint point = points[index];
        		if(point != null) {
	        		GeoPoint.minOf(minCorner, point, minCorner);
	        		GeoPoint.maxOf(maxCorner, point, maxCorner);
        		}
        		++index;
        	}
    	}
    }

    public final void setFromPoints( GeoPoint[] points, int pointsNumber ){

    	if(minCorner == null)
    		minCorner = new GeoPoint();
    	if(maxCorner == null)
    		maxCorner = new GeoPoint();
    	boolean errorFound = points == null;
    	int index = 0;
    	while(!errorFound && index < pointsNumber) {
    		if(points[index].isValid()) {
    			break;
    		}
    		++index;
    	}
    	if(index == pointsNumber) {
    		errorFound = true;
    	}

    	if(errorFound){
    		valid = false;
    		minCorner.reset();
    		maxCorner.reset();
    	}
    	else {
    		valid = true;
    		int minx, miny, maxx, maxy;
    		maxx = points[index].longitude;
    		maxy = points[index].latitude;
    		miny = maxy;
    		minx = maxx;
    		index++;

    		while(index < pointsNumber) {
        		GeoPoint point = points[index];
        		if (point.isValid()) { // point is non-null
    	            int t;
    	            t = point.latitude;
    	            if (t > maxy) {
    	                maxy = t;
    	            }
    	            if (t < miny) {
    	                miny = t;
    	            }
    	            t = point.longitude;
    	            if (t > maxx) {
    	                maxx = t;
    	            }
    	            if (t < minx) {
    	                minx = t;
    	            }
        		}
        		++index;
        	}

    		((GeoPoint)minCorner).longitude = minx;
    		((GeoPoint)minCorner).latitude = miny;
    		((GeoPoint)maxCorner).longitude = maxx;
    		((GeoPoint)maxCorner).latitude = maxy;
    	}
	}
    
    public final void clear(){
    	minCorner.invalidate();
    	maxCorner.invalidate();
    	valid = false;
    }
  
    /**
     * Sets bounds. Coordinates can be switched; the smaller ones become
     * the min corner and the larger ones the max corner.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public final void setNormalizedBounds(int x1, int y1, int x2, int y2) {
    	int x0;
    	int y0;
    	int x, y;
    	
        if (x1 < x2) {
            x0 = x1;
            x = x2;
        } else {
            x0 = x2;
            x = x1;
        }
        if (y1 < y2) {
            y0 = y1;
            y = y2;
        } else {
            y0 = y2;
            y = y1;
        }
		this.minCorner.set(x0, y0);
		this.maxCorner.set(x, y);
        
        valid = true;
    }

    public String toString()
    {
        return "" + (minCorner) + maxCorner;
    }
}
