/*
 * Holds a position as two ints on the scale noted on the fields and does integer-only geometry on
 * it: planar distances, a fixed-point distance, bearings through Heading, and moves by a distance.
 * North-south terms scale by getEarthRadius, while east-west terms scale by getScaleFactor, which
 * comes from cosLatitude of this point, so results depend on which point the call is made on.
 * FixedMath steps are guarded by the 524287 bound and switch to plain long or int arithmetic above
 * it.
 */
package unnamed;

public class GeoPoint
{
	// degrees * 100000
	public int latitude;
	public int longitude;

	public GeoPoint()
	{
		// The default constructor, invalidate and reset all write this same fixed pair.
		longitude = 0x112a881;
		latitude = 0x895441;
	}

	public GeoPoint(int longitude, int latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public GeoPoint(GeoPoint other)
	{
		longitude = other.longitude;
		latitude = other.latitude;
	}

	public final void set(GeoPoint other)
	{
		longitude = other.longitude;
		latitude = other.latitude;
	}

	/**
	 * Prints the value with five fraction digits by splitting its digit string, with no floating
	 * point: 12345678 gives 123.45678, 42 is padded to .00042 with no leading zero, -1234567 gives
	 * -12.34567, and -42 gives -.00042. formatLatitude does the same for latitude.
	 */
	public String formatLongitude()
	{
		try {
			String s = String.valueOf(longitude);
			String s1 = "";
			String s2 = null;
			if (longitude >= 0)
			{
				if (s.length() > 5)
				{
					s1 = s.substring(0, s.length() - 5);
					s2 = s.substring(s.length() - 5);
				} else
				{
					StringBuffer stringbuffer = new StringBuffer();
					int i = s.length();
					while (i < 5)
					{
						stringbuffer.append('0');
						i++;
					}
					stringbuffer.append(s);
					s2 = stringbuffer.toString();
				}
			} else
			if (s.length() > 6)
			{
				s1 = s.substring(0, s.length() - 5);
				s2 = s.substring(s.length() - 5);
			} else
			{
				s1 = "-";
				StringBuffer stringbuffer1 = new StringBuffer();
				int j = s.length();
				while (j < 6)
				{
					stringbuffer1.append('0');
					j++;
				}
				// substring(1) drops the minus sign; the loop counted that sign in s.length, which
				// is why it pads up to 6 rather than 5.
				stringbuffer1.append(s.substring(1));
				s2 = stringbuffer1.toString();
			}
			String s3 = s2;
			return (new StringBuffer()).append(s1).append(".").append(s3).toString();
		}
		catch (StringIndexOutOfBoundsException _ex) {
			return null;
		}
	}

	public String formatLatitude()
	{
		try {
			String s = String.valueOf(latitude);
			String s1 = "";
			String s2 = null;
			if (latitude >= 0)
			{
				if (s.length() > 5)
				{
					s1 = s.substring(0, s.length() - 5);
					s2 = s.substring(s.length() - 5);
				} else
				{
					StringBuffer stringbuffer = new StringBuffer();
					int i = s.length();
					while (i < 5)
					{
						stringbuffer.append('0');
						i++;
					}
					stringbuffer.append(s);
					s2 = stringbuffer.toString();
				}
			} else
			if (s.length() > 6)
			{
				s1 = s.substring(0, s.length() - 5);
				s2 = s.substring(s.length() - 5);
			} else
			{
				s1 = "-";
				StringBuffer stringbuffer1 = new StringBuffer();
				int j = s.length();
				while (j < 6)
				{
					stringbuffer1.append('0');
					j++;
				}
				stringbuffer1.append(s.substring(1));
				s2 = stringbuffer1.toString();
			}
			String s3 = s2;
			return (new StringBuffer()).append(s1).append(".").append(s3).toString();
		}
		catch (StringIndexOutOfBoundsException _ex) {
			return null;
		}
	}

	/**
	 * Each delta is multiplied by 17453 and by the radius or this point's scale factor, then
	 * divided by 100000 and by 1000000, each time rounding half away from zero; the result is the
	 * integer square root of the summed squares. A latitude delta of 100000 with no longitude
	 * delta gives 111317625061, then 111318.
	 */
	public final int fastDistance(GeoPoint other)
	{
		int radius = getEarthRadius();
		int scale = getScaleFactor();
		long dy = radius * 17453L * (other.latitude - latitude);
		if (dy > 0L)
		{
			dy += 50000L;
		} else
		{
			dy -= 50000L;
		}
		dy /= 100000L;
		if (dy > 0L)
		{
			dy += 500000L;
		} else
		{
			dy -= 500000L;
		}
		dy /= 1000000L;
		long dx = scale * 17453L * (other.longitude - longitude);
		if (dx > 0L)
		{
			dx += 50000L;
		} else
		{
			dx -= 50000L;
		}
		dx /= 100000L;
		if (dx > 0L)
		{
			dx += 500000L;
		} else
		{
			dx -= 500000L;
		}
		dx /= 1000000L;
		return IntegerSqrt.sqrtFloor(dx * dx + dy * dy);
	}

	/**
	 * Same steps as fastDistance, but the caller supplies the east-west factor, so one
	 * getScaleFactor result can be reused for many targets.
	 */
	public final int fastDistanceTo(int otherLongitude, int otherLatitude, int scale)
	{
		int radius = getEarthRadius();
		long dy = radius * 17453L * (otherLatitude - latitude);
		if (dy > 0L)
		{
			dy += 50000L;
		} else
		{
			dy -= 50000L;
		}
		dy /= 100000L;
		if (dy > 0L)
		{
			dy += 500000L;
		} else
		{
			dy -= 500000L;
		}
		dy /= 1000000L;
		long dx = scale * 17453L * (otherLongitude - longitude);
		if (dx > 0L)
		{
			dx += 50000L;
		} else
		{
			dx -= 50000L;
		}
		dx /= 100000L;
		if (dx > 0L)
		{
			dx += 500000L;
		} else
		{
			dx -= 500000L;
		}
		dx /= 1000000L;
		return IntegerSqrt.sqrtFloor(dx * dx + dy * dy);
	}

	/**
	 * Scales the fixed-point longitude delta by cosLatitude, squares it, adds the squared latitude
	 * delta, then takes the square root and applies the radius and constants with rounded
	 * divisions. If an intermediate would overflow, it returns toFixed of fastDistance instead.
	 */
	public final int preciseDistance(GeoPoint other)
	{
		int radius = getEarthRadius();
		int dy = other.latitude - latitude;
		int cosLat = cosLatitude();
		int divisor = 1;
		// shrink the longitude delta until it fits the fixed-point range
		while ((other.longitude - longitude) / divisor >= 524287)
		{
			divisor *= 10;
		}
		// The delta is rebuilt as quotient times divisor, so the remainder is dropped: 1234567
		// becomes 123456 times 10. A negative delta never enters the loop, so its divisor stays 1.
		int dx = FixedMath.multiply(FixedMath.toFixed((other.longitude - longitude) / divisor), FixedMath.toFixed(divisor));
		// If the product would leave the int range, the result falls back to the coarser
		// fastDistance, converted to fixed point and capped at 524287, the largest that fits.
		if (Math.abs((long)cosLat * dx) >= 2147483647L)
		{
			return FixedMath.toFixed(Math.min(fastDistance(other), 524287));
		}
		int scaledDx = FixedMath.multiply(cosLat, dx);
		if (Math.abs((long)scaledDx * scaledDx) >= 2147483647L)
		{
			return FixedMath.toFixed(Math.min(fastDistance(other), 524287));
		}
		long l = radius * 563L * IntegerSqrt.sqrtFloor(FixedMath.fromFixed(FixedMath.multiply(scaledDx, scaledDx)) + (long)dy * dy);
		if (l > 0L)
		{
			l += 50000L;
		} else
		{
			l -= 50000L;
		}
		l /= 100000L;
		if (l > 0L)
		{
			l += 5L;
		} else
		{
			l -= 5L;
		}
		l /= 10L;
		// When l is too large for toFixed, it is divided by 10 once more and precision drops to 1,
		// so the final division by toFixed(precision) gives the same scale on both paths.
		int precision = 10;
		if (Math.abs(l) >= 524287L)
		{
			if (l > 0L)
			{
				l += 5L;
			} else
			{
				l -= 5L;
			}
			l /= 10L;
			precision = 1;
		}
		int scaled = l < 524287L ? FixedMath.divide(FixedMath.toFixed((int)l), FixedMath.toFixed(10000)) : FixedMath.divide((int)l, 10000);
		return FixedMath.divide(FixedMath.multiply(scaled, FixedMath.toFixed(31)), FixedMath.toFixed(precision));
	}

	public final int bearingTo(GeoPoint other)
	{
		return bearingTo(other, getScaleFactor());
	}

	/**
	 * Longitude delta is this minus other, latitude delta is other minus this. Under 336 on both
	 * axes, atan2 gets them weighted by scale and radius. Otherwise the longitude delta is
	 * weighted by the cosine of this latitude rounded half away from zero to a whole degree
	 * (4567890 gives 46). Past 524287, both deltas are divided by 4096 so toFixed stays in range.
	 */
	public final int bearingTo(GeoPoint other, int scale)
	{
		int lonDelta = longitude - other.longitude;
		int absLonDelta = Math.abs(lonDelta);
		int latDelta = other.latitude - latitude;
		if (absLonDelta < 336 && latDelta < 336 && latDelta > -336)
			return Heading.atan2(lonDelta * scale, latDelta * getEarthRadius());
		int rounded = latitude < 0 ? latitude - 50000 : latitude + 50000;
		int degrees = rounded / 100000;
		if (absLonDelta < 524287)
		{
			return Heading.atan2(FixedMath.fromFixed(FixedMath.multiply(FixedMath.toFixed(lonDelta), Heading.cos(degrees))), latDelta);
		}
		return Heading.atan2(FixedMath.fromFixed(FixedMath.multiply(FixedMath.toFixed(lonDelta / 4096), Heading.cos(degrees))), latDelta / 4096);
	}

	public final void invalidate()
	{
		longitude = 0x112a881;
		latitude = 0x895441;
	}

	/**
	 * Exactly 9000000 and 18000000, and their negatives, still pass.
	 */
	public final boolean isValid()
	{
		return latitude > -9000001 && latitude < 9000001 && longitude > -18000001 && longitude < 18000001;
	}

	public static int getEarthRadius()
	{
		return 6378137;
	}

	/**
	 * Interpolates Heading.cos linearly between the nearest whole degree and its neighbour on this
	 * latitude's side. For 4560000, the degree is 46, the shifted latitude is below toFixed(46),
	 * so the neighbour is 45 and the result is cos(46) plus the 0.4-degree fraction times the gap
	 * between the two cosines.
	 */
	public final int cosLatitude()
	{
		int rounded = latitude >= 0 ? latitude + 50000 : latitude - 50000;
		int degrees = rounded / 100000;
		int degreesFixed = FixedMath.toFixed(degrees);
		int latitudeFixed = (int)(((long)latitude << 12) / 100000L);
		int fraction = degreesFixed - latitudeFixed;
		int cos0 = Heading.cos(degrees);
		int cos1 = Heading.cos(latitudeFixed < degreesFixed ? degrees - 1 : degrees + 1);
		int high;
		int low;
		if (cos0 < cos1)
		{
			high = cos1;
			low = cos0;
		} else
		{
			high = cos0;
			low = cos1;
		}
		// The cosine is even, so south of the equator the fraction runs the other way.
		return cos0 + FixedMath.multiply(latitude >= 0 ? fraction : -fraction, high - low);
	}

	/**
	 * Changes whenever latitude changes, so the move methods and distances read it at the current
	 * latitude.
	 */
	public final int getScaleFactor()
	{
		return 1557 * cosLatitude();
	}

	/**
	 * Picks each coordinate on its own, so the result can mix both points. Both values are read
	 * before result is written, so result may be first or second; minOf does the same with the
	 * smaller values.
	 */
	public static void maxOf(GeoPoint first, GeoPoint second, GeoPoint result)
	{
		GeoPoint geopoint = first.longitude <= second.longitude ? second : first;
		int i = geopoint.longitude;
		geopoint = first.latitude <= second.latitude ? second : first;
		int j = geopoint.latitude;
		result.longitude = i;
		result.latitude = j;
	}

	public static void minOf(GeoPoint first, GeoPoint second, GeoPoint result)
	{
		GeoPoint geopoint = first.longitude >= second.longitude ? second : first;
		int i = geopoint.longitude;
		geopoint = first.latitude >= second.latitude ? second : first;
		int j = geopoint.latitude;
		result.longitude = i;
		result.latitude = j;
	}

	/**
	 * Divides distance times 100000 times 180 by the scale factor, rounding by adding half the
	 * divisor, then divides by pi. Past the toFixed range, it divides by 314159 over 100000
	 * instead. Changes this point and returns it.
	 */
	public final GeoPoint moveLongitude(int distance, boolean positive)
	{
		int scaled = (int)((distance * 100000L * 180L + getScaleFactor() / 2) / getScaleFactor());
		// divide by pi (12868 is pi in fixed point)
		int delta = Math.abs(scaled) < 524287 ? FixedMath.fromFixed(FixedMath.divide(FixedMath.toFixed(scaled), 12868)) : (int)(scaled * 100000L / 314159L);
		longitude += positive ? delta : -delta;
		return this;
	}

	/**
	 * Splits distance along direction and drops the signs of the parts, so the flags alone choose
	 * each sign; swapAxes exchanges the parts. Longitude moves before latitude, so its scale
	 * factor is taken at the starting latitude.
	 */
	public final GeoPoint move(int distance, boolean latitudePositive, boolean longitudePositive, Heading direction, boolean swapAxes)
	{
		int dx;
		int dyFixed;
		if (distance < 524287)
		{
			dx = Math.abs(FixedMath.fromFixed(FixedMath.multiply(direction.getX(), FixedMath.toFixed(distance))));
			dyFixed = FixedMath.multiply(direction.getY(), FixedMath.toFixed(distance));
		} else
		{
			dx = Math.abs(FixedMath.fromFixed(direction.getX() * distance));
			dyFixed = direction.getY() * distance;
		}
		int dy = Math.abs(FixedMath.fromFixed(dyFixed));
		if (swapAxes)
		{
			int tmp = dx;
			dx = dy;
			dy = tmp;
		}
		int lonScaled = (int)((dx * 100000L * 180L + getScaleFactor() / 2) / getScaleFactor());
		int lonDelta = Math.abs(lonScaled) < 524287 ? FixedMath.fromFixed(FixedMath.divide(FixedMath.toFixed(lonScaled), 12868)) : (int)(lonScaled * 100000L / 314159L);
		longitude += longitudePositive ? lonDelta : -lonDelta;
		int latScaled = (int)((dy * 100000L * 180L + getEarthRadius() / 2) / getEarthRadius());
		int latDelta = Math.abs(latScaled) < 524287 ? FixedMath.fromFixed(FixedMath.divide(FixedMath.toFixed(latScaled), 12868)) : (int)(latScaled * 100000L / 314159L);
		latitude += latitudePositive ? latDelta : -latDelta;
		return this;
	}

	/**
	 * Same conversion as the latitude half of move, but this point is left unchanged.
	 */
	public final GeoPoint offsetLatitude(int distance, boolean positive)
	{
		int scaled = (int)((distance * 100000L * 180L + getEarthRadius() / 2) / getEarthRadius());
		int delta = Math.abs(scaled) < 524287 ? FixedMath.fromFixed(FixedMath.divide(FixedMath.toFixed(scaled), 12868)) : (int)(scaled * 100000L / 314159L);
		return new GeoPoint(longitude, latitude + (positive ? delta : -delta));
	}

	public String toString()
	{
		return (new StringBuffer()).append("(").append(longitude).append(",").append(latitude).append(")").toString();
	}

	public final void reset()
	{
		longitude = 0x112a881;
		latitude = 0x895441;
	}

	public final void set(int longitude, int latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Equal points match too, as do points one unit apart on either or both axes.
	 */
	public final boolean isCloseTo(GeoPoint other)
	{
		return Math.abs(longitude - other.longitude) <= 1 && Math.abs(latitude - other.latitude) <= 1;
	}
}
