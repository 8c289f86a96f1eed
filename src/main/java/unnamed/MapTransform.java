/*
 * Builds a fixed-point linear map between world points (GeoPoint longitude and latitude) and
 * screen points (RouteBuilder x and y), then converts points and boxes both ways. A fit call sizes
 * a scale from the dimensions of a world box and a screen box, interpolates a latitude-dependent
 * axis factor, and lets updateMatrix fold scale, factor and rotation into forward and reverse
 * coefficients. toScreenInto and toWorldInto read those coefficients together with center and
 * origin, and the box and allocating variants go through them. A fit must succeed before
 * conversions mean anything, and isReady reports whether one has set a scale.
 */
package unnamed;

/**
 * Fixed-point transform between GeoPoint and RouteBuilder coordinates, with a latitude-dependent
 * axis factor (cosTerm) and a rotation angle.
 */
public final class MapTransform {
    /**
     * Forward factor from world units to screen units in FixedMath form; it may carry an extra
     * power of two, given by shift, which the screen mapping removes.
     */
    public int scale;
    /**
     * coefA, coefB, coefE and coefF map world to screen; coefC, coefD, coefG and coefH map back.
     * secTerm is the reciprocal of cosTerm.
     */
    private int coefA, coefB, coefC, coefD, coefE, coefF, coefG, coefH, cosTerm, secTerm, skew;
    /**
     * Reverse factor, world units per screen unit, with no extra power of two, so the reverse
     * coefficients built from it need no stripping.
     */
    private int invScale;
    /**
     * Ratio computed by fitToBounds from the governing axes; no method in this class reads it
     * after the fit.
     */
    public int resolution;
    public int rotation;
    /**
     * center is the world point that maps to origin on screen; fitToBounds writes into both
     * objects in place rather than replacing them.
     */
    public GeoPoint center = new GeoPoint();
    public RouteBuilder origin = new RouteBuilder();
    /**
     * shift is the power of two built into scale, shiftDelta is the part of it already divided out
     * by halving the numerator, rightShift = shift - shiftDelta is what toScreenInto still strips,
     * and halfShift is its rounding half.
     */
    private int shiftDelta;
    private int rightShift;
    private int halfShift;
    /**
     * false when screen height is paired with world width, true when screen width is paired with
     * world height; updateMatrix uses it to pick which axis gets cosTerm.
     */
    private boolean inverted;
    /**
     * Set when a fit fails because the sizes cannot be represented; the constructor turns only
     * this case into an exception.
     */
    private boolean overflow = false;
    private int shift = 7;
    /**
     * True when the governing world dimension reached 0x7FFFF; toScreenInto then takes its
     * overflow-guarded path instead of pre-shifting the coefficients.
     */
    private boolean highPrecision;

    public MapTransform(GeodesicBoundingBox worldBounds, RouteBounds screenBounds, int rotation, boolean rotate, GeoPoint pivot, RouteBuilder centerOffset) {
        // A fit rejected only for invalid bounds leaves overflow false and scale 0, so the
        // constructor returns an object whose isReady is false.
        if (!this.fitToBounds(worldBounds, screenBounds, rotation, rotate, pivot, centerOffset)) {
            if (this.overflow) {
                throw new IllegalArgumentException("Size of bounding boxes are two large");
            }
        }
    }

    public MapTransform() {
    }

    final public void copyFrom(MapTransform t) {
        this.rotation = t.rotation;
        // origin and center are shared by reference, not copied; a later fit on either transform
        // writes into these objects in place and so moves the other transform's center and origin
        // too.
        this.origin = t.origin;
        this.center = t.center;
        this.scale = t.scale;
        this.inverted = t.inverted;
        this.coefA = t.coefA;
        this.coefB = t.coefB;
        this.coefC = t.coefC;
        this.coefD = t.coefD;
        this.coefE = t.coefE;
        this.coefF = t.coefF;
        this.coefG = t.coefG;
        this.coefH = t.coefH;
        this.invScale = t.invScale;
        this.resolution = t.resolution;
        this.skew = t.skew;
        this.cosTerm = t.cosTerm;
        this.secTerm = t.secTerm;
        this.shift = t.shift;
        this.shiftDelta = t.shiftDelta;
        this.rightShift = t.rightShift;
        this.halfShift = t.halfShift;
        this.overflow = t.overflow;
        this.highPrecision = t.highPrecision;
    }

    final public boolean fit(GeodesicBoundingBox worldBounds, RouteBounds screenBounds, int rotation, boolean rotate) {
        // The pivot is the world box's center written into this.center, and fitAround writes the
        // screen box's center into origin, so fitToBounds then copies each object onto itself.
        worldBounds.copyCenterTo(this.center);
        return fitAround(worldBounds, screenBounds, rotation, rotate, this.center);
    }

    private boolean fitAround(GeodesicBoundingBox worldBounds, RouteBounds screenBounds, int rotation, boolean rotate, GeoPoint pivot) {
        screenBounds.copyCenterTo(this.origin);
        return fitToBounds(worldBounds, screenBounds, rotation, rotate, pivot, this.origin);
    }

    final public boolean fitToBounds(GeodesicBoundingBox worldBounds, RouteBounds screenBounds, int rotation, boolean rotate, GeoPoint pivot, RouteBuilder centerOffset) {
        // Reset so a refit does not start from a shift grown by an earlier high-precision fit.
        this.shift = 7;
        // Invalid bounds return false without setting overflow.
        if (!worldBounds.valid || !screenBounds.valid) {
            return false;
        }
        this.origin.copyFrom(centerOffset);
        this.center.set(pivot);
        int worldHeight = worldBounds.getHeight();
        int worldWidth = worldBounds.getWidth();
        int screenWidth = screenBounds.getWidth();
        int screenHeight = screenBounds.getHeight();
        if (screenWidth <= 0 || screenHeight <= 0 || worldWidth <= 0 || worldHeight <= 0 || screenWidth >= Integer.MAX_VALUE || screenHeight >= Integer.MAX_VALUE || worldWidth >= Integer.MAX_VALUE || worldHeight >= Integer.MAX_VALUE) {
            this.overflow = true;
            return false;
        }

        int latitude = this.center.latitude;
        // Rounds latitude / 100000 half away from zero, so 4,567,890 gives 46. latFixed repeats the
        // rounding on latitude << 12 to keep the fraction this drops.
        int latDegrees = (latitude >= 0 ? latitude + 50000 : latitude - 50000) / 100000;

        long latShifted = ((long) this.center.latitude) << 12;
        long latFixed = (latShifted >= 0 ? latShifted + 50000 : latShifted - 50000) / 100000;
        // t is how far the rounded degree lies above the exact latitude in FixedMath units, and
        // cos1 is taken at the neighbouring whole degree on the side of the exact latitude, so the
        // two cosines bracket it.
        int t = FixedMath.toFixed(latDegrees) - (int) latFixed;
        int cos1 = Heading.cos((int) latFixed < FixedMath.toFixed(latDegrees) ? latDegrees - 1 : latDegrees + 1);
        int cos0 = Heading.cos(latDegrees);
        int mi, ma;
        // Ordering the pair makes ma - mi non-negative, so the sign of t alone sets the direction
        // of the correction.
        if (cos0 < cos1) {
            mi = cos0;
            ma = cos1;
        } else {
            mi = cos1;
            ma = cos0;
        }
        // The cosine is even, so south of the equator the fraction runs the other way.
        int scaledCos = FixedMath.multiply(latitude >= 0 ? t : -t, (ma - mi) * 4096) + cos0 * 4096;
        // Dividing by toFixed(4096) removes the 4096 factor applied above, leaving the
        // interpolated cosine in FixedMath form.
        this.cosTerm = FixedMath.divide(scaledCos, FixedMath.toFixed(4096));
        this.secTerm = FixedMath.divide(FixedMath.toFixed(4096), scaledCos);
        // ratio is terW / terH rounded to nearest by adding half of terH first; it is compared
        // with screenHeight to choose which pair of axes sets the scale, and rotate reverses that
        // comparison.
        long terW = ((long) screenWidth) * ((long) GeoPoint.getEarthRadius()) * worldWidth;
        long terH = ((long) worldHeight) * ((long) this.center.getScaleFactor());
        int ratio = 0;
        if (terH != 0) {
            ratio = (int) ((terW + terH / 2) / terH);
        }
        highPrecision = false;
        if ((rotate && ratio < screenHeight) || (!rotate && ratio > screenHeight)) {
            // The fit is refused and overflow is set when the world-width term outgrows the bound
            // built from cosTerm and the screen size.
            long halfScreenX = ((long) worldWidth) * 2 * (screenWidth + screenHeight);
            long horizontalExtra = (2 * ((long) this.cosTerm) * 1000000l) / 4096l - 2000 - (screenHeight + screenWidth);
            long halfScaleY = ((long) screenHeight) * 2 * ((long) this.cosTerm) * horizontalExtra / 4096;
            if (Math.abs(halfScreenX) > Math.abs(halfScaleY)) {
                this.overflow = true;
                return false;
            }
            // shift grows in steps of 4 until screenHeight << shift divided by worldWidth is at
            // least 1, then gains 4 more. Example: screenHeight 480 and worldWidth 1,000,000 stop
            // at shift 15 (quotient 15) and end at 19 with scale 251, and 251 / 2^19 is about
            // 0.00048, close to 480 / 1,000,000.
            if (worldWidth >= 0x7FFFF) {
                while ((screenHeight << this.shift) / worldWidth == 0) {
                    this.shift += 4;
                }
                this.shift += 4;
                this.shiftDelta = 0;
                // rightShift and halfShift are left as they are because only the normal-precision
                // mapping reads them; shiftDelta 0 means none of shift was divided out beforehand.
                this.highPrecision = true;
                this.scale = FixedMath.toFixed(((screenHeight << this.shift) / worldWidth));
                this.inverted = false;
                this.invScale = FixedMath.toFixed(worldWidth / screenHeight);
            } else {
                int num;
                // scale may carry an extra 2^rightShift that toScreenInto strips; invScale carries
                // none. Example: with screenHeight 480 and worldWidth 2000, num = 61440,
                // shiftDelta 0, rightShift 7 and halfShift 64, so 61440 / 2000 = 30.72 becomes 0.24
                // after the shift.
                if (screenHeight >= worldWidth) {
                    num = screenHeight;
                    this.shiftDelta = this.shift;
                } else {
                    this.shiftDelta = 0;
                    num = screenHeight << this.shift;
                    while (num >= 0x7FFFF) {
                        num >>= 1;
                        this.shiftDelta++;
                    }
                }
                this.rightShift = this.shift - this.shiftDelta;
                this.halfShift = (1 << this.rightShift) / 2;
                // The fixed-point divide is used only when both operands are below 0x7FFFF;
                // otherwise the integer quotient is converted and its fraction is lost.
                this.scale = (num < 0x7FFFF && worldWidth < 0x7FFFF) ? FixedMath.divide(FixedMath.toFixed(num), FixedMath.toFixed(worldWidth)) : FixedMath.toFixed((num / worldWidth));
                this.inverted = false;
                this.invScale = (screenHeight < 0x7FFFF && worldWidth < 0x7FFFF) ? FixedMath.divide(FixedMath.toFixed(worldWidth), FixedMath.toFixed(screenHeight)) : FixedMath.toFixed(worldWidth / screenHeight);
            }

            try {
                // dX and dY are halved together until both are below 0x7FFFF, which keeps their
                // ratio; if the fixed-point path throws, long division gives a whole-number ratio
                // instead.
                long dX = ((long) worldWidth) * GeoPoint.getEarthRadius();
                long dY = ((long) screenHeight) * 5729578l;
                while (dX >= 0x7FFFF || dY >= 0x7FFFF) {
                    dX = dX >> 1;
                    dY = dY >> 1;
                }
                this.resolution = FixedMath.divide(FixedMath.toFixed((int) dX), FixedMath.toFixed((int) dY));
            } catch (Exception onEx) {
                this.resolution = FixedMath.toFixed((int) (((long) worldWidth) * GeoPoint.getEarthRadius() / (((long) screenHeight) * 5729578l)));
            }
        } else {
            // Mirrors the branch above with screen width against world height; only this branch
            // fills skew, because updateMatrix reads skew only when inverted is true.
            if (worldHeight >= 0x7FFFF) {
                while ((screenWidth << this.shift) / worldHeight == 0) {
                    this.shift += 4;
                }
                this.shift += 4;
                this.shiftDelta = 0;
                this.highPrecision = true;
                this.scale = FixedMath.toFixed(((screenWidth << this.shift) / worldHeight));
                this.inverted = true;
                this.invScale = FixedMath.toFixed(worldHeight / screenWidth);
                // skew is invScale times cosTerm, the inverse partner of the scale * secTerm used
                // in updateMatrix.
                this.skew = FixedMath.multiply(FixedMath.toFixed(worldHeight / screenWidth), this.cosTerm);
            } else {
                int num;
                if (screenWidth >= worldHeight) {
                    num = screenWidth;
                    this.shiftDelta = this.shift;
                } else {
                    this.shiftDelta = 0;
                    num = screenWidth << this.shift;
                    while (num >= 0x7FFFF) {
                        num >>= 1;
                        this.shiftDelta++;
                    }
                }
                this.rightShift = this.shift - this.shiftDelta;
                this.halfShift = (1 << this.rightShift) / 2;
                this.scale = (num < 0x7FFFF && worldHeight < 0x7FFFF) ? FixedMath.divide(FixedMath.toFixed(num), FixedMath.toFixed(worldHeight)) : FixedMath.toFixed((num / worldHeight));
                this.inverted = true;
                if (screenWidth < 0x7FFFF && worldHeight < 0x7FFFF) {
                    this.invScale = FixedMath.divide(FixedMath.toFixed(worldHeight), FixedMath.toFixed(screenWidth));
                    this.skew = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(worldHeight), this.cosTerm), FixedMath.toFixed(screenWidth));
                } else {
                    this.invScale = FixedMath.toFixed(worldHeight / screenWidth);
                    // Integer fallback: worldHeight times the raw cosTerm over screenWidth keeps
                    // cosTerm's fixed-point form without calling the fixed-point divide.
                    this.skew = worldHeight * this.cosTerm / screenWidth;
                }
            }

            try {
                long dX = ((long) worldHeight) * pivot.getScaleFactor();
                long dY = ((long) screenWidth) * 5729578l;
                while (dX >= 0x7FFFF || dY >= 0x7FFFF) {
                    dX = dX >> 1;
                    dY = dY >> 1;
                }
                this.resolution = FixedMath.divide(FixedMath.toFixed((int) dX), FixedMath.toFixed((int) dY));
            } catch (Exception onEx) {
                this.resolution = FixedMath.toFixed((int) (((long) worldHeight) * pivot.getScaleFactor() / (((long) screenWidth) * 5729578l)));
            }
        }
        // rotation is stored before updateMatrix because the matrix reads the angle from this
        // field.
        this.rotation = rotation;
        return updateMatrix();
    }

    final public boolean isReady() {
        // scale is 0 on a new transform and is set only once a fit passes the size checks, so this
        // stays false before such a fit.
        return (this.center.isValid() && this.scale != 0);
    }

    private boolean updateMatrix() {
        // The bound equals Integer.MAX_VALUE * 4096. A larger scale * cosTerm sets overflow and
        // returns false before any coefficient changes, leaving those of an earlier fit in place.
        if ((long) this.scale * this.cosTerm > Math.abs(8796093018112L)) {
            this.overflow = true;
            return false;
        }
        int sA, dB, sE, dF;
        // Forward scales (sA, sE) and inverse scales (dB, dF) form reciprocal pairs: the axis that
        // gets cosTerm on the forward side gets secTerm, its reciprocal, on the inverse side.
        if (!this.inverted) {
            sA = FixedMath.multiply(this.scale, this.cosTerm);
            dB = FixedMath.multiply(this.invScale, this.secTerm);
            sE = this.scale;
            dF = this.invScale;
        } else {
            sA = this.scale;
            dB = this.invScale;
            sE = FixedMath.multiply(this.scale, this.secTerm);
            dF = this.skew;
        }

        // rotation is passed to Heading.cos and Heading.sin, so it sets the angle of the matrix.
        int cos = Heading.cos(this.rotation);
        int sin = Heading.sin(this.rotation);

        // Each coefficient is a scale times the cosine or sine of rotation: forward ones use sA
        // and sE and reverse ones use dB and dF, so toWorldInto undoes the rotation applied by
        // toScreenInto.
        this.coefA = FixedMath.multiply(sA, cos);
        this.coefE = FixedMath.multiply(sE, cos);
        this.coefB = FixedMath.multiply(sA, sin);
        this.coefF = FixedMath.multiply(sE, sin);
        this.coefC = FixedMath.multiply(cos, dB);
        this.coefD = FixedMath.multiply(sin, dB);
        this.coefG = FixedMath.multiply(cos, dF);
        this.coefH = FixedMath.multiply(sin, dF);
        return true;
    }

    final public RouteBuilder toScreen(GeoPoint p) {
        RouteBuilder result = new RouteBuilder();
        this.toScreenInto(p, result);
        return result;
    }

    final public void toScreenInto(GeoPoint p, RouteBuilder result) {
        // A point that is not valid yields a cleared result instead of a mapped one.
        if (!p.isValid()) {
            result.clear();
            return;
        }

        if (this.highPrecision) {
            // dX is halved, rounding away from zero, until it is below 0x7FFFF, and offX counts
            // the halvings so that x is shifted back left at the end.
            int dX = (p.longitude - this.center.longitude);
            int offX = 0;
            while (Math.abs(dX) >= 0x7FFFF) {
                dX = dX >= 0 ? dX + 1 : dX - 1;
                dX >>= 1;
                offX++;
            }
            int dY = (p.latitude - this.center.latitude);
            int offY = 0;
            while (Math.abs(dY) >= 0x7FFFF) {
                dY = dY >= 0 ? dY + 1 : dY - 1;
                dY >>= 1;
                offY++;
            }

            int fdX = FixedMath.toFixed(dX);
            int fdY = FixedMath.toFixed(dY);

            int scX = this.shiftDelta;
            int scY = this.shiftDelta;
            int sA, sE;

            sA = this.coefA;
            sE = this.coefE;

            // While the long product falls outside int range, the factor with the larger magnitude
            // is halved and scX counts it; scX starts at shiftDelta, so it also covers any power
            // of two already divided out.
            while ((((long) sA) * fdX) >= Integer.MAX_VALUE || (((long) sA) * fdX) <= Integer.MIN_VALUE) {
                if (Math.abs(sA) > Math.abs(fdX)) {
                    sA = sA >= 0 ? sA + 1 : sA - 1;
                    sA >>= 1;
                } else {
                    fdX = fdX >= 0 ? fdX + 1 : fdX - 1;
                    fdX >>= 1;
                }
                scX++;
            }
            while ((((long) sE) * fdY) >= Integer.MAX_VALUE || (((long) sE) * fdY) <= Integer.MIN_VALUE) {
                if (Math.abs(sE) > Math.abs(fdY)) {
                    sE = sE >= 0 ? sE + 1 : sE - 1;
                    sE >>= 1;
                } else {
                    fdY = fdY >= 0 ? fdY + 1 : fdY - 1;
                    fdY >>= 1;
                }
                scY++;
            }

            // Each cross term is reduced by the same halvings as the main term it joins, in a long
            // until the fixed point is dropped.
            long sum = FixedMath.multiply(sA, fdX) - (((long) this.coefF * (p.latitude - this.center.latitude)) >> (scX - this.shiftDelta + offX));
            int x = (int) (sum >> 12);
            // x is too large by 2^shift from scale and too small by 2^scX from the halvings, so
            // shifting by the difference removes the net factor, rounding half away from zero when
            // shifting right.
            if (scX < this.shift) {
                x = x >= 0 ? x + (1 << (this.shift - scX - 1)) : x - (1 << (this.shift - scX - 1));
                x >>= this.shift - scX;
            } else if (scX > this.shift) {
                x <<= scX - this.shift;
            }
            x <<= offX;

            sum = FixedMath.multiply(sE, fdY) + (((long) this.coefB * (p.longitude - this.center.longitude)) >> (scY - this.shiftDelta + offY));
            int y = (int) (sum >> 12);
            if (scY < this.shift) {
                y = y >= 0 ? y + (1 << (this.shift - scY - 1)) : y - (1 << (this.shift - scY - 1));
                y >>= this.shift - scY;
            } else if (scY > this.shift) {
                y <<= scY - this.shift;
            }
            y <<= offY;

            result.x = this.origin.x + x;
            result.y = this.origin.y + y;
        } else {
            // Normal path: offsets go to FixedMath form, and the four forward coefficients are
            // first rounded and shifted right by rightShift to strip the power of two carried by
            // scale.
            int dx = FixedMath.toFixed(p.longitude - this.center.longitude);
            int dy = FixedMath.toFixed(p.latitude - this.center.latitude);
            int sA, dB, sE, dF;
            sA = this.coefA;
            sE = this.coefE;
            // Here dB and dF hold the forward cross terms coefB and coefF, not the reverse scales
            // of updateMatrix.
            dB = this.coefB;
            dF = this.coefF;


            if (this.rightShift != 0) {
                sA = sA >= 0 ? sA + this.halfShift : sA - this.halfShift;
                sA >>= this.rightShift;
                dB = dB >= 0 ? dB + this.halfShift : dB - this.halfShift;
                dB >>= this.rightShift;
                sE = sE >= 0 ? sE + this.halfShift : sE - this.halfShift;
                sE >>= this.rightShift;
                dF = dF >= 0 ? dF + this.halfShift : dF - this.halfShift;
                dF >>= this.rightShift;
            }

            // x = A*dx - F*dy and y = E*dy + B*dx: the scaled offsets rotated by the transform's
            // angle, then placed relative to origin.
            int x = FixedMath.fromFixed(FixedMath.multiply(sA, dx) - FixedMath.multiply(dF, dy));
            int y = FixedMath.fromFixed(FixedMath.multiply(sE, dy) + FixedMath.multiply(dB, dx));

            result.x = this.origin.x + x;
            result.y = this.origin.y + y;
        }
    }

    final public GeoPoint toWorld(RouteBuilder point) {
        GeoPoint result = new GeoPoint();
        this.toWorldInto(point, result);
        return result;
    }

    final public void toWorldInto(RouteBuilder point, GeoPoint result) {
        // Coefficients are used as stored, with no shift stripping, because they come from
        // invScale, which has no extra power of two; u = C*dx + D*dy and v = G*dy - H*dx.
        int dx = FixedMath.toFixed(point.x - this.origin.x);
        int dy = FixedMath.toFixed(point.y - this.origin.y);
        int u = FixedMath.fromFixed(FixedMath.multiply(dx, this.coefC) + FixedMath.multiply(dy, this.coefD));
        int v = FixedMath.fromFixed(FixedMath.multiply(dy, this.coefG) - FixedMath.multiply(dx, this.coefH));
        result.longitude = this.center.longitude + u;
        result.latitude = this.center.latitude + v;
    }

    final public void toWorldXY(int x, int y, GeoPoint result) {
        // Same computation as toWorldInto, but on raw coordinates, so the caller needs no
        // RouteBuilder.
        int dx = FixedMath.toFixed(x - this.origin.x);
        int dy = FixedMath.toFixed(y - this.origin.y);
        int u = FixedMath.fromFixed(FixedMath.multiply(dx, this.coefC) + FixedMath.multiply(dy, this.coefD));
        int v = FixedMath.fromFixed(FixedMath.multiply(dy, this.coefG) - FixedMath.multiply(dx, this.coefH));
        result.longitude = this.center.longitude + u;
        result.latitude = this.center.latitude + v;
    }

    final public GeodesicBoundingBox toWorldQuad(RouteBounds box) {
        RouteBuilder minCorner = box.minCorner;
        RouteBuilder maxCorner = box.maxCorner;
        // The box grows by one unit on each side, and its corners are listed as (min,min),
        // (max,min), (max,max), (min,max); all four are mapped because under rotation any of them
        // can be the extreme on either world axis.
        int xs[] = new int[]{minCorner.x - 1, maxCorner.x + 1, maxCorner.x + 1, minCorner.x - 1};
        int ys[] = new int[]{minCorner.y - 1, minCorner.y - 1, maxCorner.y + 1, maxCorner.y + 1};
        GeoPoint[] points = new GeoPoint[4];
        // eachScreen is reused only as input, while toWorld returns a new GeoPoint for each
        // corner, so the four results stay distinct.
        RouteBuilder eachScreen = new RouteBuilder();
        for (int i = 0; i < 4; i++) {
            eachScreen.set(xs[i], ys[i]);
            points[i] = this.toWorld(eachScreen);
        }
        return new GeodesicBoundingBox(points);
    }

    final public RouteBounds toScreenBox(GeodesicBoundingBox box) {
        GeoPoint minCorner = box.minCorner;
        GeoPoint maxCorner = box.maxCorner;

        // Same corner order and one-unit growth, in world units; each toScreen call allocates its
        // own RouteBuilder.
        int xs[] = new int[]{minCorner.longitude - 1, maxCorner.longitude + 1, maxCorner.longitude + 1, minCorner.longitude - 1};
        int ys[] = new int[]{minCorner.latitude - 1, minCorner.latitude - 1, maxCorner.latitude + 1, maxCorner.latitude + 1};
        RouteBuilder[] points = new RouteBuilder[4];
        GeoPoint eachWorld = new GeoPoint();
        for (int i = 0; i < 4; i++) {
            eachWorld.set(xs[i], ys[i]);
            points[i] = this.toScreen(eachWorld);
        }
        return new RouteBounds(points);
    }
}
